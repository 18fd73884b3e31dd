/*
 * Loads the product catalogue from the "stock" worksheet of the configured Google spreadsheet on a
 * background thread, and writes back the changed quantity for ids listed in the stock-update
 * dictionary. The caller runs it with an OAuth token as the first argument. doInBackground finds
 * the spreadsheet by its configured name, then the worksheet by title, then builds one Product per
 * row using the taxes and discounts held by Model. The product list and the success flag are
 * filled there and read by onPostExecute, which hands the list to the delegate or reports
 * failed().
 */
package at.garlavia.tshop.sync.googlespreadsheet;

import android.os.AsyncTask;

import at.garlavia.tshop.model.Discount;
import at.garlavia.tshop.model.GoogleSheetsSyncSettings;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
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
import java.util.Dictionary;
import java.util.List;

public class ReceiveStockTask extends AsyncTask<String, Void, Void> {

    private ReceiveStockDelegate receiver;
    /**
     * Filled row by row in doInBackground and passed whole to the delegate; rows that throw are
     * left out, so it can be shorter than the sheet.
     */
    private final List<Product> productsList = new ArrayList<Product>();
    /**
     * Keyed by product id; the value is passed to decStockQty for each matching row, and ids with
     * no matching row have no effect.
     */
    private Dictionary<String, BigDecimal> stockUpdate;
    /**
     * Stays false unless doInBackground reaches its end without an escaping exception; read
     * afterwards by onPostExecute on the UI thread.
     */
    private boolean success = false;

    public ReceiveStockTask(Dictionary<String, BigDecimal> stockUpdate, ReceiveStockDelegate receiver) {
        this.receiver = receiver;
        this.stockUpdate = stockUpdate;
    }

    @Override
    protected Void doInBackground(String... params) {
        // The token must be the first argument to execute(); it is read before the try, so calling
        // with no arguments throws instead of reporting failed().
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
                // Titles must match exactly, and the first spreadsheet with that name is used.
                if (s.getTitle().getPlainText().equals(GoogleSheetsSyncSettings.getInstance().getSpreadsheetName())) {
                    sheet = s;
                    break;
                }
            }
            // A missing spreadsheet or "stock" worksheet is not treated as an error: success is
            // still set and the delegate gets an empty list.
            if (sheet != null) {
                WorksheetEntry stock = null;
                for (WorksheetEntry e : sheet.getWorksheets()) {
                    if (e.getTitle().getPlainText().equals("stock")) {
                        stock = e;
                        break;
                    }
                }
                if (stock != null) {

                    // Fetched once before the loop; each row's tax and discount ids are looked up
                    // in these.
                    Dictionary<Long, Tax> taxes = Model.getInstance().getAllTaxesAsDictionary();
                    Dictionary<Long, Discount> discounts = Model.getInstance().getAllDiscountsAsDictionary();

                    ListFeed rows = service.getFeed(stock.getListFeedUrl(), ListFeed.class);
                    for (ListEntry le : rows.getEntries()) {
                        // Each row has its own try, so a row with an empty or non-numeric price,
                        // cost, tax id, discount id, quantity or attribute is skipped and the rest
                        // still load; a failed write of the stock reports failed().
                        try {
                            CustomElementCollection elems = le.getCustomElements();
                            Product p = new Product();
                            p.setId(elems.getValue("id"));
                            p.setTitle(elems.getValue("title"));
                            p.setDescr(elems.getValue("description"));
                            p.setPrice(new BigDecimal(elems.getValue("price")));
                            p.setCost_price(new BigDecimal(elems.getValue("costprice")));
                            Long tId = Long.parseLong(elems.getValue("taxid"));
                            p.setTax(taxes.get(tId));
                            Long dId = Long.parseLong(elems.getValue("discountid"));
                            p.setDiscount(discounts.get(dId));
                            p.setStockQty(new BigDecimal(elems.getValue("stockqty")));
                            p.setCategory(elems.getValue("category"));
                            p.setAttribute(Integer.parseInt(elems.getValue("attributes")));
                            p.setImageFileName(elems.getValue("image"));

                            BigDecimal changeStock = stockUpdate.get(p.getId());
                            // The sheet is written back only for ids in stockUpdate, and the
                            // returned product carries the lowered quantity.
                            if(changeStock != null){
                                p.decStockQty(changeStock);
                                // The new quantity is set only on the local entry, and update then
                                // sends that entry to the row's edit link, so the row's other
                                // cells are sent back as they were read.
                                elems.setValueLocal("stockqty",p.getStockQty().toString());
                                service.update(new URL(le.getEditLink().getHref()), le);
                            }
                            productsList.add(p);
                        } catch (RuntimeException e) {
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

        // Runs on the UI thread after doInBackground, and exactly one of the two callbacks fires.
        if (success) {
            receiver.stockReceived(productsList);
        } else {
            receiver.failed();
        }
    }

    public interface ReceiveStockDelegate {
        void stockReceived(List<Product> stockList);
        void failed();
    }

}
