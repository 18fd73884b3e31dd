/*
 * Reads and writes user-defined payment methods (name, intent string, enabled flag) in the
 * payment_method table of the shared products database. open must run before any other call,
 * because every query goes through the database field it sets. close shuts the helper singleton
 * that ProductDataSource also uses. Delete and update subtract Invoice.CHECKOUT_TYPE_USERDEFINED
 * from a method's id before matching the row's _id.
 */
package at.garlavia.tshop.persist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.PaymentMethod;

import java.util.ArrayList;
import java.util.List;

public class PaymentMethodDataSource {

	// Database fields
	private SQLiteDatabase database;
	private ProductDatabaseHelper dbHelper;
	/**
	 * Order matters: cursorToMethod reads these columns by position 0 to 3.
	 */
	private String[] allColumns = { ProductDatabaseHelper.COLUMN_ID,
	    ProductDatabaseHelper.COLUMN_METHOD_NAME,
	    ProductDatabaseHelper.COLUMN_METHOD_INTENT,
	    ProductDatabaseHelper.COLUMN_METHOD_ENABLED };

	public PaymentMethodDataSource(Context context) {
		dbHelper = ProductDatabaseHelper.getInstance(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public boolean isOpen() {
		return (database != null ? database.isOpen() : false);
	}

	/**
	 * Closes the shared ProductDatabaseHelper singleton, so any ProductDataSource using it sees
	 * its database closed as well, and isOpen here then returns false.
	 */
	public void close() {
		dbHelper.close();
	}

	public PaymentMethod createPaymentMethod(String method, String intentstr, boolean enabled) {
		ContentValues values = new ContentValues();
		values.put(ProductDatabaseHelper.COLUMN_METHOD_NAME, method);
		values.put(ProductDatabaseHelper.COLUMN_METHOD_INTENT, intentstr);
		
		// SQLite has no boolean type, so the flag is stored as 1 or 0.
		if (enabled == true)
		  values.put(ProductDatabaseHelper.COLUMN_METHOD_ENABLED, 1);
		else
		  values.put(ProductDatabaseHelper.COLUMN_METHOD_ENABLED, 0);
		
		
		// insert returns the new row id, which the query below uses to read the stored row back
		// into a PaymentMethod.
		long insertId = database.insert(ProductDatabaseHelper.TABLE_PAYMENT_METHOD, null,
				values);
		Cursor cursor = database.query(ProductDatabaseHelper.TABLE_PAYMENT_METHOD,
				allColumns, ProductDatabaseHelper.COLUMN_ID + " = " + insertId, null, null,
				null, null);
		cursor.moveToFirst();
		PaymentMethod newpm = cursorToMethod(cursor);
		cursor.close();
		return newpm;
	}
	
	public void deleteMethod(PaymentMethod method) {
		// Example: a method whose id is CHECKOUT_TYPE_USERDEFINED + 3 makes the WHERE clause
		// target _id 3.
		long id = method.getId() - Invoice.CHECKOUT_TYPE_USERDEFINED;
		System.out.println("PaymentMethod deleted with id: " + id);
		database.delete(ProductDatabaseHelper.TABLE_PAYMENT_METHOD, ProductDatabaseHelper.COLUMN_ID
				+ " = " + id, null);
	}
	
	public void updatePaymentMethod(PaymentMethod pm) {
	
		long id = pm.getId() - Invoice.CHECKOUT_TYPE_USERDEFINED;
		ContentValues values = new ContentValues();
		values.put(ProductDatabaseHelper.COLUMN_METHOD_NAME, pm.getName());
		values.put(ProductDatabaseHelper.COLUMN_METHOD_INTENT, pm.getIntentStr());
		
		if (pm.isEnabled() == true)
		  values.put(ProductDatabaseHelper.COLUMN_METHOD_ENABLED, 1);
		else		  
		  values.put(ProductDatabaseHelper.COLUMN_METHOD_ENABLED, 0);
		
		
		database.update(ProductDatabaseHelper.TABLE_PAYMENT_METHOD, values, ProductDatabaseHelper.COLUMN_ID + " = " + id, null);
	}

	public List<PaymentMethod> getAllPaymentMethods(boolean onlyEnabledEntries) {
		List<PaymentMethod> method = new ArrayList<PaymentMethod>();

		// With onlyEnabledEntries false the selection is null and every row comes back. An empty
		// table yields an empty list, because isAfterLast is already true after moveToFirst.
		Cursor cursor = database.query(ProductDatabaseHelper.TABLE_PAYMENT_METHOD,
				allColumns, onlyEnabledEntries ? ProductDatabaseHelper.COLUMN_METHOD_ENABLED + " != 0" : null,
				null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			PaymentMethod m = cursorToMethod(cursor);
			method.add(m);
			cursor.moveToNext();
		}
		cursor.close();
		return method;
	}

	private PaymentMethod cursorToMethod(Cursor cursor) {
	  
	  boolean isEnabled = true;
	  
	  // Any nonzero value counts as enabled, matching the != 0 filter used in
	  // getAllPaymentMethods.
	  if (cursor.getInt(3) == 0)
	    isEnabled = false;
		
	  return new PaymentMethod(cursor.getLong(0), cursor.getString(1), cursor.getString(2), isEnabled, false);
	}
}
