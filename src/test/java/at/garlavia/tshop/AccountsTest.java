/*
 * Robolectric tests drive the customer-account screens through their real activities and check
 * each outcome twice: in the in-memory CustomerAccounts lists and in the SQLite tables, which the
 * helper one reads back with raw queries. Helpers prepare data without the UI. account stores an
 * account under the hash of its short id, cart puts a product into the Model's cart, and park
 * writes an open item straight into the open-items table. Robolectric records a started activity
 * rather than running it, so a test takes the next started Intent from the shadow and builds the
 * following screen from it, chaining list, detail, checkout and cashier.
 */
package at.garlavia.tshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import at.garlavia.tshop.model.CustomerAccount;
import at.garlavia.tshop.model.CustomerAccounts;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePositionActive;
import at.garlavia.tshop.model.InvoicePositionRestored;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.persist.CustomerAccountInvoicePositionDataSource;
import at.garlavia.tshop.persist.InvoiceDatabaseHelper;
import at.garlavia.tshop.persist.ProductDatabaseHelper;

/** Customer accounts: bill to balance, park, list, show, delete, credit, settle, edit, invoices, create. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	/**
	 * Context returned by TestApp.open(), passed to the data sources and database helpers.
	 */
	private Context ctx;
	private Model model;

	@Before
	public void setUp() throws Exception {
		// The counts asserted below rely on each test starting without stored accounts, for
		// example zero accounts after Cancel.
		ctx = TestApp.open();
		model = Model.getInstance();
	}

	@Test
	public void createAccountFromListCancelStoresNothing() {
		AccountListActivity list = Robolectric.buildActivity(AccountListActivity.class).setup().get();
		shadowOf(list).clickMenuItem(R.id.menu_new_account);
		// The menu item's Intent carries no extras. The test reuses that same Intent for two form
		// instances, first to cancel and then to save.
		Intent create = shadowOf(list).getNextStartedActivity();
		assertNull(create.getExtras());
		CreateCustomerAccountActivity c = Robolectric.buildActivity(CreateCustomerAccountActivity.class, create).setup().get();
		c.findViewById(R.id.cancel).performClick();
		assertTrue(c.isFinishing());
		// Cancel must finish the form without writing a row.
		assertEquals("0", one(products(), "select count(*) from customeraccounts"));

		c = Robolectric.buildActivity(CreateCustomerAccountActivity.class, create).setup().get();
		type(c, R.id.firstname, "Anna");
		type(c, R.id.lastname, "Berg");
		type(c, R.id.accountshortident, "K7");
		c.findViewById(R.id.save).performClick();
		assertTrue(c.isFinishing());
		// The columns are concatenated into one string so that a single comparison covers all of
		// them; a new account starts with a balance of 0.
		assertEquals("Anna Berg K7 0", one(products(),
				"select firstname||' '||lastname||' '||shortidentifier||' '||balance from customeraccounts"));
		// Saving also adds the account to the in-memory list that the other screens read.
		assertEquals("K7", CustomerAccounts.ITEMS.get(0).getShortDescription());
	}

	@Test
	public void listShowsStoredAccountsAndOpensDetail() {
		CustomerAccount ca = account("K1", "12.5");
		// a new start: the list loads the stored accounts itself
		CustomerAccounts.ITEMS.clear();
		CustomerAccounts.ITEM_MAP.clear();
		AccountListActivity a = Robolectric.buildActivity(AccountListActivity.class).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.account_list);
		// Without populateItems the ListView has no child rows under Robolectric, and
		// getChildAt(0) would be null.
		shadowOf(lv).populateItems();
		assertEquals("K1 - Anna Berg", ((TextView) lv.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
		// The balance is shown as the BigDecimal's own text followed by the currency symbol from
		// the settings, so 12.5 is not padded to 12.50.
		assertEquals("12.5 " + model.getSettings().getCurrencySymbol(),
				((TextView) lv.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
		shadowOf(lv).performItemClick(0);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(AccountDetailActivity.class.getName(), i.getComponent().getClassName());
		// The detail Intent carries the account id under the same key that detail() uses to open
		// the screen.
		assertEquals(ca.getId(), i.getIntExtra(AccountDetailFragment.CUSTOMER_ACCOUNT_ID, 0));
	}

	@Test
	public void detailShowsBalanceAndOpenItems() {
		CustomerAccount ca = account("K1", "-20");
		Activity d = detail(ca);
		assertEquals("K1", text(d, R.id.accountTitle));
		assertEquals("Anna Berg", text(d, R.id.customerName));
		assertEquals("-20 " + model.getSettings().getCurrencySymbol(), text(d, R.id.balance));
		// A negative balance with no open items still leaves account checkout disabled.
		assertFalse(d.findViewById(R.id.checkoutAccount).isEnabled());

		// Two items at 10 are parked. Reloading from the database fills mOpenPositions, whose
		// first entry totals 2 × 10 = 20.
		park(ca, "10", 2);
		CustomerAccounts.ITEMS.clear();
		CustomerAccounts.ITEM_MAP.clear();
		CustomerAccounts.getInstance().loadAllCustomerAccounts(ctx);
		ca = CustomerAccounts.ITEM_MAP.get(ca.getId());
		assertEquals(0, new BigDecimal("20").compareTo(ca.mOpenPositions.get(0).getTotal()));
		assertTrue(detail(ca).findViewById(R.id.checkoutAccount).isEnabled());
	}

	@Test
	public void editAccountFromDetail() {
		CustomerAccount ca = account("K1", "0");
		Activity d = detail(ca);
		// Edit opens the same form as create, but it is prefilled from the account.
		d.findViewById(R.id.edit).performClick();
		CreateCustomerAccountActivity c = Robolectric
				.buildActivity(CreateCustomerAccountActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
		assertEquals("Anna", text(c, R.id.firstname));
		type(c, R.id.lastname, "Huber");
		c.findViewById(R.id.save).performClick();
		// A count of 1 shows that saving an edit updated the existing row rather than inserting a
		// second one.
		assertEquals("1 Anna Huber", one(products(), "select count(*)||' '||firstname||' '||lastname from customeraccounts"));
	}

	@Test
	public void deleteAccountWithItsOpenItems() {
		CustomerAccount ca = account("K1", "0");
		park(ca, "10", 1);
		Activity d = detail(ca);
		d.findViewById(R.id.delete).performClick();
		// Confirms the delete question; the account's parked item must be removed along with it.
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(d.isFinishing());
		assertEquals("0 0", one(products(), "select (select count(*) from customeraccounts)||' '||"
				+ "(select count(*) from customeraccountinvoicepositions)"));
		assertTrue(CustomerAccounts.ITEMS.isEmpty());
	}

	@Test
	public void buyCreditThroughCheckoutRaisesBalance() {
		CustomerAccount ca = account("K1", "5");
		Activity d = detail(ca);
		// Buying credit: the amount typed into the dialog puts the deposit product into the cart
		// and starts checkout.
		d.findViewById(R.id.buycredit).performClick();
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buy_credit)).setText("25");
		click(DialogInterface.BUTTON_POSITIVE);
		Intent i = shadowOf(d).getNextStartedActivity();
		assertEquals(CheckoutActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(Product.ACCOUNT_DEPOSIT_PRODUCT_ID, model.getPositions().get(0).getProduct().getId());
		payCash(i, "25");
		// Paying 25 in cash raises the balance from 5 to 30. The value is read back as a double,
		// hence the tolerance.
		assertEquals(30, balance(ca), 0.001);
		assertTrue(model.getPositions().isEmpty());
	}

	@Test
	public void billCartToBalance() {
		// a balance that equals the total can be billed
		CustomerAccount ca = account("K1", "30");
		// A single product priced 30 is in the cart, so the total is 30.
		cart("1", "30", 1, 0);
		AccountCheckoutActivity a = accountCheckout(ca);
		assertTrue(a.findViewById(R.id.invoice).isEnabled());
		a.findViewById(R.id.invoice).performClick();
		// Billing deducts the total: 30 − 30 = 0.
		assertEquals(0, balance(ca), 0.001);
		// The stored type and status codes are compared as they stand, together with the link to
		// the account.
		assertEquals("12 10 " + ca.getId(), one(InvoiceDatabaseHelper.getInstance(ctx),
				"select checkoutType||' '||invoiceStatus||' '||customeraccountid from invoices"));
		assertTrue(model.getPositions().isEmpty());
		assertTrue(a.isFinishing());
	}

	@Test
	public void billRefusedWhenBalanceDoesNotCoverTotal() {
		CustomerAccount ca = account("K1", "29");
		cart("1", "30", 1, 0);
		AccountCheckoutActivity a = Robolectric.buildActivity(AccountCheckoutActivity.class).setup().get();
		// Parking needs an account, so save stays disabled until one is selected.
		assertFalse(a.findViewById(R.id.save).isEnabled());
		select(a, ca);
		assertFalse(a.findViewById(R.id.invoice).isEnabled());
		assertTrue(a.findViewById(R.id.save).isEnabled());
		// The remaining balance shown is 29 − 30 = −1.
		assertTrue(text(a, R.id.account_balance_remaining).contains(": -1"));
	}

	@Test
	public void parkCartAsOpenItems() {
		CustomerAccount ca = account("K1", "0");
		cart("1", "10", 2, 0);
		cart("2", "50", 1, Product.ATTR_GIFTCARD_PRODUCT);
		accountCheckout(ca).findViewById(R.id.save).performClick();
		// Parking bills without payment: 2 × 10 + 1 × 50 = 70, so the balance goes from 0 to −70,
		// and each cart line becomes one open-item row.
		assertEquals(-70, balance(ca), 0.001);
		assertEquals("2", one(products(), "select count(*) from customeraccountinvoicepositions where customeraccountid = ?",
				Integer.toString(ca.getId())));
		// the stock taken is stored; a gift card product is removed
		assertEquals("3.0 0", one(products(), "select stockqty||' '||(select count(*) from products where barcode = '2') "
				+ "from products where barcode = '1'"));
		assertTrue(model.getPositions().isEmpty());
	}

	@Test
	public void settleOpenItemsThroughCashier() {
		// The −20 balance matches the 2 × 10 parked below, so paying 20 at the cashier brings it
		// back to 0.
		CustomerAccount ca = account("K1", "-20");
		park(ca, "10", 2);
		Activity d = detail(ca);
		d.findViewById(R.id.checkoutAccount).performClick();
		Intent cashier = shadowOf(d).getNextStartedActivity();
		assertEquals(CashierActivity.class.getName(), cashier.getComponent().getClassName());
		assertTrue(model.getPositions().get(0) instanceof InvoicePositionRestored);
		// The open items leave the table as soon as the cashier is started, before anything is
		// paid.
		assertEquals("0", one(products(), "select count(*) from customeraccountinvoicepositions"));

		Activity c = Robolectric.buildActivity(CashierActivity.class, cashier).setup().get();
		shadowOf(c).clickMenuItem(R.id.menu_checkout);
		payCash(shadowOf(c).getNextStartedActivity(), "20");
		assertEquals(0, balance(ca), 0.001);
	}

	@Test
	public void accountInvoicesListsOnlyItsOwn() throws Exception {
		CustomerAccount ca = account("K1", "0");
		// One invoice is linked to the account and one to no account; the account's invoice list
		// must show only the first.
		store(ca);
		store(null);
		Activity d = detail(ca);
		d.findViewById(R.id.invoices).performClick();
		Intent i = shadowOf(d).getNextStartedActivity();
		assertEquals(InvoicesActivity.class.getName(), i.getComponent().getClassName());
		Robolectric.buildActivity(InvoicesActivity.class, i).setup();
		// The invoice list fills after the screen is built, so the test waits until the model
		// holds invoices.
		TestApp.waitFor(() -> !model.getInvoices().isEmpty());
		assertEquals(1, model.getInvoices().size());
		assertEquals(ca.getId(), model.getInvoices().get(0).getCustomerAccount().getId());
	}

	private CustomerAccount account(String shortId, String balance) {
		// The account id is shortId.hashCode(), which is why ITEM_MAP is read with the same hash.
		// The balance is set afterwards and saved through updateCustomerAccount.
		CustomerAccounts.createNewCustomerAccount(ctx, shortId.hashCode(), "Anna", "Berg", shortId, "Hauptstr. 1", "0660",
				"anna@example.org", "ATU1");
		CustomerAccount ca = CustomerAccounts.ITEM_MAP.get(shortId.hashCode());
		ca.setBalance(new BigDecimal(balance));
		CustomerAccounts.getInstance().updateCustomerAccount(ctx, ca);
		return ca;
	}

	/** A product with stock 5 put in the cart. */
	private void cart(String id, String price, int qty, int attr) {
		// The arguments give the barcode as id, the title "P" + id, the price, and a stock of 5.
		// attr carries product flags such as ATTR_GIFTCARD_PRODUCT.
		model.createProduct(id, "P" + id, "", new BigDecimal(price), BigDecimal.ZERO, new BigDecimal(5), null, null, "c",
				attr, "");
		// Adding the product to the cart takes quantity from its stock, which parkCartAsOpenItems
		// checks afterwards.
		model.addNewInvoicePosition(new InvoicePositionActive(model.getProduct(id), new BigDecimal(qty), false));
	}

	private void park(CustomerAccount ca, String price, int qty) {
		// Uses the custom product id, so the open item needs no product in the catalogue.
		Product p = new Product();
		p.setId(Product.CUSTOM_PRODUCT_ID);
		p.setTitle("Coffee");
		p.setPrice(new BigDecimal(price));
		CustomerAccountInvoicePositionDataSource db = new CustomerAccountInvoicePositionDataSource(ctx);
		db.open();
		db.addCustomerAccountInvoicePosition(ca, new InvoicePositionActive(p, new BigDecimal(qty), false));
	}

	private void store(CustomerAccount ca) {
		// The id is the product count + 1, so each call creates a new product and puts it in the
		// cart once at 10.
		cart(Integer.toString(model.getProducts().size() + 1), "10", 1, 0);
		Invoice inv = new Invoice(model.getNextInvoiceNumber(), new java.util.Date(), "1", model.getPositions(),
				new at.garlavia.tshop.model.Customer("", "", ""));
		inv.setCustomerAccount(ca);
		inv.setGivenCash(BigDecimal.TEN);
		inv.setReturnedCash(BigDecimal.ZERO);
		// The invoice records 10 given and 0 returned. clearCart empties the cart so the next call
		// starts from nothing.
		model.storeInvoice(inv);
		model.clearCart();
	}

	private Activity detail(CustomerAccount ca) {
		Activity d = Robolectric.buildActivity(AccountDetailActivity.class, new Intent(ctx, AccountDetailActivity.class)
				.putExtra(AccountDetailFragment.CUSTOMER_ACCOUNT_ID, ca.getId())).setup().get();
		// Runs the work posted on the main looper, so the detail view is filled before the test
		// reads it.
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	private AccountCheckoutActivity accountCheckout(CustomerAccount ca) {
		AccountCheckoutActivity a = Robolectric.buildActivity(AccountCheckoutActivity.class).setup().get();
		select(a, ca);
		return a;
	}

	/** Picks the account in the selector's drop-down as the user does. */
	private void select(Activity a, CustomerAccount ca) {
		AutoCompleteTextView t = (AutoCompleteTextView) a.findViewById(R.id.ca_select);
		// Opening the drop-down and idling fills its list. The index follows ITEMS, and
		// performCompletion picks the entry as a tap would.
		t.showDropDown();
		shadowOf(Looper.getMainLooper()).idle();
		t.setListSelection(CustomerAccounts.ITEMS.indexOf(ca));
		t.performCompletion();
	}

	private void payCash(Intent checkout, String given) {
		Activity c = Robolectric.buildActivity(CheckoutActivity.class, checkout).setup().get();
		type(c, R.id.givenCash, given);
		c.findViewById(R.id.cashButton).performClick();
		assertTrue(c.isFinishing());
	}

	private static void click(int button) {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// Clicks a button of the newest dialog, then idles so that work posted by its handler runs
		// before the assertions.
		dlg.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private double balance(CustomerAccount ca) {
		// The balance is read from the database rather than from the object, so assertions check
		// what was saved.
		return Double.parseDouble(one(products(), "select balance from customeraccounts where _id = ?",
				Integer.toString(ca.getId())));
	}

	private SQLiteOpenHelper products() {
		return ProductDatabaseHelper.getInstance(ctx);
	}

	private static String one(SQLiteOpenHelper db, String sql, String... args) {
		Cursor c = db.getReadableDatabase().rawQuery(sql, args);
		try {
			// Returns the first column of the first row as text, or null when the query finds no
			// rows; the cursor is closed in every case.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}
}
