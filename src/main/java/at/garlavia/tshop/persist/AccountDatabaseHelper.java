/*
 * Creates and upgrades the SQLite file behind AccountDataSource and hands out one shared helper
 * instance. The account table stores every amount as text, which the data source parses with
 * BigDecimal, and a date index serves its lookups by day key. Creation also inserts one all-zero
 * row in year 1000, so days created later have an earlier row to carry their running totals from.
 */
package at.garlavia.tshop.persist;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class AccountDatabaseHelper extends SQLiteOpenHelper {

    /**
     * These names are shared with AccountDataSource, whose column array lists them in the order
     * its cursor indices assume.
     */
    public static final String TABLE_ACCOUNT = "account";
    public static final String TABLE_ACCOUNT_DATE_IDX = "account_date_idx";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_DATE = "date";

    public static final String COLUMN_ACCOUNT_TOTAL = "account_total";
    public static final String COLUMN_ACCOUNT_SUBTOTAL = "account_subtotal";
    public static final String COLUMN_ACCOUNT_TAX = "account_tax";
    public static final String COLUMN_ACCOUNT_DISCOUNT = "account_discount";
    public static final String COLUMN_ACCOUNT_COSTPRICE = "account_costprice";

    public static final String COLUMN_DAY_TOTAL = "day_total";
    public static final String COLUMN_DAY_SUBTOTAL = "day_subtotal";
    public static final String COLUMN_DAY_TAX = "day_tax";
    public static final String COLUMN_DAY_DISCOUNT = "day_discount";
    public static final String COLUMN_DAY_COSTPRICE = "day_costprice";


    private static final String DATABASE_NAME = "account.db";
    /**
     * Raising this number makes existing installs run onUpgrade, which drops all stored figures.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Holds the helper created on the first getInstance call; the same object is then returned to
     * every later caller.
     */
    public static AccountDatabaseHelper mInstance = null;

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_ACCOUNT + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_DATE
            + " text not null, " + COLUMN_ACCOUNT_TOTAL
            + " text not null, " + COLUMN_ACCOUNT_SUBTOTAL
            + " text not null, " + COLUMN_ACCOUNT_TAX
            + " text not null, " + COLUMN_ACCOUNT_DISCOUNT
            + " text not null, " + COLUMN_ACCOUNT_COSTPRICE
            + " text not null, " + COLUMN_DAY_TOTAL
            + " text not null, " + COLUMN_DAY_SUBTOTAL
            + " text not null, " + COLUMN_DAY_TAX
            + " text not null, " + COLUMN_DAY_DISCOUNT
            + " text not null, " + COLUMN_DAY_COSTPRICE
            + " text not null );";

    public static AccountDatabaseHelper getInstance(Context ctx) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (mInstance == null) {
            mInstance = new AccountDatabaseHelper(ctx.getApplicationContext());
        }
        return mInstance;
    }

    private AccountDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
        // Index on the date column, which every AccountDataSource query filters on.
        database.execSQL("Create Index " + TABLE_ACCOUNT_DATE_IDX + " ON " + TABLE_ACCOUNT + "(" + COLUMN_DATE + ");");
        // create initial entry with zero totals, dated far in the past
        ContentValues values = new ContentValues();
        Calendar today = GregorianCalendar.getInstance();
        // Only the year is fixed; month and day come from the current date, so the seed row's key
        // depends on the day the database was created.
        int year = 1000;
        int month = today.get(Calendar.MONTH);
        int dayOfMonth = today.get(Calendar.DAY_OF_MONTH);
        GregorianCalendar d = new GregorianCalendar(year, month, dayOfMonth);

        // The key is stored as text, like every other column in this table.
        values.put(COLUMN_DATE, Long.toString(d.getTimeInMillis()));
        values.put(COLUMN_ACCOUNT_TOTAL, "0");
        values.put(COLUMN_ACCOUNT_SUBTOTAL, "0");
        values.put(COLUMN_ACCOUNT_TAX, "0");
        values.put(COLUMN_ACCOUNT_DISCOUNT, "0");
        values.put(COLUMN_ACCOUNT_COSTPRICE, "0");

        values.put(COLUMN_DAY_TOTAL, "0");
        values.put(COLUMN_DAY_SUBTOTAL, "0");
        values.put(COLUMN_DAY_TAX, "0");
        values.put(COLUMN_DAY_DISCOUNT, "0");
        values.put(COLUMN_DAY_COSTPRICE, "0");

        database.insert(TABLE_ACCOUNT, null, values);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(AccountDatabaseHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // Dropping the table also removes its index, so onCreate can recreate both along with the
        // seed row.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACCOUNT);
        onCreate(db);
    }

}
