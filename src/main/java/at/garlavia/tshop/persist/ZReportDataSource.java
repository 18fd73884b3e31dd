/*
 * Keeps a single Z report as text in row 1 of the z_report table of the shared product database.
 * saveZReport overwrites that row and getZReport reads it back. open() must be called first, since
 * the database field starts null.
 */
package at.garlavia.tshop.persist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The data source for Z reports.
 *
 */
public class ZReportDataSource {

	private SQLiteDatabase database;
	private String[] allColumns = { "_id", "report" };

	private ProductDatabaseHelper dbHelper;

	public ZReportDataSource(Context context) {
		dbHelper = ProductDatabaseHelper.getInstance(context);
	}

	public void open() {
		database = dbHelper.getWritableDatabase();
	}

	public boolean isOpen() {
		return database != null ? database.isOpen() : false;
	}

	public void close() {
		dbHelper.close();
	}

	public String getZReport() {
		Cursor cursor = database.query("z_report", allColumns, "_id = 1", null, null, null, null);

		// When no report has been saved yet, an empty string is returned instead of null.
		String report = "";
		if (cursor.moveToFirst()) {
			cursor.getInt(0);
			report = cursor.getString(1);

		}
		cursor.close();
		return report;
	}

	/**
	 * Save a Z report.
	 * 
	 * @param rStr
	 */
	public void saveZReport(String rStr) {
		// Updating first and inserting only when no row changed keeps exactly one row, with _id 1.
		ContentValues values = new ContentValues();
		values.put("_id", 1);
		values.put("report", rStr);
		// Row 1 is inserted by the first save.
		if (database.update("z_report", values, "_id = 1", null) == 0) {
			database.insert("z_report", null, values);
		}
	}
}
