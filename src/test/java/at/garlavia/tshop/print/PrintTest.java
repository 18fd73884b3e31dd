package at.garlavia.tshop.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import at.garlavia.tshop.R;
import at.garlavia.tshop.SettingsActivity;
import at.garlavia.tshop.SettingsPrintActivity;
import at.garlavia.tshop.TestApp;
import at.garlavia.tshop.model.Customer;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePositionActive;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.Services;
import at.garlavia.tshop.model.Settings;

/** The print engines: receipts over a network printer (ESC/POS and plain), the printer settings and the PDF. */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {

	private Settings settings;

	@Before
	public void setUp() throws Exception {
		TestApp.open();
		settings = Model.getInstance().getSettings();
		Model.getInstance().addTax("VAT", new BigDecimal("0.2"));
		Model.getInstance().addDiscount("none", BigDecimal.ZERO);
		product("4711", "Cappuccino grande", Product.ATTR_GIFTCARD_PRODUCT);
		product("1", "Tea", 0);
	}

	private static void product(String id, String title, int attr) {
		Model.getInstance().createProduct(id, title, "", new BigDecimal("2.50"), BigDecimal.ONE, BigDecimal.TEN,
				Model.getInstance().getTaxes().get(0), Model.getInstance().getDiscounts().get(0), "/", attr, "");
	}

	/** A cash invoice (not stored) of the given number of lines of two pieces; the first line is product 4711. */
	private static Invoice invoice(int lines) {
		ArrayList<InvoicePositionActive> positions = new ArrayList<InvoicePositionActive>();
		for (int i = 0; i < lines; i++) {
			positions.add(new InvoicePositionActive(Model.getInstance().getProduct(i == 0 ? "4711" : "1"), new BigDecimal(2), false));
		}
		Invoice inv = new Invoice(202501310100007L, new Date(), "Table 1", positions,
				new Customer("Jürgen Größ", "Hauptstraße 1", "jg@example.org"));
		inv.setGivenCash(new BigDecimal("20"));
		inv.setReturnedCash(new BigDecimal("15"));
		return inv;
	}

	private static ServerSocket listener() throws IOException {
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		s.setSoTimeout(10000);
		return s;
	}

	/** Prints the invoice as the app does and returns what the printer listening on the socket received. */
	private static String print(Invoice inv, ServerSocket printer) throws IOException {
		new PrintAsyncTask().execute(inv);
		try (Socket s = printer.accept()) {
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void printerSettingsAreStoredAndUsedByTheNextPrint() throws Exception {
		try (ServerSocket before = listener(); ServerSocket after = listener()) {
			settings.setPrinter("127.0.0.1");
			settings.setPrinterPort(before.getLocalPort());
			// a first print, so the factory holds a connection to the old port
			print(invoice(1), before);

			SettingsActivity main = Robolectric.buildActivity(SettingsActivity.class).setup().get();
			main.findViewById(R.id.printerSettingsButton).performClick();
			Intent started = shadowOf(main).getNextStartedActivity();
			SettingsPrintActivity screen = Robolectric.buildActivity(SettingsPrintActivity.class, started).setup().get();
			type(screen, R.id.print_printer_port, Integer.toString(after.getLocalPort()));
			((CheckBox) screen.findViewById(R.id.print_escpos)).setChecked(true);
			((Spinner) screen.findViewById(R.id.print_char_size)).setSelection(1);
			type(screen, R.id.print_char_table, "16");
			type(screen, R.id.print_header_cmds, "1B, 40");
			type(screen, R.id.print_cutter_cmds, "1D,56,00");
			type(screen, R.id.print_drawer_cmds, "1B,70,00");
			type(screen, R.id.print_columns, "40");
			shadowOf(screen).clickMenuItem(R.id.menu_finish);
			assertTrue(screen.isFinishing());
			SharedPreferences prefs = screen.getSharedPreferences("Preferences", Activity.MODE_PRIVATE);
			assertEquals(after.getLocalPort(), prefs.getInt("printerPort", 0));
			assertTrue(prefs.getBoolean("escPos", false));
			assertEquals("1B,40", prefs.getString("headerCmds", ""));

			String receipt = print(invoice(1), after);
			assertTrue(receipt.startsWith("\u001b@\u001d!\u0011\u001bt\u0010"));
			assertTrue(receipt.contains("----------------------------------------\n\r"));
			assertTrue(receipt.contains("\u001d(k\u0007\u00001P04711"));
			assertTrue(receipt.endsWith("\u001dV\u0000\u001bp\u0000"));
		}
	}

	@Test
	public void refusesInvalidPrinterSettings() throws Exception {
		SettingsPrintActivity screen = Robolectric.buildActivity(SettingsPrintActivity.class).setup().get();
		type(screen, R.id.print_columns, "14");
		shadowOf(screen).clickMenuItem(R.id.menu_finish);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.endsWith(screen.getString(R.string.print_columns)));
		type(screen, R.id.print_columns, "40");
		type(screen, R.id.print_encoding, "no-such-charset");
		shadowOf(screen).clickMenuItem(R.id.menu_finish);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.endsWith(screen.getString(R.string.print_encoding)));
		assertFalse(screen.isFinishing());
		assertEquals(32, settings.getMaxPrintColumnNr());
	}

	@Test
	public void plainPrinterGetsTheTextLayout() throws Exception {
		settings.setMaxPrintColumnNr(24);
		settings.setPrintTableOnInvoice(true);
		settings.setInvoiceFooter("  Thank you \n bye");
		try (ServerSocket printer = listener()) {
			settings.setPrinter("127.0.0.1");
			settings.setPrinterPort(printer.getLocalPort());
			String receipt = print(invoice(1), printer);
			assertFalse(receipt.contains("\u001b"));
			assertTrue(receipt, receipt.contains("Jürgen Größ\n\rHauptstraße 1\n\rTable 1\n\r------------------------\n\r"
					+ "2   Cappuccin2.50   5.00\n\r------------------------\n\r"));
			// the page is ejected after the product ids
			assertTrue(receipt, receipt.endsWith("Thank you\n\rbye\n\r\n(4711)\n\n\r\f"));
		}
	}

	@Test
	public void pdfInvoiceReadsBackWithPdftotext() throws Exception {
		File logo = new File(settings.getFileslocation(), "logo.png");
		ImageIO.write(new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB), "png", logo);
		settings.setLogo(logo.getPath());
		settings.setInvoiceTitle("Rechnung ");
		settings.setInvoiceFooter("Danke für Ihren Einkauf");
		File dir = new File(settings.getFileslocation());
		File pdf = Services.getInstance().storeInvoiceAsPDF(invoice(60), "202501310100007", dir);
		assertEquals(new File(dir, "202501310100007.pdf"), pdf);

		String text = run("pdftotext", "-enc", "UTF-8", pdf.getPath(), "-");
		String[] pages = text.split("\f");
		assertEquals(2, pages.length);
		assertTrue(pages[0], pages[0].contains("Rechnung 202501310100007") && pages[0].contains("Jürgen Größ")
				&& pages[0].contains("Hauptstraße 1") && pages[0].contains("Cappuccino grande"));
		assertTrue(pages[1], pages[1].contains("Danke für Ihren Einkauf"));
		assertTrue(run("pdfimages", "-list", pdf.getPath()).matches("(?s).*\\n\\s*1\\s+0\\s+image\\s+100\\s+50\\s+rgb.*"));
	}

	@Test
	public void zeroQuantityLineStillPrints() throws Exception {
		Invoice inv = invoice(2);
		((InvoicePositionActive) inv.getPositions().get(1)).setQty(BigDecimal.ZERO);
		File dir = new File(settings.getFileslocation());
		assertTrue(run("pdftotext", Services.getInstance().storeInvoiceAsPDF(inv, "zero", dir).getPath(), "-").contains("Tea"));
		assertNotNull(Services.getInstance().storeInvoiceAsImage(inv, "zero", dir));
		assertTrue(PrintAsyncTask.getInvoiceStr(inv, 0).contains("Tea"));
	}

	@Test
	public void pdfTotalsAndLastQrCodeStayOnThePage() throws Exception {
		File dir = new File(settings.getFileslocation());
		// positions that end just above the page bottom: the totals and the payment line go on
		String text = run("pdftotext", Services.getInstance().storeInvoiceAsPDF(invoice(39), "long", dir).getPath(), "-");
		assertTrue(text, text.contains("Change") && text.contains("Payment method"));
		// a last line with a QR code that would reach below the page bottom: its id is printed
		Invoice inv = invoice(36);
		inv.getPositions().add(new InvoicePositionActive(Model.getInstance().getProduct("4711"), BigDecimal.ONE, false));
		text = run("pdftotext", Services.getInstance().storeInvoiceAsPDF(inv, "qr", dir).getPath(), "-");
		assertEquals(text, 3, text.split("4711").length);
	}

	@Test
	public void pdf417LengthCountsTheFunctionBytes() {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		new ESCPos(new at.garlavia.tshop.print.printer.PrinterConnection() {
			public boolean connect() { return true; }
			public boolean print(byte[] b) { out.write(b, 0, b.length); return true; }
			public boolean close() { return true; }
		}).printPSDCode("4711", 0, 3, 3, 2, 2, 1);
		// pL counts the data and the three bytes cn, fn, m
		assertTrue(new String(out.toByteArray(), StandardCharsets.ISO_8859_1).startsWith("\u001d(k\u0007\u00000P04711\u001d"));
	}

	private static String run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
		return out;
	}
}
