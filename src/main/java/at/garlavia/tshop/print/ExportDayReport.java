/*
 * Builds a PDF day report for one calendar day on a background task, saves it to a file and opens
 * it in a PDF viewer. onPreExecute shows a progress dialog and creates the PDF writer.
 * doInBackground then writes the heading, shop text, invoice totals, tax and payment-method sums
 * and the day's account figures from top to bottom, and saves the file. onPostExecute closes the
 * dialog and warns if writing failed. The writer and error fields carry state between these
 * stages, so the writer exists only once onPreExecute has run.
 */
package at.garlavia.tshop.print;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import at.garlavia.tshop.R;
import at.garlavia.tshop.model.Account;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.reporting.Reporting;
import at.garlavia.tshop.persist.AccountDataSource;

import crl.android.pdfwriter.PDFWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;

@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
public class ExportDayReport extends AsyncTask<Void, Void, Void> {
	// Supplies string resources, hosts the progress dialog and starts the viewer activity.
	private Activity context;
	private ProgressDialog progressDialog;
	private PDFWriter writer;
	private Calendar day;
	/** Set when the report file could not be written. */
	private IOException error;

	public ExportDayReport(Activity context, Calendar day) {
		super();
		this.context = context;
		this.day = day;
	}

	protected void onPreExecute() {
		progressDialog = ProgressDialog
				.show(context,
						context.getResources().getString(
								R.string.exporting_daily_report),
						context.getResources().getString(
								R.string.exporting_daily_report), true);
		// Page size in points: 612 by 936 is 8.5 by 13 inches at 72 points per inch.
		writer = new PDFWriter(612, 936);
		writer.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");
	}

	@SuppressLint("DefaultLocale")
	@Override
	protected Void doInBackground(Void... arg0) {
		try {
			// Vertical text cursor measured from the page bottom; each written line lowers it by
			// 15 (body) or 20 to 40 (section gaps).
			int pos = 860;
			writer.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");
			DateFormat format = Model.getInstance().getSettings()
					.getDateTimeFormatter();
			writer.addTextAsHex(40, pos, 20, PDFUtils.toHexString(context
					.getResources().getString(R.string.day_report)
					+ " - " + format.format(day.getTime())));
			pos -= 20;
			// Prints whatever nextZReportCount returns for the report day's date.
			writer.addTextAsHex(40, pos, 20, PDFUtils.toHexString("Report Counter: "+Model.getInstance().nextZReportCount(day.getTime())));
			pos -= 20;

			String shopText = Model.getInstance().getSettings().getShopText();
			// Each newline-separated line gets its own row, e.g. three lines move pos from 820 to
			// 775, then the gap below brings it to 755.
			String[] sa = shopText.split("\n");
			for (int i = 0; i < sa.length; i++) {
				writer.addTextAsHex(40, pos, 12, PDFUtils.toHexString(sa[i]));
				pos -= 15;
			}
			pos -= 20;
			writer.setFont("Type1", "Helvetica", "WinAnsiEncoding");

			Log.d("TabShop", "Start Day Report Generation");
			// The same day is passed as both range bounds.
			List<Invoice> invoices = Model.getInvoiceDB()
					.getNextInvoicesBetween(day, day, 10000000, 0);
			Log.d("TabShop", "Day Report Generation: Received all Invoices");
			// With a null list nothing below the heading is written and no file is saved, and no
			// warning is shown because error stays null.
			if (invoices != null) {
				// Customer count is the number of invoices returned for the day.
				long c = invoices.size();
				writer.addTextAsHex(40, pos, 12, PDFUtils.toHexString(context
						.getResources().getString(R.string.customer_count)
						+ ": " + Long.toString(c)));
				pos -= 15;

				BigDecimal cpT = Reporting.calcCostTotal(invoices);
				writer.addTextAsHex(40, pos, 12, PDFUtils.toHexString(context
						.getResources().getString(R.string.cost_price_sum)
						+ ": " + cpT));
				pos -= 15;

				BigDecimal cT = Reporting.calcCanceledTotal(invoices);
				writer.addTextAsHex(40, pos, 12, PDFUtils.toHexString(context
						.getResources().getString(R.string.canceled_total)
						+ ": " + cT));
				pos -= 15;

				BigDecimal rT = Reporting.calcRefundedTotal(invoices);
				writer.addTextAsHex(40, pos, 12, PDFUtils.toHexString(context
						.getResources().getString(R.string.refunded_total)
						+ ": " + rT));
				pos -= 15;

				BigDecimal gcT = Reporting.calcSoldGiftcardTotal(invoices);
				writer.addTextAsHex(40, pos, 12, PDFUtils.toHexString(context
						.getResources().getString(R.string.gift_card)
						+ ": " + gcT));
				pos -= 15;


				BigDecimal tt = Reporting.calcTotal(invoices);
				writer.addTextAsHex(40, pos, 12, PDFUtils.toHexString(context
						.getResources().getString(R.string.i_total)
						+ " " + tt));
				pos -= 15;

				BigDecimal ttax = Reporting.calcTaxTotal(invoices);
				writer.addTextAsHex(40, pos, 12, PDFUtils.toHexString(context
						.getResources().getString(R.string.i_taxes)
						+ " " + ttax));
				pos -= 15;

				// Tax breakdown rows are indented to x 50. Any exception here is swallowed, so
				// rows already written stay and the report continues with the net total.
				// Dictionary enumeration order is not sorted.
				try{
					Dictionary<String,BigDecimal> taxSums = Reporting.calcTaxTotals(invoices);
					Enumeration<String> en = taxSums.keys();
					while(en.hasMoreElements()){
						String taxName = en.nextElement();
						BigDecimal taxSum = taxSums.get(taxName);
						writer.addTextAsHex(50, pos, 14, PDFUtils.toHexString(taxName+": "+taxSum));
						pos -= 15;
					}
				}catch(Exception e){
				}


				BigDecimal nT = Reporting.calcNetTotal(invoices);
				writer.addTextAsHex(40, pos, 14, PDFUtils.toHexString(context
						.getResources().getString(R.string.net_total)
						+ ": " + nT));
				pos -= 30;
				writer.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");
				writer.addTextAsHex(40, pos, 14, PDFUtils.toHexString(context
						.getResources().getString(R.string.payment_methods)));
				pos -= 15;
				writer.setFont("Type1", "Helvetica", "WinAnsiEncoding");
				// Keys are integer payment-method ids, which the settings turn into display names.
				Dictionary<Integer,BigDecimal> paymentSums = Reporting.calcPaymentMethodTotals(invoices);
				Enumeration<Integer> ePay = paymentSums.keys();
				while(ePay.hasMoreElements()){
					Integer payMeth = ePay.nextElement();
					BigDecimal payMethSum = paymentSums.get(payMeth);
					writer.addTextAsHex(40, pos, 14,PDFUtils.toHexString(Model.getInstance()
									.getSettings().getPaymentName(payMeth)
									+ ": "
									+ payMethSum));
					pos -= 15;

				}
				pos -= 20;
				AccountDataSource ads = Model.getInstance().getAccountDatabase();
				// The account section is written only when an accounting record exists for the
				// day; otherwise it is skipped.
				Account account = ads.getAccountingDay(day);

				if(account!=null){
					BigDecimal aSubtotal = account.getAccountSubtotal();
					BigDecimal aDiscount = account.getAccountDiscount();
					BigDecimal aTax = account.getAccountTax();
					BigDecimal aTotal = account.getAccountTotal();
					BigDecimal aCost = account.getAccountCost();
					writer.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");
					writer.addTextAsHex(40, pos, 14, PDFUtils.toHexString(context
							.getResources().getString(R.string.account)));
					pos -= 15;
					writer.setFont("Type1", "Helvetica", "WinAnsiEncoding");

					writer.addTextAsHex(40, pos, 14, PDFUtils.toHexString(context
							.getResources().getString(R.string.cost_price_sum)
							+ " " + aCost));
					pos -= 15;

					writer.addTextAsHex(40, pos, 14, PDFUtils.toHexString(context
							.getResources().getString(R.string.i_taxes)
							+ " " + aTax));
					pos -= 15;

					writer.addTextAsHex(40, pos, 14, PDFUtils.toHexString(context
							.getResources().getString(R.string.subtotal)
							+ " " + aSubtotal));
					pos -= 15;

					writer.addTextAsHex(40, pos, 14, PDFUtils.toHexString(context
							.getResources().getString(R.string.i_discounts)
							+ " " + aDiscount));
					pos -= 15;

					writer.addTextAsHex(40, pos, 14, PDFUtils.toHexString(context
							.getResources().getString(R.string.i_total)
							+ " " + aTotal));
					pos -= 40;
				}
				// The footer uses the fixed y 20 rather than the cursor, so it always sits at the
				// page bottom.
				writer.addTextAsHex(40, 20, 10, PDFUtils.toHexString(context
						.getResources().getString(R.string.generated_on)
						+ ": "
						+ format.format(new Date())));
				// Calendar.MONTH is zero-based, hence the +1: a MONTH value of 0 becomes "01". The
				// result is a yyyyMMdd prefix.
				String dateStr = String.format("%4d%02d%02d", day.get(Calendar.YEAR),day.get(Calendar.MONTH)+1,day.get(Calendar.DATE));

				final String FILENAME = dateStr + context.getResources().getString(R.string.income_report_file_name)+".pdf";
				String location = Model.getInstance().getSettings().getFileslocation();
				// With no configured location the app's private files directory is used.
				File dir = location != null ? new File(location) : null;
				if (dir == null) {
					dir = context.getFilesDir();
				}
				File f = new File(dir, FILENAME);
				// createNewFile returns false for an existing file. The stream below then
				// truncates and overwrites it, so re-exporting a day replaces the earlier report.
				f.createNewFile();
				FileOutputStream out = new FileOutputStream(f);
				// ISO-8859-1 turns each character of the writer's output into exactly one byte.
				out.write(writer.asString().getBytes("ISO-8859-1"));
				out.close();
				// A failure to open a viewer, for example when no app handles PDFs, is ignored;
				// the saved file remains.
				try {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(f), "application/pdf");
					context.startActivity(intent);
				} catch (Exception e) {

				}
			}
		} catch (IOException x) {
			// Only I/O failures are recorded for the warning in onPostExecute; other exceptions
			// are not caught here.
			error = x;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Runs on the UI thread after doInBackground finishes, so the dialog shown in onPreExecute
		// is always closed here.
		progressDialog.dismiss();
		Log.d("TabShop", "Day Report Generation End");
		// The report file could not be written, e.g. the storage directory is missing.
		if (error != null)
			Toast.makeText(context, R.string.set_file_storage_directory_warning, Toast.LENGTH_LONG).show();
	}
}
