/*
 * Checks the reporting screen under Robolectric from one recorded sale: the totals it shows, the
 * sales chart intent and its dataset, the Z, day and month report PDFs, the stock CSV, the reset
 * menu items, and how locked features and a missing storage folder are handled. setUp adds a 0.2
 * tax and the Coffee product, and sellTwoCoffees books one quick cash checkout of two at 2.50,
 * giving totals of 5 and a cost of 2. Most actions are a menu click followed by clickOk on the
 * latest dialog. Results are read from text views, from the intent the activity starts (awaited by
 * next()), or from report files turned into text by /usr/bin/pdftotext, which must be installed.
 */
package at.garlavia.tshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import at.garlavia.tshop.model.InvoicePositionActive;
import at.garlavia.tshop.model.Model;

/** Accounting totals, chart, Z report, day report, month report, stock CSV, resets. */
@RunWith(RobolectricTestRunner.class)
public class ReportingActivityTest {

	private Context ctx;
	private Model model;

	@Before
	public void setUp() throws Exception {
		ctx = TestApp.open();
		model = Model.getInstance();
		model.addTax("VAT", new BigDecimal("0.2000"));
		model.createProduct("p1", "Coffee", "", new BigDecimal("2.50"), new BigDecimal("1.00"), new BigDecimal("10"),
				model.getTaxes().get(0), null, "/", 0, "");
	}

	@Test
	public void accountingTotalsShown() {
		sellTwoCoffees();
		ReportingActivity a = open();
		// Each total is parsed from the end of its text: 2 x 2.50 gives 5 for both day and
		// account, and 2 x 1.00 gives a day cost of 2.
		assertEquals("5", amount(a, R.id.tDayTotal));
		assertEquals("5", amount(a, R.id.tAccountTotal));
		assertEquals("2", amount(a, R.id.tDayCost));
	}

	@Test
	public void salesChartOpensGraphicalActivity() throws Exception {
		// The chart button opens the chart only with this feature on; otherwise it opens the
		// store, as lockedReportsOpenTheStore shows.
		model.getSettings().setChartsFeature(true);
		sellTwoCoffees();
		ReportingActivity a = open();
		a.findViewById(R.id.showgraph).performClick();
		Intent chart = next(a);
		assertEquals("org.achartengine.GraphicalActivity", chart.getComponent().getClassName());
		XYMultipleSeriesDataset data = (XYMultipleSeriesDataset) chart.getSerializableExtra("dataset");
		// Series 0 sums to the 5 of sales, and series 1 to 3.0, which equals the 5 less the 2 of
		// cost.
		assertEquals("5.0 3.0", sum(data.getSeriesAt(0)) + " " + sum(data.getSeriesAt(1)));
		// one point a day from the first of the month to today, none after
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), data.getSeriesAt(0).getItemCount());
		// Starting GraphicalActivity with this intent checks that it can take the dataset passed
		// to it.
		Robolectric.buildActivity(org.achartengine.GraphicalActivity.class, chart).setup();

		// by week from 10 days ago to yesterday: the last week stops at to, before today's sale
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, -10);
		pickDate(a, R.id.fromDate, day);
		// Adding 9 to ten days ago gives yesterday, a 10-day range: one full week of 7 plus a
		// partial week of 3 makes two points, both 0 because the sale is today.
		day.add(Calendar.DATE, 9);
		pickDate(a, R.id.toDate, day);
		((Spinner) a.findViewById(R.id.interval)).setSelection(1);
		// Idling lets the new spinner selection reach its listener before the graph is requested
		// again.
		shadowOf(Looper.getMainLooper()).idle();
		a.findViewById(R.id.showgraph).performClick();
		data = (XYMultipleSeriesDataset) next(a).getSerializableExtra("dataset");
		assertEquals("2 0.0", data.getSeriesAt(0).getItemCount() + " " + sum(data.getSeriesAt(0)));
	}

	private static void pickDate(ReportingActivity a, int button, Calendar day) {
		a.findViewById(button).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar.MONTH is zero-based, which is what updateDate expects, so the values pass
		// straight through.
		d.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void zReportPdfWrittenAndReset() throws Exception {
		model.getSettings().setProVersion(true);
		sellTwoCoffees();
		ReportingActivity a = open();
		shadowOf(a).clickMenuItem(R.id.menu_z_report);
		// The report file name starts with the Z number, which is 1 for the first report.
		File pdf = new File(model.getSettings().getFileslocation(), "1_" + a.getString(R.string.z_report) + ".pdf");
		String text = pdfText(pdf);
		assertTrue(text, text.contains("Z-Report Nr.: 1") && text.contains("Customers: 1") && text.contains("Total:5"));
		assertEquals("application/pdf", next(a).getType());
		model.loadZReport(ctx);
		// After the report, the Z number has moved on to 2 and the transaction count is back to 0.
		assertEquals("2 0", model.getzReport().getzReportNumber() + " " + model.getzReport().getTransactionCount());
		// no storage location set: the report goes to the app's files folder
		model.getSettings().setFileslocation(null);
		shadowOf(a).clickMenuItem(R.id.menu_z_report);
		// The second report carries number 2 and lands in getFilesDir().
		assertTrue(new File(a.getFilesDir(), "2_" + a.getString(R.string.z_report) + ".pdf").isFile());
	}

	@Test
	public void dayReportPdf() throws Exception {
		model.getSettings().setCSVFeature(true);
		sellTwoCoffees();
		ReportingActivity a = open();
		shadowOf(a).clickMenuItem(R.id.menu_day_report);
		// The day report asks for confirmation first, and here it runs with only the CSV feature
		// set.
		clickOk();
		assertEquals("application/pdf", next(a).getType());
		// The file name starts with today's date in yyyyMMdd form.
		String name = new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_IncomeReport.pdf";
		String text = pdfText(new File(model.getSettings().getFileslocation(), name));
		assertTrue(text, text.contains("Report Counter: 1") && text.contains("Customers: 1") && text.contains("Total: 5"));
	}

	@Test
	public void monthReportPdf() throws Exception {
		model.getSettings().setProVersion(true);
		sellTwoCoffees();
		ReportingActivity a = open();
		shadowOf(a).clickMenuItem(R.id.menu_month_report);
		clickOk();
		assertEquals("application/pdf", next(a).getType());
		String month = new SimpleDateFormat("MMMyyyy").format(new Date());
		// pdftotext separates pages with form feeds, so splitting on \f gives one string per page.
		String[] pages = pdfText(new File(model.getSettings().getFileslocation(), month + "_MonthReport.pdf")).split("\f");
		String summary = pages[pages.length - 1];
		// One page per day of the current month plus a final summary page, so a 31-day month gives
		// 32 pages.
		assertEquals(Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH) + 1, pages.length);
		assertTrue(summary, summary.contains("Month report: " + month) && summary.contains("Customers: 1"));
		// a month given with its time of day: still a page a day and the summary
		new at.garlavia.tshop.print.ExportMonthReport(a, Calendar.getInstance()).execute();
		// next() waits until the task has started its viewer intent, and only then is the file
		// read again.
		next(a);
		pages = pdfText(new File(model.getSettings().getFileslocation(), month + "_MonthReport.pdf")).split("\f");
		assertEquals(Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH) + 1, pages.length);
	}

	@Test
	public void reportsIntoAMissingFolderWarn() throws Exception {
		model.getSettings().setProVersion(true);
		model.getSettings().setCSVFeature(true);
		// The location points at a folder that was never created.
		model.getSettings().setFileslocation(new File(ctx.getFilesDir(), "gone").getPath());
		ReportingActivity a = open();
		for (int item : new int[] { R.id.menu_day_report, R.id.menu_month_report }) {
			int toasts = ShadowToast.shownToastCount();
			shadowOf(a).clickMenuItem(item);
			clickOk();
			// The warning toast can come from background work, so the test waits for a new toast
			// and then checks that exactly one appeared.
			TestApp.waitFor(() -> ShadowToast.shownToastCount() > toasts);
			assertEquals(toasts + 1, ShadowToast.shownToastCount());
			assertEquals(a.getString(R.string.set_file_storage_directory_warning), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void soldStockCsvBetweenTwoDates() throws Exception {
		model.getSettings().setProVersion(true);
		sellTwoCoffees();
		ReportingActivity a = open();
		shadowOf(a).clickMenuItem(R.id.menu_stock_report);
		// Two dialogs are confirmed in turn before the CSV is written and offered.
		clickOk();
		clickOk();
		assertEquals(Intent.ACTION_CHOOSER, next(a).getAction());
		String csv = new String(Files.readAllBytes(new File(model.getSettings().getFileslocation(), "stock.csv").toPath()),
				StandardCharsets.UTF_8);
		// Unlike the product CSV, this file puts commas between its quoted fields and is read as
		// UTF-8.
		assertTrue(csv, csv.contains("\"p1\",\"Coffee\",\"8\",\"2\",\"8\",\"20\""));
		// no app can open the file: the user is told so
		shadowOf(a.getApplication()).checkActivities(true);
		shadowOf(a).clickMenuItem(R.id.menu_stock_report);
		clickOk();
		clickOk();
		TestApp.waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals("Install CSV viewer App!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resetAccountDayZNumberAndDeleteInvoices() throws Exception {
		// Resetting first puts the Z number at a known start before the sale.
		model.resetZReport();
		sellTwoCoffees();
		ReportingActivity a = open();
		shadowOf(a).clickMenuItem(R.id.menu_reset_day);
		clickOk();
		// Resetting the day clears only the day total; the account keeps its 5.
		assertEquals("0 5", amount(a, R.id.tDayTotal) + " " + amount(a, R.id.tAccountTotal));
		shadowOf(a).clickMenuItem(R.id.menu_reset_account);
		clickOk();
		assertEquals("0", amount(a, R.id.tAccountTotal));
		shadowOf(a).clickMenuItem(R.id.menu_reset_znumber);
		clickOk();
		// After the Z-number reset the number is 1 and the count is 0, even though a sale was
		// booked.
		assertEquals("1 0", model.getzReport().getzReportNumber() + " " + model.getzReport().getTransactionCount());
		shadowOf(a).clickMenuItem(R.id.menu_reset_invoices);
		clickOk();
		// Invoices are deleted in the background, so the test waits until the invoice table is
		// empty.
		TestApp.waitFor(() -> Model.getInvoiceDB().getAllInvoices().isEmpty());
		assertEquals(0, Model.getInvoiceDB().getAllInvoices().size());
	}

	@Test
	public void lockedReportsOpenTheStore() {
		// No pro or feature flag is set here, so each locked menu item and the chart button start
		// the in-app store.
		ReportingActivity a = open();
		for (int item : new int[] { R.id.menu_z_report, R.id.menu_day_report, R.id.menu_month_report,
				R.id.menu_stock_report }) {
			shadowOf(a).clickMenuItem(item);
			assertEquals(InAppStoreActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		a.findViewById(R.id.showgraph).performClick();
		assertEquals(InAppStoreActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutStorageDirectoryReportsWarnAndZReportIsKept() {
		model.getSettings().setProVersion(true);
		sellTwoCoffees();
		model.getSettings().setCSVFeature(true);
		// A blank location counts as no directory set.
		model.getSettings().setFileslocation(" ");
		ReportingActivity a = open();
		for (int item : new int[] { R.id.menu_day_report, R.id.menu_month_report, R.id.menu_stock_report,
				R.id.menu_z_report }) {
			shadowOf(a).clickMenuItem(item);
		}
		// Each of the four items shows one warning toast and opens no dialog.
		assertEquals(4, ShadowToast.shownToastCount());
		assertEquals(a.getString(R.string.set_file_storage_directory_warning), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The Z report was not made, so its number stays 1 and the one sale is still counted.
		assertEquals("1 1", model.getzReport().getzReportNumber() + " " + model.getzReport().getTransactionCount());
	}

	/** A cash sale of 2 x 2.50 (cost 1.00 each) as the cashier's quick checkout stores it. */
	private void sellTwoCoffees() {
		// The cart holds one position of two coffees, and the quick checkout turns it into one
		// sale, which the reports count as one customer.
		model.addNewInvoicePosition(new InvoicePositionActive(model.getProduct("p1"), new BigDecimal(2), false));
		model.quickCashCheckout(ctx);
	}

	private static ReportingActivity open() {
		return Robolectric.buildActivity(ReportingActivity.class).setup().get();
	}

	private static void clickOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the intent the activity or its task starts next. */
	private static Intent next(ReportingActivity a) throws InterruptedException {
		// Peeking waits without taking the intent off the queue; getNextStartedActivity then
		// removes it.
		TestApp.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	/** The number at the end of a total's text, without trailing zeros. */
	private static String amount(ReportingActivity a, int id) {
		String text = ((TextView) a.findViewById(id)).getText().toString();
		// For a text ending in "5.00" this returns "5", and one ending in "0.00" gives "0".
		return new BigDecimal(text.substring(text.lastIndexOf(' ') + 1)).stripTrailingZeros().toPlainString();
	}

	private static double sum(XYSeries s) {
		double sum = 0;
		for (int i = 0; i < s.getItemCount(); i++) {
			sum += s.getY(i);
		}
		return sum;
	}

	private static String pdfText(File pdf) throws Exception {
		// The "-" argument makes pdftotext write to standard output, and errors are merged into
		// the same stream.
		Process p = new ProcessBuilder("/usr/bin/pdftotext", pdf.getPath(), "-").redirectErrorStream(true).start();
		// All output is read before waitFor, so a large report cannot fill the pipe and stall the
		// process; ISO-8859-1 maps every byte to one character.
		String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		p.waitFor();
		return text;
	}
}
