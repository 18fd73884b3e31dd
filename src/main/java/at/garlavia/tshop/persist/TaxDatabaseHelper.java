/*
 * Opens and creates the taxes.db SQLite file, which holds one table of tax names and percentages
 * keyed by an autoincrement id. getInstance builds one helper lazily per process and ties it to
 * the application context rather than the caller's context. The private constructor forces callers
 * through that path.
 */
package at.garlavia.tshop.persist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * SQLite database helper for taxes.
 * 
 */
public class TaxDatabaseHelper extends SQLiteOpenHelper {

	public static final String TABLE_TAXES = "taxes";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_PERCENT = "percent";

	/**
	 * percent is a float column, so stored percentages are binary floating values, not exact
	 * decimals.
	 */
	private static final String DATABASE_CREATE = "create table " + TABLE_TAXES + "(" + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_NAME + " text not null, " + COLUMN_PERCENT + " float not null);";

	private static final String DATABASE_NAME = "taxes.db";
	private static final int DATABASE_VERSION = 1;

	private static TaxDatabaseHelper mInstance = null;

	public static TaxDatabaseHelper getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new TaxDatabaseHelper(ctx.getApplicationContext());
		}
		return mInstance;
	}

	/**
	 * Constructor should be private to prevent direct instantiation. Make call to static method "getInstance()" instead.
	 */
	private TaxDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the taxes table and recreates it empty, so raising
		// DATABASE_VERSION erases every stored tax.
		Log.w(TaxDatabaseHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TAXES);
		onCreate(db);
	}

}
