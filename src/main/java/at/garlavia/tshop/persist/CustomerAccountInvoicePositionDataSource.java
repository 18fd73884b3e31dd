/*
 * Writes and deletes a customer account's open invoice positions in the
 * customeraccountinvoicepositions table, keyed by the account id. Its public column list is also
 * what CustomerAccountDataSource uses to read those rows back, so the order of allColumns must
 * match the indices read there.
 */
package at.garlavia.tshop.persist;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import at.garlavia.tshop.model.CustomerAccount;
import at.garlavia.tshop.model.InvoicePositionActive;

public class CustomerAccountInvoicePositionDataSource {
    // Database fields
    private SQLiteDatabase database;
    private ProductDatabaseHelper dbHelper;

    public static final String[] allColumns = {"customeraccountid", "product", "qty", "discount", "subtotal", "tax", "total", "cost", "postitle", "ordercomment", "taxident", "productattr"};

    public CustomerAccountInvoicePositionDataSource(Context context) {
        dbHelper = ProductDatabaseHelper.getInstance(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public boolean isOpen() {
        if (database != null) {
            return database.isOpen();
        } else {
            return false;
        }
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Adds the position to the account's in-memory list and then inserts it, returning the row id
     * SQLiteDatabase.insert reports, which is -1 when the insert fails; a null account or position
     * throws before anything changes.
     */
    public long addCustomerAccountInvoicePosition(CustomerAccount ca, InvoicePositionActive pos) throws IllegalArgumentException {

        if ((ca == null) || (pos == null)) {
            throw new IllegalArgumentException();
        }

            // add position to customeraccount model (to keep open positions in memory)
            ca.mOpenPositions.add(pos);

            // add position to database
            ContentValues values = new ContentValues();
            // Amounts are stored as BigDecimal strings, matching how CustomerAccountDataSource
            // parses them back.
            values.put("customeraccountid", ca.getId());
            values.put("product", pos.getProduct().getId());
            values.put("qty", pos.getQty().toString());
            values.put("discount", pos.getDiscount().toString());
            values.put("subtotal", pos.getSubtotal().toString());
            values.put("tax", pos.getTax().toString());
            values.put("total", pos.getTotal().toString());
            values.put("cost", pos.getCostPrice().toString());
            values.put("postitle", pos.getPosTitle());
            values.put("ordercomment", pos.getOrderComment());
            values.put("taxident", pos.getTaxIdent());
            values.put("productattr", pos.getProductAttributes());

            return database
                    .insert("customeraccountinvoicepositions", null, values);
    }


    /**
     * Removes every stored position of the account; a null account is ignored, and the account's
     * in-memory list is left unchanged.
     */
    public void deleteAllPositions(CustomerAccount ca) {
        if (ca != null) {
            database.delete("customeraccountinvoicepositions",
                    "customeraccountid" + " = " + ca.getId(), null);
        }
    }
}
