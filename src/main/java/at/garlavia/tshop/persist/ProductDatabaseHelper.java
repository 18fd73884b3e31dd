/*
 * Owns the SQLite file products.db, which holds seven tables: products, stock entries, payment
 * methods, per-day Z report counters, stored Z reports, customer accounts, and those accounts'
 * invoice positions. getInstance returns one lazily built helper per process, which
 * ProductDataSource and PaymentMethodDataSource both use. onCreate builds all seven tables at once
 * for a new file. onUpgrade brings older files forward one version step at a time, reusing the
 * create statement of each table a step introduces.
 */
package at.garlavia.tshop.persist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ProductDatabaseHelper extends SQLiteOpenHelper {

  public static final String TABLE_PRODUCTS = "products";
  public static final String TABLE_STOCK = "stock";
  public static final String TABLE_PAYMENT_METHOD = "payment_method";
  public static final String TABLE_Z_REPORTS_COUNT_TABLE = "z_reports_count";
  public static final String TABLE_Z_REPORT_TABLE = "z_report";
  
  public static final String COLUMN_ID = "_id";
  public static final String COLUMN_TITLE = "title";
  public static final String COLUMN_DESCRIPTION = "description";
  public static final String COLUMN_PRICE = "price";
  public static final String COLUMN_COST_PRICE = "costprice";
  /**
   * Same column name as COLUMN_COST_PRICE; either constant refers to "costprice".
   */
  public static final String COLUMN_COSTPRICE = "costprice";
  public static final String COLUMN_TAX = "tax";
  public static final String COLUMN_DISCOUNT = "discount";
  public static final String COLUMN_STOCKQTY = "stockqty";
  public static final String COLUMN_CATEGORY = "category";
  public static final String COLUMN_BARCODE = "barcode";
  public static final String COLUMN_ATTRIBUTE = "attr";
  public static final String COLUMN_IMAGE_NAME = "imagename";
  
  public static final String COLUMN_COUNT = "count";
  public static final String COLUMN_DAY = "day";
  public static final String COLUMN_ZREPORT_STR = "report";
  
  public static final String COLUMN_DATE = "date";
  public static final String COLUMN_PRODUCT = "productId";
  public static final String COLUMN_SUPPLIER = "supplier";
  public static final String COLUMN_QTY = "qty";
  public static final String COLUMN_METHOD_NAME = "method_name";
  public static final String COLUMN_METHOD_INTENT = "intent";
  public static final String COLUMN_METHOD_ENABLED = "enabled";
  
  public static final String TABLE_CUSTOMER_ACCOUNTS = "customeraccounts";
  public static final String TABLE_CUSTOMER_ACCOUNT_INVOICE_POSITIONS = "customeraccountinvoicepositions";
  
  public final static String COLUMN_FIRSTNAME = "firstname";
  public final static String COLUMN_LASTNAME = "lastname";
  public final static String COLUMN_SHORTIDENTIFIER = "shortidentifier";
  public final static String COLUMN_ADDRESS = "address";
  public final static String COLUMN_PHONE = "phone";
  public final static String COLUMN_EMAIL = "email";
  public final static String COLUMN_TAXID = "taxid";
  public final static String COLUMN_STATUS = "status";
  public final static String COLUMN_BALANCE = "balance";
  
  /**
   * These position columns use the same names as the invoice position table in
   * invoicepositions.db, plus customeraccountid to link a row to its account.
   */
  public final static String COLUMN_POS_PRODUCT_ID = "product";
  public final static String COLUMN_POS_QTY = "qty";
  public final static String COLUMN_POS_DISCOUNT = "discount";
  public final static String COLUMN_POS_SUBTOTAL = "subtotal";
  public final static String COLUMN_POS_TAX = "tax";
  public final static String COLUMN_POS_TOTAL = "total";
  public final static String COLUMN_POS_COSTPRICE = "cost";
  public final static String COLUMN_POS_TITLE = "postitle";
  public final static String COLUMN_POS_ORDER_COMMENT = "ordercomment";
  public final static String COLUMN_POS_TAX_IDENT = "taxident";
  public final static String COLUMN_POS_PRODUCT_ATTRIBUTE = "productattr";
  public final static String COLUMN_POS_CUSTOMER_ACCOUNT_ID = "customeraccountid";
  

  
  private static final String DATABASE_NAME = "products.db";
  /**
   * Bumping this makes SQLiteOpenHelper call onUpgrade for existing files, and a new step there
   * must agree with the create statements.
   */
  private static final int DATABASE_VERSION = 11;
  
  private static ProductDatabaseHelper mInstance = null;

  // Database creation sql statement
  private static final String DATABASE_CREATE_PRODUCTS_TABLE = "create table "
      + TABLE_PRODUCTS + "(" + COLUMN_ID
      + " long primary key, " + COLUMN_TITLE 
      + " text not null, " + COLUMN_DESCRIPTION
      + " text, " + COLUMN_PRICE + " float, " + COLUMN_COST_PRICE + " float, "
      + COLUMN_TAX + " integer, " + COLUMN_DISCOUNT + " integer, "
      + COLUMN_STOCKQTY + " float, " + COLUMN_CATEGORY + " text, "
      + COLUMN_BARCODE + " text, " + COLUMN_ATTRIBUTE + " integer, " 
      + COLUMN_IMAGE_NAME + " text); ";

  /**
   * Stock entries record a date, a product id, an optional supplier, a quantity and a cost price,
   * all as text.
   */
  private static final String DATABASE_CREATE_STOCK_TABLE = "create table "
      + TABLE_STOCK + "(" + COLUMN_ID
      + " integer primary key autoincrement, " 
      + COLUMN_DATE + " text not null, " + COLUMN_PRODUCT
      + " text not null, " + COLUMN_SUPPLIER + " text, "
      + COLUMN_QTY + " text not null, " 
      + COLUMN_COST_PRICE + " text not null);";
  
  /**
   * enabled defaults to 1, so a row inserted without it counts as enabled.
   */
  private static final String DATABASE_CREATE_PAYMENT_METHOD_TABLE = "create table "
      + TABLE_PAYMENT_METHOD + "(" + COLUMN_ID
      + " integer primary key autoincrement, " 
      + COLUMN_METHOD_NAME + " text not null, " + COLUMN_METHOD_INTENT
      + " text not null, " + COLUMN_METHOD_ENABLED + " integer not null DEFAULT 1);";
  
  /**
   * One row per day text, with a counter that starts at 0.
   */
  private static final String DATABASE_CREATE_TABLE_Z_REPORTS_COUNT_TABLE = "create table "
      + TABLE_Z_REPORTS_COUNT_TABLE + "(" + COLUMN_DAY + 
      " text primary key not null, " + COLUMN_COUNT
      + " integer not null DEFAULT 0);";
  
  private static final String DATABASE_CREATE_TABLE_Z_REPORT_TABLE = "create table "
      + TABLE_Z_REPORT_TABLE + "(" + COLUMN_ID
      + " integer primary key, " + COLUMN_ZREPORT_STR
      + " text);";

  private static final String DATABASE_CREATE_CUSTOMER_ACCOUNTS_TABLE = "create table "
      + TABLE_CUSTOMER_ACCOUNTS + "(" + COLUMN_ID + 
      " integer primary key, " + COLUMN_FIRSTNAME
      + " text, " + COLUMN_LASTNAME + " text, " 
      + COLUMN_SHORTIDENTIFIER + " text, "
      + COLUMN_ADDRESS + " text, " + COLUMN_PHONE + " text, " 
      + COLUMN_EMAIL + " text, " + COLUMN_TAXID + " text, " 
      + COLUMN_STATUS + " text, " + COLUMN_BALANCE + " text );";
  
  /**
   * Mirrors the invoice position schema but stores quantity and amounts as text rather than float.
   */
  private static final String DATABASE_CREATE_CUSTOMER_ACCOUNT_POSITIONS_TABLE = "create table "
      + TABLE_CUSTOMER_ACCOUNT_INVOICE_POSITIONS + "(" + COLUMN_ID
      + " integer primary key autoincrement, " + COLUMN_POS_CUSTOMER_ACCOUNT_ID
      + " long not null, " + COLUMN_POS_PRODUCT_ID + " long not null, "
      + COLUMN_POS_QTY + " text not null, " + COLUMN_POS_DISCOUNT
      + " text, " + COLUMN_POS_SUBTOTAL + " text, " + COLUMN_POS_TAX 
      + " text, " + COLUMN_POS_TOTAL + " text, " 
      + COLUMN_POS_COSTPRICE + " text not null DEFAULT '0', "
      + COLUMN_POS_TITLE + " text, "
      + COLUMN_POS_ORDER_COMMENT + " text, "
      + COLUMN_POS_TAX_IDENT + " text not null DEFAULT '',"
      + COLUMN_POS_PRODUCT_ATTRIBUTE + " integer not null DEFAULT '0');";

  /**
   * Uses the application context so the cached singleton does not keep any caller's Activity
   * alive.
   */
  public static ProductDatabaseHelper getInstance(Context ctx) {
    
  if (mInstance == null) {
      mInstance = new ProductDatabaseHelper(ctx.getApplicationContext());
  }
  return mInstance;
  }
  
  private ProductDatabaseHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }
  

  @Override
  public void onCreate(SQLiteDatabase database) {
    // A fresh file gets every table here, and onUpgrade is not run for it. In products, _id is
    // declared long primary key rather than INTEGER PRIMARY KEY, so it is not an alias for the
    // rowid; the data sources never set it and keep the product's own id in barcode.
    database.execSQL(DATABASE_CREATE_PRODUCTS_TABLE);
    database.execSQL(DATABASE_CREATE_STOCK_TABLE);
    database.execSQL(DATABASE_CREATE_PAYMENT_METHOD_TABLE);
    database.execSQL(DATABASE_CREATE_TABLE_Z_REPORTS_COUNT_TABLE);
    database.execSQL(DATABASE_CREATE_TABLE_Z_REPORT_TABLE);
    database.execSQL(DATABASE_CREATE_CUSTOMER_ACCOUNTS_TABLE);
    database.execSQL(DATABASE_CREATE_CUSTOMER_ACCOUNT_POSITIONS_TABLE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // This message is logged on every upgrade, whichever steps then run.
    Log.w(ProductDatabaseHelper.class.getName(),
        "Upgrading database from version " + oldVersion + " to "
            + newVersion + ", which will destroy all old data");
    // Adds barcode and copies each existing _id into it, so products made before version 4 keep
    // their id once reads go through the barcode column.
    if (oldVersion < 4) {
		  db.execSQL("ALTER TABLE " + TABLE_PRODUCTS + " ADD " + COLUMN_BARCODE + " text");
    	db.execSQL("UPDATE " + TABLE_PRODUCTS + " SET " + COLUMN_BARCODE + "=" + COLUMN_ID);
    }
    if (oldVersion < 5) {
      db.execSQL("ALTER TABLE " + TABLE_PRODUCTS + " ADD " + COLUMN_ATTRIBUTE + " integer");      
    }
    // Steps are cumulative: a file at version 5 runs steps 6 through 11 in order, creating stock
    // and payment_method here with their current schemas.
    if (oldVersion < 6) {
      db.execSQL(DATABASE_CREATE_STOCK_TABLE);
      
      db.execSQL(DATABASE_CREATE_PAYMENT_METHOD_TABLE);
    }
    
    if (oldVersion < 7) {
      db.execSQL("ALTER TABLE " + TABLE_PRODUCTS + " ADD " + COLUMN_IMAGE_NAME + " text");
    }
    
    if (oldVersion < 8) {
      db.execSQL(DATABASE_CREATE_TABLE_Z_REPORTS_COUNT_TABLE);
    }
    if (oldVersion < 9) {
      db.execSQL(DATABASE_CREATE_TABLE_Z_REPORT_TABLE);
    }
    if (oldVersion < 10) {
      // The column may already exist; the resulting error is ignored
      try {
        // Example: a file at version 5 got payment_method with enabled already present in step 6,
        // so this ALTER fails for it and the error is swallowed.
        db.execSQL("ALTER TABLE " + TABLE_PAYMENT_METHOD + " ADD " + COLUMN_METHOD_ENABLED + " integer not null DEFAULT '1'");
      } catch (SQLiteException e) {
        
      }
    }
    if (oldVersion < 11) {
      // Creates both customer tables together for any file older than version 11.
      db.execSQL(DATABASE_CREATE_CUSTOMER_ACCOUNTS_TABLE);
      db.execSQL(DATABASE_CREATE_CUSTOMER_ACCOUNT_POSITIONS_TABLE);
    }
  }
  
  /**
   * Takes the caller's open database rather than opening one, and resets only products; the drop
   * and the recreate run as two separate statements.
   */
  public void deleteAll(SQLiteDatabase db) {
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_PRODUCTS);
    db.execSQL(DATABASE_CREATE_PRODUCTS_TABLE);
  }

} // end of class
