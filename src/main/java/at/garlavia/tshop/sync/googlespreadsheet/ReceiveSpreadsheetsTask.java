/*
 * Lists the titles of all spreadsheets that an access token can see, working on a background
 * thread. Titles are collected in feed order into sheets. onPostExecute passes them to
 * spreadsheetsReceived, or, after CrashLog has recorded the exception, passes its message to
 * failed().
 */
package at.garlavia.tshop.sync.googlespreadsheet;

import android.os.AsyncTask;

import at.garlavia.tshop.log.CrashLog;
import at.garlavia.tshop.model.GoogleSheetsSyncSettings;

import com.google.gdata.client.spreadsheet.SpreadsheetService;
import com.google.gdata.data.spreadsheet.SpreadsheetEntry;
import com.google.gdata.data.spreadsheet.SpreadsheetFeed;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ReceiveSpreadsheetsTask extends AsyncTask<String, Void, List<String>> {

	public interface ReceiveSpreadsheetsDelegate {
		void spreadsheetsReceived(List<String> sheets);
		void failed(String msg);
	}

	private ReceiveSpreadsheetsDelegate receiver;
	private List<String> sheets;
	private boolean success = false;
	/**
	 * Holds the exception's message after a failed fetch; that message can itself be null.
	 */
	private String msg = "";

	public ReceiveSpreadsheetsTask(ReceiveSpreadsheetsDelegate receiver) {
		this.receiver = receiver;
	}

	@Override
	protected List<String> doInBackground(String... params) {

		final String token = params[0];

		// Created fresh on each run, so an account without spreadsheets yields an empty list and
		// still succeeds.
		sheets = new ArrayList<String>();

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

			// now all spreadsheets are in feed, collect their titles
			List<SpreadsheetEntry> spreadsheets = feed.getEntries();
			for (SpreadsheetEntry sheet : spreadsheets) {
				sheets.add(sheet.getTitle().getPlainText());
			}
			success = true;
		} catch (Exception e) {
			success = false;
			msg = e.getMessage();
			CrashLog.getInstance().logException(e);
		}

		return sheets;
	}

	@Override
	protected void onPostExecute(List<String> strings) {
		super.onPostExecute(strings);
		if (success) {
			// Passes the sheets field, the same list that doInBackground returned as strings.
			receiver.spreadsheetsReceived(sheets);
		} else {
			receiver.failed(msg);
		}
	}
}
