/*
 * Owns the invoices.db file: it creates the invoices table at the current schema version and
 * migrates older files column by column. One helper instance is shared through getInstance, and it
 * keeps the application context. onCreate and the sum of the onUpgrade steps must produce the same
 * columns, so a new column goes into DATABASE_CREATE and into a new if-block, and DATABASE_VERSION
 * is raised.
 */
package at.garlavia.tshop.persist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class InvoiceDatabaseHelper extends SQLiteOpenHelper {
	public static final String TABLE_INVOICES = "invoices";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_DATE = "date";
	public static final String COLUMN_CUSTOMER_NAME = "customer";
	public static final String COLUMN_CUSTOMER_ADDR = "customerAddr";
	public static final String COLUMN_CUSTOMER_EMAIL = "customerEmail";
	public static final String COLUMN_CHECKOUT_TYPE = "checkoutType";
	public static final String COLUMN_CHECKOUT_STATUS = "invoiceStatus";
	public static final String COLUMN_CHECKOUT_GIVEN_CASH = "checkoutGivenCash";
	public static final String COLUMN_CHECKOUT_RETURNED_CASH = "checkoutReturnedCash";
	public static final String COLUMN_SYNC = "sync";
	public static final String COLUMN_HASH_CHECKSUM = "hash";
	public static final String COLUMN_TABLE_NAME = "tableName";
	public static final String COLUMN_CUSTOMER_ACCOUNT_ID = "customeraccountid";

	private static final String DATABASE_NAME = "invoices.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
	 * the file is older.
	 */
	private static final int DATABASE_VERSION = 6;


	// Datenbankstruktur
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_INVOICES + "(" + COLUMN_ID + " integer primary key, "
			+ COLUMN_DATE + " long not null, " 
			+ COLUMN_CUSTOMER_NAME + " text, " 
			+ COLUMN_CUSTOMER_ADDR + " text, "
			+ COLUMN_CUSTOMER_EMAIL + " text, "
			+ COLUMN_CHECKOUT_TYPE + " integer, "
			+ COLUMN_CHECKOUT_STATUS + " integer, "
			+ COLUMN_CHECKOUT_GIVEN_CASH + " float, "
			+ COLUMN_CHECKOUT_RETURNED_CASH + " float,"
			+ COLUMN_SYNC + " text,"
			+ COLUMN_HASH_CHECKSUM + " text, "
			+ COLUMN_TABLE_NAME + " text, "
			+ COLUMN_CUSTOMER_ACCOUNT_ID + " integer DEFAULT null"
			+ ");";
	

	/**
	 * Set by the first getInstance call; contexts passed later are ignored.
	 */
	private static InvoiceDatabaseHelper mInstance = null;
	
	// Datenbank als Singleton
	public static InvoiceDatabaseHelper getInstance(Context ctx) {

	    if (mInstance == null) {
	      // Keeping the application context means no activity is held.
	      mInstance = new InvoiceDatabaseHelper(ctx.getApplicationContext());
	    }
	    return mInstance;
	 }
	
	private InvoiceDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(InvoiceDatabaseHelper.class.getName(),
		        "Upgrading database from version " + oldVersion + " to "
		            + newVersion);	
		
		// Version 1 files lack the checkout columns of version 2.
		if(oldVersion < 2) {
			db.execSQL("ALTER TABLE " + TABLE_INVOICES + " ADD " + COLUMN_CHECKOUT_TYPE + " integer DEFAULT 0");
			// Rows that already exist take these defaults: type 0, status 10, and both cash
			// amounts 0.0.
			db.execSQL("ALTER TABLE " + TABLE_INVOICES + " ADD " + COLUMN_CHECKOUT_STATUS + " integer DEFAULT 10");
			db.execSQL("ALTER TABLE " + TABLE_INVOICES + " ADD " + COLUMN_CHECKOUT_GIVEN_CASH + " float DEFAULT 0.0");
			db.execSQL("ALTER TABLE " + TABLE_INVOICES + " ADD " + COLUMN_CHECKOUT_RETURNED_CASH + " float DEFAULT 0.0");
		}
		// These are separate ifs, not else-if, so a file at version 3 runs the steps for versions
		// 4, 5 and 6 in turn, adding hash, tableName and customeraccountid.
		if(oldVersion < 3) {
			// Rows from before version 3 get a NULL sync value, because this column has no
			// default.
			db.execSQL("ALTER TABLE " + TABLE_INVOICES + " ADD " + COLUMN_SYNC + " text");
		}
		if(oldVersion < 4) {
			db.execSQL("ALTER TABLE " + TABLE_INVOICES + " ADD " + COLUMN_HASH_CHECKSUM + " text");
		}
		if(oldVersion < 5) {
			db.execSQL("ALTER TABLE " + TABLE_INVOICES + " ADD " + COLUMN_TABLE_NAME + " text");
		}
		if(oldVersion < 6) {
			db.execSQL("ALTER TABLE " + TABLE_INVOICES + " ADD " + COLUMN_CUSTOMER_ACCOUNT_ID + " integer DEFAULT null");
		}
		

	}

}
