/*
 * Reads the tax table from the "taxes" worksheet of the configured Google spreadsheet on a
 * background thread and hands the list of Tax objects to a delegate. It follows the same lookup
 * steps as the other sync tasks: it authenticates with the bearer token passed as the first
 * argument, finds the spreadsheet by its configured name and the worksheet by title, then reads
 * that worksheet's list feed row by row. onPostExecute reports taxesReceived or failed(),
 * depending on whether an exception escaped the per-row handling.
 */
package at.garlavia.tshop.sync.googlespreadsheet;

import android.os.AsyncTask;

import at.garlavia.tshop.model.GoogleSheetsSyncSettings;
import at.garlavia.tshop.model.Tax;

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

public class ReceiveTaxesTask extends AsyncTask<String, Void, Void> {
    private ReceiveTaxesDelegate receiver;
    /**
     * Rows whose id or percent fail to parse are skipped, so this can hold fewer taxes than the
     * sheet has rows.
     */
    private final List<Tax> taxList = new ArrayList<Tax>();
    private boolean success = false;

    public ReceiveTaxesTask(ReceiveTaxesDelegate receiver) {
        this.receiver = receiver;
    }

    @Override
    protected Void doInBackground(String... params) {
        // The token must be the first argument to execute(); it is read outside the try, so an
        // empty argument list throws rather than reporting failed().
        String token = params[0];
        try {
            SpreadsheetService service = new SpreadsheetService("v1");
            service.setProtocolVersion(SpreadsheetService.Versions.V3);
            service.setHeader("Authorization", "Bearer " + token);

            URL metafeedUrl = new URL(GoogleSheetsSyncSettings.getInstance().getFeedUrl());
            SpreadsheetFeed feed = service.getFeed(metafeedUrl, SpreadsheetFeed.class);

            List<SpreadsheetEntry> spreadsheets = feed.getEntries();

            SpreadsheetEntry sheet = null;
            for (SpreadsheetEntry s : spreadsheets) {
                if (s.getTitle().getPlainText().equals(GoogleSheetsSyncSettings.getInstance().getSpreadsheetName())) {
                    sheet = s;
                    break;
                }
            }
            // A missing spreadsheet or "taxes" worksheet still ends with success set, so the
            // delegate receives an empty list, not failed().
            if (sheet != null) {
                WorksheetEntry taxes = null;
                for (WorksheetEntry e : sheet.getWorksheets()) {
                    if (e.getTitle().getPlainText().equals("taxes")) {
                        taxes = e;
                        break;
                    }
                }
                if (taxes != null) {
                    ListFeed rows = service.getFeed(taxes.getListFeedUrl(), ListFeed.class);
                    for (ListEntry le : rows.getEntries()) {
                        // Any exception inside a row, such as a missing or non-numeric id or
                        // percent, drops only that row and the loop continues.
                        try {
                            CustomElementCollection elems = le.getCustomElements();
                            Tax t = new Tax();
                            t.setId(Long.parseLong(elems.getValue("id")));
                            t.setName(elems.getValue("taxname"));
                            BigDecimal p = new BigDecimal(elems.getValue("percent"));
                            // The sheet holds whole percentages. Dividing by 100 to four decimals,
                            // rounding half up, turns "20" into 0.2000 and "12.345" into 0.1235.
                            p = p.divide(new BigDecimal("100"),4,BigDecimal.ROUND_HALF_UP);
                            t.setPercent(p);

                            taxList.add(t);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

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

        // Called on the UI thread once doInBackground has returned.
        if (success) {
            receiver.taxesReceived(taxList);
        } else {
            receiver.failed();
        }
    }

    public interface ReceiveTaxesDelegate {
        void taxesReceived(List<Tax> tax);
        void failed();
    }

}
