/*
 * Uploads the invoices that are not yet synced, one UploadInvoiceTask per invoice, and afterwards
 * asks ReceiveStockTask for the stock of the products they sold. Each invoice is marked synced
 * before its upload, and the flag is reset only if that upload fails. Success callbacks add up the
 * quantities per product id in updateSet. A shared pending counter starts the stock request once
 * every upload has reported, successful or not. Returned products replace the local ones; a failed
 * stock request instead fetches and stores a fresh access token.
 */
package at.garlavia.tshop.sync.googlespreadsheet;

import android.app.Activity;
import android.util.Log;

import at.garlavia.tshop.model.GoogleSheetsSyncSettings;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePosition;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;

import java.math.BigDecimal;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

/**
 * Autosync invoices with google spreadsheet
 */
public class InvoiceSync {
    /**
     * caller is used only for the token request and its shared preferences.
     */
    public static void syncGoogleSpreadsheet(final Activity caller) {
        Log.d("TabShop", "Start sync invoices with Google Spreadsheet");

        List<Invoice> invoices = Model.getInstance().getInvoicesOutOfSync();
        // With no invoice out of sync nothing happens, and no stock request is made either.
        if(!invoices.isEmpty()) {
            // mark all invoices as synced first, a failed upload resets the flag
            for (Invoice i : invoices) {
                i.setSync(true);
                Model.getInstance().updateInvoice(i);
            }

            // now upload all invoice data to google spreadsheets
            final Dictionary<String, BigDecimal> updateSet = new Hashtable<String, BigDecimal>();
            // the stock is received only after every upload has reported, when updateSet is complete
            final int[] pending = {invoices.size()};
            // These one-element arrays let the anonymous delegates decrement the counter and reach
            // the Runnable that is assigned only after this loop.
            final Runnable[] receiveStock = new Runnable[1];
            for(Invoice i : invoices) {
                Log.e("TabShop", "Start: " + i.getInvoiceNr());
                final Invoice f_i = i;
                new UploadInvoiceTask(new UploadInvoiceTask.UploadInvoiceDelegate() {
                    @Override
                    public void success() {
                        // if invoice was successfully uploaded, create list of all items in the invoice
                        for (InvoicePosition pos : f_i.getPositions()) {
                            // only if product with product-number was ordered,
                            // the item can be part of stock
                            if (pos.getProduct() != null) {
                                String pid = pos.getProduct().getId();
                                BigDecimal qty = pos.getQty();
                                // Worked example: two uploaded invoices selling 2 and 3 of product
                                // 7 leave updateSet mapping 7 to 5.
                                BigDecimal exQty = updateSet.get(pid);
                                if (exQty != null) {
                                    updateSet.put(pid, exQty.add(qty));
                                } else {
                                    updateSet.put(pid, qty);
                                }
                            }
                        }
                        // Counts this report down; the report that brings the counter to zero
                        // starts the stock request.
                        if (--pending[0] == 0) receiveStock[0].run();
                    }

                    @Override
                    public void failed() {
                        // upload failed, mark invoice for the next sync
                        f_i.setSync(false);
                        Model.getInstance().updateInvoice(f_i);
                        Log.e("TabShop", "Invoice sync with google Spreadsheet failed");
                        // Failed uploads count down too, so the stock request still runs when
                        // every upload fails, then with an empty updateSet.
                        if (--pending[0] == 0) receiveStock[0].run();
                    }
                }, i).execute(GoogleSheetsSyncSettings.getInstance().getAccessToken());
            }

            // receive stock and update the local products
            receiveStock[0] = new Runnable() { public void run() {
            // Receives the accumulated updateSet and the current token. Since the counter reaches
            // zero only after all success callbacks have run, the set holds every uploaded
            // position by then.
            new ReceiveStockTask(updateSet, new ReceiveStockTask.ReceiveStockDelegate() {
                @Override
                public void stockReceived(List<Product> products) {
                    if (products != null) {
                        for (Product p : products) {
                            if (p != null) {
                                // Each returned product is replaced by deleting it and creating it
                                // again with the same id and the received fields. A null list and
                                // null entries are skipped.
                                Model.getInstance().deleteProduct(p.getId());
                                Model.getInstance().createProduct(p.getId(),
                                        p.getTitle(), p.getDescr(), p.getPrice(),
                                        p.getCost_price(), p.getStockQty(), p.getTax(),
                                        p.getDiscount(), p.getCategory(), p.getAttribute(), p.getImageFileName());
                            }
                        }
                    }
                }

                @Override
                public void failed() {
                    Log.e("TabShop", "Stock sync with google Spreadsheet failed");

                    // No retry happens here. A new token is requested for the stored account name
                    // and saved to the GoogleSheetsSyncSettings preferences, where later syncs
                    // pick it up.
                    new ReceiveTokenTask(caller, new ReceiveTokenTask.ReceiveTokenDelegate() {
                        @Override
                        public void tokenReceived(String token) {
                            GoogleSheetsSyncSettings.getInstance().setAccessToken(token);
                            GoogleSheetsSyncSettings.getInstance().storeSettings(
                                    caller.getSharedPreferences(
                                            "GoogleSheetsSyncSettings",
                                            Activity.MODE_PRIVATE));
                        }

                        @Override
                        public void failed(String msg) {

                        }
                    }).execute(GoogleSheetsSyncSettings.getInstance().getAccountName());
                }
            }).execute(GoogleSheetsSyncSettings.getInstance().getAccessToken());
            }};
        }
    }
}
