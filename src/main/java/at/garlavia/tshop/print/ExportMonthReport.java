/*
 * Builds a month report as a multi-page PDF on a background task and then opens it in a PDF
 * viewer. onPreExecute shows a progress dialog and creates the writer. doInBackground writes one
 * page per calendar day through generateDayReport, which prints that day's invoice and account
 * figures and adds them to the running totals held in the fields. generateMonthReport then prints
 * a closing summary page from those totals, so it has to run after every day page. The PDF is
 * saved under the configured file location or the app's files directory, and onPostExecute
 * dismisses the dialog and warns when the file write failed.
 */
package at.garlavia.tshop.print;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import at.garlavia.tshop.R;
import at.garlavia.tshop.model.Account;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.reporting.Adder;
import at.garlavia.tshop.model.reporting.Reporting;
import at.garlavia.tshop.persist.AccountDataSource;

import crl.android.pdfwriter.PDFWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;

/**
 * Takes no parameters and returns no result; all state lives in fields shared by the callbacks,
 * and an AsyncTask instance runs only once, so each report needs a new instance.
 */
public class ExportMonthReport extends AsyncTask<Void, Void, Void> {
	/**
	 * Created in onPreExecute on the UI thread and dismissed in onPostExecute.
	 */
	private ProgressDialog progressDialog;

	private Activity context;

	/**
	 * After the constructor runs, this holds the first day of the month following the reported
	 * one, not the reported month itself.
	 */
	private Calendar month;

	/**
	 * Collects every page in memory until doInBackground turns it into bytes; the page size is 612
	 * by 936 points.
	 */
	private PDFWriter writer;
	/** Set when the report file could not be written. */
	private IOException error;

	/**
	 * Running totals across all day pages, each starting at zero and increased only by
	 * generateDayReport, then read by generateMonthReport.
	 */
	private long nrOfCustomers = 0;
	private BigDecimal canceledTotal = BigDecimal.ZERO;
	private BigDecimal refundedTotal = BigDecimal.ZERO;
	private BigDecimal total = BigDecimal.ZERO;
	private BigDecimal taxTotal = BigDecimal.ZERO;
	private BigDecimal costTotal = BigDecimal.ZERO;
	private BigDecimal discountTotal = BigDecimal.ZERO;
	private BigDecimal netTotal = BigDecimal.ZERO;
	private BigDecimal giftcardTotal = BigDecimal.ZERO;
	/**
	 * Sums per payment method key across all days, filled while the day pages are written.
	 */
	private final Dictionary<Integer, BigDecimal> pSums = new Hashtable<>();
	/**
	 * Collects each day's per-tax sums by tax name, so the summary page can list month totals per
	 * tax.
	 */
	private final Adder<String> taxSumsAdder = new Adder<>();

	public ExportMonthReport(Activity context, Calendar month) {
		this.context = context;
		// The caller's Calendar object itself is shifted below, not a copy: for example, a day in
		// March becomes the first of April, keeping its time of day.
		this.month = month;
		// month now marks the first day after the reported month
		this.month.add(Calendar.MONTH, 1);
		this.month.set(Calendar.DAY_OF_MONTH, 1);
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(context, context
				.getResources().getString(R.string.exporting_month_report),
				context.getResources().getString(R.string.exporting_month_report), true);

		this.writer = new PDFWriter(612, 936);
		this.writer.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");

	}

	@SuppressLint("SimpleDateFormat")
	private void generateMonthReport() {
		// PDF y coordinates grow upward from the bottom, so starting at 860 on a 936-point page
		// begins near the top, and each line lowers pos.
		int pos = 860;
		this.writer.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");
		DateFormat format = Model.getInstance().getSettings()
				.getDateTimeFormatter();

		SimpleDateFormat sf = new SimpleDateFormat("MMMyyyy");

		// Steps back one month from the stored "month after" value to name the reported month in
		// the title.
		Calendar c = (Calendar) month.clone();
		c.add(Calendar.MONTH, -1);
		this.writer.addTextAsHex(40, pos, 20, PDFUtils.toHexString(context.getResources().getString(R.string.month_report)+ ": " + sf.format(c.getTime())));
		pos -= 20;
		pos = this.printCompanyInfo(pos);
		
		this.writer.addTextAsHex(40, pos, 14, PDFUtils.toHexString(context
				.getResources().getString(R.string.customer_count)
				+ ": " + Long.toString(nrOfCustomers)));
		pos -= 15;
		
		this.writer.addTextAsHex(40, pos, 14, PDFUtils.toHexString(context
				.getResources().getString(R.string.cost_price_sum)
				+ ": " + costTotal));
		pos -= 15;

		this.writer.addTextAsHex(40, pos, 14, PDFUtils.toHexString(context
				.getResources().getString(R.string.canceled_total)
				+ ": " + canceledTotal));
		pos -= 15;
		
		this.writer.addTextAsHex(40, pos, 14, PDFUtils.toHexString(context
				.getResources().getString(R.string.refunded_total)
				+ ": " + refundedTotal));
		pos -= 15;
		
		this.writer.addTextAsHex(40, pos, 14, PDFUtils.toHexString(context
				.getResources().getString(R.string.gift_card) + ": "
				+ giftcardTotal));
		pos -= 15;

		this.writer.addTextAsHex(40, pos, 14, PDFUtils.toHexString(context
				.getResources().getString(R.string.i_discounts) + ": "
				+ discountTotal));
		pos -= 15;

		this.writer.addTextAsHex(40, pos, 14, PDFUtils.toHexString(context
				.getResources().getString(R.string.i_total)
				+ ": " + total));
		pos -= 15;

		this.writer.addTextAsHex(40, pos, 14, PDFUtils.toHexString(context
				.getResources().getString(R.string.i_taxes)
				+ ": " + taxTotal));
		pos -= 15;
		
		// Lines are printed in the Hashtable's enumeration order, which is unspecified. Any
		// exception stops the listing, and the page continues with the net total.
		try {
			Dictionary<String, BigDecimal> taxSums = taxSumsAdder.getSums();
			Enumeration<String> en = taxSums.keys();
			while (en.hasMoreElements()) {
				String taxName = en.nextElement();
				BigDecimal taxSum = taxSums
						.get(taxName);
				this.writer.addTextAsHex(50, pos, 14, PDFUtils.toHexString(taxName
								+ ": " + taxSum));
				pos -= 15;
			}
		} catch (Exception e) {
		}
		// Leaves an extra blank line between the per-tax list and the net total.
		pos -= 15;

		this.writer.addTextAsHex(40, pos, 14, PDFUtils.toHexString(context
				.getResources().getString(R.string.net_total)
				+ ": " + netTotal));
		pos -= 30;

		this.writer.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");
		this.writer.addTextAsHex(40, pos, 14, PDFUtils.toHexString(context.getResources()
				.getString(R.string.payment_methods)));
		pos -= 15;
		this.writer.setFont("Type1", "Helvetica", "WinAnsiEncoding");
		// Lists the month total for each payment method seen on any day, using the names from the
		// settings.
		Enumeration<Integer> ePay = pSums.keys();
		while (ePay.hasMoreElements()) {
			Integer payMeth = ePay.nextElement();
			BigDecimal payMethSum = pSums
					.get(payMeth);

			this.writer.addTextAsHex(40, pos, 14, PDFUtils.toHexString(Model
					.getInstance()
					.getSettings()
					.getPaymentName(payMeth) + ": " + payMethSum));
			pos -= 15;
		}

		// The footer uses a fixed y of 20 at the page bottom, independent of how far pos has moved
		// down.
		this.writer.addTextAsHex(40, 20, 10, PDFUtils.toHexString(context.getResources()
				.getString(R.string.generated_on)
				+ ": " + format.format(new Date())));
		
	}
	
	/**
	 * Writes one page for a single day and adds that day's figures to the month totals. It must
	 * run before generateMonthReport, and it ends the page with newPage, so each call starts on a
	 * fresh page.
	 */
	private void generateDayReport(Calendar day) {
		int pos = 860;
		this.writer.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");
		DateFormat format = Model.getInstance().getSettings()
				.getDateTimeFormatter();
		this.writer.addTextAsHex(
				40,
				pos,
				20,
								PDFUtils.toHexString(context.getResources().getString(
								R.string.day_report) + " - " + format.format(day.getTime())));
		pos -= 20;
		
		pos = this.printCompanyInfo(pos);
		
		// The same day is passed as both bounds. When the result is null, the invoice section is
		// skipped, nothing is added to the totals, and only the account section and footer appear.
		List<Invoice> invoices = Model.getInvoiceDB().getNextInvoicesBetween(day, day, 10000000, 0);
		if (invoices != null) {
			this.writer.setFont("Type1", "Helvetica", "WinAnsiEncoding");
			long c = invoices.size();
			// The day's invoice count is added to the month's customer count.
			this.nrOfCustomers += c;
			
			this.writer.addTextAsHex(40, pos, 14, PDFUtils.toHexString(context
					.getResources().getString(R.string.customer_count)
					+ ": " + Long.toString(c)));
			pos -= 15;

			BigDecimal csT = Reporting.calcCostTotal(invoices);
			this.costTotal = this.costTotal.add(csT);
			this.writer.addTextAsHex(40, pos, 14, PDFUtils.toHexString(context
					.getResources().getString(R.string.cost_price_sum)
					+ ": " + csT));
			pos -= 15;

			BigDecimal cT = Reporting.calcCanceledTotal(invoices);
			this.canceledTotal = this.canceledTotal.add(cT);
			this.writer.addTextAsHex(40, pos, 14, PDFUtils.toHexString(context
					.getResources().getString(R.string.canceled_total)
					+ ": " + cT));
			pos -= 15;
			
			BigDecimal rT = Reporting.calcRefundedTotal(invoices);
			this.refundedTotal = refundedTotal.add(rT);
			this.writer.addTextAsHex(40, pos, 14, PDFUtils.toHexString(context
					.getResources().getString(R.string.refunded_total)
					+ ": " + rT));
			pos -= 15;

			BigDecimal gcT = Reporting.calcSoldGiftcardTotal(invoices);
			this.giftcardTotal = this.giftcardTotal.add(gcT);
			this.writer.addTextAsHex(40, pos, 14, PDFUtils.toHexString(context
					.getResources().getString(R.string.gift_card)
					+ ": " + gcT));
			pos -= 15;

			BigDecimal d = Reporting.calcDiscountTotal(invoices);
			this.discountTotal = this.discountTotal.add(d);
			this.writer.addTextAsHex(40, pos, 14, PDFUtils.toHexString(context
					.getResources().getString(R.string.i_discounts)
					 + d));
			pos -= 15;

			BigDecimal tt = Reporting.calcTotal(invoices);
			this.total = this.total.add(tt);
			this.writer.addTextAsHex(40, pos, 14, PDFUtils.toHexString(context
					.getResources().getString(R.string.i_total)
					+ tt));
			pos -= 15;

			BigDecimal ttax = Reporting.calcTaxTotal(invoices);
			this.taxTotal = this.taxTotal.add(ttax);
			this.writer.addTextAsHex(40, pos, 14, PDFUtils.toHexString(context
					.getResources().getString(R.string.i_taxes)
					+ ttax));
			pos -= 15;
			
			try {
				Dictionary<String, BigDecimal> taxSums = Reporting.calcTaxTotals(invoices);
				Enumeration<String> en = taxSums.keys();
				while (en.hasMoreElements()) {
					String taxName = en.nextElement();
					BigDecimal taxSum = taxSums
							.get(taxName);
					// Adds this day's amount to the month sum for the same tax name.
					this.taxSumsAdder.add(taxName, taxSum);

					this.writer.addTextAsHex(50, pos, 14, PDFUtils.toHexString(taxName
									+ ": " + taxSum));
					pos -= 15;
				}
			} catch (Exception e) {
			}

			BigDecimal nT = Reporting.calcNetTotal(invoices);
			this.netTotal = this.netTotal.add(nT);
			this.writer.addTextAsHex(40, pos, 14, PDFUtils.toHexString(context
					.getResources().getString(R.string.net_total)
					+ ": " + nT));
			pos -= 30;

			Dictionary<Integer, BigDecimal> paymentSums = Reporting
					.calcPaymentMethodTotals(invoices);
			if (paymentSums.size() > 0) {
				this.writer.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");
				this.writer.addTextAsHex(40, pos, 14, PDFUtils.toHexString(context.getResources()
						.getString(R.string.payment_methods)));
				pos -= 15;
				this.writer.setFont("Type1", "Helvetica", "WinAnsiEncoding");
				Enumeration<Integer> ePay = paymentSums.keys();
				while (ePay.hasMoreElements()) {
					Integer payMeth = ePay.nextElement();
					BigDecimal payMethSum = paymentSums
							.get(payMeth);
					
					// Merges this day's sum into the month total for the method: for example,
					// 10.00 already stored plus 5.50 today leaves 15.50.
					if (pSums.get(payMeth) != null) {
						BigDecimal p = pSums.get(payMeth);
						pSums.remove(payMeth);
						pSums.put(payMeth, p.add(payMethSum));
					} else {
						pSums.put(payMeth, payMethSum);
					}

					this.writer.addTextAsHex(40, pos, 14, PDFUtils.toHexString(Model
							.getInstance()
							.getSettings()
							.getPaymentName(payMeth)
							+ ": " + payMethSum));
					pos -= 15;
				}
			}
		}
		pos -= 20;
		
		AccountDataSource ads = Model.getInstance().getAccountDatabase();
		// A null account means no accounting record exists for this day, and the account block is
		// left out.
		Account account = ads.getAccountingDay(day);
		
		// The account figures go through the settings number formatter, while the invoice figures
		// above print with BigDecimal's own string form.
		NumberFormat nF = Model.getInstance().getSettings().getNumberFormatter();
		if (account != null) {
			BigDecimal aSubtotal = account.getAccountSubtotal();
			BigDecimal aDiscount = account.getAccountDiscount();
			BigDecimal aTax = account.getAccountTax();
			BigDecimal aTotal = account.getAccountTotal();
			BigDecimal aCost = account.getAccountCost();

			this.writer.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");
			this.writer.addTextAsHex(40, pos, 14, PDFUtils.toHexString(context.getResources()
					.getString(R.string.account)));
			pos -= 20;
	
			this.writer.setFont("Type1", "Helvetica", "WinAnsiEncoding");
			this.writer.addTextAsHex(40, pos, 14, PDFUtils.toHexString(context
					.getResources().getString(R.string.cost_price_sum)
					+ " " + nF.format(aCost)));
			pos -= 20;
	
			this.writer.addTextAsHex(40, pos, 14, PDFUtils.toHexString(context
					.getResources().getString(R.string.i_taxes)
					+ " " + nF.format(aTax)));
			pos -= 20;
	
			this.writer.addTextAsHex(40, pos, 14, PDFUtils.toHexString(context
					.getResources().getString(R.string.subtotal)
					+ " " + nF.format(aSubtotal)));
			pos -= 20;
	
			this.writer.addTextAsHex(40, pos, 14, PDFUtils.toHexString(context
					.getResources().getString(R.string.i_discounts)
					+ " " + nF.format(aDiscount)));
			pos -= 20;
	
			this.writer.addTextAsHex(40, pos, 14, PDFUtils.toHexString(context
					.getResources().getString(R.string.i_total)
					+ " " + nF.format(aTotal)));
			pos -= 40;
		}
	
		this.writer.addTextAsHex(40, 20, 10, PDFUtils.toHexString(context.getResources()
				.getString(R.string.generated_on)
				+ ": " + format.format(new Date())));

		this.writer.newPage();
	}
	
	/**
	 * Prints the shop text one line at a time, 15 points apart, then leaves a 20-point gap and
	 * returns the next free y. For example, three lines from 840 land at 840, 825 and 810, and the
	 * method returns 775.
	 */
	private int printCompanyInfo(int pos) {
		this.writer.setFont("Type1", "Helvetica", "WinAnsiEncoding");
		String[] sa = Model.getInstance().getSettings().getShopText().split("\n");
		for (int i = 0; i < sa.length; i++) {
			this.writer.addTextAsHex(40, pos, 14, PDFUtils.toHexString(sa[i]));
			pos -= 15;
		}
		pos -= 20;
		
		return pos;
	}


	@SuppressLint("SimpleDateFormat")
	@Override
	protected Void doInBackground(Void... params) {

		try {
			// one page per day of the reported month, then the summary page
			Calendar index = new GregorianCalendar(this.month.get(Calendar.YEAR), this.month.get(Calendar.MONTH), 1);
			// midnight of the first day after the month, whatever the time of day in month
			Calendar end = (Calendar) index.clone();
			// Starts from the first day of the reported month; the loop then writes one page per
			// day until end, so a 31-day month yields 31 pages.
			index.add(Calendar.MONTH, -1);
			while(index.before(end)) {
				this.generateDayReport(index);
				index.add(Calendar.DATE, 1);
			}
			// The summary page follows the day pages because it reads the totals they accumulated.
			this.generateMonthReport();

			SimpleDateFormat sf = new SimpleDateFormat("MMMyyyy");

			Calendar c = (Calendar) this.month.clone();
			c.add(Calendar.MONTH, -1);
			String dateStr = sf.format(c.getTime());

	        // The file name is the abbreviated month and the year in the default locale followed
	        // by "_MonthReport.pdf", so each month's export overwrites the earlier file of the
	        // same name.
	        String FILENAME = dateStr + "_MonthReport.pdf";
			
			String location = Model.getInstance().getSettings().getFileslocation();
			File dir = location != null ? new File(location) : null;
			if (dir == null) {
				dir = context.getFilesDir();
			}

			File f = new File(dir, FILENAME);
			
	        // If the directory does not exist, this or the stream below throws IOException, which
	        // is kept in error for onPostExecute.
	        f.createNewFile();
	        FileOutputStream out = new FileOutputStream(f);
	        // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, keeping the PDF text
	        // byte-for-byte.
	        out.write(this.writer.asString().getBytes("ISO-8859-1"));
	        out.close();
			// If no app can show a PDF, startActivity throws; that is swallowed, and the written
			// file stays in place.
			try {
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(f), "application/pdf");
				context.startActivity(intent);
			} catch (Exception i) {
			}
		} catch (IOException i) {
			error = i;
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Runs on the UI thread after doInBackground, so the error set there is visible here.
		progressDialog.dismiss();
		// The report file could not be written, e.g. the storage directory is missing.
		if (error != null)
			Toast.makeText(context, R.string.set_file_storage_directory_warning, Toast.LENGTH_LONG).show();
	}
}
