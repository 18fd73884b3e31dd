/*
 * Drives the Model on real SQLite databases opened by TestApp.open. setUp adds the taxes VAT at
 * 0.2 and Red at 0.1 and product "1" priced 10 with stock 10 under VAT. It also records cart
 * events as "c" for a change and "d" plus index for a deletion. The helpers act as the screens do:
 * add uses the working command buffer as the quantity, and checkout builds, stores and clears the
 * split lines or the current table. The tests cover loading, cart lines, split bills, tables,
 * storing invoices, upgrades, undo, invoice numbers, the Z report, low stock, tax modes and gift
 * cards.
 */
package at.garlavia.tshop.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import at.garlavia.tshop.TestApp;
import at.garlavia.tshop.persist.AccountDatabaseHelper;
import at.garlavia.tshop.persist.DiscountDatabaseHelper;
import at.garlavia.tshop.persist.InvoiceDatabaseHelper;
import at.garlavia.tshop.persist.ProductDatabaseHelper;
import at.garlavia.tshop.persist.TaxDatabaseHelper;

/**
 * The model on real SQLite databases, driven as the cashier, checkout, invoice and reporting screens call it.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

	private Context ctx;
	private Model m;
	private Tax vat;
	private Tax reduced;
	private Product tea;
	/**
	 * Cart listener log: one "c" per cart change, and "d" plus the index per deleted line.
	 */
	private final StringBuilder events = new StringBuilder();

	@Before
	public void setUp() throws Exception {
		ctx = TestApp.open();
		m = Model.getInstance();
		m.addTax("VAT", new BigDecimal("0.2"));
		m.addTax("Red", new BigDecimal("0.1"));
		// The tests rely on getTaxes() keeping insertion order.
		vat = m.getTaxes().get(0);
		reduced = m.getTaxes().get(1);
		tea = product("1", "10", "10", vat);
		m.addCartListChangedListener(new Model.CartListChangedListener() {
			public void positionDeleted(int index) {
				events.append("d").append(index);
			}

			public void cartChanged() {
				events.append("c");
			}
		});
	}

	private Product product(String id, String price, String stock, Tax tax) {
		// Title is "P" plus the id, no discount and category path "/" (the root). The
		// BigDecimal.ONE argument shows up later as a cost of 1 per unit sold.
		m.createProduct(id, "P" + id, "", new BigDecimal(price), BigDecimal.ONE, new BigDecimal(stock), tax, null,
				"/", 0, "");
		return m.getProduct(id);
	}

	/** As PositionListFragment.AddProduct: the typed amount is the quantity. */
	private void add(Product p, String typed) {
		m.getWorkingCmd().append(typed);
		m.addNewInvoicePosition(new InvoicePositionActive(p, new BigDecimal(m.getWorkingCmd().toString()),
				m.getSettings().isUSTaxMode()));
		// The buffer is emptied after each add, so the next typed amount does not run on from the
		// previous one.
		m.getWorkingCmd().delete(0, m.getWorkingCmd().length());
	}

	/** As CheckoutActivity: the invoice of the split lines or of the table, stored, then the cart cleared. */
	private Invoice checkout(int type) {
		// The table name comes from the current table index. In split mode only the selected lines
		// go into the invoice.
		Invoice inv = new Invoice(m.getNextInvoiceNumber(), new Date(), m.getSettings().getTableNames().get(m.getIndex()),
				m.isInSplitMode() ? m.getSplitedPositions() : m.getPositions(), new Customer("Ann", "Main St", ""));
		inv.setCheckoutType(type);
		inv.setCheckoutStatus(Invoice.CHECKOUT_STATUS_FINISHED);
		inv.setGivenCash(inv.getTotal());
		inv.setReturnedCash(BigDecimal.ZERO);
		m.storeInvoice(inv);
		// In split mode clearCart removes only the checked-out lines, as
		// splitBillChecksOutSelectedLinesOnly shows.
		m.clearCart();
		m.setIsInSplitMode(false);
		return inv;
	}

	/** The stock as stored, read back through loadProducts. */
	private BigDecimal storedStock(String id) {
		// Reloading replaces the in-memory products, so the stock returned is the stored value and
		// not the one reduced by add.
		m.loadProducts(ctx);
		return m.getProduct(id).getStockQty();
	}

	private static void eq(String expected, BigDecimal actual) {
		// compareTo ignores scale, so "8" matches 8.0000.
		assertEquals(expected + " vs " + actual, 0, new BigDecimal(expected).compareTo(actual));
	}

	private static StockCategory sub(StockCategory cat, String title) {
		for (StockCategory c : cat.getSubcategories()) {
			// An entry that is the category's own parent is skipped, so the search only goes down
			// the tree.
			if (c != cat.getParent() && title.equals(c.getTitle())) {
				return c;
			}
		}
		return null;
	}

	@Test
	public void openDatabasesLoadsTaxesDiscountsProductsAndZReport() throws Exception {
		m.addDiscount("Staff", new BigDecimal("0.1"));
		m.createProduct("2", "Green", "", new BigDecimal("2.50"), BigDecimal.ONE, new BigDecimal("4"), reduced,
				m.getDiscounts().get(0), "/Drinks/Hot", 0, "");
		// Resetting moves the Z report number to 2, which must survive the reopen below.
		m.resetZReport();

		TestApp.open();
		assertTrue(Model.isDBReady());
		assertSame(m.getInvoiceDatabase(), Model.getInvoiceDB());
		assertEquals(2, m.getTaxes().size());
		Product green = m.getProduct("2");
		// The product's tax is the same object as the dictionary entry, not a copy, after
		// reloading.
		assertSame(m.getAllTaxesAsDictionary().get(reduced.getId()), green.getTax());
		eq("0.1", green.getTax().getPercent());
		assertEquals("Staff", green.getDiscount().getName());
		eq("4", green.getStockQty());
		// The path "/Drinks/Hot" becomes nested categories Drinks then Hot, and the root holds
		// products created with "/".
		assertTrue(sub(sub(m.getRootCategory(), "Drinks"), "Hot").getStock().contains(green));
		assertTrue(m.getRootCategory().getStock().contains(m.getProduct("1")));
		assertEquals(2, m.getzReport().getzReportNumber());
	}

	@Test
	public void cartLineTakesStockAndChangesQuantityPriceTaxAndDiscount() {
		add(tea, "2");
		assertEquals(1, m.getNrOfPositions(0));
		// Adding a line takes its quantity from the in-memory stock right away: 10 - 2 = 8.
		eq("8", tea.getStockQty());
		InvoicePositionActive line = m.getActualPositionList().get(0);
		eq("2", line.getQty());
		eq("20", line.getTotal());
		// The price includes tax: 20 × 0.2 / 1.2 = 3.3333.
		eq("3.3333", line.getTax().setScale(4, BigDecimal.ROUND_HALF_UP));

		// as CartListView's tax, discount and price dialogs
		line.setSelTax(reduced);
		// 12.5 / 100 at scale 4 with rounding mode 4 (HALF_UP) gives 0.125.
		line.setSelDiscount(new Discount("", new BigDecimal("12.5").divide(new BigDecimal("100"), 4, 4)));
		// The changed price goes on a copy, so the catalogue product keeps 10.
		Product changed = new Product(line.getProduct());
		changed.setPrice(new BigDecimal("5"));
		line.setProduct(changed);
		eq("10", line.getSubtotal());
		eq("1.25", line.getDiscount());
		eq("8.75", line.getTotal());
		// Subtotal 5 × 2 = 10, discount 0.125 × 10 = 1.25, total 8.75, included tax 8.75 × 0.1 /
		// 1.1 = 0.795, which rounds to 0.80.
		eq("0.80", line.getTax().setScale(2, BigDecimal.ROUND_HALF_UP));
		eq("10", tea.getPrice());

		m.deleteInvoicePosition(0);
		assertTrue(m.getPositions().isEmpty());
		eq("10", tea.getStockQty());
		// The add logs "c", and the delete logs "d0" and then "c"; the delete also puts the stock
		// back to 10.
		assertEquals("cd0c", events.toString());
	}

	@Test
	public void splitBillChecksOutSelectedLinesOnly() {
		Product cake = product("2", "4", "10", reduced);
		add(tea, "1");
		add(cake, "1");
		m.setIsInSplitMode(true);
		// Only the cake line at index 1 is selected for the split invoice.
		m.getPositions().get(1).setSelected(true);

		Invoice inv = checkout(Invoice.CHECKOUT_TYPE_CASH);
		assertEquals(1, inv.getPositions().size());
		eq("4", inv.getTotal());
		assertEquals(1, m.getPositions().size());
		assertSame(tea, m.getPositions().get(0).getProduct());
		assertFalse(m.isInSplitMode());
		eq("9", storedStock("2"));
		// Tea's stored stock is still 10 because its line was never checked out, so stock is
		// written only at checkout.
		eq("10", storedStock("1"));
	}

	@Test
	public void tablesKeepSeparateCarts() {
		m.getSettings().setNrOfTables(2);
		List<Integer> selected = new ArrayList<Integer>();
		// Records each table index that gets selected.
		m.addTableSelectionListener(selected::add);
		add(tea, "1");
		m.setIndex(1);
		assertTrue(m.getPositions().isEmpty());
		add(tea, "3");
		assertEquals(2, m.getNrOfOpenInvoiceLists());
		assertEquals(1, m.getNrOfPositions(0));
		assertEquals(1, m.getNrOfPositions(1));
		assertEquals("Table 2", checkout(Invoice.CHECKOUT_TYPE_CASH).getTableName());
		m.setIndex(0);
		assertEquals(1, m.getPositions().size());
		eq("1", m.getPositions().get(0).getQty());
		// The listener saw table 1 and then table 0. Table 0 kept its own cart with quantity 1
		// while table 2 was checked out.
		assertEquals(List.of(1, 0), selected);
	}

	@Test
	public void storeInvoiceWritesPositionsTotalsTaxesAndStock() {
		add(tea, "3");
		Invoice inv = checkout(Invoice.CHECKOUT_TYPE_CASH);
		assertTrue(m.getPositions().isEmpty());
		try {
			// The invoice number already exists, so storing it again throws SQLException.
			m.storeInvoice(inv);
			fail("stored twice");
		} catch (SQLException e) {
		}

		Invoice stored = m.loadInvoice(inv.getInvoiceNr());
		assertEquals("Ann", stored.getCustomer().getName());
		assertEquals("Table 1", stored.getTableName());
		assertEquals(Invoice.CHECKOUT_STATUS_FINISHED, stored.getCheckoutStatus());
		assertEquals(1, stored.getPositions().size());
		eq("30", stored.getTotal());
		// 3 × 10 = 30 including VAT, so the tax is 30 × 0.2 / 1.2 = 5.
		eq("5", stored.getTax());
		eq("5", stored.getTaxSums().get("VAT"));
		assertFalse(stored.wasManipulated());
		assertEquals(1, m.getInvoicesOutOfSync().size());
		eq("7", storedStock("1"));

		Account day = m.getAccountDatabase().getAccountingDay();
		eq("30", day.getDayTotal());
		eq("30", day.getDaySubtotal());
		eq("5", day.getDayTax());
		// Day cost 3 = 3 units × the cost of 1 passed by the product helper.
		eq("3", day.getDayCost());
		// a day without a row carries the running totals of the day before it
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		m.getAccountDatabase().updateAccount(tomorrow, BigDecimal.ONE, BigDecimal.ONE, BigDecimal.ZERO,
				BigDecimal.ZERO, BigDecimal.ZERO);
		// Tomorrow's account total is today's 30 plus the 1 booked on it.
		eq("31", m.getAccountDatabase().getAccountingDay(tomorrow).getAccountTotal());
	}

	@Test
	public void olderDatabaseFilesOpenAfterAnUpgrade() throws Exception {
		// The helper is closed and the file deleted, so a version 1 invoices table can be put in
		// its place with fewer columns.
		InvoiceDatabaseHelper.getInstance(ctx).close();
		ctx.deleteDatabase("invoices.db");
		SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("invoices.db"), null);
		v1.execSQL("create table invoices(_id integer primary key, date long not null, customer text, "
				+ "customerAddr text, customerEmail text)");
		v1.setVersion(1);
		v1.close();
		TestApp.open();
		add(m.getProduct("1"), "1");
		Invoice inv = checkout(Invoice.CHECKOUT_TYPE_CREDITCARD);
		// The checkout type reads back only if opening the old file added the missing columns.
		assertEquals(Invoice.CHECKOUT_TYPE_CREDITCARD, m.loadInvoice(inv.getInvoiceNr()).getCheckoutType());

		// a raised version recreates the tables
		for (SQLiteOpenHelper h : new SQLiteOpenHelper[] { TaxDatabaseHelper.getInstance(ctx),
				DiscountDatabaseHelper.getInstance(ctx), AccountDatabaseHelper.getInstance(ctx) }) {
			// onUpgrade is called directly with 1 → 2, and these three helpers drop their data: no
			// taxes and an account total of 0 afterwards.
			h.onUpgrade(h.getWritableDatabase(), 1, 2);
		}
		assertTrue(m.getTaxDatabase().getAllTaxes().isEmpty());
		eq("0", m.getAccountDatabase().getAccountingDay().getAccountTotal());
	}

	@Test
	public void bulkInsertOfAProductWithoutTitleEndsItsTransaction() {
		// A product with only an id has no title, which makes the bulk insert throw.
		Product p = new Product();
		p.setId("9");
		try {
			m.getProductDatabase().bulkCreateProducts(List.of(p));
			fail();
		} catch (RuntimeException e) {
		}
		// Even after the exception the writable database is left with no open transaction.
		assertFalse(ProductDatabaseHelper.getInstance(ctx).getWritableDatabase().inTransaction());
	}

	@Test
	public void undoInvoiceGivesStockBackOnceAndTakesItOutOfTheTotals() {
		add(tea, "2");
		long nr = checkout(Invoice.CHECKOUT_TYPE_CASH).getInvoiceNr();
		eq("8", storedStock("1"));

		// as InvoicesActivity: the invoice as loaded from the database
		Invoice inv = m.loadInvoice(nr);
		// The second undo on the same loaded invoice is ignored: the status stays STORNO, and the
		// stock of 2 comes back once (8 → 10).
		m.undoInvoice(inv, Invoice.CHECKOUT_STATUS_STORNO);
		m.undoInvoice(inv, Invoice.CHECKOUT_STATUS_REFUND);
		Invoice stored = m.loadInvoice(nr);
		assertEquals(Invoice.CHECKOUT_STATUS_STORNO, stored.getCheckoutStatus());
		assertFalse(stored.isSync());
		eq("10", storedStock("1"));
		eq("0", m.getAccountDatabase().getAccountingDay().getDayTotal());
		ZReport z = m.getzReport();
		assertEquals(1, z.getNumberRefunds());
		eq("20", z.getRefund());
		// The Z report counts one refund of 20 and takes it out of the total, which goes to 0.
		eq("0", z.getTotal());

		// a refund of another invoice takes the same way
		add(tea, "1");
		Invoice second = m.loadInvoice(checkout(Invoice.CHECKOUT_TYPE_CASH).getInvoiceNr());
		m.undoInvoice(second, Invoice.CHECKOUT_STATUS_REFUND);
		assertEquals(Invoice.CHECKOUT_STATUS_REFUND, m.loadInvoice(second.getInvoiceNr()).getCheckoutStatus());
		// Second sale 10 → 9, and the refund brings it back to 10.
		eq("10", storedStock("1"));
	}

	@Test
	public void nextInvoiceNumberIsDatePosIdAndDailyCounter() {
		Calendar today = Calendar.getInstance();
		long prefix = today.get(Calendar.YEAR) * 10000L + (today.get(Calendar.MONTH) + 1) * 100 + today.get(Calendar.DAY_OF_MONTH);
		// Number = yyyymmdd × 10,000,000 + pos id × 100,000 + daily counter, so pos 1 and counter
		// 1 add 100,001.
		assertEquals(prefix * 10000000L + 100001L, m.getNextInvoiceNumber());
		add(tea, "1");
		long nr = checkout(Invoice.CHECKOUT_TYPE_CASH).getInvoiceNr();
		assertEquals(nr + 1, m.getNextInvoiceNumber());
		// The bounds are the same day, and the third argument is the 10,000,000 factor used in the
		// number.
		assertEquals(1, Model.getInvoiceDB().getNextInvoicesBetween(today, today, 10000000, 0).size());

		m.getSettings().setPos_id(2);
		// Changing the pos id to 2 changes the middle part to 200,001.
		assertEquals(prefix * 10000000L + 200001L, m.getNextInvoiceNumber());
	}

	@Test
	public void zReportSumsInvoicesByPaymentAndTaxAndResets() {
		Product cake = product("2", "5.50", "10", reduced);
		add(tea, "1");
		checkout(Invoice.CHECKOUT_TYPE_CASH);
		add(cake, "2");
		checkout(Invoice.CHECKOUT_TYPE_CREDITCARD);

		ZReport z = m.getzReport();
		assertEquals(2, z.getTransactionCount());
		// Tea 10 in cash plus 2 × 5.50 = 11 by card gives 21.
		eq("21", z.getTotal());
		eq("10", z.getSumPayTypes().get(Invoice.CHECKOUT_TYPE_CASH));
		eq("11", z.getSumPayTypes().get(Invoice.CHECKOUT_TYPE_CREDITCARD));
		// VAT 10 × 0.2 / 1.2 = 1.667 rounds to 1.67; Red 11 × 0.1 / 1.1 = 1; together 2.67.
		eq("1.67", z.getSumTaxes().get("VAT").setScale(2, BigDecimal.ROUND_HALF_UP));
		eq("1", z.getSumTaxes().get("Red"));
		eq("2.67", z.getTaxTotal());

		m.loadZReport(ctx);
		eq("21", m.getzReport().getTotal());
		assertEquals(2, m.getzReport().getTransactionCount());

		m.resetZReport();
		m.loadZReport(ctx);
		z = m.getzReport();
		// A reset zeroes the sums and moves the report number to 2; resetZCounter then sets the
		// number back to 1.
		assertEquals(2, z.getzReportNumber());
		assertEquals(0, z.getTransactionCount());
		eq("0", z.getTotal());
		assertTrue(z.getSumPayTypes().isEmpty());

		m.resetZCounter();
		m.loadZReport(ctx);
		assertEquals(1, m.getzReport().getzReportNumber());
	}

	@Test
	public void lowStockIsNotifiedWhenASaleReachesTheMinimum() {
		List<Product> low = new ArrayList<Product>();
		m.setStockLowListener(low::add);
		// Minimum 8: the first sale leaves 9 and raises nothing, and the second reaches 8 and
		// reports tea once.
		m.getSettings().setMinStockValue(new BigDecimal("8"));
		add(tea, "1");
		checkout(Invoice.CHECKOUT_TYPE_CASH);
		assertTrue(low.isEmpty());
		add(tea, "1");
		checkout(Invoice.CHECKOUT_TYPE_CASH);
		assertEquals(List.of(tea), low);
	}

	@Test
	public void usTaxModeAddsTaxOnTopWhileOtherwiseThePriceIncludesIt() {
		Discount tenth = new Discount("Ten", new BigDecimal("0.1"));
		// calcTax and calcDiscount simply multiply: 10 × 0.2 = 2 and 10 × 0.1 = 1.
		eq("2", vat.calcTax(new BigDecimal("10")));
		eq("1", tenth.calcDiscount(new BigDecimal("10")));

		add(tea, "2");
		// The mode is passed to each line when it is created, so the first line stays tax-included
		// and the second is US.
		m.getSettings().setUSTaxMode(true);
		add(tea, "2");
		for (InvoicePositionActive line : m.getPositions()) {
			line.setSelDiscount(tenth);
		}
		InvoicePositionActive included = m.getPositions().get(0);
		InvoicePositionActive us = m.getPositions().get(1);
		eq("20", included.getSubtotal());
		eq("2", included.getDiscount());
		eq("18", included.getTotal());
		// Included: 20 - 2 = 18, tax 18 × 0.2 / 1.2 = 3.
		eq("3", included.getTax());
		eq("20", us.getSubtotal());
		eq("2.4", us.getDiscount());
		eq("21.6", us.getTotal());
		// US: tax on top gives 24, the discount 24 × 0.1 = 2.4, total 21.6, tax 18 × 0.2 = 3.6.
		eq("3.6", us.getTax());

		Invoice inv = checkout(Invoice.CHECKOUT_TYPE_CASH);
		eq("40", inv.getSubtotal());
		eq("39.6", inv.getTotal());
		eq("6.6", inv.getTax());
		// The invoice sums both lines: 18 + 21.6 = 39.6, tax 3 + 3.6 = 6.6, discount 2 + 2.4 =
		// 4.4.
		eq("4.4", inv.getDiscount());
	}

	@Test
	public void giftCardSoldBecomesRedeemableProductAndCancelRemovesIt() {
		// as CashierActivity's gift card dialog
		Product card = new Product();
		card.setId("GC7");
		card.setTitle("Gift card");
		card.setPrice(new BigDecimal("25"));
		card.setAttribute(Product.ATTR_GIFTCARD_PRODUCT);
		// Added as a variable position, since the gift card is not in the catalogue.
		m.addNewVariableInvoicePosition(new InvoicePositionActive(card, BigDecimal.ONE, false));
		Invoice inv = checkout(Invoice.CHECKOUT_TYPE_CASH);

		m.loadProducts(ctx);
		// Checking out the sold card stores it as a product priced -25 with the gift card
		// attribute, so it can be redeemed.
		eq("-25", m.getProduct("GC7").getPrice());
		assertTrue(m.getProduct("GC7").hasAttribute(Product.ATTR_GIFTCARD_PRODUCT));

		m.undoInvoice(m.loadInvoice(inv.getInvoiceNr()), Invoice.CHECKOUT_STATUS_STORNO);
		m.loadProducts(ctx);
		// Cancelling the sale removes the card product again.
		assertNull(m.getProduct("GC7"));
	}
}
