package at.garlavia.tshop.persist;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Datasource for access to the Z report count database.
 *
 */
public class ZReportCountDataSource {
	private SQLiteDatabase database;
	private String[] allColumns = { "day", "count" };

	private ProductDatabaseHelper dbHelper;

	public ZReportCountDataSource(Context context) {
		dbHelper = ProductDatabaseHelper.getInstance(context);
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
	 * Get the next Z report number for a specific day.
	 * 
	 * @param day
	 *            The day to get the report counter for.
	 * @return the next report number for that day, starting at 1
	 */
	public int getNextZReportNumber(Date day) {
		int res = 1;
		// There is one row per calendar day, keyed by the yyyy-MM-dd string. The first call for a
		// day inserts count 1 and returns 1. Later calls add one to the stored count, so a stored
		// 3 is written back as 4 and 4 is returned.
		Cursor cursor = database.query("z_reports_count", allColumns, "day = '" + dayString(day) + "'", null, null, null, null);

		if (cursor.moveToFirst()) {
			String dayStr = cursor.getString(0);
			int counter = cursor.getInt(1);
			counter++;

			ContentValues values = new ContentValues();
			values.put("day", dayStr);
			values.put("count", counter);
			// The key read from the row is reused so the update matches the stored day exactly.
			database.update("z_reports_count", values, "day = '" + dayStr + "'", null);

			res = counter;
		} else {
			ContentValues values = new ContentValues();
			values.put("day", dayString(day));
			values.put("count", 1);
			database.insert("z_reports_count", null, values);
		}
		cursor.close();
		return res;
	}

	/**
	 * Day keys are both written and looked up through this method only. Changing the pattern would
	 * stop existing days from matching, and their numbering would start again at 1.
	 */
	@SuppressLint("SimpleDateFormat")
	private String dayString(Date date) {
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
		return sd.format(date);
	}
	
}
