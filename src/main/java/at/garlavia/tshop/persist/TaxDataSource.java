/*
 * Reads and writes tax rows in SQLite through a shared database helper. open fetches a writable
 * database and must come first. Each create method inserts a row and then queries it back by its
 * id to return a Tax. Update and delete match on the Tax's id. The percent is stored as BigDecimal
 * text and parsed back, so an exact decimal such as 0.2 round-trips unchanged.
 */
package at.garlavia.tshop.persist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import at.garlavia.tshop.model.Tax;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the taxes table. open() must run before any other call.
 */
public class TaxDataSource {

	private SQLiteDatabase database;
	private TaxDatabaseHelper dbHelper;
	/**
	 * cursorToTax reads the columns by position, so this order must stay id, name, percent.
	 */
	private String[] allColumns = {
		TaxDatabaseHelper.COLUMN_ID,
		TaxDatabaseHelper.COLUMN_NAME,
		TaxDatabaseHelper.COLUMN_PERCENT};

	public TaxDataSource(Context context) {
		// Every data source gets the same helper instance, so closing one closes it for all of
		// them.
		dbHelper = TaxDatabaseHelper.getInstance(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public boolean isOpen() {
		// Returns false before open has run, since the database field is still null then.
		return database != null ? database.isOpen() : false;
	}

	/**
	 * This closes the shared singleton helper.
	 */
	public void close() {
		dbHelper.close();
	}

	/**
	 * The caller supplies the _id; a duplicate id makes the insert throw.
	 */
	public Tax createTax(long id, String name, BigDecimal percent) {
		ContentValues values = new ContentValues();
		values.put(TaxDatabaseHelper.COLUMN_ID, id);
		values.put(TaxDatabaseHelper.COLUMN_NAME, name);
		values.put(TaxDatabaseHelper.COLUMN_PERCENT, percent.toString());
		// insertOrThrow raises an SQLException on a constraint failure, instead of returning -1 as
		// insert does.
		long insertId = database.insertOrThrow(TaxDatabaseHelper.TABLE_TAXES, null, values);
		return readTax(insertId);
	}

	public Tax createTax(String name, BigDecimal percent) {
		ContentValues values = new ContentValues();
		values.put(TaxDatabaseHelper.COLUMN_NAME, name);
		values.put(TaxDatabaseHelper.COLUMN_PERCENT, percent.toString());
		// SQLite assigns the id here, and insert returns it as the row id.
		long insertId = database.insert(TaxDatabaseHelper.TABLE_TAXES, null, values);
		return readTax(insertId);
	}

	private Tax readTax(long id) {
		Cursor cursor = database.query(TaxDatabaseHelper.TABLE_TAXES, allColumns,
				TaxDatabaseHelper.COLUMN_ID + " = ?", new String[]{Long.toString(id)}, null, null, null);
		cursor.moveToFirst();
		Tax newTax = cursorToTax(cursor);
		cursor.close();
		return newTax;
	}

	public void deleteTax(Tax tax) {
		database.delete(TaxDatabaseHelper.TABLE_TAXES, TaxDatabaseHelper.COLUMN_ID + " = ?",
				new String[]{Long.toString(tax.getId())});
	}

	public List<Tax> getAllTaxes() {
		List<Tax> taxes = new ArrayList<Tax>();
		Cursor cursor = database.query(TaxDatabaseHelper.TABLE_TAXES,
				allColumns, null, null, null, null, null);
		cursor.moveToFirst();
		// The query has no ORDER BY, so the list comes back in whatever order SQLite returns the
		// rows.
		while (!cursor.isAfterLast()) {
			taxes.add(cursorToTax(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return taxes;
	}

	public void updateTax(Tax tax) {
		ContentValues args = new ContentValues();
		// Only the name and percent are changed; the id selects the row and is never rewritten.
		args.put(TaxDatabaseHelper.COLUMN_NAME, tax.getName());
		args.put(TaxDatabaseHelper.COLUMN_PERCENT, tax.getPercent().toString());
		database.update(TaxDatabaseHelper.TABLE_TAXES, args, TaxDatabaseHelper.COLUMN_ID + " = ?",
				new String[]{Long.toString(tax.getId())});
	}

	/**
	 * The indices follow allColumns: 0 is the id, 1 the name and 2 the percent.
	 */
	private Tax cursorToTax(Cursor cursor) {
		Tax tax = new Tax();
		tax.setId(cursor.getLong(0));
		tax.setName(cursor.getString(1));
		tax.setPercent(new BigDecimal(cursor.getString(2)));
		return tax;
	}
}
