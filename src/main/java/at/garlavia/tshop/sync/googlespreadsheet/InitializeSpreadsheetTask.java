/*
 * Prepares a named Google spreadsheet for syncing, working on a background thread. doInBackground
 * signs requests with a bearer token, lists the account's spreadsheets from the configured feed
 * URL and hands the first one whose title matches to initializeSheet. That method adds whichever
 * of the five worksheets stock, taxes, discounts, invoices and invoicepositions is missing. It
 * then writes a row of column names into row 1 of each of them. The success flag is set only when
 * initializeSheet finishes without an exception, and onPostExecute reports it to the delegate, so
 * a spreadsheet name with no match also ends in failed().
 */
package at.garlavia.tshop.sync.googlespreadsheet;

import android.os.AsyncTask;

import at.garlavia.tshop.model.GoogleSheetsSyncSettings;

import com.google.gdata.client.spreadsheet.CellQuery;
import com.google.gdata.client.spreadsheet.SpreadsheetService;
import com.google.gdata.client.spreadsheet.WorksheetQuery;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.spreadsheet.CellEntry;
import com.google.gdata.data.spreadsheet.CellFeed;
import com.google.gdata.data.spreadsheet.SpreadsheetEntry;
import com.google.gdata.data.spreadsheet.SpreadsheetFeed;
import com.google.gdata.data.spreadsheet.WorksheetEntry;
import com.google.gdata.data.spreadsheet.WorksheetFeed;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.URL;
import java.util.List;

/**
 * Initializes an empty spreadsheet
 */
public class InitializeSpreadsheetTask extends AsyncTask<String, Void, Void> {

	/**
	 * Called on the UI thread in every outcome without a null check, so it must not be null.
	 */
	private InitializeSpreadsheetDelegate receiver;
	/**
	 * Stays false unless initializeSheet reaches its last step; no other path sets it.
	 */
	private boolean success = false;

	public interface InitializeSpreadsheetDelegate {
		void succeeded();
		void failed();
	}

	public InitializeSpreadsheetTask(InitializeSpreadsheetDelegate receiver) {
		this.receiver = receiver;
	}

	/**
	 * Runs on the background thread from doInBackground. Any exception from the queries or inserts
	 * is caught here and only printed, leaving success false. Worksheets or header cells written
	 * before the exception stay in the spreadsheet.
	 */
	protected void initializeSheet(SpreadsheetService service, SpreadsheetEntry entry) {
		try {
			// check if worksheets already exists, otherwise create them
			WorksheetQuery wsQuery = new WorksheetQuery(entry.getWorksheetFeedUrl());
			WorksheetFeed worksheetFeed = service.query(wsQuery, WorksheetFeed.class);

			// One flag per required worksheet, set when a worksheet with exactly that title,
			// compared case-sensitively, is already present.
			boolean stockWS = false;
			boolean taxesWS = false;
			boolean discountsWS = false;
			boolean invoicesWS = false;
			boolean invoicepositionsWS = false;

			for (WorksheetEntry e : worksheetFeed.getEntries()) {
				if (e.getTitle().getPlainText().equals("stock")) {
					stockWS = true;
				} else if (e.getTitle().getPlainText().equals("taxes")) {
					taxesWS = true;
				} else if (e.getTitle().getPlainText().equals("discounts")) {
					discountsWS = true;
				} else if (e.getTitle().getPlainText().equals("invoices")) {
					invoicesWS = true;
				} else if (e.getTitle().getPlainText().equals("invoicepositions")) {
					invoicepositionsWS = true;
				}
			}

			if (!stockWS) {
				// New worksheets are sized at 1000 rows by 20 columns, wider than any header row
				// written below; the widest is 12 columns, for invoices.
				WorksheetEntry stock = new WorksheetEntry(1000,20);
				stock.setTitle(new PlainTextConstruct("stock"));
				worksheetFeed.insert(stock);
			}

			if (!taxesWS) {
				WorksheetEntry taxes = new WorksheetEntry(1000,20);
				taxes.setTitle(new PlainTextConstruct("taxes"));
				worksheetFeed.insert(taxes);
			}

			if (!discountsWS) {
				WorksheetEntry discounts = new WorksheetEntry(1000,20);
				discounts.setTitle(new PlainTextConstruct("discounts"));
				worksheetFeed.insert(discounts);
			}

			if (!invoicesWS) {
				WorksheetEntry invoices = new WorksheetEntry(1000, 20);
				invoices.setTitle(new PlainTextConstruct("invoices"));
				worksheetFeed.insert(invoices);
			}

			if (!invoicepositionsWS) {
				WorksheetEntry invoicepositions = new WorksheetEntry(1000, 20);
				invoicepositions.setTitle(new PlainTextConstruct("invoicepositions"));
				worksheetFeed.insert(invoicepositions);
			}

			// just in case a new worksheet was created
			WorksheetQuery wsQuery1 = new WorksheetQuery(entry.getWorksheetFeedUrl());
			// The feed read before the inserts does not list worksheets added since then, so it is
			// fetched again to reach them.
			WorksheetFeed worksheetFeed1 = service.query(wsQuery1, WorksheetFeed.class);

			// create columns depending on sheet name
			for (WorksheetEntry e : worksheetFeed1.getEntries()) {
				if (e.getTitle().getPlainText().equals("stock")) {
					CellQuery cellQuery = new CellQuery(e.getCellFeedUrl());
					CellFeed cellFeed = service.query(cellQuery, CellFeed.class);

					// CellEntry takes row, column and value, so row 1 holds the column names from
					// column 1 onward in the order listed.
					CellEntry cellEntry = new CellEntry(1, 1, "id");
					cellFeed.insert(cellEntry);
					CellEntry cellEntry1 = new CellEntry(1, 2, "title");
					cellFeed.insert(cellEntry1);
					CellEntry cellEntry2 = new CellEntry(1, 3, "description");
					cellFeed.insert(cellEntry2);
					CellEntry cellEntry3 = new CellEntry(1, 4, "price");
					cellFeed.insert(cellEntry3);
					CellEntry cellEntry4 = new CellEntry(1, 5, "costprice");
					cellFeed.insert(cellEntry4);
					CellEntry cellEntry5 = new CellEntry(1, 6, "taxid");
					cellFeed.insert(cellEntry5);
					CellEntry cellEntry6 = new CellEntry(1, 7, "stockqty");
					cellFeed.insert(cellEntry6);
					CellEntry cellEntry7 = new CellEntry(1, 8, "discountid");
					cellFeed.insert(cellEntry7);
					CellEntry cellEntry8 = new CellEntry(1, 9, "category");
					cellFeed.insert(cellEntry8);
					CellEntry cellEntry9 = new CellEntry(1, 10, "attributes");
					cellFeed.insert(cellEntry9);
					CellEntry cellEntry10 = new CellEntry(1, 11, "image");
					cellFeed.insert(cellEntry10);
				} else if (e.getTitle().getPlainText().equals("taxes")) {
					CellQuery cellQuery = new CellQuery(e.getCellFeedUrl());
					CellFeed cellFeed = service.query(cellQuery, CellFeed.class);

					CellEntry cellEntry = new CellEntry(1, 1, "id");
					cellFeed.insert(cellEntry);
					CellEntry cellEntry1 = new CellEntry(1, 2, "taxname");
					cellFeed.insert(cellEntry1);
					CellEntry cellEntry2 = new CellEntry(1, 3, "percent");
					cellFeed.insert(cellEntry2);

				} else if (e.getTitle().getPlainText().equals("discounts")) {
					CellQuery cellQuery = new CellQuery(e.getCellFeedUrl());
					CellFeed cellFeed = service.query(cellQuery, CellFeed.class);

					// ReceiveDiscountsTask reads the rows of this worksheet by these three names,
					// so a renamed header here leaves that reader without the value.
					CellEntry cellEntry = new CellEntry(1, 1, "id");
					cellFeed.insert(cellEntry);
					CellEntry cellEntry1 = new CellEntry(1, 2, "discountname");
					cellFeed.insert(cellEntry1);
					CellEntry cellEntry2 = new CellEntry(1, 3, "percent");
					cellFeed.insert(cellEntry2);
				} else if (e.getTitle().getPlainText().equals("invoices")) {
					CellQuery cellQuery = new CellQuery(e.getCellFeedUrl());
					CellFeed cellFeed = service.query(cellQuery, CellFeed.class);

					// Twelve header columns, all inside the 20 columns the worksheet was created
					// with.
					CellEntry cellEntry = new CellEntry(1,1,"invoicenumber");
					cellFeed.insert(cellEntry);
					CellEntry cellEntry1 = new CellEntry(1,2,"date");
					cellFeed.insert(cellEntry1);
					CellEntry cellEntry2 = new CellEntry(1,3,"total");
					cellFeed.insert(cellEntry2);
					CellEntry cellEntry3 = new CellEntry(1,4,"tax");
					cellFeed.insert(cellEntry3);
					CellEntry cellEntry4 = new CellEntry(1,5,"discount");
					cellFeed.insert(cellEntry4);
					CellEntry cellEntry5 = new CellEntry(1,6,"givencash");
					cellFeed.insert(cellEntry5);
					CellEntry cellEntry6 = new CellEntry(1,7,"returnedcash");
					cellFeed.insert(cellEntry6);
					CellEntry cellEntry7 = new CellEntry(1,8,"checkoutstatus");
					cellFeed.insert(cellEntry7);
					CellEntry cellEntry8 = new CellEntry(1,9,"checkouttype");
					cellFeed.insert(cellEntry8);
					CellEntry cellEntry9 = new CellEntry(1,10,"customername");
					cellFeed.insert(cellEntry9);
					CellEntry cellEntry10 = new CellEntry(1,11,"customeraddress");
					cellFeed.insert(cellEntry10);
					CellEntry cellEntry11 = new CellEntry(1,12,"customeremail");
					cellFeed.insert(cellEntry11);
				} else if (e.getTitle().getPlainText().equals("invoicepositions")) {
					CellQuery cellQuery = new CellQuery(e.getCellFeedUrl());
					CellFeed cellFeed = service.query(cellQuery, CellFeed.class);

					CellEntry cellEntry = new CellEntry(1,1,"invoicenumber");
					cellFeed.insert(cellEntry);
					CellEntry cellEntry1 = new CellEntry(1,2,"date");
					cellFeed.insert(cellEntry1);
					CellEntry cellEntry2 = new CellEntry(1,3,"productid");
					cellFeed.insert(cellEntry2);
					CellEntry cellEntry3 = new CellEntry(1,4,"title");
					cellFeed.insert(cellEntry3);
					CellEntry cellEntry4 = new CellEntry(1,5,"quantity");
					cellFeed.insert(cellEntry4);
					CellEntry cellEntry5 = new CellEntry(1,6,"total");
					cellFeed.insert(cellEntry5);
					CellEntry cellEntry6 = new CellEntry(1,7,"tax");
					cellFeed.insert(cellEntry6);
					CellEntry cellEntry7 = new CellEntry(1,8,"discount");
					cellFeed.insert(cellEntry7);
					CellEntry cellEntry8 = new CellEntry(1,9,"costprice");
					cellFeed.insert(cellEntry8);
					CellEntry cellEntry9 = new CellEntry(1,10, "ordercomment");
					cellFeed.insert(cellEntry9);
				}
			}
			// Reached only after every insert has returned, so a partly written spreadsheet never
			// reports success.
			success = true;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Void doInBackground(String... params) {
		try {
			String token = params[0];
			String spreadSheetName = params[1];

			SpreadsheetService service =
					new SpreadsheetService("v1");
			service.setProtocolVersion(SpreadsheetService.Versions.V3);

			// The token goes into a bearer Authorization header sent with every request of this
			// service instance; no sign-in happens here.
			service.setHeader("Authorization", "Bearer " + token);

			// Define the URL to request.
			URL metafeedUrl = new URL(
					GoogleSheetsSyncSettings.getInstance().getFeedUrl());

			// Make a request to the API and get all spreadsheets.
			SpreadsheetFeed feed = service.getFeed(
					metafeedUrl, SpreadsheetFeed.class);

			// now all spreadsheets are in feed, search for selected one
			List<SpreadsheetEntry> spreadsheets = feed.getEntries();

			// Only the first spreadsheet with an exactly matching title is initialized. With no
			// match, initializeSheet is never called and the delegate gets failed().
			for (SpreadsheetEntry sheet : spreadsheets) {
				if (sheet.getTitle().getPlainText().equals(spreadSheetName)) {
					initializeSheet(service, sheet);
					break;
				}
			}

		} catch (IOException e) {
			// URL or feed errors end here with success still false.
			e.printStackTrace();
		} catch (ServiceException e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		super.onPostExecute(aVoid);
		// Runs on the UI thread after doInBackground. The Void result carries nothing, so the
		// outcome comes from the success field.
		if (success) {
			receiver.succeeded();
		}
		else {
			receiver.failed();
		}
	}
}
