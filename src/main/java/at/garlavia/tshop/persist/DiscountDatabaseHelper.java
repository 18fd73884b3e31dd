/*
 * Creates and opens the discounts.db file with one discounts table and hands out a single shared
 * helper instance. An upgrade drops the table and builds it again, so all stored discounts are
 * lost.
 */
package at.garlavia.tshop.persist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DiscountDatabaseHelper extends SQLiteOpenHelper {
	public static final String TABLE_DISCOUNTS = "discounts";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_PERCENT = "percent";

	private static final String DATABASE_NAME = "discounts.db";
	private static final int DATABASE_VERSION = 1;

	// Datenbankstruktur
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_DISCOUNTS + "(" 
			+ COLUMN_ID + " integer primary key autoincrement, "
			+ COLUMN_NAME + " text not null, "
			+ COLUMN_PERCENT + " float not null"
			+ ");";

	
	/**
	 * Set by the first getInstance call; later calls return it whatever context they pass.
	 */
	private static DiscountDatabaseHelper mInstance = null;
	
	// Datenbank als Singleton
	public static DiscountDatabaseHelper getInstance(Context ctx) {

	    if (mInstance == null) {
	      // Keeping the application context means the helper does not hold on to the caller's
	      // activity or service.
	      mInstance = new DiscountDatabaseHelper(ctx.getApplicationContext());
	    }
	    return mInstance;
	 }
	
	private DiscountDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(DiscountDatabaseHelper.class.getName(),
		        "Upgrading database from version " + oldVersion + " to "
		            + newVersion + ", which will destroy all old data");
		    // Dropping the table first lets onCreate run its plain create table statement without
		    // a name clash.
		    db.execSQL("DROP TABLE IF EXISTS " + TABLE_DISCOUNTS);
		    onCreate(db);		
	}

}
