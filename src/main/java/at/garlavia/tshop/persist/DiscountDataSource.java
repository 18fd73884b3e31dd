/*
 * Stores discounts (id, name, percent) in the "discounts" SQLite table and maps its rows to
 * Discount objects. A caller constructs the source, calls open to get the writable database from
 * the shared helper, and then uses the create, read, update and delete methods, which all go
 * through that one database field. Because the helper is shared, close shuts its database for
 * every user of the helper. Percent values are written as BigDecimal text and rebuilt by parsing
 * that text.
 */
package at.garlavia.tshop.persist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import at.garlavia.tshop.model.Discount;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class DiscountDataSource {

	/**
	 * Null until open runs; every query method needs it set.
	 */
	private SQLiteDatabase database;
	private DiscountDatabaseHelper dbHelper;
	/**
	 * This order fixes the indices that cursorToDiscount reads: 0 is id, 1 is name, 2 is percent.
	 */
	private String[] allColumns = {
		DiscountDatabaseHelper.COLUMN_ID,
		DiscountDatabaseHelper.COLUMN_NAME,
		DiscountDatabaseHelper.COLUMN_PERCENT};

	public DiscountDataSource(Context context) {
		// The helper is a singleton, so every DiscountDataSource works on the same database file.
		dbHelper = DiscountDatabaseHelper.getInstance(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public boolean isOpen() {
		return database != null ? database.isOpen() : false;
	}

	public void close() {
		dbHelper.close();
	}

	
	/**
	 * Writes a row with an id chosen by the caller, then reads it back by that id, so the returned
	 * Discount holds what SQLite stored.
	 */
	public Discount createDiscount(long id, String name, BigDecimal percent) {
		
		ContentValues values = new ContentValues();
		values.put(DiscountDatabaseHelper.COLUMN_ID, id);
		values.put(DiscountDatabaseHelper.COLUMN_NAME, name);
		values.put(DiscountDatabaseHelper.COLUMN_PERCENT, percent.toString());
		
		// insert returns the rowid, which is the _id itself for an INTEGER PRIMARY KEY column. It
		// throws if the row was not written.
		long insertId = database.insertOrThrow(DiscountDatabaseHelper.TABLE_DISCOUNTS, null, values);
		
		// Reading back matters for percent: the column is declared float, so SQLite stores the
		// decimal text as a number and returns it in numeric form, e.g. "10.00" comes back as
		// "10.0".
		Cursor cursor = database.query(DiscountDatabaseHelper.TABLE_DISCOUNTS, allColumns, DiscountDatabaseHelper.COLUMN_ID + " = " + insertId, null, null, null, null);
        cursor.moveToFirst();
        
        Discount newDiscount = cursorToDiscount(cursor);
        cursor.close();
        return newDiscount;
		
	}

	/**
	 * Works like the method above, but the id comes from the autoincrement column and is found
	 * through the rowid that insert returns.
	 */
	public Discount createDiscount(String name, BigDecimal percent) {
		ContentValues values = new ContentValues();
		values.put(DiscountDatabaseHelper.COLUMN_NAME, name);
		values.put(DiscountDatabaseHelper.COLUMN_PERCENT, percent.toString());
		long insertId = database.insert(DiscountDatabaseHelper.TABLE_DISCOUNTS, null,
				values);
		Cursor cursor = database.query(DiscountDatabaseHelper.TABLE_DISCOUNTS,
				allColumns, DiscountDatabaseHelper.COLUMN_ID + " = " + insertId, null,
				null, null, null);
		cursor.moveToFirst();
		Discount newDiscount = cursorToDiscount(cursor);
		cursor.close();
		return newDiscount;
	}

	public void deleteDiscount(Discount discount) {
		long id = discount.getId();
		System.out.println("Discount deleted with id: " + id);
		database.delete(DiscountDatabaseHelper.TABLE_DISCOUNTS, DiscountDatabaseHelper.COLUMN_ID
				+ " = " + id, null);
	}

	
	/**
	 * On an empty table moveToFirst leaves the cursor after the last row, so the loop is skipped
	 * and an empty list is returned.
	 */
	public List<Discount> getAllDiscounts() {
		List<Discount> discounts = new ArrayList<Discount>();

		Cursor cursor = database.query(DiscountDatabaseHelper.TABLE_DISCOUNTS,
				allColumns, null, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Discount discount = cursorToDiscount(cursor);
			discounts.add(discount);
			cursor.moveToNext();
		}
		cursor.close();
		return discounts;
	}
	
	/**
	 * Rewrites name and percent of the row whose _id equals the discount's id; if no row matches,
	 * nothing changes.
	 */
	public void updateDiscount (Discount discount) {
		long id = discount.getId();
		ContentValues args = new ContentValues();
		args.put(DiscountDatabaseHelper.COLUMN_NAME, discount.getName());
		args.put(DiscountDatabaseHelper.COLUMN_PERCENT, discount.getPercent().toString());
		database.update(DiscountDatabaseHelper.TABLE_DISCOUNTS, args, DiscountDatabaseHelper.COLUMN_ID + " = " + id, null);
	}

	/**
	 * Builds a Discount from the cursor's current row, so the cursor must already be on a row.
	 */
	private Discount cursorToDiscount(Cursor cursor) {
		Discount discount = new Discount();
		discount.setId(cursor.getLong(0));
		discount.setName(cursor.getString(1));
		discount.setPercent(new BigDecimal(cursor.getString(2)));
		return discount;
	}

}
