/*
 * Drives the checkout screen under Robolectric for a sale of two 10.00 cakes, with one payment
 * path per test. setUp opens the app, adds the product and calls sell(), which fills the cart and
 * builds a CheckoutActivity in c. pay() chooses a method on the spinner and presses the pay
 * button, and stored() reloads the invoice under the number nr that was read before the checkout
 * opened. Screens the checkout starts are either run by hand or answered with a result through the
 * shadow, and static paid flags on the payment classes decide between refusal and success.
 * Printing and exchange rates go to local sockets or servers that the tests start themselves.
 */
package at.garlavia.tshop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.payleven.payment.api.PaylevenApi;
import com.paypal.android.MEP.PayPal;

import at.garlavia.tshop.bitcoin.BitcoinExchangeUtils;
import at.garlavia.tshop.bitcoin.UpdateExchangeRateTask;
import at.garlavia.tshop.checkout.AuthorizeNetChargeCardActivity;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePositionActive;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.PaymentMethod;
import net.authorize.Merchant;
import standin.rates.RatesServer;
import standin.stripe.StripeServer;

/** Checkout: the total and change, each payment method, the receipts and the customer. A sale of 20.00 EUR. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckoutActivityTest {

	/**
	 * The model singleton, set up in setUp with EUR and one 20% tax.
	 */
	private Model m;
	/**
	 * The checkout under test; sell() replaces it, so the helpers always act on the newest screen.
	 */
	private CheckoutActivity c;
	/**
	 * The invoice number the next stored sale is expected under, taken by sell() before the
	 * checkout is built.
	 */
	private long nr;

	@Before
	public void setUp() throws Exception {
		TestApp.open();
		m = Model.getInstance();
		m.getSettings().setCurrencySymbol("EUR");
		// The sum checked later is 2 × 10.00 = 20.00, so this tax adds nothing on top of the
		// price.
		m.addTax("VAT", new BigDecimal("0.2"));
		m.createProduct("1", "Cake", "", new BigDecimal("10.00"), BigDecimal.ONE, BigDecimal.TEN, m.getTaxes().get(0), null,
				"/", 0, "");
		sell();
	}

	@After
	public void tearDown() {
		// These flags are static, so without this reset a success set in one test would carry over
		// to the next test run in the same JVM.
		PayPal.paid = false;
		PaylevenApi.paid = false;
		Merchant.paid = false;
		StripeServer.paid = false;
	}

	/** Puts two cakes in an empty cart and opens the checkout. */
	private void sell() {
		// The cart is filled only when empty, so calling sell() again after a refusal or a
		// settings change rebuilds the checkout with the same two cakes instead of four.
		if (m.getPositions().isEmpty())
			m.addNewInvoicePosition(new InvoicePositionActive(m.getProduct("1"), new BigDecimal("2"), false));
		nr = m.getNextInvoiceNumber();
		// setup() takes the activity through create, start and resume, so its views can be found
		// right away.
		c = Robolectric.buildActivity(CheckoutActivity.class).setup().get();
	}

	private TextView view(int id) {
		return (TextView) c.findViewById(id);
	}

	/** Chooses the payment method of this checkout type and presses the pay button. */
	private void pay(int type) throws Exception {
		List<PaymentMethod> pms = m.getEnabledPaymentMethods();
		// The spinner index is the position in the enabled list, not the method id; if no enabled
		// method has this id, the selection stays as it was and the assertion below fails.
		for (int i = 0; i < pms.size(); i++) {
			if (pms.get(i).getId() == type) {
				((Spinner) c.findViewById(R.id.pmChooser)).setSelection(i);
			}
		}
		TestApp.waitFor(() -> true);
		// The pay button carries the chosen method as its tag, so this check proves the selection
		// took effect before the click.
		assertEquals(type, ((PaymentMethod) c.findViewById(R.id.cashButton).getTag()).getId());
		c.findViewById(R.id.cashButton).performClick();
		TestApp.waitFor(() -> true);
	}

	private Invoice stored(int type, int status) {
		// Returns null when nothing was stored under nr, which the tests use to detect a refusal.
		Invoice inv = m.loadInvoice(nr);
		assertEquals(type, inv.getCheckoutType());
		assertEquals(status, inv.getCheckoutStatus());
		// A finished sale must also empty the cart and close the checkout.
		assertTrue(m.getPositions().isEmpty());
		assertTrue(c.isFinishing());
		return inv;
	}

	/** Starts the screen the checkout asked for, as Android would. */
	private Activity start(Intent i) throws Exception {
		// The class comes from the intent's explicit component, so an intent without one fails
		// here with a NullPointerException.
		return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i)
				.setup().get();
	}

	/** Runs a payment stand-in screen that answers at once and hands its answer back to the checkout. */
	private void answer() throws Exception {
		// Taking the request removes it from the shadow's queue, so the next call returns the
		// following request.
		IntentForResult r = shadowOf(c).getNextStartedActivityForResult();
		Activity s = start(r.intent);
		// The result is read right after setup, so the started screen must have set it while being
		// created.
		shadowOf(c).receiveResult(r.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
	}

	private static String receive(ServerSocket ss) throws Exception {
		// If the printer connection never comes, the test fails after 10 seconds with a
		// SocketTimeoutException instead of hanging.
		ss.setSoTimeout(10000);
		try (Socket s = ss.accept(); InputStream in = s.getInputStream()) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			// Reads byte by byte until the sender closes the connection, so one connection holds
			// one whole receipt.
			for (int x = in.read(); x != -1; x = in.read()) {
				b.write(x);
			}
			return b.toString("UTF-8");
		}
	}

	@Test
	public void cashShowsChangeAndIsRefusedWhenShort() throws Exception {
		// Two cakes at 10.00 make 20.00; the text may go on with the currency.
		assertTrue(view(R.id.checkoutSum).getText().toString().startsWith("20.00"));
		view(R.id.givenCash).setText("15");
		// Change is the given cash minus the sum: 15 − 20.00 = −5.00, shown before any payment.
		assertEquals("-5.00", view(R.id.returnCash).getText().toString());
		pay(Invoice.CHECKOUT_TYPE_CASH);
		// Too little cash stores nothing and keeps the checkout open.
		assertNull(m.loadInvoice(nr));
		assertFalse(c.isFinishing());
		view(R.id.givenCash).setText("50");
		// 50 − 20.00 = 30.00 change.
		assertEquals("30.00", view(R.id.returnCash).getText().toString());
		pay(Invoice.CHECKOUT_TYPE_CASH);
		Invoice inv = stored(Invoice.CHECKOUT_TYPE_CASH, Invoice.CHECKOUT_STATUS_FINISHED);
		// compareTo ignores scale, so 30 and 30.00 count as equal.
		assertEquals(0, new BigDecimal("30").compareTo(inv.getReturnedCash()));
		// A PDF is written for the sale even though this test changes no receipt option.
		assertTrue(new File(m.getSettings().getFileslocation(), nr + ".pdf").length() > 0);
	}

	@Test
	public void cardChequeInvoiceAndUserMethodPayAtOnce() throws Exception {
		m.addUserPaymentMethod("Voucher", "");
		// Each pair is a checkout type id and the status that the stored invoice must have after
		// one press of the pay button.
		int[][] cases = { { 1, 10 }, { 2, 10 }, { 4, 10 }, { 6, 2 }, { 101, 1 } };
		for (int[] t : cases) {
			// This compares references, so only the first row skips sell(); its sale was opened in
			// setUp, and every later row needs a fresh cart because the previous checkout
			// finished.
			if (t != cases[0]) {
				sell();
			}
			pay(t[0]);
			stored(t[0], t[1]);
		}
	}

	@Test
	public void receiptPdfAlwaysPngAndPrintWhenTickedCopiesStored() throws Exception {
		// Port 0 picks a free port, and a backlog of 2 lets the second print connection wait while
		// the first one is read.
		try (ServerSocket ss = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"))) {
			m.getSettings().setPrinter("127.0.0.1");
			m.getSettings().setPrinterPort(ss.getLocalPort());
			((CheckBox) c.findViewById(R.id.pdfCheckbox)).setChecked(false);
			((CheckBox) c.findViewById(R.id.imageCheckbox)).setChecked(true);
			((CheckBox) c.findViewById(R.id.printCheckbox)).setChecked(true);
			// Two copies are asked for, so two connections must arrive below.
			view(R.id.numberOfPrints).setText("2");
			m.getSettings().setPrintCallNumberOnInvoice(true);
			// Built before paying, in the exact form that each receipt must contain.
			String call = "Call Number# " + m.getSettings().getActualCallNumber() + "\n";
			pay(Invoice.CHECKOUT_TYPE_CREDITCARD);
			// Both receipts are taken before stored() checks the invoice; the server socket closes
			// when the try block ends.
			for (String receipt : new String[] { receive(ss), receive(ss) }) {
				assertTrue(receipt, receipt.contains(Long.toString(nr)) && receipt.contains(call));
			}
		}
		stored(Invoice.CHECKOUT_TYPE_CREDITCARD, Invoice.CHECKOUT_STATUS_FINISHED);
		File dir = new File(m.getSettings().getFileslocation());
		assertTrue(new File(dir, nr + ".pdf").length() > 0);
		assertNotNull(ImageIO.read(new File(dir, nr + ".png")));
		// The copy count is saved in the "Preferences" file; if the key were never written, the
		// default of 1 would fail this check.
		assertEquals(2, c.getSharedPreferences("Preferences", Context.MODE_PRIVATE).getInt("invoicePrintMultiply", 1));
		// The ticked print and image boxes end up in the settings as well.
		assertTrue(m.getSettings().isCheckoutPrint() && m.getSettings().isCheckoutImagePrint());
	}

	@Test
	public void payPalAndPaylevenThroughStandIns() throws Exception {
		// PayPal is set up with the current checkout, then sell() builds a new one that reads the
		// PayPal settings.
		PayPal.initWithAppID(c, "APP-TEST", 0);
		m.getSettings().setPaypalInitialized(true);
		m.getSettings().setPaypalAccount("shop@example.org");
		sell();
		// Each method is first answered while unpaid, which must store nothing, then paid again on
		// the same checkout, which must store the sale.
		for (int type : new int[] { Invoice.CHECKOUT_TYPE_PAYPAL, Invoice.CHECKOUT_TYPE_PAYLEVEN }) {
			pay(type);
			answer();
			assertNull(m.loadInvoice(nr));
			PayPal.paid = true;
			PaylevenApi.paid = true;
			pay(type);
			answer();
			stored(type, Invoice.CHECKOUT_STATUS_FINISHED);
			// The flags are cleared and a new checkout is opened, so the next method starts unpaid
			// on an open screen.
			PayPal.paid = PaylevenApi.paid = false;
			sell();
		}
	}

	@Test
	public void authorizeNetLogsInThenCharges() throws Exception {
		m.getSettings().setAuthorizeNetLogin("shop");
		sell();
		pay(Invoice.CHECKOUT_TYPE_AUTHORIZENET);
		// Kept so the card screen's result can later be delivered as the answer to this request.
		IntentForResult r = shadowOf(c).getNextStartedActivityForResult();
		Activity login = start(shadowOf(c).getNextStartedActivity());
		login.findViewById(R.id.login_ok).performClick();
		// Without Merchant.paid, the login is refused with an alert dialog and no further screen
		// is started.
		TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(login).getNextStartedActivity());
		Merchant.paid = true;
		login.findViewById(R.id.login_ok).performClick();
		// Once the flag is set, the login screen finishes and starts the card screen.
		TestApp.waitFor(login::isFinishing);
		Activity card = start(shadowOf(login).getNextStartedActivity());
		assertTrue(card instanceof AuthorizeNetChargeCardActivity);
		((TextView) card.findViewById(R.id.charge_card_number)).setText("4007000000027");
		card.findViewById(R.id.charge_button).performClick();
		TestApp.waitFor(card::isFinishing);
		// The card screen's result goes back to the checkout as the answer to the original
		// request.
		shadowOf(c).receiveResult(r.intent, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
		// A charged card payment is stored with the status CHARGED, not FINISHED.
		stored(Invoice.CHECKOUT_TYPE_AUTHORIZENET, Invoice.CHECKOUT_STATUS_CHARGED);
	}

	@Test
	public void stripeChargesThroughStandInServer() throws Exception {
		// Stopped in the finally block even when an assertion fails.
		StripeServer srv = StripeServer.start();
		try {
			m.getSettings().setStripeUrl(srv.getUrl());
			m.getSettings().setStripeKey("sk_test");
			sell();
			pay(Invoice.CHECKOUT_TYPE_STRIPE);
			IntentForResult r = shadowOf(c).getNextStartedActivityForResult();
			Activity s = start(r.intent);
			((TextView) s.findViewById(R.id.cardNumber)).setText("4242424242424242");
			((TextView) s.findViewById(R.id.expMonth)).setText("12");
			((TextView) s.findViewById(R.id.expYear)).setText("2099");
			((TextView) s.findViewById(R.id.cvc)).setText("123");
			s.findViewById(R.id.charge).performClick();
			TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
			// While StripeServer.paid is false, the first charge is declined and the card screen
			// stays open for another try.
			assertEquals("Your card was declined.", ShadowToast.getTextOfLatestToast());
			assertFalse(s.isFinishing());
			StripeServer.paid = true;
			s.findViewById(R.id.charge).performClick();
			TestApp.waitFor(s::isFinishing);
			// 20.00 EUR is sent as 2000 in the smallest unit, with the currency code in lower
			// case.
			assertTrue(srv.lastForm, srv.lastForm.contains("amount=2000&currency=eur"));
			shadowOf(c).receiveResult(r.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
			stored(Invoice.CHECKOUT_TYPE_STRIPE, Invoice.CHECKOUT_STATUS_CHARGED);
		} finally {
			srv.stop();
		}
	}

	@Test
	public void bitcoinQrCodeCarriesAmountFromRates() throws Exception {
		// The server is needed only until the EUR rate has loaded, so it is stopped before the
		// sale.
		RatesServer srv = RatesServer.start();
		try {
			m.getSettings().setExchangeRateUrl(srv.getUrl());
			new UpdateExchangeRateTask().execute();
			TestApp.waitFor(() -> BitcoinExchangeUtils.contains("EUR"));
		} finally {
			srv.stop();
		}
		m.getSettings().setBitcoinAddress("1BoatSLRHtKNngkdXEeobR76b53LETtpyT");
		sell();
		pay(Invoice.CHECKOUT_TYPE_BITCOIN);
		File png = new File(m.getSettings().getFileslocation(), nr + "_bitcoin.png");
		// The QR code is written to nr_bitcoin.png and shown through a view intent on that file.
		assertEquals(Uri.fromFile(png), shadowOf(c).getNextStartedActivity().getData());
		java.awt.image.BufferedImage img = ImageIO.read(png);
		// ARGB pixels are read row by row, the layout that RGBLuminanceSource takes.
		int[] px = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(img.getWidth(), img.getHeight(), px)))).getText();
		// 20.00 EUR at 25000 EUR per bitcoin gives 0.0008, written with eight decimals.
		assertTrue(text, text.startsWith("bitcoin:1BoatSLRHtKNngkdXEeobR76b53LETtpyT?amount=0.00080000&"));
		stored(Invoice.CHECKOUT_TYPE_BITCOIN, Invoice.CHECKOUT_STATUS_FINISHED);
	}

	@Test
	public void payPalHereAndYodoGetTheSaleHandedOver() throws Exception {
		// The sale is handed to PayPal Here through a paypalhere URI, and nothing is stored yet.
		pay(Invoice.CHECKOUT_TYPE_PAYPALHERE);
		Uri u = shadowOf(c).getNextStartedActivity().getData();
		assertEquals("paypalhere", u.getScheme());
		// The invoice parameter is JSON text that holds the invoice number as a string.
		assertTrue(u.getQueryParameter("invoice").contains("\"number\":\"" + nr + "\""));
		assertNull(m.loadInvoice(nr));
		sell();
		pay(Invoice.CHECKOUT_TYPE_YODO);
		IntentForResult r = shadowOf(c).getNextStartedActivityForResult();
		// Yodo is started for a result, with the total passed as a string extra.
		assertEquals("co.yodo.launcher.POS", r.intent.getAction());
		assertEquals("20.00", r.intent.getStringExtra("TOTAL"));
		// An OK result with an empty intent is enough to store the sale as FINISHED.
		shadowOf(c).receiveResult(r.intent, Activity.RESULT_OK, new Intent());
		stored(Invoice.CHECKOUT_TYPE_YODO, Invoice.CHECKOUT_STATUS_FINISHED);
		// PayPal Here's return link opens a new checkout, which stores the sale
		sell();
		pay(Invoice.CHECKOUT_TYPE_PAYPALHERE);
		// Replacing c makes stored() check that this new checkout, opened by the return link with
		// the invoice number, is the one finishing.
		c = Robolectric.buildActivity(CheckoutActivity.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse("paypalherereturn://paymentResult/ok?InvoiceId=" + nr))).setup().get();
		stored(Invoice.CHECKOUT_TYPE_PAYPALHERE, Invoice.CHECKOUT_STATUS_CHARGED);
	}

	@Test
	public void customerFromContacts() throws Exception {
		// Registers the provider below under the contacts authority, so the checkout's contact
		// queries reach it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		c.findViewById(R.id.searchCustomer).performClick();
		IntentForResult r = shadowOf(c).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, r.intent.getAction());
		// The picked contact URI ends in 7, the id the provider returns.
		shadowOf(c).receiveResult(r.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		assertEquals("Ann Lee", view(R.id.customerText).getText().toString());
		assertEquals("ann@example.org", view(R.id.customerEmail).getText().toString());
		assertEquals("Main St 1", view(R.id.customerAddressText).getText().toString());
	}

	/** The contacts of the device: one contact, with an e-mail and a postal address. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
			// The answer depends only on the URI path; projection, selection and order are
			// ignored.
			String path = uri.getPath();
			// Paths that contain "/data/" get the single DATA1 column, and every other path gets
			// an id and a display name.
			MatrixCursor cur = new MatrixCursor(path.contains("/data/")
					? new String[] { ContactsContract.Data.DATA1 }
					: new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME });
			// An "emails" path yields the e-mail, a "postals" path yields the address, and any
			// other path yields the contact row with id 7.
			cur.addRow(path.contains("emails") ? new Object[] { "ann@example.org" }
					: path.contains("postals") ? new Object[] { "Main St 1" } : new Object[] { "7", "Ann Lee" });
			return cur;
		}

		@Override
		public boolean onCreate() {
			// Returning true marks the provider as loaded; there is nothing to open.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			// No MIME type is reported, and the inserts, deletes and updates below change nothing
			// and return null or 0.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}
}
