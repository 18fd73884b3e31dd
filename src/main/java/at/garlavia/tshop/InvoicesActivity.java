/*
 * Lists invoices from the invoice database between two chosen dates, optionally only those of one
 * customer account, and runs actions on the invoices selected in the list. Loading is paged:
 * LoadInvoicesAsyncTask fetches 20 rows at a time, adds them to the shared Model invoice list and
 * then refreshes the adapter. onScroll starts the next page when the last row becomes visible. The
 * date buttons, the scroll handler and the loader share offs, allLoaded and isloading, so a date
 * change resets them and empties the list before the next page is fetched. Menu actions open PDFs,
 * images or Bitcoin QR codes, print, email, cancel or refund the selected invoices, or export
 * matching positions to a CSV file in a background task.
 */
package at.garlavia.tshop;

import android.app.DatePickerDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import at.garlavia.tshop.bitcoin.BitcoinUtils;
import at.garlavia.tshop.log.CrashLog;
import at.garlavia.tshop.model.Customer;
import at.garlavia.tshop.model.CustomerAccount;
import at.garlavia.tshop.model.CustomerAccounts;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePosition;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Services;
import at.garlavia.tshop.persist.InvoiceDataSource;
import at.garlavia.tshop.print.PrintAsyncTask;
import at.garlavia.tshop.ui.InvoiceListAdapter;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class InvoicesActivity extends ListActivity implements AbsListView.OnScrollListener {

	/**
	 * Supplies the rows and the current selection; each menu action except the CSV export works on
	 * adapter.getSelectedInvoices().
	 */
	private InvoiceListAdapter adapter;
	/**
	 * The page loader last started; onScroll replaces it only once its status is FINISHED, so page
	 * loads never overlap.
	 */
	private LoadInvoicesAsyncTask task;
	/**
	 * The CSV export last started, kept so onDestroy can cancel it.
	 */
	private AsyncTask<Void, Void, Void> exportTask;
	private ListView ilv;
	/**
	 * Set by the loader while it reads a page and cleared in onPostExecute; onScroll starts no new
	 * page while it is true.
	 */
	private boolean isloading = false;
	/**
	 * Becomes true once a page returns fewer rows than limit; a date change sets it back to false.
	 */
	private boolean allLoaded = false;
	/**
	 * Page size for the list loader: 20 database rows per request.
	 */
	private int limit = 20;
	/**
	 * Count of database rows already fetched for the current date range, used as the offset of the
	 * next page; it grows by the rows read, not by the rows kept after customer filtering.
	 */
	private int offs = 0;
	/**
	 * Start and end of the date range; both start as the current date and time, and the date
	 * pickers change only their year, month and day.
	 */
	private Calendar from;
	private Calendar to;
	/**
	 * Read by ExportCSV after the file is written: true sends the CSV with ACTION_SEND, false
	 * opens it with ACTION_VIEW.
	 */
	private boolean share = false;

	/**
	 * Account from the CUSTOMER_ACCOUNT_ID extra; null when no extra is given or no account
	 * matches the id.
	 */
	private CustomerAccount mCustomerAccount;
	/**
	 * True whenever the extra is present, even if the lookup gave null; in that case the loader
	 * and the export keep no invoice at all, because both require a non-null account.
	 */
	private boolean filterByCustomer = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_invoices);
		Utils.setTitle(this);
		// The model list may still hold invoices from an earlier screen; clearing it first makes
		// this list start empty.
		Model.getInstance().getInvoices().clear();
		if (getIntent().hasExtra("CUSTOMER_ACCOUNT_ID")) {
			mCustomerAccount = CustomerAccounts.ITEM_MAP.get(getIntent().getIntExtra("CUSTOMER_ACCOUNT_ID", 0));
			filterByCustomer = true;
		}
		ilv = getListView();
		adapter = new InvoiceListAdapter(this);
		ilv.setAdapter(adapter);
		ilv.setOnScrollListener(this);
		Button fromButton = (Button) findViewById(R.id.fromDateButton);
		fromButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog dialog = new DatePickerDialog(InvoicesActivity.this,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
								// Only the date fields change; the time of day from when the
								// activity was created stays as it was.
								from.set(Calendar.YEAR, year);
								from.set(Calendar.MONTH, monthOfYear);
								from.set(Calendar.DAY_OF_MONTH, dayOfMonth);
								// Resetting the list, offset and end flag restarts paging at row 0
								// for the new range. No load starts here; the next onScroll that
								// sees the end of the list starts it.
								Model.getInstance().getInvoices().clear();
								offs = 0;
								allLoaded = false;
								adapter.notifyDataSetChanged();
								updateTimeperiod();
							}
						}, from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));

				dialog.show();
			}
		});
		Button toButton = (Button) findViewById(R.id.toDateButton);
		toButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog dialog = new DatePickerDialog(InvoicesActivity.this,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
								// Same reset as for the start date, applied to the end of the
								// range.
								to.set(Calendar.YEAR, year);
								to.set(Calendar.MONTH, monthOfYear);
								to.set(Calendar.DAY_OF_MONTH, dayOfMonth);
								Model.getInstance().getInvoices().clear();
								offs = 0;
								allLoaded = false;
								adapter.notifyDataSetChanged();
								updateTimeperiod();
							}
						}, to.get(Calendar.YEAR), to.get(Calendar.MONTH), to.get(Calendar.DAY_OF_MONTH));

				dialog.show();
			}
		});
		// from and to are created here, after the listeners are attached but before any click can
		// run them, and the first page is loaded right away.
		offs = 0;
		from = GregorianCalendar.getInstance();
		to = GregorianCalendar.getInstance();
		updateTimeperiod();
		task = new LoadInvoicesAsyncTask(mCustomerAccount, filterByCustomer);
		task.execute();
	}

	/**
	 * Shows the range as two long-format dates in the locale from the settings, joined by a dash.
	 */
	private void updateTimeperiod() {
		TextView timeperiod = (TextView) findViewById(R.id.timeperiod);
		DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, Model.getInstance().getSettings().getLocale());
		timeperiod.setText(df.format(from.getTime()) + " - " + df.format(to.getTime()));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// cancel(true) may interrupt a running load or export, so neither keeps working after the
		// activity is gone.
		if (task != null) {
			task.cancel(true);
		}
		if (exportTask != null) {
			exportTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_invoices, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For each selected invoice, reuses <invoiceNr>.pdf from the files location if it exists,
	 * otherwise generates it, then asks the system to open it. A failure is logged and the loop
	 * goes on with the next invoice; the directory path is toasted once per invoice.
	 */
	private void printSelectedInvoicesAsPdf() {
		File dir = new File(Model.getInstance().getSettings().getFileslocation());
		ArrayList<Invoice> list = adapter.getSelectedInvoices();
		for (int i = 0; i < list.size(); i++) {
			try {
				final Invoice invoice = list.get(i);
				String FILENAME = Long.toString(invoice.getInvoiceNr()) + ".pdf";
				File pdf = new File(dir, FILENAME);
				if (!pdf.exists()) {
					pdf = Services.getInstance().storeInvoiceAsPDF(invoice, Long.toString(invoice.getInvoiceNr()), dir);
				}
				final Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(pdf), "application/pdf");
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				CrashLog.getInstance().logException(e);
			}
			if (dir != null) {
				Toast.makeText(this, dir.getPath(), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Same flow as the PDF variant, with <invoiceNr>.png and an image viewer.
	 */
	private void printSelectedInvoicesAsImage() {
		File dir = new File(Model.getInstance().getSettings().getFileslocation());
		ArrayList<Invoice> list = adapter.getSelectedInvoices();
		for (int i = 0; i < list.size(); i++) {
			try {
				final Invoice invoice = list.get(i);
				String FILENAME = Long.toString(invoice.getInvoiceNr()) + ".png";
				File image = new File(dir, FILENAME);
				if (!image.exists()) {
					image = Services.getInstance().storeInvoiceAsImage(invoice, Long.toString(invoice.getInvoiceNr()), dir);
				}
				final Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(image), "image/png");
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				CrashLog.getInstance().logException(e);
			}
			if (dir != null) {
				Toast.makeText(this, dir.getPath(), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Starts one PrintAsyncTask per selected invoice, so the prints run independently of each
	 * other.
	 */
	private void printSelectedInvoices() {
		ArrayList<Invoice> list = adapter.getSelectedInvoices();
		for (int i = 0; i < list.size(); i++) {
			new PrintAsyncTask().execute(list.get(i));
		}
	}

	/**
	 * Writes each invoice's QR bitmap to <invoiceNr>_bitcoin.png, replacing any earlier file, and
	 * opens it. One try covers the whole loop, so the first failure stops the remaining invoices.
	 */
	private void showBitcoinQR() {
		try {
			ArrayList<Invoice> list = adapter.getSelectedInvoices();
			for (int i = 0; i < list.size(); i++) {
			    File dir = new File(Model.getInstance().getSettings().getFileslocation());
			    File file = new File(dir, list.get(i).getInvoiceNr() + "_bitcoin.png");
			    FileOutputStream fos = new FileOutputStream(file);
				Bitmap bitmap = BitcoinUtils.generateBitcoinQR(list.get(i));
				// PNG is lossless, so compress ignores the quality value 100.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
				final Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "image/png");
				startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
			CrashLog.getInstance().logException(e);
		}
	}

	/**
	 * Marks each selected invoice as cancelled through undoInvoice with the STORNO status, then
	 * refreshes the list. Locking on the class object keeps this and refundSelectedInvoices from
	 * running at the same time.
	 */
	private void cancelSelectedInvoices() {
		synchronized (InvoicesActivity.class) {
			final ArrayList<Invoice> list = adapter.getSelectedInvoices();
			for (int i = 0; i < list.size(); i++) {
				final Invoice invoice = list.get(i);
				Model.getInstance().undoInvoice(invoice, Invoice.CHECKOUT_STATUS_STORNO);
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Like cancelSelectedInvoices, but with the REFUND status.
	 */
	private void refundSelectedInvoices() {
		synchronized (InvoicesActivity.class) {
			final ArrayList<Invoice> list = adapter.getSelectedInvoices();
			for (int i = 0; i < list.size(); i++) {
				final Invoice invoice = list.get(i);
				Model.getInstance().undoInvoice(invoice, Invoice.CHECKOUT_STATUS_REFUND);
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The text invoice goes inside a pre block. "\n\r" becomes <br> and each space becomes &nbsp;,
	 * so column alignment survives HTML rendering. The stored PDF is attached. Any exception other
	 * than a missing mail client silently ends the loop.
	 */
	private void emailSelectedInvoices() {
		try {
			ArrayList<Invoice> list = adapter.getSelectedInvoices();
			for (int i = 0; i < list.size(); i++) {
				final Invoice invoice = list.get(i);
				// The invoice number follows the title with no separator: a shop named Shop, title
				// Invoice and number 42 give "Shop Invoice42".
				String subject = Model.getInstance().getSettings().getShopName() + " "
						+ Model.getInstance().getSettings().getInvoiceTitle() + invoice.getInvoiceNr();
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/html");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { invoice.getCustomer().getEmail() });
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				intent.putExtra(
						Intent.EXTRA_TEXT,
						Html.fromHtml("<pre>"
								+ PrintAsyncTask.getInvoiceStr(invoice, Model.getInstance().getSettings().getActualCallNumber()).replace("\n\r", "<br>").replace(" ", "&nbsp;")
								+ "</pre>"));
				File dir = new File(Model.getInstance().getSettings().getFileslocation());
				String FILENAME = Long.toString(invoice.getInvoiceNr());
				File pdf = new File(dir, FILENAME + ".pdf");
				if (!pdf.exists()) {
					pdf = Services.getInstance().storeInvoiceAsPDF(invoice, FILENAME, dir);
				}
				Uri uri = Uri.fromFile(pdf);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				// A missing mail client only skips this invoice with a short toast; the loop
				// continues with the next one.
				try {
					startActivity(Intent.createChooser(intent, getResources().getString(R.string.email)));
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(this, getResources().getString(R.string.no_email_client_installed),
							Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			// ignore
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem i) {
		// onOptionsItemSelected already runs on the UI thread, so runOnUiThread executes the
		// action immediately, before false is returned.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (i.getItemId()) {
				case R.id.menu_pdf:
					printSelectedInvoicesAsPdf();
					break;
				case R.id.menu_bitcoin:
					showBitcoinQR();
					break;
				case R.id.menu_print:
					printSelectedInvoices();
					break;
				case R.id.menu_image:
					printSelectedInvoicesAsImage();
					break;
				case R.id.menu_email:
					emailSelectedInvoices();
					break;
				case R.id.menu_cancel:
					cancelSelectedInvoices();
					break;
				case R.id.menu_refund:
					refundSelectedInvoices();
					break;
				case R.id.menu_exportCSV:
					// CSV export needs the pro version; otherwise the in-app store opens instead.
					if (Model.getInstance().getSettings().isProVersion()) {
						share = false;
						exportTask = new ExportCSV(from, to, mCustomerAccount, filterByCustomer).execute();
					} else {
						final Intent intent = new Intent(getApplicationContext(), InAppStoreActivity.class);
						startActivity(intent);
					}
					break;
				case R.id.menu_share:
					// Sharing is gated by hasCSVFeature rather than isProVersion, and it sets
					// share so the finished export is sent instead of viewed.
					final boolean csvFeature = Model.getInstance().getSettings().hasCSVFeature();
					if (csvFeature) {
						share = true;
						exportTask = new ExportCSV(from, to, mCustomerAccount, filterByCustomer).execute();
					} else {
						final Intent intent = new Intent(getApplicationContext(), InAppStoreActivity.class);
						startActivity(intent);
					}
					break;
				}
			}
		});
		return false;
	}

	/**
	 * Loads the next page of the date range into the model, using the customer filter it was
	 * created with.
	 */
	public class LoadInvoicesAsyncTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog progressDialog;
		private  CustomerAccount ca;
		private final boolean filterByCustomer;

		 public LoadInvoicesAsyncTask(CustomerAccount ca, boolean filterByCustomer) {
			 this.ca = ca;
			 this.filterByCustomer = filterByCustomer;
		}

		@Override
		protected void onPreExecute()
		{
			// Indeterminate dialog that covers the screen until onPostExecute dismisses it.
			progressDialog = ProgressDialog.show(InvoicesActivity.this,
					InvoicesActivity.this.getResources().getString(R.string.loading),
					InvoicesActivity.this.getResources().getString(R.string.loading),
					true);
		}

		@Override
		protected Void doInBackground(Void... args) {
			// Runs on a worker thread and updates the activity's isloading, allLoaded and offs
			// fields directly.
			isloading = true;
			// Without a database nothing changes, but onPostExecute still refreshes the list and
			// dismisses the dialog.
			if (Model.getInstance().getInvoiceDatabase() != null) {
				List<Invoice> invoices = Model.getInstance().getInvoiceDatabase()
						.getNextInvoicesBetween(from, to, limit, offs);
				for (int i = 0; i < invoices.size(); i++) {
					// Without a filter every row is added; with one, only rows whose customer
					// account id equals ca's id, skipping null rows and rows without an account.
					if (!filterByCustomer) {
						Model.getInstance().addInvoice(invoices.get(i));
					} else {
						if (ca != null && invoices.get(i) != null && invoices.get(i).getCustomerAccount() != null
								&& invoices.get(i).getCustomerAccount().getId() == ca.getId()) {
							Model.getInstance().addInvoice(invoices.get(i));
						}
					}
				}
				// A short page marks the end. Example: 47 matching rows load as 20, 20 and 7; the
				// third call sets allLoaded and leaves offs at 47. If the total is an exact
				// multiple of 20, one more call returns an empty page and sets it.
				if (invoices.size() < limit) {
					allLoaded = true;
				}
				// Advances by the rows read, so rows dropped by the filter are not fetched again.
				offs = offs + invoices.size();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The adapter refresh runs on the UI thread after the model changed; isloading is
			// cleared only after it.
			adapter.notifyDataSetChanged();
			isloading = false;
			progressDialog.dismiss();
		}
	}

	/**
	 * Writes each position of the matching invoices in the date range to invoices.csv in the files
	 * location, one row per position, then views or shares the file. It pages through the database
	 * itself, 100 rows at a time with its own offset, so the list's paging is untouched.
	 */
	private class ExportCSV extends AsyncTask<Void, Void, Void> {
		private InvoiceDataSource db;
		private ProgressDialog progressDialog;
		private boolean filterByCustomer = false;
		private Calendar from;
		private Calendar to;
		private CustomerAccount mCustomerAccount;

		public ExportCSV(final Calendar from, final Calendar to, CustomerAccount ca, final boolean filterByCustomer) {
			super();
			this.from = from;
			this.to = to;
			this.filterByCustomer = filterByCustomer;
			this.mCustomerAccount = ca;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(InvoicesActivity.this,
					InvoicesActivity.this.getResources().getString(R.string.exporting_csv),
					InvoicesActivity.this.getResources().getString(R.string.exporting_csv), true);
			// The database handle is taken on the UI thread before the background work starts.
			db = Model.getInstance().getInvoiceDatabase();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				int offs = 0;
				File dir = new File(Model.getInstance().getSettings().getFileslocation());
				if (dir != null && dir.isDirectory()) {
					File f = new File(dir, "invoices.csv");
					// createNewFile does nothing if the file exists; the FileWriter then truncates
					// it, so each export replaces the previous invoices.csv.
					f.createNewFile();
					FileWriter fw = new FileWriter(f);
					// Written before the header so spreadsheet programs that honour this line
					// split columns on commas.
					fw.write("sep=,\n");
					CSVWriter writer = new CSVWriter(fw, ',', '"');
					// 18 column names; pEntries uses the same indexes, 0 to 17.
					final String[] entries = ("date#verification#invoiceNr#posid#customerName#customerAdr#customerEmail"
							+ "#productid#producttitle#tablename#qty#subtotal#discount#tax#taxident#total#checkouttype#checkoutstatus")
							.split("#");
					writer.writeNext(entries);
					List<Invoice> invoices = db.getNextInvoicesBetween(from, to, 100, offs);
					// Stops at the first empty page, so the loop also ends when the last page is
					// exactly 100 rows long.
					while (invoices.size() > 0) {
						offs += invoices.size();
						for (int i = 0; i < invoices.size(); i++) {
							// Same customer filter as the list loader.
							if (! filterByCustomer || (mCustomerAccount != null && invoices.get(i) != null && invoices.get(i).getCustomerAccount() != null && invoices.get(i).getCustomerAccount().getId() == mCustomerAccount.getId())) {
								final Invoice invoice = invoices.get(i);
								final Customer customer = invoice.getCustomer();
								final List<InvoicePosition> iPositions = invoice.getPositions();
								// A fresh array per invoice, reused for each of its positions;
								// invoices without positions produce no row.
								final String[] pEntries = new String[entries.length];
								for (int j = 0; j < iPositions.size(); j++) {
									final InvoicePosition p = iPositions.get(j);
									pEntries[0] = invoice.getDate().toString();
									// Checksum state: no stored hash gives UNKNOWN, a hash that
									// wasManipulated reports gives MANIPULATED, anything else
									// VERIFIED.
									if (invoice.getPersistedChecksumHash() == null) {
										pEntries[1] = "UNKNOWN";
									} else if (invoice.wasManipulated()) {
										pEntries[1] = "MANIPULATED";
									} else {
										pEntries[1] = "VERIFIED";
									}
									pEntries[2] = Long.toString(invoice.getInvoiceNr());
									pEntries[3] = Integer.toString(Model.getInstance().getSettings().getPos_id());
									// Without a customer, columns 4 to 6 stay unset for this
									// invoice; with one, null fields become empty strings.
									if (customer != null) {
										final String name = customer.getName();
										if (name != null) {
											pEntries[4] = name;
										} else {
											pEntries[4] = "";
										}
										final String adr = customer.getAddress();
										if (adr != null) {
											pEntries[5] = adr;
										} else {
											pEntries[5] = "";
										}
										final String email = customer.getEmail();
										if (email != null) {
											pEntries[6] = email;
										} else {
											pEntries[6] = "";
										}
									}
									// Positions without a product get "-" as their product id.
									if (p.getProduct() != null) {
										pEntries[7] = p.getProduct().getId();
									} else {
										pEntries[7] = "-";
									}
									pEntries[8] = p.getPosTitle();
									pEntries[9] = invoice.getTableName();
									NumberFormat nf = Model.getInstance().getSettings().getNumberFormatter();
									// At most four and at least zero fraction digits: a quantity
									// of 2 prints without decimals, and 0.123456 is rounded to
									// four digits.
									nf.setMaximumFractionDigits(4);
									nf.setMinimumFractionDigits(0);
									pEntries[10] = nf.format(p.getQty());
									pEntries[11] = nf.format(p.getSubtotal());
									pEntries[12] = nf.format(p.getDiscount());
									pEntries[13] = nf.format(p.getTax());
									pEntries[14] = p.getTaxIdent();
									pEntries[15] = nf.format(p.getTotal());
									pEntries[16] = Model.getInstance().getSettings()
											.getPaymentName(invoice.getCheckoutType());
									// Status codes map to names; any value not listed is written
									// as OPEN.
									switch (invoice.getCheckoutStatus()) {
									case Invoice.CHECKOUT_STATUS_OPEN:
										pEntries[17] = "OPEN";
										break;
									case Invoice.CHECKOUT_STATUS_CHARGED:
										pEntries[17] = "CHARGED";
										break;
									case Invoice.CHECKOUT_STATUS_FINISHED:
										pEntries[17] = "FINISHED";
										break;
									case Invoice.CHECKOUT_STATUS_REFUND:
										pEntries[17] = "REFUND";
										break;
									case Invoice.CHECKOUT_STATUS_STORNO:
										pEntries[17] = "STORNO";
										break;
									default:
										pEntries[17] = "OPEN";
									}
									writer.writeNext(pEntries);
								}
							}
						}
						invoices = db.getNextInvoicesBetween(from, to, 100, offs);
					}
					// Closing the CSV writer flushes the buffered rows before the file is handed
					// to another app.
					writer.close();
					fw.close();
					// share is the activity's field, read now, after the file is complete.
					if (share) {
						try {
							final Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_SEND);
							intent.setDataAndType(Uri.fromFile(f), "text/csv");
							intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
							startActivity(intent);
						} catch (Exception e) {
						}
					} else {
						try {
							final Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(f), "text/csv");
							startActivity(intent);
						} catch (Exception e) {
						}
					}
				} else {
					// toasts must be shown from the UI thread
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getBaseContext(), getBaseContext().getResources()
									.getText(R.string.set_file_storage_directory_warning), Toast.LENGTH_LONG).show();
						}
					});
				}
			} catch (IOException e) {
			}
			// Also reached after an IOException, which is dropped; then no file is opened and only
			// the dialog is dismissed.
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		int loadedItems = firstVisibleItem + visibleItemCount;
		if (!allLoaded && loadedItems == totalItemCount) {
			if (!isloading) {
				if (task != null && task.getStatus() == AsyncTask.Status.FINISHED) {
					task = new LoadInvoicesAsyncTask(mCustomerAccount, filterByCustomer);
					task.execute();
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {
		// nothing to do here
	}
}
