/*
 * Reads the discounts worksheet of the spreadsheet named in GoogleSheetsSyncSettings on a
 * background thread and hands the parsed Discount objects to the delegate. doInBackground finds
 * the spreadsheet by title, then the worksheet titled discounts. It turns each list-feed row into
 * a Discount from its id, discountname and percent columns. onPostExecute calls discountsReceived
 * with the list when no outer exception occurred, and failed() otherwise.
 */
package at.garlavia.tshop.sync.googlespreadsheet;

import android.os.AsyncTask;
import android.util.Log;

import at.garlavia.tshop.model.Discount;
import at.garlavia.tshop.model.GoogleSheetsSyncSettings;

import com.google.gdata.client.spreadsheet.SpreadsheetService;
import com.google.gdata.data.spreadsheet.CustomElementCollection;
import com.google.gdata.data.spreadsheet.ListEntry;
import com.google.gdata.data.spreadsheet.ListFeed;
import com.google.gdata.data.spreadsheet.SpreadsheetEntry;
import com.google.gdata.data.spreadsheet.SpreadsheetFeed;
import com.google.gdata.data.spreadsheet.WorksheetEntry;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ReceiveDiscountsTask extends AsyncTask<String, Void, Void> {

	public interface ReceiveDiscountsDelegate {
		void discountsReceived(List<Discount> discounts);
		void failed();
	}

	private ReceiveDiscountsDelegate receiver;
	/**
	 * Passed to the delegate as it is. A missing spreadsheet or worksheet leaves it empty and
	 * still counts as success.
	 */
	private final List<Discount> discountsList = new ArrayList<Discount>();
	private boolean success;

	public ReceiveDiscountsTask(ReceiveDiscountsDelegate receiver) {
		this.success = false;
		this.receiver = receiver;
	}

	@Override
	protected Void doInBackground(String... params) {

		// Only the token comes from params; the spreadsheet title comes from
		// GoogleSheetsSyncSettings.
		final String token = params[0];


		try {
			SpreadsheetService service =
					new SpreadsheetService("v1");
			service.setProtocolVersion(SpreadsheetService.Versions.V3);

			service.setHeader("Authorization", "Bearer " + token);

			// Define the URL to request.
			URL metafeedUrl = new URL(
					GoogleSheetsSyncSettings.getInstance().getFeedUrl());

			// Make a request to the API and get all spreadsheets.
			SpreadsheetFeed feed = service.getFeed(
					metafeedUrl, SpreadsheetFeed.class);
			Log.d("TestGoogleSheets", "LIST ALL SPREADSHEETS: ");

			// now all spreadsheets are in feed, search for selected one
			List<SpreadsheetEntry> spreadsheets = feed.getEntries();
			SpreadsheetEntry sheet = null;
			for (SpreadsheetEntry s : spreadsheets) {
				if (s.getTitle().getPlainText().equals(GoogleSheetsSyncSettings.getInstance()
						.getSpreadsheetName())) {
					sheet = s;
					break;
				}
			}

			// now we got the spreadsheet, check if discounts-worksheet is existing
			if (sheet != null) {
				// search for worksheets
				WorksheetEntry discounts = null;
				for (WorksheetEntry e : sheet.getWorksheets()) {
					if (e.getTitle().getPlainText().equals("discounts")) {
						discounts = e;
						break;
					}
				}

				// if the discounts sheet is existing
				if (discounts != null) {
					// now receive all discounts
					ListFeed rows = service.getFeed(discounts.getListFeedUrl(), ListFeed.class);
					// Each row is parsed in its own try, so a row with a missing or non-numeric id
					// or percent is printed and skipped while the other rows are kept.
					for (ListEntry le : rows.getEntries()) {
						try {
							CustomElementCollection elems = le.getCustomElements();
							Discount d = new Discount();
							d.setId(Long.parseLong(elems.getValue("id")));
							d.setName(elems.getValue("discountname"));
							BigDecimal p = new BigDecimal(elems.getValue("percent"));
							// Percent is stored as a fraction rounded half-up to four places: 15
							// becomes 0.1500, and 12.345 becomes 0.1235.
							p = p.divide(new BigDecimal("100"), 4, BigDecimal.ROUND_HALF_UP);
							d.setPercent(p);
							discountsList.add(d);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			// Set even when no spreadsheet or worksheet matched.
			success = true;

		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		super.onPostExecute(aVoid);
		if (success) {
			receiver.discountsReceived(discountsList);
		}
		else {
			receiver.failed();
		}
	}
}
