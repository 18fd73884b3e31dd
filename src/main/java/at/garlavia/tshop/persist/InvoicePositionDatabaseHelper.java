/*
 * Creates and migrates the SQLite file invoicepositions.db, which holds one table of invoice line
 * items. Each item is tied to an invoice id and a product id and carries a quantity, money
 * amounts, a title, a comment, a tax identifier and a product attribute. getInstance hands out one
 * lazily built helper per process. SQLiteOpenHelper calls onCreate for a new file and onUpgrade
 * when the stored version is below DATABASE_VERSION, so the create statement and the upgrade
 * ladder must end with the same columns.
 */
package at.garlavia.tshop.persist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class InvoicePositionDatabaseHelper extends SQLiteOpenHelper {
	

	public static final String TABLE_INVOICE_POSITIONS = "invoicepositions";
	/**
	 * Derived name, which evaluates to "invoicepositions_idx".
	 */
	public static final String TABLE_INVOICE_ID_IDX = TABLE_INVOICE_POSITIONS + "_idx";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_INVOICE_ID = "invoice";
	public static final String COLUMN_PRODUCT_ID = "product";
	public static final String COLUMN_QTY = "qty";
	public static final String COLUMN_DISCOUNT = "discount";
	public static final String COLUMN_SUBTOTAL = "subtotal";
	public static final String COLUMN_TAX = "tax";
	public static final String COLUMN_TOTAL = "total";
	public static final String COLUMN_COSTPRICE = "cost";
	public static final String COLUMN_POS_TITLE = "postitle";
	public static final String COLUMN_ORDER_COMMENT = "ordercomment";
	public static final String COLUMN_TAX_IDENT = "taxident";
	public static final String COLUMN_PRODUCT_ATTRIBUTE = "productattr";
	
	
	private static final String DATABASE_NAME = "invoicepositions.db";
	/**
	 * Raising this number makes SQLiteOpenHelper run onUpgrade on existing files, so each bump
	 * needs a matching step there and the same column in DATABASE_CREATE.
	 */
	private static final int DATABASE_VERSION = 7;
	
	private static InvoicePositionDatabaseHelper mInstance = null;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_INVOICE_POSITIONS + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_INVOICE_ID
			+ " long not null, " + COLUMN_PRODUCT_ID + " long not null, "
			+ COLUMN_QTY + " float not null, " + COLUMN_DISCOUNT
			+ " float, " + COLUMN_SUBTOTAL
			+ " float, " + COLUMN_TAX + " float, "
			+ COLUMN_TOTAL + " float, "
			+ COLUMN_COSTPRICE + " text not null DEFAULT '0', "
			+ COLUMN_POS_TITLE + " text, "
			+ COLUMN_ORDER_COMMENT + " text, "
			+ COLUMN_TAX_IDENT + " text not null DEFAULT '',"
			+ COLUMN_PRODUCT_ATTRIBUTE + " integer not null DEFAULT '0');";

	public static InvoicePositionDatabaseHelper getInstance(Context ctx) {
		
	  // Keeps the application context rather than the caller's, so the cached helper does not hold
	  // on to any single Activity.
	  if (mInstance == null) {
		  mInstance = new InvoicePositionDatabaseHelper(ctx.getApplicationContext());
	  }
	  return mInstance;
	}
	
	private InvoicePositionDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Steps are cumulative: a file at version 2 runs all five ALTERs in order, and one at
		// version 6 runs only the last. A fresh install never gets here, because onCreate already
		// builds every column.
		if (oldVersion < 3) {
            db.execSQL("ALTER TABLE " + TABLE_INVOICE_POSITIONS + " ADD " + COLUMN_COSTPRICE + " text not null DEFAULT '0'");
        }
		if (oldVersion < 4) {
            db.execSQL("ALTER TABLE " + TABLE_INVOICE_POSITIONS + " ADD " + COLUMN_POS_TITLE + " text DEFAUT ''");
        }
		if (oldVersion < 5) {
            db.execSQL("ALTER TABLE " + TABLE_INVOICE_POSITIONS + " ADD " + COLUMN_ORDER_COMMENT + " text DEFAUT ''");
        }
		if (oldVersion < 6) {
            db.execSQL("ALTER TABLE " + TABLE_INVOICE_POSITIONS + " ADD " + COLUMN_TAX_IDENT + " text DEFAUT ''");
        }
		if (oldVersion < 7) {
            db.execSQL("ALTER TABLE " + TABLE_INVOICE_POSITIONS + " ADD " + COLUMN_PRODUCT_ATTRIBUTE + " integer not null DEFAULT '0'");
        }
	}

}
