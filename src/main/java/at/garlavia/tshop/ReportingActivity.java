/*
 * Shows the shop's running account and day totals, and produces reports from them: a sales and
 * profit time chart, a Z report written as a PDF, and day, month and sold-stock exports. The
 * chosen chart range lives in from, to and interval, which the date buttons and spinner set in
 * onCreate and the ShowGraph task reads when it builds its dataset. Options-menu entries check
 * feature flags in the shared Model settings. Each entry either opens the in-app store, warns
 * about a missing storage folder, asks for dates or a confirmation, or starts a background task.
 * Every started task is kept in a field so onStop can cancel it.
 */
package at.garlavia.tshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import at.garlavia.tshop.log.CrashLog;
import at.garlavia.tshop.model.Account;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.ZReport;
import at.garlavia.tshop.model.reporting.SoldStockReportTask;
import at.garlavia.tshop.persist.AccountDataSource;
import at.garlavia.tshop.print.ExportDayReport;
import at.garlavia.tshop.print.ExportMonthReport;
import at.garlavia.tshop.print.PDFUtils;

import com.dynatrace.android.callback.Callback;

import crl.android.pdfwriter.PDFWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Each report action runs on an AsyncTask held in one of the task fields; onStop cancels whichever
 * of them is non-null, interrupting it if running.
 */
public class ReportingActivity extends Activity {

	/**
	 * Start of the chart range, always set to 00:00:00 of the chosen day, so the first day counts
	 * in full.
	 */
	private Calendar from;
	/**
	 * End of the chart range, set to 23:59:00 of the chosen day, so that day is still before it
	 * and gets summed.
	 */
	private Calendar to;
	/**
	 * Spinner position used as the chart bucket size: 0 days, 1 weeks, 2 months, 3 years, matched
	 * by the constants in getDaysDataset.
	 */
	private int interval;

	/**
	 * The day report task
	 */
	private AsyncTask<Void, Void, Void> reportTask;

	/**
	 * The asynchronous task
	 */
	private AsyncTask<Void, Void, Void> task = new ShowGraph();

	/**
	 * The month report task
	 */
	private AsyncTask<Void, Void, Void> monthTask = null;

	/**
	 * The sold stock report task
	 */
	private AsyncTask<Void, Void, Void> stockTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Instrumentation callback comes before super, as in every lifecycle method below.
		Callback.onCreate(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reporting);
		Utils.setTitle(this);

		// Default range is the current month so far: the 1st at midnight up to today at 23:59.
		from = GregorianCalendar.getInstance();
		from.set(GregorianCalendar.DATE, 1);
		from.set(GregorianCalendar.HOUR_OF_DAY, 0);
		from.set(GregorianCalendar.MINUTE, 0);
		from.set(GregorianCalendar.SECOND, 0);

		to = GregorianCalendar.getInstance();
		to.set(GregorianCalendar.HOUR_OF_DAY, 23);
		to.set(GregorianCalendar.MINUTE, 59);
		to.set(GregorianCalendar.SECOND, 00);

		final Spinner inSp = (Spinner) findViewById(R.id.interval);
		inSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				Callback.onItemSelected_ENTER(view, pos);
				// Stores only the position; the chart reads it when the next ShowGraph run builds
				// its dataset.
				interval = pos;
				Callback.onItemSelected_EXIT();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

		// One formatter from the shop settings serves both date labels, so they match the
		// configured date style.
		final DateFormat df = Model.getInstance().getSettings().getDateFormatter();

		final Button fDate = (Button) findViewById(R.id.fromDate);
		final TextView fText = (TextView) findViewById(R.id.from);
		fText.setText(df.format(from.getTime()));
		fDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Callback.onClick_ENTER(v);
				// The picker opens on the current from date, and the listener rewrites the time to
				// midnight so a new day keeps the range start-of-day based.
				DatePickerDialog dialog = new DatePickerDialog(ReportingActivity.this, new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						from.set(GregorianCalendar.YEAR, year);
						from.set(GregorianCalendar.MONTH, monthOfYear);
						from.set(GregorianCalendar.DATE, dayOfMonth);
						from.set(GregorianCalendar.HOUR_OF_DAY, 0);
						from.set(GregorianCalendar.MINUTE, 0);
						from.set(GregorianCalendar.SECOND, 0);
						fText.setText(df.format(from.getTime()));
					}
				}, from.get(GregorianCalendar.YEAR), from.get(GregorianCalendar.MONTH), from
						.get(GregorianCalendar.DATE));
				dialog.show();
				Callback.onClick_EXIT();
			}
		});

		final Button tDate = (Button) findViewById(R.id.toDate);
		final TextView tText = (TextView) findViewById(R.id.to);
		tText.setText(df.format(to.getTime()));
		tDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Callback.onClick_ENTER(v);
				// Same as the from picker, but the time is pinned to 23:59 so the chosen end day
				// stays inside the range.
				DatePickerDialog dialog = new DatePickerDialog(ReportingActivity.this, new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						to.set(GregorianCalendar.YEAR, year);
						to.set(GregorianCalendar.MONTH, monthOfYear);
						to.set(GregorianCalendar.DATE, dayOfMonth);
						to.set(GregorianCalendar.HOUR_OF_DAY, 23);
						to.set(GregorianCalendar.MINUTE, 59);
						to.set(GregorianCalendar.SECOND, 0);
						tText.setText(df.format(to.getTime()));
					}
				}, to.get(GregorianCalendar.YEAR), to.get(GregorianCalendar.MONTH), to.get(GregorianCalendar.DATE));
				dialog.show();
				Callback.onClick_EXIT();
			}
		});

		Button show = (Button) findViewById(R.id.showgraph);
		show.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Callback.onClick_ENTER(v);
				// Charts are a paid feature; without it the button opens the in-app store instead
				// of drawing.
				if (Model.getInstance().getSettings().hasChartsFeature()) {
					// from and to are both set to the same day at 00:00 and 23:59, so picking one
					// day still passes this check; an end before the start does nothing and shows
					// no message.
					if (from.before(to)) {
						// The running task is kept in task so onStop can cancel it.
						task = new ShowGraph().execute();
					}
				} else {
					Intent i = new Intent(getApplicationContext(), InAppStoreActivity.class);
					startActivity(i);
				}
				Callback.onClick_EXIT();
			}
		});
	}

	@Override
	protected void onResume() {
		// Refreshes the totals each time the screen comes back, so changes made on other screens
		// show up.
		updateValues();
		Callback.onResume(this);
		super.onResume();
	}

	/**
	 * Fills the ten labels from the current accounting-day record: five running account sums and
	 * five sums for the day. If no record exists, the labels keep whatever text they had. Any
	 * exception is logged and the screen stays as it was.
	 */
	protected void updateValues() {
		try {
			AccountDataSource ads = Model.getInstance().getAccountDatabase();
			Account accountingDay = ads.getAccountingDay();
			if (accountingDay != null) {
				TextView tAccountTotal = (TextView) findViewById(R.id.tAccountTotal);
				tAccountTotal.setText(getResources().getString(R.string.total) + ": " + accountingDay.getAccountTotal());

				TextView tAccountSubtotal = (TextView) findViewById(R.id.tAccountSubtotal);
				tAccountSubtotal.setText(getResources().getString(R.string.sub_total) + ": "
						+ accountingDay.getAccountSubtotal());

				TextView tAccountTax = (TextView) findViewById(R.id.tAccountTax);
				tAccountTax.setText(getResources().getString(R.string.tax) + " : " + accountingDay.getAccountTax());

				TextView tAccountDiscount = (TextView) findViewById(R.id.tAccountDiscount);
				tAccountDiscount.setText(getResources().getString(R.string.discount) + ": "
						+ accountingDay.getAccountDiscount());

				TextView tAccountCost = (TextView) findViewById(R.id.tAccountCost);
				tAccountCost.setText(getResources().getString(R.string.product_cost_price) + ": "
						+ accountingDay.getAccountCost());

				TextView tDayTotal = (TextView) findViewById(R.id.tDayTotal);
				tDayTotal.setText(getResources().getString(R.string.total) + ": " + accountingDay.getDayTotal());

				TextView tDaySubtotal = (TextView) findViewById(R.id.tDaySubtotal);
				tDaySubtotal
						.setText(getResources().getString(R.string.sub_total) + ": " + accountingDay.getDaySubtotal());

				TextView tDayTax = (TextView) findViewById(R.id.tDayTax);
				tDayTax.setText(getResources().getString(R.string.tax) + ": " + accountingDay.getDayTax());

				TextView tDayDiscount = (TextView) findViewById(R.id.tDayDiscount);
				tDayDiscount.setText(getResources().getString(R.string.discount) + ": " + accountingDay.getDayDiscount());

				TextView tDayCost = (TextView) findViewById(R.id.tDayCost);
				tDayCost.setText(getResources().getString(R.string.product_cost_price) + ": " + accountingDay.getDayCost());
			}
		} catch (Exception e) {
			e.printStackTrace();
			CrashLog.getInstance().logException(e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_reporting, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Callback.onOptionsItemSelected_ENTER(item);
		final MenuItem clickedItem = item;
		// The switch goes through runOnUiThread. Menu callbacks already run on the UI thread, so
		// it executes at once, and the dialogs and toasts below stay on that thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				switch (clickedItem.getItemId()) {
				case R.id.menu_z_report:
					// The Z report needs the pro version. Day export needs the CSV feature, and
					// month and stock exports need pro; without the flag each entry opens the
					// store.
					if (Model.getInstance().getSettings().isProVersion()) {
						printZReport(Model.getInstance().getzReport());
					} else {
						Intent i = new Intent(getApplicationContext(), InAppStoreActivity.class);
						startActivity(i);
					}
					break;
				case R.id.menu_day_report:
					if (Model.getInstance().getSettings().hasCSVFeature()) {
						String dir = Model.getInstance().getSettings().getFileslocation();
						// Exports are written to the configured folder, so a null or blank setting
						// stops here with a warning.
						if (dir != null && !dir.trim().equals("")) {
							final Calendar today = GregorianCalendar.getInstance();
							DatePickerDialog dp = new DatePickerDialog(ReportingActivity.this,
									new DatePickerDialog.OnDateSetListener() {

										@Override
										public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
											// The export starts only if the picker view is still
											// shown when the callback fires, so a callback after
											// the dialog has gone starts nothing.
											if (view.isShown()) {
												// Only the picked date matters; this constructor
												// sets the time to midnight of that day.
												Calendar toReport = new GregorianCalendar(year, monthOfYear, dayOfMonth);
												reportTask = new ExportDayReport(ReportingActivity.this,
														toReport).execute();
											}

										}
									}, today.get(GregorianCalendar.YEAR), today.get(GregorianCalendar.MONTH), today
											.get(GregorianCalendar.DATE));
							dp.show();

						} else {
							Toast.makeText(
									ReportingActivity.this,
									ReportingActivity.this.getResources().getText(R.string.set_file_storage_directory_warning),
									Toast.LENGTH_LONG).show();
						}
					} else {
						Intent i = new Intent(getApplicationContext(), InAppStoreActivity.class);
						startActivity(i);
					}
					break;
				case R.id.menu_month_report:
					if (Model.getInstance().getSettings().isProVersion()) {
						String dir = Model.getInstance().getSettings().getFileslocation();
						if (dir != null && !dir.trim().equals("")) {
							final Calendar today = GregorianCalendar.getInstance();
							DatePickerDialog dp = new DatePickerDialog(ReportingActivity.this,
									new DatePickerDialog.OnDateSetListener() {

										@Override
										public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
											if (view.isShown()) {
												Calendar toReport = new GregorianCalendar(year, monthOfYear, dayOfMonth);
												// Any date in the wanted month can be picked; the
												// export task gets that date as its Calendar.
												monthTask = new ExportMonthReport(ReportingActivity.this,
														toReport).execute();
											}

										}
									}, today.get(GregorianCalendar.YEAR), today.get(GregorianCalendar.MONTH), today
											.get(GregorianCalendar.DATE));
							dp.show();

						} else {
							Toast.makeText(
									ReportingActivity.this,
									ReportingActivity.this.getResources().getText(R.string.set_file_storage_directory_warning),
									Toast.LENGTH_LONG).show();
						}
					} else {
						Intent i = new Intent(getApplicationContext(), InAppStoreActivity.class);
						startActivity(i);
					}
					break;
				case R.id.menu_stock_report:
					if (Model.getInstance().getSettings().isProVersion()) {
						String dir = Model.getInstance().getSettings().getFileslocation();
						// The stock report needs the same folder check, then asks for its range in
						// createStockReport.
						if (dir != null && !dir.trim().equals("")) {
							createStockReport();
						} else {
							Toast.makeText(
									ReportingActivity.this,
									ReportingActivity.this.getResources().getText(R.string.set_file_storage_directory_warning),
									Toast.LENGTH_LONG).show();
						}
					} else {
						Intent i = new Intent(getApplicationContext(), InAppStoreActivity.class);
						startActivity(i);
					}
					break;
				case R.id.menu_reset_account:
					// Clears the running account totals as of now, then reloads the labels to show
					// the result.
					new AlertDialog.Builder(ReportingActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(ReportingActivity.this.getResources().getString(R.string.delete_all))
							.setMessage(ReportingActivity.this.getResources().getString(R.string.confirm_delete_all))
							.setPositiveButton(ReportingActivity.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									AccountDataSource ads = Model.getInstance().getAccountDatabase();
									ads.resetAccount(GregorianCalendar.getInstance());
									updateValues();
								}
							}).setNegativeButton(ReportingActivity.this.getResources().getString(R.string.cancel), null).show();
					break;
				case R.id.menu_reset_day:
					new AlertDialog.Builder(ReportingActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(ReportingActivity.this.getResources().getString(R.string.delete_all))
							.setMessage(ReportingActivity.this.getResources().getString(R.string.confirm_delete_all))
							.setPositiveButton(ReportingActivity.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									AccountDataSource ads = Model.getInstance().getAccountDatabase();
									// Same confirmation flow as above, but only the day totals are
									// reset.
									ads.resetAccountDay(GregorianCalendar.getInstance());
									updateValues();
								}
							}).setNegativeButton(ReportingActivity.this.getResources().getString(R.string.cancel), null).show();
					break;
				case R.id.menu_reset_znumber:
					new AlertDialog.Builder(ReportingActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(ReportingActivity.this.getResources().getString(R.string.reset_znumber))
							.setMessage(ReportingActivity.this.getResources().getString(R.string.reset_znumber))
							.setPositiveButton(ReportingActivity.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Resets the Z counter, so the next Z report number comes from
									// the reset value.
									Model.getInstance().resetZCounter();
								}
							}).setNegativeButton(ReportingActivity.this.getResources().getString(R.string.cancel), null).show();
					break;
				case R.id.menu_reset_invoices:
					new AlertDialog.Builder(ReportingActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(ReportingActivity.this.getResources().getString(R.string.delete_all))
							.setMessage(ReportingActivity.this.getResources().getString(R.string.confirm_delete_all))
							.setPositiveButton(ReportingActivity.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Deletion runs on a background task, stored in task so onStop
									// can cancel it.
									task = new DeleteAllInvoices().execute();
									updateValues();
								}
							}).setNegativeButton(ReportingActivity.this.getResources().getString(R.string.cancel), null).show();
					updateValues();
					break;
				default:
					break;
				}
			}
		});
		Callback.onOptionsItemSelected_EXIT();
		return false;
	}

	/**
	 * Runs Model.deleteAllInvoices off the UI thread; it shows no progress and reports nothing
	 * when done.
	 */
	private class DeleteAllInvoices extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Delete all invoices from database in background
		 */
		@Override
		protected Void doInBackground(Void... params) {
			Model.getInstance().deleteAllInvoices();
			return null;
		}

		@Override
		protected void onPostExecute(final Void unused) {
			super.onPostExecute(unused);
		}
	}

	/**
	 * Lays out the Z report top-down on one PDF page, writes it to the storage folder, clears the
	 * Z totals and tries to open the file in a viewer. pos is the baseline of the next line and
	 * only decreases: 15 per 12-point line and 20 before each 20-point rule. For example, three
	 * shop-text lines sit at 860, 845 and 830; pos then reaches 815, and the 40 gap puts the title
	 * at 775.
	 */
	private void printZReport(ZReport zReport) {
		Calendar today = GregorianCalendar.getInstance();
		PDFWriter mPDFWriter = new PDFWriter(612, 936);
		mPDFWriter.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");

		int pos = 860;
		mPDFWriter.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");

		DateFormat df1 = Model.getInstance().getSettings().getDateTimeFormatter();
		String shopText = Model.getInstance().getSettings().getShopText();
		// Each line of the multi-line shop text becomes its own PDF text line.
		String[] split = shopText.split("\n");
		for (int i = 0; i < split.length; i++) {
			// All text goes in as hex through PDFUtils, and the page is later saved as ISO-8859-1
			// bytes.
			mPDFWriter.addTextAsHex(40, pos, 12, PDFUtils.toHexString(split[i]));
			pos -= 15;
		}

		pos -= 40;
		mPDFWriter.addTextAsHex(40, pos, 20, PDFUtils.toHexString(getResources().getString(R.string.z_report) + " - "
				+ df1.format(today.getTime())));
		pos -= 20;
		mPDFWriter.addTextAsHex(40, pos, 20, PDFUtils.toHexString("-----------------------------"));
		pos -= 15;
		mPDFWriter.addTextAsHex(40, pos, 12, PDFUtils.toHexString(getResources().getString(R.string.z_report) + " Nr.: "
				+ zReport.getzReportNumber()));
		pos -= 15;
		mPDFWriter.addTextAsHex(40, pos, 12, PDFUtils.toHexString(getResources().getString(R.string.customer_count) + ": "
				+ zReport.getTransactionCount()));
		pos -= 15;
		mPDFWriter.addTextAsHex(40, pos, 12, PDFUtils.toHexString(getResources().getString(R.string.count_refunds) + ": "
				+ zReport.getNumberRefunds()));
		pos -= 20;
		mPDFWriter.addTextAsHex(40, pos, 20, PDFUtils.toHexString("-----------------------------"));
		pos -= 15;
		mPDFWriter.addTextAsHex(40, pos, 12, PDFUtils.toHexString(getResources().getString(R.string.refunded_total) + ": "
				+ zReport.getRefund()));
		pos -= 15;
		mPDFWriter.addTextAsHex(40, pos, 12, PDFUtils.toHexString(getResources().getString(R.string.taxes) + ": "
				+ zReport.getTaxTotal()));
		pos -= 15;
		mPDFWriter.addTextAsHex(40, pos, 12, PDFUtils.toHexString(getResources().getString(R.string.i_total)
				+ zReport.getTotal()));
		pos -= 20;
		mPDFWriter.addTextAsHex(40, pos, 20, PDFUtils.toHexString("-----------------------------"));
		pos -= 15;
		// Sums per tax rate
		Map<String, BigDecimal> tSums = zReport.getSumTaxes();
		mPDFWriter.addTextAsHex(40, pos, 12, PDFUtils.toHexString(getResources().getString(R.string.i_taxes)));
		pos -= 15;
		for (Map.Entry<String, BigDecimal> entry : tSums.entrySet()) {
			// Tax rates with a zero sum are left out. Values are shown to four decimals, rounded
			// half up, so 1.23456 prints as 1.2346 and 12.3 as 12.3000.
			if (entry.getValue().compareTo(BigDecimal.ZERO) != 0) {
				mPDFWriter.addTextAsHex(40, pos, 12, PDFUtils.toHexString("   " + entry.getKey() + ": "
						+ entry.getValue().setScale(4, BigDecimal.ROUND_HALF_UP)));
				pos -= 15;
			}
		}
		pos -= 20;
		mPDFWriter.addTextAsHex(40, pos, 20, PDFUtils.toHexString("-----------------------------"));
		pos -= 15;
		// Sums per payment method
		Map<Integer, BigDecimal> pSums = zReport.getSumPayTypes();
		mPDFWriter.addTextAsHex(40, pos, 12, PDFUtils.toHexString(getResources().getString(R.string.payment_methods) + ":"));
		pos -= 15;
		for (Map.Entry<Integer, BigDecimal> entry : pSums.entrySet()) {
			// Payment types are stored as integer keys and turned into names through the settings;
			// types with a zero sum are skipped.
			if (entry.getValue().compareTo(BigDecimal.ZERO) != 0) {
				mPDFWriter.addTextAsHex(40, pos, 12, PDFUtils.toHexString("   "
						+ Model.getInstance().getSettings().getPaymentName(entry.getKey())
						+ ": "
						+ entry.getValue().setScale(4, BigDecimal.ROUND_HALF_UP)));
				pos -= 15;
			}
		}
		df1.format(today.getTime());
		// Write file
		try {
			// The file name starts with the Z number, so each report gets its own file; number 7
			// gives 7_ followed by the localized report label and .pdf.
			final String FILENAME = Integer.toString(zReport.getzReportNumber()) + "_" + getResources().getString(R.string.z_report) + ".pdf";
			String location = Model.getInstance().getSettings().getFileslocation();
			// Uses the configured folder if one is set, otherwise the app's private files folder.
			// If the result is not an existing directory, the method warns and returns without
			// writing anything or resetting the totals.
			File dir = location != null ? new File(location) : null;
			if (dir == null) {
				dir = getFilesDir();
			}
			if (dir == null || !dir.isDirectory()) {
				Toast.makeText(getBaseContext(), getBaseContext().getResources().getText(R.string.set_file_storage_directory_warning),
						Toast.LENGTH_LONG).show();
				return;
			}
			CrashLog.getInstance().logString("PATH: " + dir.getAbsolutePath());
			CrashLog.getInstance().logString("FILENAME: " + FILENAME);
			File file = new File(dir, FILENAME);

			FileOutputStream stream = new FileOutputStream(file);

			// The PDF is built as one string and encoded as ISO-8859-1, one byte per character.
			stream.write(mPDFWriter.asString().getBytes("ISO-8859-1"));

			stream.close();
			// Reset only once the PDF was written, so a failed try keeps the totals.
			Model.getInstance().resetZReport();

			// A failure to open a viewer is only logged. By then the file is saved and the totals
			// are already reset.
			try {
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				Uri uri = Uri.fromFile(file);
				intent.setDataAndType(uri, "application/pdf");
				startActivity(intent);
			} catch (Exception e) {
				CrashLog.getInstance().logException(e);
			}
		} catch (IOException e) {
			// A write failure returns before the reset line, so the Z totals survive for another
			// try.
			CrashLog.getInstance().logException(e);
			return;
		}
	}

	/**
	 * Show graph asynchronously
	 */
	private class ShowGraph extends AsyncTask<Void, Void, Void> {

		/**
		 * The progress dialog that is shown during report
		 */
		private ProgressDialog progressDialog;

		/**
		 * Indeterminate progress dialog shown on the UI thread until onPostExecute dismisses it.
		 */
		@Override
		protected void onPreExecute() {
			// Dialog
			progressDialog = ProgressDialog.show(ReportingActivity.this, getResources().getString(R.string.graph),
					getResources().getString(R.string.graph), true);
		}

		/**
		 * Build the chart and start its activity in background
		 */
		@Override
		protected Void doInBackground(Void... params) {
			// Builds the dataset and renderer, then launches the chart's time-chart activity with
			// month-year axis labels.
			Intent intent = ChartFactory.getTimeChartIntent(ReportingActivity.this, getDaysDataset(),
					getDemoRenderer(), "MMM yyyy");
			startActivity(intent);
			return null;
		}

		/**
		 * Walks from the range start in buckets of the chosen interval, adding one point per
		 * bucket to each series. Each point sits at the time where the bucket's day loop stopped,
		 * not at its start. For example, with the 1st to the 10th and weeks, the first point at
		 * the 8th sums days 1 to 7, and the second point at the 11th sums days 8 to 10.
		 */
		private XYMultipleSeriesDataset getDaysDataset() {
			XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

			final int days = 0;
			final int weeks = 1;
			final int months = 2;
			final int years = 3;
			// Index 0 holds sales and index 1 holds profit.
			final int length = 2;
			final XYSeries[] series = new XYSeries[length];

			series[0] = new XYSeries(getResources().getString(R.string.sales));
			series[1] = new XYSeries(getResources().getString(R.string.profit));

			// Works on a clone, so stepping forward day by day leaves from unchanged for the next
			// run.
			Calendar current = (Calendar) from.clone();
			AccountDataSource ads = Model.getInstance().getAccountDatabase();

			// to is 23:59 of the last day, so the loop covers that day and no later one.
			while (current.before(to)) {
				// The bucket end is the bucket start moved by one interval; Calendar.add handles
				// month lengths and year changes.
				Calendar intervalEnd = (Calendar) current.clone();

				switch (interval) {
				case days:
					intervalEnd.add(GregorianCalendar.DAY_OF_YEAR, 1);
					break;
				case weeks:
					intervalEnd.add(GregorianCalendar.WEEK_OF_YEAR, 1);
					break;
				case months:
					intervalEnd.add(GregorianCalendar.MONTH, 1);
					break;
				case years:
					intervalEnd.add(GregorianCalendar.YEAR, 1);
					break;

				default:
					break;
				}

				BigDecimal salesSum = new BigDecimal(0);
				BigDecimal profitSum = new BigDecimal(0);

				// Steps one day at a time and sums each day that has an account. Days without one
				// add nothing. The last bucket stops at to.
				while (current.before(intervalEnd) && current.before(to)) {
					Account account = ads.getAccountingDay(current);
					if (account != null) {
						salesSum = salesSum.add(account.getDayTotal());
						// Profit per day is the day total minus the day's cost price.
						profitSum = profitSum.add(account.getDayTotal().subtract(account.getDayCost()));
					}
					current.add(GregorianCalendar.DAY_OF_YEAR, +1);
				}

				series[0].add(current.getTimeInMillis(), salesSum.doubleValue());
				series[1].add(current.getTimeInMillis(), profitSum.doubleValue());
			}

			for (XYSeries serie : series) {
				dataset.addSeries(serie);
			}
			return dataset;
		}

		/**
		 * Styles the chart with a white background and black axes and labels. The two series
		 * renderers are added in the same order as the dataset series, so the first, blue with
		 * squares, draws sales and the second, green with circles, draws profit.
		 */
		private XYMultipleSeriesRenderer getDemoRenderer() {
			XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
			renderer.setApplyBackgroundColor(true);

			renderer.setMarginsColor(Color.argb(0, 1, 1, 1));
			renderer.setAxesColor(Color.BLACK);
			renderer.setBackgroundColor(Color.WHITE);
			renderer.setGridColor(Color.BLACK);
			renderer.setLabelsColor(Color.BLACK);
			renderer.setAxisTitleTextSize(16);
			renderer.setChartTitleTextSize(20);
			renderer.setLabelsTextSize(15);
			renderer.setLegendTextSize(15);
			renderer.setPointSize(5f);
			renderer.setAxesColor(Color.BLACK);
			renderer.setLabelsColor(Color.BLACK);
			renderer.setMargins(new int[] { 20, 30, 15, 20 });
			renderer.setXLabelsColor(Color.BLACK);
			renderer.setYLabelsColor(0, Color.BLACK);
			renderer.setYLabelsAlign(Paint.Align.LEFT);

			renderer.setXTitle("Date");
			renderer.setYTitle("Money", 0);

			renderer.setShowGrid(true);
			// This grid colour replaces the black set earlier, because the later call wins.
			renderer.setGridColor(Color.LTGRAY);

			XYSeriesRenderer x = new XYSeriesRenderer();
			x.setColor(Color.argb(255, 0, 0, 187));
			x.setPointStyle(PointStyle.SQUARE);
			// The sales line is filled below in white, so only the line and its points stand out.
			x.setFillBelowLine(true);
			x.setFillBelowLineColor(Color.WHITE);
			x.setFillPoints(true);
			renderer.addSeriesRenderer(x);

			x = new XYSeriesRenderer();
			x.setPointStyle(PointStyle.CIRCLE);
			x.setColor(Color.argb(255, 0, 187, 0));
			x.setFillPoints(true);
			renderer.addSeriesRenderer(x);

			return renderer;
		}

		@Override
		protected void onPostExecute(final Void unused) {
			super.onPostExecute(unused);
			// Closes the progress dialog once doInBackground has returned.
			progressDialog.dismiss();
		}
	};

	@Override
	protected void onStop() {
		// Each task field is null until its report has been started; task always holds a ShowGraph
		// or DeleteAllInvoices instance.
		if (stockTask != null) {
			stockTask.cancel(true);
		}
		if (task != null) {
			task.cancel(true);
		}
		if (reportTask != null) {
			reportTask.cancel(true);
		}
		if (monthTask != null) {
			monthTask.cancel(true);
		}
		Callback.onStop(this);
		super.onStop();
	}

	/**
	 * Asks for the stock report range with two pickers in turn, both opening on today. Picking a
	 * start date opens the second picker, and picking its end date starts SoldStockReportTask with
	 * both dates at midnight.
	 */
	private void createStockReport() {
		final Calendar today = GregorianCalendar.getInstance();
		DatePickerDialog dp = new DatePickerDialog(ReportingActivity.this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// As with the other exports, each step runs only while its picker view is
						// shown, so a callback after dismissal starts neither the second picker
						// nor the task.
						if (view.isShown()) {
							final Calendar fromDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);
							DatePickerDialog dp = new DatePickerDialog(
									ReportingActivity.this,
									new DatePickerDialog.OnDateSetListener() {

										@Override
										public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
											if (view.isShown()) {
												Calendar toDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);
												// Stored in stockTask so onStop can cancel the
												// running report.
												stockTask = new SoldStockReportTask(ReportingActivity.this,
														fromDate, toDate).execute();
											}

										}
									}, today.get(GregorianCalendar.YEAR), today.get(GregorianCalendar.MONTH), today
											.get(GregorianCalendar.DATE));
							dp.setTitle(R.string.stock_report_to);
							dp.show();
						}
					}
				}, today.get(GregorianCalendar.YEAR), today.get(GregorianCalendar.MONTH), today
						.get(GregorianCalendar.DATE));
		dp.setTitle(R.string.stock_report_from);
		dp.show();
	}

	/**
	 * These overrides only add the instrumentation callback before calling super.
	 */
	@Override
	public void onPause() {
		Callback.onPause(this);
		super.onPause();
	}

	@Override
	public void onPostCreate(Bundle bundle) {
		Callback.onPostCreate(this);
		super.onPostCreate(bundle);
	}

	@Override
	public void onPostResume() {
		Callback.onPostResume(this);
		super.onPostResume();
	}

	@Override
	public void onRestart() {
		Callback.onRestart(this);
		super.onRestart();
	}

	@Override
	public void onStart() {
		Callback.onStart(this);
		super.onStart();
	}
}
