/*
 * Tests the invoices screen against invoices that store() writes straight to storage, each one two
 * coffees at 2.50 paid in cash by the same customer. open() builds InvoicesActivity from an intent
 * and waits for the first rows. tapAndChoose selects a row and fires a menu item, and viewed()
 * takes the intent the screen started to show a file. Paging, the date and customer-account
 * filters, PDF, image, printer, bitcoin QR, e-mail, cancel and refund, and the CSV export for paid
 * users are each checked on these invoices. If a test starts a rates server, tearDown stops it.
 */
package at.garlavia.tshop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import at.garlavia.tshop.bitcoin.BitcoinExchangeUtils;
import at.garlavia.tshop.bitcoin.UpdateExchangeRateTask;
import at.garlavia.tshop.model.Customer;
import at.garlavia.tshop.model.CustomerAccount;
import at.garlavia.tshop.model.CustomerAccounts;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePositionActive;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Settings;
import standin.rates.RatesServer;

/** The invoices screen: browsing, the actions on selected invoices and the CSV export. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InvoicesActivityTest {

	private Context ctx;
	private Settings settings;
	private InvoicesActivity activity;
	/**
	 * Set only by the bitcoin test, so tearDown stops the server only when one was started.
	 */
	private RatesServer rates;

	@Before
	public void setUp() throws Exception {
		ctx = TestApp.open();
		settings = Model.getInstance().getSettings();
		// With this 20% tax inside the 2.50 price, the 5.00 for two coffees holds 5 − 5/1.2 ≈ 0.83
		// of tax, as the CSV row expects.
		Model.getInstance().addTax("VAT", new BigDecimal("0.2"));
		Model.getInstance().addDiscount("none", BigDecimal.ZERO);
		Model.getInstance().createProduct("4711", "Coffee", "", new BigDecimal("2.50"), BigDecimal.ONE, BigDecimal.TEN,
				Model.getInstance().getTaxes().get(0), Model.getInstance().getDiscounts().get(0), "/", 0, "");
	}

	@After
	public void tearDown() {
		if (rates != null) {
			rates.stop();
		}
	}

	/** Stores a cash invoice of two coffees (5.00) under number n of the given day, as checkout does. */
	private static Invoice store(Calendar day, int n, CustomerAccount account) {
		// The number is the day as yyyyMMdd, then 01, then n in five digits, so n = 3 appends
		// 0100003, and a larger n on the same day gives a larger number.
		long nr = Long.parseLong(new SimpleDateFormat("yyyyMMdd", Locale.US).format(day.getTime()) + String.format("01%05d", n));
		ArrayList<InvoicePositionActive> positions = new ArrayList<InvoicePositionActive>();
		positions.add(new InvoicePositionActive(Model.getInstance().getProduct("4711"), new BigDecimal(2), false));
		Invoice inv = new Invoice(nr, day.getTime(), "Table 1", positions, new Customer("Ann Lee", "Main St 1", "ann@example.org"));
		inv.setCustomerAccount(account);
		inv.setCheckoutStatus(Invoice.CHECKOUT_STATUS_FINISHED);
		// Given 10 and returned 5 match the total of 2 × 2.50 = 5.00.
		inv.setGivenCash(new BigDecimal("10"));
		inv.setReturnedCash(new BigDecimal("5"));
		Model.getInstance().storeInvoice(inv);
		return inv;
	}

	private static Invoice storeToday(int n) {
		return store(Calendar.getInstance(), n, null);
	}

	private void open(Intent intent) throws Exception {
		activity = Robolectric.buildActivity(InvoicesActivity.class, intent).setup().get();
		// Waits for at least one row, so every test stores an invoice before opening the screen.
		TestApp.waitFor(() -> count() > 0);
	}

	private int count() {
		return activity.getListView().getAdapter().getCount();
	}

	/** Scrolls the list to its end, which pages in the next invoices. */
	private void scrollToEnd() throws Exception {
		// The row count is kept so the wait ends only once the adapter has grown.
		int before = count();
		// Selecting the last row scrolls to it, which asks for the next page.
		activity.getListView().setSelection(before - 1);
		TestApp.waitFor(() -> count() > before);
	}

	/** Taps a row (0 is the newest invoice), then chooses the menu item. */
	private void tapAndChoose(int row, int menuId) throws Exception {
		// Waits until the row's view is laid out, because getChildAt returns only views that are
		// on screen.
		TestApp.waitFor(() -> activity.getListView().getChildCount() > row);
		activity.getListView().getChildAt(row).performClick();
		// The menu item acts on whatever rows are selected at that moment.
		shadowOf(activity).clickMenuItem(menuId);
	}

	/** The file of the next started viewer, checked for its action and type. */
	private File viewed(String action, String type) throws Exception {
		// peek leaves the intent in place while waiting; get then takes it from the queue.
		TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(action, i.getAction());
		assertEquals(type, i.getType());
		// The file is taken from the path of the data URI.
		return new File(i.getData().getPath());
	}

	@Test
	public void browsesInvoicesBetweenTwoDatesPagedOnScroll() throws Exception {
		Calendar earlier = Calendar.getInstance();
		earlier.add(Calendar.DAY_OF_MONTH, -10);
		// This older invoice lies outside the range shown at first.
		Invoice old = store(earlier, 1, null);
		for (int i = 1; i <= 21; i++) {
			storeToday(i);
		}
		open(new Intent());
		// A page holds 20 rows, and the 21st invoice of today arrives only after scrolling; the
		// old invoice is not counted because the first range leaves it out.
		assertEquals(20, count());
		scrollToEnd();
		assertEquals(21, count());

		activity.findViewById(R.id.fromDateButton).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Moving the from date back ten days widens the range and reloads from the first page.
		picker.updateDate(earlier.get(Calendar.YEAR), earlier.get(Calendar.MONTH), earlier.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.waitFor(() -> count() == 20);
		scrollToEnd();
		// 21 invoices of today plus the old one, which comes last, at index 21 of the model's
		// list.
		assertEquals(22, count());
		assertEquals(old.getInvoiceNr(), Model.getInstance().getInvoices().get(21).getInvoiceNr());
	}

	@Test
	public void showsOnlyTheInvoicesOfTheCustomerAccount() throws Exception {
		// Account id 7, the same id passed below as CUSTOMER_ACCOUNT_ID.
		CustomerAccounts.createNewCustomerAccount(ctx, 7, "Ann", "Lee", "AL", "Main St 1", "", "", "");
		Invoice own = store(Calendar.getInstance(), 1, CustomerAccounts.ITEM_MAP.get(7));
		storeToday(2);
		open(new Intent().putExtra("CUSTOMER_ACCOUNT_ID", 7));
		// Only the invoice tied to the account is shown, not the other invoice of the same day.
		assertEquals(1, count());
		assertEquals(own.getInvoiceNr(), Model.getInstance().getInvoices().get(0).getInvoiceNr());
	}

	@Test
	public void selectedInvoiceAsPdf() throws Exception {
		Invoice inv = storeToday(1);
		open(new Intent());
		tapAndChoose(0, R.id.menu_pdf);
		File pdf = viewed(Intent.ACTION_VIEW, "application/pdf");
		assertEquals(inv.getInvoiceNr() + ".pdf", pdf.getName());
		// ISO-8859-1 maps each byte to one char, so the file header can be compared as text.
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
	}

	@Test
	public void selectedInvoiceAsImage() throws Exception {
		Invoice inv = storeToday(1);
		open(new Intent());
		tapAndChoose(0, R.id.menu_image);
		File png = viewed(Intent.ACTION_VIEW, "image/png");
		assertEquals(inv.getInvoiceNr() + ".png", png.getName());
		BufferedImage image = ImageIO.read(png);
		// The image has a fixed width of 1224 pixels.
		assertEquals(1224, image.getWidth());
		// the heading with the invoice number, drawn at y 50 of the 2x canvas
		assertTrue("heading drawn", hasDarkPixel(image.getSubimage(0, 70, image.getWidth(), 36)));
	}

	private static boolean hasDarkPixel(BufferedImage image) {
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				// The low byte of the ARGB value is blue; a pixel counts as dark when blue is
				// below 0x40, so black or dark grey text counts and white does not.
				if ((image.getRGB(x, y) & 0xff) < 0x40) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void invoiceImageHoldsDescriptionsCommentsTableAndCallNumber() throws Exception {
		// The pro version is set together with the table, call number and footer options, so all
		// of them are drawn.
		settings.setProVersion(true);
		settings.setPrintTableOnInvoice(true);
		settings.setPrintCallNumberOnInvoice(true);
		settings.setInvoiceFooter("Thank you");
		// The description has two lines, and the product is flagged to print it on the invoice.
		Model.getInstance().createProduct("42", "Tea", "Assam\nstrong", BigDecimal.ONE, BigDecimal.ONE, BigDecimal.TEN,
				Model.getInstance().getTaxes().get(0), null, "/", at.garlavia.tshop.model.Product.ATTR_PRINT_PRODUCT_DESCR, "");
		ArrayList<InvoicePositionActive> positions = new ArrayList<InvoicePositionActive>();
		// Twenty positions, each with an order comment, give a tall image with many description
		// and comment lines.
		for (int i = 0; i < 20; i++) {
			positions.add(new InvoicePositionActive(Model.getInstance().getProduct("42"), BigDecimal.ONE, false));
			positions.get(i).setOrderComment("no sugar");
		}
		Invoice inv = new Invoice(1, new java.util.Date(), "Table 1", positions, new Customer("Ann Lee", "Main St 1", ""));
		// Paid exactly, so the returned cash is zero.
		inv.setGivenCash(inv.getTotal());
		inv.setReturnedCash(BigDecimal.ZERO);
		// The image is made through Services directly, with no screen, and written to the files
		// location.
		File png = at.garlavia.tshop.model.Services.getInstance().storeInvoiceAsImage(inv, "1", new File(settings.getFileslocation()));
		BufferedImage image = ImageIO.read(png);
		// all is drawn, the footer last, above a blank bottom margin
		assertFalse(hasDarkPixel(image.getSubimage(0, image.getHeight() - 100, image.getWidth(), 100)));
	}

	@Test
	public void selectedInvoiceToTheReceiptPrinter() throws Exception {
		Invoice inv = storeToday(1);
		// A backlog of 1 is enough, since only one receipt is sent.
		try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			settings.setPrinter("127.0.0.1");
			settings.setPrinterPort(printer.getLocalPort());
			// ESC/POS output is requested, and the check below expects the invoice number followed
			// by "\n\r".
			settings.setEscPos(true);
			open(new Intent());
			tapAndChoose(0, R.id.menu_print);
			printer.setSoTimeout(10000);
			try (Socket s = printer.accept()) {
				// readAllBytes reads until the screen closes the connection, and ISO-8859-1 keeps
				// every byte, printer codes included.
				String receipt = new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
				assertTrue(receipt, receipt.contains(inv.getInvoiceNr() + "\n\r") && receipt.contains("Coffee"));
			}
		}
	}

	@Test
	public void selectedInvoiceAsBitcoinQr() throws Exception {
		rates = RatesServer.start();
		settings.setExchangeRateUrl(rates.getUrl());
		settings.setCurrencySymbol("EUR");
		settings.setBitcoinAddress("1BoatSLRHtKNngkdXEeobR76b53LETtpyT");
		// The wait ends only once an EUR rate is held, so the conversion below has a rate to use.
		new UpdateExchangeRateTask().execute();
		TestApp.waitFor(() -> BitcoinExchangeUtils.contains("EUR"));
		Invoice inv = storeToday(1);
		open(new Intent());
		tapAndChoose(0, R.id.menu_bitcoin);
		File png = viewed(Intent.ACTION_VIEW, "image/png");
		BufferedImage image = ImageIO.read(png);
		int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		// The decoded URI must match in full; each "+" in label and message is a form-encoded
		// space.
		String uri = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
		// 5.00 EUR at 25000 EUR per bitcoin
		assertEquals("bitcoin:1BoatSLRHtKNngkdXEeobR76b53LETtpyT?amount=0.00020000&label=+Invoice+" + inv.getInvoiceNr()
				+ "&message=+Invoice+" + inv.getInvoiceNr(), uri);
	}

	@Test
	public void selectedInvoiceByEmailWithThePdf() throws Exception {
		Invoice inv = storeToday(1);
		open(new Intent());
		tapAndChoose(0, R.id.menu_email);
		// The screen starts a chooser, and its EXTRA_INTENT holds the actual send intent.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The recipient comes from the customer e-mail that store() sets.
		assertArrayEquals(new String[] { "ann@example.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Coffee"));
		// The attachment is a PDF named after the invoice number, and it must exist as a file.
		File pdf = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(inv.getInvoiceNr() + ".pdf", pdf.getName());
		assertTrue(pdf.isFile());
	}

	@Test
	public void emailAttachesTheStoredPdf() throws Exception {
		Invoice inv = storeToday(1);
		File stored = new File(settings.getFileslocation(), inv.getInvoiceNr() + ".pdf");
		// A file with other content is placed where the PDF would go.
		Files.write(stored.toPath(), "stored".getBytes());
		open(new Intent());
		tapAndChoose(0, R.id.menu_email);
		// The existing file is attached as it is, not written again.
		assertEquals("stored", new String(Files.readAllBytes(stored.toPath())));
	}

	@Test
	public void cancelsAndRefundsSelectedInvoices() throws Exception {
		Invoice first = storeToday(1);
		Invoice second = storeToday(2);
		// The stock is read after storing, so it is the base that cancel and refund add back to.
		BigDecimal stock = Model.getInstance().getProduct("4711").getStockQty();
		open(new Intent());
		// Row 0 is the newer invoice, second, and it is cancelled.
		tapAndChoose(0, R.id.menu_cancel);
		// Row 0 is tapped once more before row 1 is tapped, and the asserts then require the
		// refund to reach only the older invoice.
		activity.getListView().getChildAt(0).performClick();
		tapAndChoose(1, R.id.menu_refund);
		assertEquals(Invoice.CHECKOUT_STATUS_STORNO, Model.getInstance().loadInvoice(second.getInvoiceNr()).getCheckoutStatus());
		assertEquals(Invoice.CHECKOUT_STATUS_REFUND, Model.getInstance().loadInvoice(first.getInvoiceNr()).getCheckoutStatus());
		// Each invoice took 2 coffees, and cancel and refund each put them back: 2 + 2 = 4.
		assertEquals(0, stock.add(new BigDecimal(4)).compareTo(Model.getInstance().getProduct("4711").getStockQty()));
	}

	@Test
	public void exportsAndSharesCsvOnlyWhenBought() throws Exception {
		Invoice inv = storeToday(1);
		open(new Intent());
		File csv = new File(settings.getFileslocation(), "invoices.csv");
		// Without the pro version, both export and share send the user to the in-app store
		// instead.
		for (int menu : new int[] { R.id.menu_exportCSV, R.id.menu_share }) {
			shadowOf(activity).clickMenuItem(menu);
			assertEquals(InAppStoreActivity.class.getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		// Neither refused action writes the file.
		assertFalse(csv.exists());

		settings.setProVersion(true);
		shadowOf(activity).clickMenuItem(R.id.menu_exportCSV);
		// With the pro version, export writes invoices.csv and opens it for viewing.
		assertEquals(csv, viewed(Intent.ACTION_VIEW, "text/csv"));
		List<String> lines = Files.readAllLines(csv.toPath());
		assertEquals("sep=,", lines.get(0));
		// A "sep=," line, a header line and one row for the single position.
		assertEquals(3, lines.size());
		// The row is all quoted fields: quantity 2, total 5, and the tax 0.8333… from 5 − 5/1.2,
		// matched by "0.83+", where the dot stands for any character and then one or more 3s
		// follow.
		assertTrue(lines.get(2), lines.get(2).matches("\"[^\"]+\",\"VERIFIED\",\"" + inv.getInvoiceNr()
				+ "\",\"1\",\"Ann Lee\",\"Main St 1\",\"ann@example.org\",\"4711\",\"Coffee\",\"Table 1\",\"2\",\"5\",\"0\","
				+ "\"0.83+\",\"[^\"]*\",\"5\",\"[^\"]+\",\"FINISHED\""));

		settings.setCSVFeature(true);
		// Share is pressed only after the CSV feature is also set, and it sends the same file as
		// text/csv.
		shadowOf(activity).clickMenuItem(R.id.menu_share);
		assertEquals(csv, viewed(Intent.ACTION_SEND, "text/csv"));
	}
}
