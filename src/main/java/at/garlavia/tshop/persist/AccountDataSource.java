/*
 * Stores daily sales figures in the account table, one row per calendar day, keyed by that day's
 * local midnight in milliseconds, with running account totals and per-day totals side by side. In
 * this class only updateAccount inserts rows. When a day has no row yet, it copies the running
 * totals from the latest earlier row and adds the new amounts; otherwise it adds to both sets in
 * place. getAccountingDay without arguments goes through updateAccount to make sure today's row
 * exists, while the other readers and both reset methods act only on a row that is already there.
 * open must be called before any other method, since every query goes through the database field
 * it sets.
 */
package at.garlavia.tshop.persist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import at.garlavia.tshop.model.Account;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AccountDataSource {

    // Database fields
    private SQLiteDatabase database;
    /**
     * Comes from AccountDatabaseHelper.getInstance, so every AccountDataSource works through the
     * same helper object.
     */
    private AccountDatabaseHelper dbHelper;

    /**
     * This column order fixes the cursor indices used below: 0 is the id, 1 the date, 2 to 6 the
     * running account total, subtotal, tax, discount and cost price, and 7 to 11 the same five
     * values for the single day.
     */
    private String[] allColumns = {AccountDatabaseHelper.COLUMN_ID,
            AccountDatabaseHelper.COLUMN_DATE,
            AccountDatabaseHelper.COLUMN_ACCOUNT_TOTAL,
            AccountDatabaseHelper.COLUMN_ACCOUNT_SUBTOTAL,
            AccountDatabaseHelper.COLUMN_ACCOUNT_TAX,
            AccountDatabaseHelper.COLUMN_ACCOUNT_DISCOUNT,
            AccountDatabaseHelper.COLUMN_ACCOUNT_COSTPRICE,
            AccountDatabaseHelper.COLUMN_DAY_TOTAL,
            AccountDatabaseHelper.COLUMN_DAY_SUBTOTAL,
            AccountDatabaseHelper.COLUMN_DAY_TAX,
            AccountDatabaseHelper.COLUMN_DAY_DISCOUNT,
            AccountDatabaseHelper.COLUMN_DAY_COSTPRICE};

    public AccountDataSource(Context context) {
        dbHelper = AccountDatabaseHelper.getInstance(context);
    }

    public void open() throws SQLException {
        // Sets the database field; until this runs, database is null and every query, update and
        // transaction method below throws a NullPointerException.
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Reports false before open has been called, because database is still null then.
     */
    public boolean isOpen() {
        if (database != null) {
            return database.isOpen();
        } else {
            return false;
        }
    }

    public void close() {
        // Closes through the shared helper, which closes its database for every data source
        // holding that helper, not only this one.
        dbHelper.close();
    }

    /**
     * These wrap the SQLiteDatabase transaction calls: endTransaction commits only if
     * setTransactionSuccessful was called after beginTransaction; otherwise the changes made in
     * between are rolled back.
     */
    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    /**
     * Returns a cursor on the newest row dated before the given day, already moved to it. The caller
     * must close it. The row inserted when the database is created ensures one exists.
     */
    protected Cursor findLastAccountingDay(Calendar day) {
        GregorianCalendar d;

        int year, month, dayOfMonth;
        year = day.get(Calendar.YEAR);
        month = day.get(Calendar.MONTH);
        dayOfMonth = day.get(Calendar.DAY_OF_MONTH);
        // Rebuilding the calendar from year, month and day drops the time of day, so 09:00 and
        // 17:45 on the same date give the same key, that date's local midnight in milliseconds;
        // every method below derives its key this way.
        d = new GregorianCalendar(year, month, dayOfMonth);
        long dayKey = d.getTimeInMillis();
        String orderBy = AccountDatabaseHelper.COLUMN_DATE + " DESC";

        // The strict less-than leaves out the given date's own row, so this also works when that
        // date already has one.
        Cursor cursor = database.query(AccountDatabaseHelper.TABLE_ACCOUNT,
                allColumns, AccountDatabaseHelper.COLUMN_DATE + " < " + dayKey, null,
                null, null, orderBy);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Returns today's figures, creating today's row first when there is none, so the result is
     * null only if that insert did not produce a row.
     */
    public Account getAccountingDay() {
        // Takes the current time; the key below keeps only its date.
        Calendar day = GregorianCalendar.getInstance();
        GregorianCalendar d;

        int year, month, dayOfMonth;
        year = day.get(Calendar.YEAR);
        month = day.get(Calendar.MONTH);
        dayOfMonth = day.get(Calendar.DAY_OF_MONTH);
        d = new GregorianCalendar(year, month, dayOfMonth);
        long dayKey = d.getTimeInMillis();
        String orderBy = AccountDatabaseHelper.COLUMN_DATE + " DESC";

        Cursor cursor = database.query(AccountDatabaseHelper.TABLE_ACCOUNT,
                allColumns, AccountDatabaseHelper.COLUMN_DATE + " = " + dayKey, null,
                null, null, orderBy);
        cursor.moveToFirst();

        // updateAccount with zero amounts inserts a row whose running totals are copied from the
        // latest earlier row and whose day totals are 0, e.g. a previous account_total of 100
        // gives today 100 and 0.
        if (cursor.getCount() == 0) {
            // corresponding entry for accounting day not found
            // create entry with 0
            updateAccount(day, BigDecimal.ZERO,
                    BigDecimal.ZERO,
                    BigDecimal.ZERO,
                    BigDecimal.ZERO,
                    BigDecimal.ZERO);

            // The first cursor was empty, so it is closed and the same query is run again to read
            // the row just inserted.
            cursor.close();
            cursor = database.query(AccountDatabaseHelper.TABLE_ACCOUNT,
                    allColumns, AccountDatabaseHelper.COLUMN_DATE + " = " + dayKey, null,
                    null, null, orderBy);
            cursor.moveToFirst();
        }

        Account account = null;

        // Values are parsed with new BigDecimal, so the stored text keeps the scale it was written
        // with, e.g. 12.50 stays at scale 2.
        if (cursor.getCount() > 0) {
            BigDecimal aTotal = new BigDecimal(cursor.getString(2));
            BigDecimal aSubtotal = new BigDecimal(cursor.getString(3));
            BigDecimal aTax = new BigDecimal(cursor.getString(4));
            BigDecimal aDiscount = new BigDecimal(cursor.getString(5));
            BigDecimal aCost = new BigDecimal(cursor.getString(6));
            BigDecimal dTotal = new BigDecimal(cursor.getString(7));
            BigDecimal dSubtotal = new BigDecimal(cursor.getString(8));
            BigDecimal dTax = new BigDecimal(cursor.getString(9));
            BigDecimal dDiscount = new BigDecimal(cursor.getString(10));
            BigDecimal dCost = new BigDecimal(cursor.getString(11));

            // Account takes discount before tax, the reverse of the column order, so the values
            // from indices 4 and 5, and likewise 9 and 10, are passed in swapped positions.
            account = new Account(aTotal, aSubtotal, aDiscount, aTax, aCost,
                    dTotal, dSubtotal, dDiscount, dTax, dCost);
        }

        cursor.close();
        return account;
    }

    /**
     * Read-only lookup for the given date: unlike the version without arguments it never inserts,
     * and it returns null when that day has no row.
     */
    public Account getAccountingDay(Calendar day) {
        GregorianCalendar d;
        int year, month, dayOfMonth;
        year = day.get(Calendar.YEAR);
        month = day.get(Calendar.MONTH);
        dayOfMonth = day.get(Calendar.DAY_OF_MONTH);
        d = new GregorianCalendar(year, month, dayOfMonth);
        long dayKey = d.getTimeInMillis();
        String orderBy = AccountDatabaseHelper.COLUMN_DATE + " DESC";

        Cursor cursor = database.query(AccountDatabaseHelper.TABLE_ACCOUNT,
                allColumns, AccountDatabaseHelper.COLUMN_DATE + " = " + dayKey, null,
                null, null, orderBy);
        cursor.moveToFirst();

        if (cursor.getCount() == 0) {
            // corresponding entry for accounting day not found
            cursor.close();
            return null;
        }

        Account account = null;

        if (cursor.getCount() > 0) {
            BigDecimal aTotal = new BigDecimal(cursor.getString(2));
            BigDecimal aSubtotal = new BigDecimal(cursor.getString(3));
            BigDecimal aTax = new BigDecimal(cursor.getString(4));
            BigDecimal aDiscount = new BigDecimal(cursor.getString(5));
            BigDecimal aCost = new BigDecimal(cursor.getString(6));
            BigDecimal dTotal = new BigDecimal(cursor.getString(7));
            BigDecimal dSubtotal = new BigDecimal(cursor.getString(8));
            BigDecimal dTax = new BigDecimal(cursor.getString(9));
            BigDecimal dDiscount = new BigDecimal(cursor.getString(10));
            BigDecimal dCost = new BigDecimal(cursor.getString(11));

            account = new Account(aTotal, aSubtotal, aDiscount, aTax, aCost,
                    dTotal, dSubtotal, dDiscount, dTax, dCost);
        }

        cursor.close();
        return account;
    }

    /**
     * Sets the five day columns of the given date's row to 0 and leaves the running account totals
     * unchanged; a date without a row is left alone and nothing is inserted.
     */
    public void resetAccountDay(Calendar day) {
        GregorianCalendar d;

        int year, month, dayOfMonth;
        year = day.get(Calendar.YEAR);
        month = day.get(Calendar.MONTH);
        dayOfMonth = day.get(Calendar.DAY_OF_MONTH);
        d = new GregorianCalendar(year, month, dayOfMonth);
        long dayKey = d.getTimeInMillis();

        // This query only checks that the row exists; its values are not read.
        Cursor cursor = database.query(AccountDatabaseHelper.TABLE_ACCOUNT,
                allColumns, AccountDatabaseHelper.COLUMN_DATE + " = " + dayKey, null,
                null, null, null);
        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            ContentValues values = new ContentValues();
            values.put(AccountDatabaseHelper.COLUMN_DAY_TOTAL, "0");
            values.put(AccountDatabaseHelper.COLUMN_DAY_SUBTOTAL, "0");
            values.put(AccountDatabaseHelper.COLUMN_DAY_TAX, "0");
            values.put(AccountDatabaseHelper.COLUMN_DAY_DISCOUNT, "0");
            values.put(AccountDatabaseHelper.COLUMN_DAY_COSTPRICE, "0");

            database.update(AccountDatabaseHelper.TABLE_ACCOUNT, values, AccountDatabaseHelper.COLUMN_DATE + " = " + Long.toString(dayKey), null);
        }
        cursor.close();
    }

    /**
     * Zeros only that day's running totals. A day created later starts from whatever row is newest
     * before its date.
     */
    public void resetAccount(Calendar day) {
        GregorianCalendar d;

        int year, month, dayOfMonth;
        year = day.get(Calendar.YEAR);
        month = day.get(Calendar.MONTH);
        dayOfMonth = day.get(Calendar.DAY_OF_MONTH);
        d = new GregorianCalendar(year, month, dayOfMonth);
        long dayKey = d.getTimeInMillis();

        Cursor cursor = database.query(AccountDatabaseHelper.TABLE_ACCOUNT,
                allColumns, AccountDatabaseHelper.COLUMN_DATE + " = " + dayKey, null,
                null, null, null);
        cursor.moveToFirst();

        // Only the five account columns are set to 0 and the day columns keep their values, so
        // after a reset a row can show day_total 5 with account_total 0.
        if (cursor.getCount() > 0) {
            ContentValues values = new ContentValues();
            values.put(AccountDatabaseHelper.COLUMN_ACCOUNT_TOTAL, "0");
            values.put(AccountDatabaseHelper.COLUMN_ACCOUNT_SUBTOTAL, "0");
            values.put(AccountDatabaseHelper.COLUMN_ACCOUNT_TAX, "0");
            values.put(AccountDatabaseHelper.COLUMN_ACCOUNT_DISCOUNT, "0");
            values.put(AccountDatabaseHelper.COLUMN_ACCOUNT_COSTPRICE, "0");

            database.update(AccountDatabaseHelper.TABLE_ACCOUNT, values, AccountDatabaseHelper.COLUMN_DATE + " = " + Long.toString(dayKey), null);
        }
        cursor.close();
    }

    /**
     * Adds one set of amounts (total, subtotal, tax, discount, cost) to both the running and the
     * day totals of the given date, inserting that date's row when it has none.
     */
    public void updateAccount(Calendar day, BigDecimal total, BigDecimal subtotal,
                              BigDecimal tax, BigDecimal discount, BigDecimal cost) {

        GregorianCalendar d;

        int year, month, dayOfMonth;
        year = day.get(Calendar.YEAR);
        month = day.get(Calendar.MONTH);
        dayOfMonth = day.get(Calendar.DAY_OF_MONTH);
        d = new GregorianCalendar(year, month, dayOfMonth);

        long dayKey = d.getTimeInMillis();

        Cursor cursor = database.query(AccountDatabaseHelper.TABLE_ACCOUNT,
                allColumns, AccountDatabaseHelper.COLUMN_DATE + " = " + dayKey, null,
                null, null, null);
        cursor.moveToFirst();

        // New day: the running totals continue from the newest row before the given day. For
        // example, last account_total 100 plus total 5 stores account_total 105 and day_total 5.
        if (cursor.getCount() <= 0) {

            // Only indices 2 to 6 of the earlier row are read, because the day values of a new row
            // start from the given amounts alone.
            Cursor lastDay = findLastAccountingDay(day);

            BigDecimal atotal = new BigDecimal(lastDay.getString(2));
            atotal = atotal.add(total);
            BigDecimal stotal = new BigDecimal(lastDay.getString(3));
            stotal = stotal.add(subtotal);
            BigDecimal ttotal = new BigDecimal(lastDay.getString(4));
            ttotal = ttotal.add(tax);
            BigDecimal dtotal = new BigDecimal(lastDay.getString(5));
            dtotal = dtotal.add(discount);
            BigDecimal ctotal = new BigDecimal(lastDay.getString(6));
            ctotal = ctotal.add(cost);

            lastDay.close();

            ContentValues values = new ContentValues();
            values.put(AccountDatabaseHelper.COLUMN_DATE, Long.toString(dayKey));
            values.put(AccountDatabaseHelper.COLUMN_ACCOUNT_TOTAL, atotal.toString());
            values.put(AccountDatabaseHelper.COLUMN_ACCOUNT_SUBTOTAL, stotal.toString());
            values.put(AccountDatabaseHelper.COLUMN_ACCOUNT_TAX, ttotal.toString());
            values.put(AccountDatabaseHelper.COLUMN_ACCOUNT_DISCOUNT, dtotal.toString());
            values.put(AccountDatabaseHelper.COLUMN_ACCOUNT_COSTPRICE, ctotal.toString());

            values.put(AccountDatabaseHelper.COLUMN_DAY_TOTAL, total.toString());
            values.put(AccountDatabaseHelper.COLUMN_DAY_SUBTOTAL, subtotal.toString());
            values.put(AccountDatabaseHelper.COLUMN_DAY_TAX, tax.toString());
            values.put(AccountDatabaseHelper.COLUMN_DAY_DISCOUNT, discount.toString());
            values.put(AccountDatabaseHelper.COLUMN_DAY_COSTPRICE, cost.toString());

            // The inserted row gets a new _id; later calls for the same date find it through the
            // date key and take the update branch.
            database.insert(AccountDatabaseHelper.TABLE_ACCOUNT, null, values);
        } else {
            // Existing row: both sets grow, e.g. account_total 105 and day_total 5 plus a total of
            // 3 become 108 and 8.
            BigDecimal atotal = new BigDecimal(cursor.getString(2));
            atotal = atotal.add(total);
            BigDecimal stotal = new BigDecimal(cursor.getString(3));
            stotal = stotal.add(subtotal);
            BigDecimal ttotal = new BigDecimal(cursor.getString(4));
            ttotal = ttotal.add(tax);
            BigDecimal dtotal = new BigDecimal(cursor.getString(5));
            dtotal = dtotal.add(discount);
            BigDecimal ctotal = new BigDecimal(cursor.getString(6));
            ctotal = ctotal.add(cost);
            BigDecimal dTotal = new BigDecimal(cursor.getString(7));
            dTotal = dTotal.add(total);
            BigDecimal dSubtotal = new BigDecimal(cursor.getString(8));
            dSubtotal = dSubtotal.add(subtotal);
            BigDecimal dTax = new BigDecimal(cursor.getString(9));
            dTax = dTax.add(tax);
            BigDecimal dDiscount = new BigDecimal(cursor.getString(10));
            dDiscount = dDiscount.add(discount);
            BigDecimal dCost = new BigDecimal(cursor.getString(11));
            dCost = dCost.add(cost);

            ContentValues values = new ContentValues();
            // Writing the date again sets it to the key the row was matched by, so the row's date
            // does not change.
            values.put(AccountDatabaseHelper.COLUMN_DATE, Long.toString(dayKey));
            values.put(AccountDatabaseHelper.COLUMN_ACCOUNT_TOTAL, atotal.toString());
            values.put(AccountDatabaseHelper.COLUMN_ACCOUNT_SUBTOTAL, stotal.toString());
            values.put(AccountDatabaseHelper.COLUMN_ACCOUNT_TAX, ttotal.toString());
            values.put(AccountDatabaseHelper.COLUMN_ACCOUNT_DISCOUNT, dtotal.toString());
            values.put(AccountDatabaseHelper.COLUMN_ACCOUNT_COSTPRICE, ctotal.toString());

            values.put(AccountDatabaseHelper.COLUMN_DAY_TOTAL, dTotal.toString());
            values.put(AccountDatabaseHelper.COLUMN_DAY_SUBTOTAL, dSubtotal.toString());
            values.put(AccountDatabaseHelper.COLUMN_DAY_TAX, dTax.toString());
            values.put(AccountDatabaseHelper.COLUMN_DAY_DISCOUNT, dDiscount.toString());
            values.put(AccountDatabaseHelper.COLUMN_DAY_COSTPRICE, dCost.toString());

            database.update(AccountDatabaseHelper.TABLE_ACCOUNT, values, AccountDatabaseHelper.COLUMN_DATE + " = " + Long.toString(dayKey), null);
        }
        cursor.close();
    }
}
