/*
 * Robolectric tests drive CashierActivity on a large landscape screen against the Model singleton.
 * Each test starts with a tax of 0.2 and a Cola product, barcode 4711, priced 2.50 with a stock of
 * 10 in the Drinks category. Input arrives through grid buttons, the search box, key events, menu
 * items and the dialogs they open. Results are read from the cart, which is the Model's position
 * list, from product stock and from stored invoices. Each menu click and dialog confirmation is
 * followed by a TestApp.waitFor call before the test checks anything.
 */
package at.garlavia.tshop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePositionActive;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.print.printer.PrinterFactory;
import at.garlavia.tshop.ui.CartListView;

/** The cashier: adding products to the cart, editing its lines, tables, quick checkout, kitchen order, stock. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class CashierActivityTest {

	private Model m;
	/**
	 * The controller is kept so that tests can pause, resume, stop or destroy the activity and
	 * build a new one.
	 */
	private ActivityController<CashierActivity> ctl;
	private CashierActivity a;

	@Before
	public void setUp() throws Exception {
		TestApp.open();
		m = Model.getInstance();
		m.addTax("VAT", new BigDecimal("0.2"));
		m.createProduct("4711", "Cola", "", new BigDecimal("2.50"), BigDecimal.ONE, new BigDecimal("10"),
				m.getTaxes().get(0), null, "/Drinks", 0, "");
		// The activity is built after the product exists, so the product grid shows the Drinks
		// category from the start.
		ctl = Robolectric.buildActivity(CashierActivity.class).setup();
		a = ctl.get();
	}

	private List<InvoicePositionActive> cart() {
		return m.getPositions();
	}

	/** Clicks the button of the grid (category, product or number block) that shows this text. */
	private void tap(int grid, String text) {
		// Builds each cell's view from the adapter and clicks the first Button whose text matches.
		// A test fails when no button carries that text.
		GridView g = (GridView) a.findViewById(grid);
		for (int i = 0; i < g.getAdapter().getCount(); i++) {
			View v = g.getAdapter().getView(i, null, g);
			if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
				v.performClick();
				return;
			}
		}
		fail("no button " + text);
	}

	private void menu(int id) throws Exception {
		shadowOf(a).clickMenuItem(id);
		TestApp.waitFor(() -> true);
	}

	private AlertDialog dialog() {
		// Every line-menu choice opens a further dialog, so each step reads the newest one.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private void ok(AlertDialog d) throws Exception {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.waitFor(() -> true);
	}

	@Test
	public void addsByGridWithQuantityFromNumberBlock() throws Exception {
		// Sets the quantity for the next product: 3 Cola go into one line, stock drops from 10 to
		// 7, and the typed amount is cleared once it has been used.
		tap(R.id.cmdsGridView, "3");
		assertEquals("3", ((TextView) a.findViewById(R.id.typedAmount)).getText().toString());
		tap(R.id.productGridView, "Drinks");
		tap(R.id.productGridView, "Cola");
		assertEquals(1, cart().size());
		assertEquals(0, new BigDecimal("3").compareTo(cart().get(0).getQty()));
		assertEquals(0, new BigDecimal("7").compareTo(m.getProduct("4711").getStockQty()));
		assertEquals("", ((TextView) a.findViewById(R.id.typedAmount)).getText().toString());
	}

	@Test
	public void addsBySearchAndByIdWithEnter() throws Exception {
		AutoCompleteTextView search = (AutoCompleteTextView) a.findViewById(R.id.product_select);
		search.requestFocus();
		// Typing a prefix and picking the first suggestion adds Cola and clears the box.
		search.setText("Co");
		search.showDropDown();
		TestApp.waitFor(() -> true);
		search.setListSelection(0);
		TestApp.waitFor(() -> true);
		search.performCompletion();
		assertEquals(1, cart().size());
		assertEquals("", search.getText().toString());
		// An id with a trailing space, followed by Enter, still finds the product and adds a
		// second line.
		search.setText("4711 ");
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals(2, cart().size());
		assertEquals("Cola", cart().get(1).getPosTitle());
	}

	@Test
	public void addsByKeyboardWedgeScanner() throws Exception {
		tap(R.id.cmdsGridView, "2");
		// Digits arrive through onKeyUp, and Enter ends a code. 4711 adds Cola with the quantity 2
		// set before. 9 matches no product, so the cart keeps one line.
		for (int k : new int[] { KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1,
				KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_ENTER }) {
			a.onKeyUp(k, new KeyEvent(KeyEvent.ACTION_UP, k));
		}
		assertEquals(1, cart().size());
		assertEquals(0, new BigDecimal("2").compareTo(cart().get(0).getQty()));
	}

	@Test
	public void addsByScannerAppResultOrSaysNotFound() throws Exception {
		// The scan menu starts an external scan for a result. " 4711 " with spaces still finds
		// Cola, while "999" adds nothing and shows the product-not-found dialog.
		menu(R.id.menu_scan);
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", r.intent.getAction());
		assertEquals(49374, r.requestCode);
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", " 4711 "));
		assertEquals("Cola", cart().get(0).getPosTitle());
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "999"));
		assertEquals(1, cart().size());
		assertEquals(a.getString(R.string.product_not_found), shadowOf(dialog()).getTitle());
	}

	@Test
	public void editsLinesAndClearsCart() throws Exception {
		tap(R.id.productGridView, "Drinks");
		tap(R.id.productGridView, "Cola");
		// Two taps give two Cola lines, taking 2 from stock and leaving 8. The second tax is added
		// so that the tax list has a second entry to pick.
		tap(R.id.productGridView, "Cola");
		m.addTax("Reduced", new BigDecimal("0.1"));
		CartListView clv = (CartListView) a.findViewById(R.id.cartListView);
		InvoicePositionActive line = cart().get(0);
		// 4 change price
		clv.performItemClick(null, 0, 0);
		shadowOf(dialog()).clickOnItem(4);
		AlertDialog d = dialog();
		((EditText) shadowOf(d).getView()).setText("3.00");
		ok(d);
		// The price change applies to the line's product only; the catalogue product keeps 2.50.
		assertEquals(0, new BigDecimal("3.00").compareTo(line.getProduct().getPrice()));
		assertEquals(0, new BigDecimal("2.50").compareTo(m.getProduct("4711").getPrice()));
		// 3 tax
		clv.performItemClick(null, 0, 0);
		shadowOf(dialog()).clickOnItem(3);
		// In the tax list, index 1 is the tax added above.
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("Reduced", line.getSelTax().getName());
		// 2 discount on all lines
		clv.performItemClick(null, 0, 0);
		shadowOf(dialog()).clickOnItem(2);
		d = dialog();
		((EditText) shadowOf(d).getView().findViewById(R.id.coupon_code)).setText("10");
		shadowOf(d).getView().findViewById(R.id.all_items).performClick();
		ok(d);
		// A code of 10 becomes a percentage of 0.1, and "all items" applies it to the second line
		// as well.
		assertEquals(0, new BigDecimal("0.1").compareTo(cart().get(1).getSelDiscount().getPercent()));
		// "all items" ticked, then Cancel: the next discount goes to its own line alone
		clv.performItemClick(null, 0, 0);
		shadowOf(dialog()).clickOnItem(2);
		dialog().findViewById(R.id.all_items).performClick();
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		clv.performItemClick(null, 1, 1);
		shadowOf(dialog()).clickOnItem(2);
		d = dialog();
		((EditText) shadowOf(d).getView().findViewById(R.id.coupon_code)).setText("50");
		ok(d);
		assertEquals("0.1 0.5", cart().get(0).getSelDiscount().getPercent().stripTrailingZeros() + " "
				+ cart().get(1).getSelDiscount().getPercent().stripTrailingZeros());
		// 1 order comment
		clv.performItemClick(null, 0, 0);
		shadowOf(dialog()).clickOnItem(1);
		d = dialog();
		((EditText) shadowOf(d).getView()).setText("no ice");
		ok(d);
		assertEquals("no ice", line.getOrderComment());
		// 0 delete gives the stock back
		clv.performItemClick(null, 0, 0);
		shadowOf(dialog()).clickOnItem(0);
		assertEquals(1, cart().size());
		// Deleting one line returns its 1 to stock: 8 + 1 = 9. Clearing the rest returns the
		// other, giving 10.
		assertEquals(0, new BigDecimal("9").compareTo(m.getProduct("4711").getStockQty()));
		menu(R.id.menu_delete_all);
		assertTrue(cart().isEmpty());
		assertEquals(0, BigDecimal.TEN.compareTo(m.getProduct("4711").getStockQty()));
	}

	@Test
	public void addsFreePosition() throws Exception {
		menu(R.id.menu_change_pos);
		AlertDialog d = dialog();
		((EditText) shadowOf(d).getView().findViewById(R.id.coupon_code)).setText("Service");
		((EditText) shadowOf(d).getView().findViewById(R.id.position_price)).setText("12.50");
		ok(d);
		assertEquals(Product.CUSTOM_PRODUCT_ID, cart().get(0).getProduct().getId());
		assertEquals("Service", cart().get(0).getPosTitle());
		// The free line takes the only tax that exists, the one added in setUp.
		assertEquals("VAT", cart().get(0).getProduct().getTax().getName());
		assertEquals(0, new BigDecimal("12.50").compareTo(cart().get(0).getProduct().getPrice()));
	}

	@Test
	public void sellsGiftCard() throws Exception {
		menu(R.id.menu_sell_gift_card);
		AlertDialog d = dialog();
		View v = shadowOf(d).getView();
		// Generate fills a 13-character code, which becomes the gift card product's id.
		v.findViewById(R.id.generate).performClick();
		String code = ((EditText) v.findViewById(R.id.coupon_code)).getText().toString();
		assertEquals(13, code.length());
		((EditText) v.findViewById(R.id.value)).setText("20");
		ok(d);
		assertEquals(code, cart().get(0).getProduct().getId());
		assertTrue(cart().get(0).getProduct().hasAttribute(Product.ATTR_GIFTCARD_PRODUCT));
	}

	@Test
	public void splitBillChecksOutSelectedLines() throws Exception {
		tap(R.id.productGridView, "Drinks");
		tap(R.id.productGridView, "Cola");
		tap(R.id.cmdsGridView, "2");
		tap(R.id.productGridView, "Cola");
		menu(R.id.menu_split);
		menu(R.id.menu_checkout);
		// In split mode, checkout with no line selected starts nothing.
		assertNull(shadowOf(a).getNextStartedActivity());
		((CartListView) a.findViewById(R.id.cartListView)).performItemClick(null, 1, 1);
		assertTrue(cart().get(1).isSelected());
		menu(R.id.menu_checkout);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(CheckoutActivity.class.getName(), i.getComponent().getClassName());
		CheckoutActivity c = Robolectric.buildActivity(CheckoutActivity.class, i).setup().get();
		String sum = ((TextView) c.findViewById(R.id.checkoutSum)).getText().toString();
		// The checkout sum starts with the selected line's total alone: 2 × 2.50, not the whole
		// cart.
		assertTrue(sum, sum.startsWith(m.getSettings().getNumberFormatter().format(cart().get(1).getTotal())));
	}

	@Test
	public void switchesTablesWithGastroFeature() throws Exception {
		// The first activity is destroyed, and a new one is built after the settings change.
		ctl.pause().stop().destroy();
		m.getSettings().setGastroFeature(true);
		m.getSettings().setNrOfTables(3);
		a = Robolectric.buildActivity(CashierActivity.class).setup().get();
		RadioGroup rg = (RadioGroup) a.findViewById(R.id.radioOpenInvoices);
		// Three tables give three radio buttons. Checking the second one selects index 1, and the
		// title shows "Table 2".
		assertEquals(3, rg.getChildCount());
		((RadioButton) rg.getChildAt(1)).setChecked(true);
		assertEquals(1, m.getIndex());
		assertEquals("Table 2", a.getTitle().toString());
		tap(R.id.productGridView, "Drinks");
		tap(R.id.productGridView, "Cola");
		assertEquals(0, m.getNrOfPositions(0));
		// The product goes only to the cart of the selected table.
		assertEquals(1, m.getNrOfPositions(1));
	}

	@Test
	public void quickCashCheckoutStoresInvoiceAndPdf() throws Exception {
		tap(R.id.productGridView, "Drinks");
		tap(R.id.productGridView, "Cola");
		// The number is read before checkout so that the stored invoice can be loaded by it.
		long nr = m.getNextInvoiceNumber();
		menu(R.id.menu_quick_cash_checkout);
		Invoice inv = m.loadInvoice(nr);
		assertEquals(Invoice.CHECKOUT_TYPE_CASH, inv.getCheckoutType());
		assertEquals(Invoice.CHECKOUT_STATUS_FINISHED, inv.getCheckoutStatus());
		// Quick cash checkout stores a finished cash invoice and writes a non-empty PDF into the
		// files location.
		assertTrue(new File(m.getSettings().getFileslocation(), nr + ".pdf").length() > 0);
		assertTrue(cart().isEmpty());
	}

	@Test
	public void lowStockNotificationOpensRestock() throws Exception {
		m.createProduct("1", "Last cake", "", BigDecimal.ONE, BigDecimal.ONE, BigDecimal.ONE, null, null, "/", 0, "");
		// Pausing and resuming makes the grid show the product created after setup.
		ctl.pause().resume();
		// Selling the only unit of stock triggers the notification checked below.
		tap(R.id.productGridView, "Last cake");
		menu(R.id.menu_quick_cash_checkout);
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertTrue(shadowOf(n).getContentText().toString().endsWith("Last cake"));
		Intent i = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(RestockActivity.class.getName(), i.getComponent().getClassName());
		// The notification's Intent opens the restock screen for this product's id.
		assertEquals("1", i.getStringExtra("productid"));
	}

	@Test
	public void printsKitchenOrderToNetworkPrinter() throws Exception {
		tap(R.id.productGridView, "Drinks");
		tap(R.id.cmdsGridView, "2");
		tap(R.id.productGridView, "Cola");
		cart().get(0).setOrderComment("K\u00e4se");
		// a printer that can't be reached: the positions stay unordered for the next try
		m.getSettings().setPrinter("127.0.0.1");
		// Nothing listens on port 9 of the local host, so the first print attempt fails.
		m.getSettings().setPrinterPort(9);
		menu(R.id.menu_print_order);
		AtomicBoolean failedTryDone = new AtomicBoolean();
		// This marker runs only after the tasks queued before it on AsyncTask's serial executor
		// have finished.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> failedTryDone.set(true));
		TestApp.waitFor(failedTryDone::get);
		assertFalse(cart().get(0).isAlreadyOrdered());
		// Listens on a free local port with a backlog of 1. The printer factory is reset so that
		// the next print uses the new port.
		try (ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			PrinterFactory.getInstance().reset();
			m.getSettings().setPrinterPort(ss.getLocalPort());
			menu(R.id.menu_print_order);
			ss.setSoTimeout(10000);
			try (Socket s = ss.accept(); InputStream in = s.getInputStream()) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				// Reads until the printer side closes the connection, so the whole order is
				// captured.
				for (int c = in.read(); c != -1; c = in.read()) {
					b.write(c);
				}
				// ISO-8859-1, the printer settings' encoding: the comment's umlaut arrives as E4
				String order = b.toString("ISO-8859-1");
				// Expects a quantity starting with 2, then "x Cola", then a "\n\r" line end, then
				// the comment followed by "!".
				assertTrue(order, order.matches("(?s).*2\\S* +x Cola\n\rK\u00e4se!.*"));
			}
		}
		// Only a print that succeeds marks the line as ordered.
		TestApp.waitFor(() -> cart().get(0).isAlreadyOrdered());
		assertTrue(cart().get(0).isAlreadyOrdered());
	}

	@Test
	public void productChosenAfterRestockReachesCart() throws Exception {
		// Round trip through the restock screen. After the cashier is restarted, a product chosen
		// through the Model must still reach its cart.
		ctl.pause().stop();
		Robolectric.buildActivity(RestockActivity.class).setup().pause().stop().destroy();
		ctl.restart().start().resume();
		m.notifyProductSelected(m.getProduct("4711"));
		assertEquals(1, cart().size());
	}
}
