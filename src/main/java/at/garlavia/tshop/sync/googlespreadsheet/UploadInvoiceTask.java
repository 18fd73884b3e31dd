/*
 * Appends one invoice to the configured Google spreadsheet on a background thread. It writes one
 * row to the "invoices" worksheet and one row per position to the "invoicepositions" worksheet,
 * each carrying the invoice number and date. The bearer token comes as the first execute()
 * argument; the spreadsheet is found by its configured name and both worksheets by title. The
 * invoice row is inserted before any position rows, and success is set only after the last
 * position is inserted. A failure partway therefore leaves the rows already written in the sheet
 * while the delegate is told failed().
 */
package at.garlavia.tshop.sync.googlespreadsheet;

import android.os.AsyncTask;

import at.garlavia.tshop.model.GoogleSheetsSyncSettings;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePosition;
import at.garlavia.tshop.model.Model;

import com.google.gdata.client.spreadsheet.SpreadsheetService;
import com.google.gdata.data.spreadsheet.ListEntry;
import com.google.gdata.data.spreadsheet.ListFeed;
import com.google.gdata.data.spreadsheet.SpreadsheetEntry;
import com.google.gdata.data.spreadsheet.SpreadsheetFeed;
import com.google.gdata.data.spreadsheet.WorksheetEntry;

import java.net.URL;
import java.text.NumberFormat;
import java.util.List;

public class UploadInvoiceTask extends AsyncTask<String, Void, Void> {

    private UploadInvoiceDelegate receiver;
    /**
     * Read only in doInBackground. Its date, its positions and each position's product are
     * dereferenced without null checks, so a null there ends in failed().
     */
    private Invoice invoice;
    /**
     * Becomes true only after every position row is inserted; read by onPostExecute on the UI
     * thread.
     */
    private boolean success = false;

    public UploadInvoiceTask(UploadInvoiceDelegate receiver, Invoice invoice) {
        this.receiver = receiver;
        this.invoice = invoice;
    }

    @Override
    protected Void doInBackground(String... params) {
        // The token must be the first argument to execute(); it is read before the try, so a
        // missing argument throws instead of reporting failed().
        String token = params[0];
        try {
            SpreadsheetService service = new SpreadsheetService("v1");
            service.setProtocolVersion(SpreadsheetService.Versions.V3);
            service.setHeader("Authorization", "Bearer " + token);

            URL metaFeedUrl = new URL(GoogleSheetsSyncSettings.getInstance().getFeedUrl());
            SpreadsheetFeed feed = service.getFeed(metaFeedUrl, SpreadsheetFeed.class);

            List<SpreadsheetEntry> spreadsheets = feed.getEntries();

            SpreadsheetEntry sheet = null;
            for (SpreadsheetEntry s : spreadsheets) {
                if (s.getTitle().getPlainText().equals(GoogleSheetsSyncSettings.getInstance().getSpreadsheetName())) {
                    sheet = s;
                    break;
                }
            }
            if (sheet != null) {
                WorksheetEntry ws_invoices = null;
                WorksheetEntry ws_positions = null;
                // The loop does not break, because it needs two worksheets; if a title occurs
                // twice, the last match is used.
                for (WorksheetEntry e : sheet.getWorksheets()) {
                    if (e.getTitle().getPlainText().equals("invoices")) {
                        ws_invoices = e;
                    } else if (e.getTitle().getPlainText().equals("invoicepositions")) {
                        ws_positions = e;
                    }
                }
                // Both worksheets must exist. If either is missing, nothing is written and
                // failed() is reported, as for a missing spreadsheet.
                if (ws_invoices != null && ws_positions != null) {
                    ListFeed listFeed = service.getFeed(ws_invoices.getListFeedUrl(), ListFeed.class);
                    ListEntry row = new ListEntry();

                    NumberFormat nf = Model.getInstance().getSettings().getNumberFormatter();
                    // Allows up to four decimals with no forced trailing zeros, so 12.5 is written
                    // as "12.5", 3 as "3" and 1.23456 as "1.2346"; separators follow that
                    // formatter.
                    nf.setMaximumFractionDigits(4);
                    nf.setMinimumFractionDigits(0);
                    Model.getInstance().getSettings().getDateFormatter();

                    row.getCustomElements().setValueLocal("invoicenumber", Long.toString(invoice.getInvoiceNr()));
                    // The date is written with toString() here and again on each position row, so
                    // rows of both sheets share the same text for one invoice.
                    row.getCustomElements().setValueLocal("date", invoice.getDate().toString());
                    row.getCustomElements().setValueLocal("total", nf.format(invoice.getTotal()));
                    row.getCustomElements().setValueLocal("tax", nf.format(invoice.getTax()));
                    row.getCustomElements().setValueLocal("discount", nf.format(invoice.getDiscount()));
                    row.getCustomElements().setValueLocal("givencash", nf.format(invoice.getGivenCash()));
                    row.getCustomElements().setValueLocal("returnedcash", nf.format(invoice.getReturnedCash()));
                    row.getCustomElements().setValueLocal("checkoutstatus", Integer.toString(invoice.getCheckoutStatus()));
                    // The payment type is stored as its display name from the settings, while the
                    // checkout status stays a number.
                    row.getCustomElements().setValueLocal("checkouttype", Model.getInstance().getSettings().getPaymentName(invoice.getCheckoutType()));
                    // Customer cells are set only when the customer and that field are non-null;
                    // otherwise those cells stay empty in the new row.
                    if (invoice.getCustomer() != null) {
                        if (invoice.getCustomer().getName() != null)
                            row.getCustomElements().setValueLocal("customername", invoice.getCustomer().getName());
                        if (invoice.getCustomer().getAddress() != null)
                            row.getCustomElements().setValueLocal("customeraddress", invoice.getCustomer().getAddress());
                        if (invoice.getCustomer().getEmail() != null)
                            row.getCustomElements().setValueLocal("customeremail", invoice.getCustomer().getEmail());
                    }

                    // The invoice row goes in first; if this insert throws, no position rows are
                    // written.
                    ListEntry entry = service.insert(ws_invoices.getListFeedUrl(), row);

                    ListFeed positions = service.getFeed(ws_positions.getListFeedUrl(), ListFeed.class);

                    // Each position is a separate insert. An exception in one stops the loop, and
                    // the invoice row and earlier positions remain in the sheet.
                    for (InvoicePosition pos : invoice.getPositions()) {
                        ListEntry rpos = new ListEntry();
                        rpos.getCustomElements().setValueLocal("invoicenumber", Long.toString(invoice.getInvoiceNr()));
                        rpos.getCustomElements().setValueLocal("date", invoice.getDate().toString());
                        rpos.getCustomElements().setValueLocal("productid", pos.getProduct().getId());
                        rpos.getCustomElements().setValueLocal("title", pos.getPosTitle());
                        // Position amounts use toPlainString, not the number formatter, so 2.50 is
                        // written as "2.50" with a point and no grouping, unlike the amounts on
                        // the invoice row.
                        rpos.getCustomElements().setValueLocal("quantity", pos.getQty().toPlainString());
                        rpos.getCustomElements().setValueLocal("total", pos.getTotal().toPlainString());
                        rpos.getCustomElements().setValueLocal("tax", pos.getTax().toPlainString());
                        rpos.getCustomElements().setValueLocal("discount", pos.getDiscount().toPlainString());
                        rpos.getCustomElements().setValueLocal("costprice", pos.getCostPrice().toPlainString());
                        rpos.getCustomElements().setValueLocal("ordercomment", pos.getOrderComment());
                        service.insert(ws_positions.getListFeedUrl(), rpos);
                    }
                    success = true;
                }
            }

        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Runs on the UI thread; exactly one of the two callbacks fires, with no report of how
        // many rows were written.
        if (success) {
            receiver.success();
        } else {
            receiver.failed();
        }
    }

    public interface UploadInvoiceDelegate {
        void success();

        void failed();
    }
}
