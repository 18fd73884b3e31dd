/*
 * Maps customer accounts and their open invoice positions between SQLite rows and model objects,
 * using the product database helper. Each account read through cursorToCustomerAccount also
 * queries its rows in customeraccountinvoicepositions and adds them to mOpenPositions. Each of
 * those rows becomes a finished position whose product is resolved through a map obtained from
 * Model when this object is built. The status is stored as 0 or 1 and mapped to the AccountStatus
 * enum, and the balance is stored as a string and parsed with BigDecimal. open must be called
 * before any reading or writing method.
 */
package at.garlavia.tshop.persist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import at.garlavia.tshop.model.CustomerAccount;
import at.garlavia.tshop.model.InvoicePosition;
import at.garlavia.tshop.model.InvoicePositionFinished;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomerAccountDataSource {
    /**
     * Integer codes written to the status column; convStatus and convStatusBack translate between
     * them and AccountStatus.
     */
    private static final int ACCOUNT_STATUS_ACTIVE = 0;
    private static final int ACCOUNT_STATUS_ARCHIVE = 1;

    // Database fields
    private SQLiteDatabase database;
    private ProductDatabaseHelper dbHelper;

    /**
     * This order sets the indices read in cursorToCustomerAccount: 0 is the id, 1 to 7 the name,
     * contact and tax fields, 8 the status and 9 the balance.
     */
    private String[] allColumns = {"_id", "firstname", "lastname", "shortidentifier", "address", "phone", "email", "taxid", "status", "balance"};

    // local copy of products for quick lookup
    private HashMap<String, Product> products;

    public CustomerAccountDataSource(Context context) {
        dbHelper = ProductDatabaseHelper.getInstance(context);
        // Used to resolve product ids of stored positions; an id missing from it yields a
        // placeholder product.
        products = Model.getInstance().getAllProductsAsDictionary();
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
     * Inserts an active account with balance 0 under the caller's id and reads it back, so the
     * returned object reflects the stored row and any positions already stored under that id.
     */
    public CustomerAccount createCustomerAccount(int id, String firstname, String lastname, String shortident, String address, String phone, String email, String taxident) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("firstname", firstname);
        values.put("lastname", lastname);
        values.put("shortidentifier", shortident);
        values.put("address", address);
        values.put("phone", phone);
        values.put("email", email);
        values.put("taxid", taxident);
        values.put("status", ACCOUNT_STATUS_ACTIVE);
        values.put("balance", "0");

        // insert returns the new row id, which is used to read the row back.
        long insertId = database
                .insert("customeraccounts", null, values);
        Cursor cursor = database.query("customeraccounts",
                allColumns, "_id" + " = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        CustomerAccount newCustomerAccount = cursorToCustomerAccount(cursor);
        cursor.close();
        return newCustomerAccount;
    }

    public void deleteCustomerAccount(CustomerAccount ca) {
        long id = ca.getId();
        System.out.println("Customer account deleted with id: " + id);
        // The account row and its positions are removed by two separate deletes keyed by the same
        // id.
        database.delete("customeraccounts", "_id"
                + " = " + id, null);
        // delete all open positions
        database.delete("customeraccountinvoicepositions", "customeraccountid" + " = " + ca.getId(), null);
    }

    public List<CustomerAccount> getAllCustomerAccounts() {
        List<CustomerAccount> accounts = new ArrayList<>();

        Cursor cursor = database.query("customeraccounts",
                allColumns, null, null, null, null, null);

        cursor.moveToFirst();
        // Each account built here runs its own positions query, so listing n accounts takes n + 1
        // queries.
        while (!cursor.isAfterLast()) {
            CustomerAccount account = cursorToCustomerAccount(cursor);
            accounts.add(account);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return accounts;
    }

    /**
     * Overwrites every stored field except the id; open positions are not written here but are
     * added or removed through CustomerAccountInvoicePositionDataSource.
     */
    public void updateCustomerAccount(CustomerAccount ca) {
        long id = ca.getId();

        ContentValues args = new ContentValues();
        args.put("firstname", ca.getFirstName());
        args.put("lastname", ca.getLastName());
        args.put("shortidentifier", ca.getShortDescription());
        args.put("address", ca.getAddress());
        args.put("phone", ca.getPhone());
        args.put("email", ca.getEmail());
        args.put("taxid", ca.getUID());
        args.put("status", convStatusBack(ca.getStatus()));
        // The balance is stored as its BigDecimal string, e.g. 12.50, and parsed back the same
        // way.
        args.put("balance", ca.getBalance().toString());

        database.update("customeraccounts", args, "_id" + " = " + id, null);
    }

    private CustomerAccount cursorToCustomerAccount(Cursor cursor) {
        CustomerAccount customerAccount = new CustomerAccount(cursor.getInt(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getString(6),
                cursor.getString(7),
                convStatus(cursor.getInt(8)),
                new BigDecimal(cursor.getString(9)));

        // get open positions of the customer account
        Cursor cursorPos = database.query("customeraccountinvoicepositions",
                CustomerAccountInvoicePositionDataSource.allColumns, "customeraccountid = " + customerAccount.getId(), null, null, null,null);
        // Positions are matched by customeraccountid and read in the column order of
        // CustomerAccountInvoicePositionDataSource.allColumns.
        cursorPos.moveToFirst();

        InvoicePosition p;
        while (!cursorPos.isAfterLast()) {
            p = cursorToCustomerAccountPosition(cursorPos);
            customerAccount.mOpenPositions.add(p);
            cursorPos.moveToNext();
        }
        cursorPos.close();

        return customerAccount;
    }

    /**
     * Reads indices 1 to 11 of a positions row; index 0, the account id, is not needed here.
     */
    private InvoicePosition cursorToCustomerAccountPosition(Cursor cursor) {
        String productID = cursor.getString(1);
        BigDecimal qty = new BigDecimal(cursor.getString(2));
        BigDecimal discount = new BigDecimal(cursor.getString(3));
        BigDecimal subtotal = new BigDecimal(cursor.getString(4));
        BigDecimal tax = new BigDecimal(cursor.getString(5));
        BigDecimal total = new BigDecimal(cursor.getString(6));
        BigDecimal cost = new BigDecimal(cursor.getString(7));
        String posTitle = cursor.getString(8);
        String orderComment = cursor.getString(9);
        String taxIdent = cursor.getString(10);
        Integer attr = cursor.getInt(11);

        Product p = null;

        // Custom products are never looked up in the map: a new product is built with the custom
        // id and the stored position title.
        if (productID.equals(Product.CUSTOM_PRODUCT_ID)) {
            // handle custom product
            p = new Product();
            p.setId(Product.CUSTOM_PRODUCT_ID);
            p.setTitle(posTitle);
        } else {
            p = products.get(productID);
            // A product id missing from the map still yields a position, using a placeholder
            // product with the stored id and title.
            if (p == null) {
                // handle not found product
                p = new Product();
                p.setId(productID);
                p.setTitle(posTitle);
            }
        }

        // The id is 0 because positions are read without a row id; the constructor takes subtotal,
        // total, tax, discount, an order that differs from the column order.
        return new InvoicePositionFinished(0L,
                p, qty, subtotal, total, tax, discount, cost, posTitle, orderComment, taxIdent, attr);
    }

    /**
     * Unknown codes fall back to ACTIVE, e.g. a stored 7 is read as ACTIVE.
     */
    private CustomerAccount.AccountStatus convStatus(int anInt) {
        CustomerAccount.AccountStatus status;
        switch (anInt) {
            case ACCOUNT_STATUS_ACTIVE:
                status = CustomerAccount.AccountStatus.ACTIVE;
                break;
            case ACCOUNT_STATUS_ARCHIVE:
                status = CustomerAccount.AccountStatus.ARCHIVE;
                break;
            default:
                status = CustomerAccount.AccountStatus.ACTIVE;
                break;
        }
        return status;
    }

    private int convStatusBack(CustomerAccount.AccountStatus s) {
        // anything other than ARCHIVE, including null, is stored as active
        if (s == CustomerAccount.AccountStatus.ARCHIVE) {
            return ACCOUNT_STATUS_ARCHIVE;
        }
        return ACCOUNT_STATUS_ACTIVE;
    }

}
