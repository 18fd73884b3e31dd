/*
 * Persists invoices in the invoices SQLite table and rebuilds Invoice objects, with their
 * positions, from its rows. open must run before any other method: it sets the database and
 * fetches the position data source from Model, and cursorToInvoice uses that source to attach each
 * invoice's positions, so that source must be open too. Callers can group writes with
 * beginTransaction, setTransactionSuccessful and endTransaction. Lists come back whole, as pages
 * ordered by descending invoice number, as unsynced rows only, or as a range of days encoded in
 * the invoice number.
 */
package at.garlavia.tshop.persist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import at.garlavia.tshop.model.Customer;
import at.garlavia.tshop.model.CustomerAccount;
import at.garlavia.tshop.model.CustomerAccounts;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePosition;
import at.garlavia.tshop.model.Model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class InvoiceDataSource {

	private SQLiteDatabase database;
	private InvoiceDatabaseHelper dbHelper;
	/**
	 * This order fixes cursorToInvoice's indices 0 to 12; a new column must be appended here and
	 * read at its new index there.
	 */
	private String[] allColumns = { InvoiceDatabaseHelper.COLUMN_ID,
			InvoiceDatabaseHelper.COLUMN_DATE,
			InvoiceDatabaseHelper.COLUMN_CUSTOMER_NAME,
			InvoiceDatabaseHelper.COLUMN_CUSTOMER_ADDR,
			InvoiceDatabaseHelper.COLUMN_CUSTOMER_EMAIL,
			InvoiceDatabaseHelper.COLUMN_CHECKOUT_TYPE,
			InvoiceDatabaseHelper.COLUMN_CHECKOUT_STATUS,
			InvoiceDatabaseHelper.COLUMN_CHECKOUT_GIVEN_CASH,
			InvoiceDatabaseHelper.COLUMN_CHECKOUT_RETURNED_CASH,
			InvoiceDatabaseHelper.COLUMN_SYNC,
			InvoiceDatabaseHelper.COLUMN_HASH_CHECKSUM,
			InvoiceDatabaseHelper.COLUMN_TABLE_NAME,
			InvoiceDatabaseHelper.COLUMN_CUSTOMER_ACCOUNT_ID};
	/**
	 * Taken from Model in open and not owned here; close leaves it open.
	 */
	private InvoicePositionDataSource positionsDB;

	public InvoiceDataSource(Context context) {
		dbHelper = InvoiceDatabaseHelper.getInstance(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
		positionsDB = Model.getInstance().getInvoicePositionDatabase();
	}

	public void close() {
		// The helper is shared, so this closes the database for every InvoiceDataSource.
		dbHelper.close();
	}

	public boolean isOpen() {
		return database != null ? database.isOpen() : false;
	}
	
	/**
	 * Follows the Android order: after beginTransaction, endTransaction commits only if
	 * setTransactionSuccessful ran in between, and otherwise rolls back. The two wrappers below
	 * catch an SQLException and do not pass it on.
	 */
	public void beginTransaction() {
		database.beginTransaction();
	}
	
	public void setTransactionSuccessful() {
		try {
			database.setTransactionSuccessful();
		} catch (SQLException sqle) {
			
		}
	}
	
	public void endTransaction() {
		try {
			database.endTransaction();
		} catch (SQLException sqle) {
			
		}
	}

	/**
	 * The id is the invoice number chosen by the caller, because the _id column has no
	 * autoincrement; a number already stored throws. New rows always start with sync set to "false".
	 */
	public Invoice createInvoice(long id, Date date, String tableName, String customerName,
			String customerAddr, String customerEmail,
			CustomerAccount customerAccount,
			int checkoutType, int checkoutStatus, String checkoutGivenCash,
			String checkoutReturnedCash, String checksumHash) {
		ContentValues values = new ContentValues();
		values.put(InvoiceDatabaseHelper.COLUMN_ID, id);
		// The date is stored as epoch milliseconds, and cursorToInvoice turns it back with new
		// Date(long).
		values.put(InvoiceDatabaseHelper.COLUMN_DATE, date.getTime());
		values.put(InvoiceDatabaseHelper.COLUMN_CUSTOMER_NAME, customerName);
		values.put(InvoiceDatabaseHelper.COLUMN_CUSTOMER_ADDR, customerAddr);
		values.put(InvoiceDatabaseHelper.COLUMN_CUSTOMER_EMAIL, customerEmail);
		values.put(InvoiceDatabaseHelper.COLUMN_CHECKOUT_TYPE, checkoutType);
		values.put(InvoiceDatabaseHelper.COLUMN_CHECKOUT_STATUS, checkoutStatus);
		values.put(InvoiceDatabaseHelper.COLUMN_CHECKOUT_GIVEN_CASH,
				checkoutGivenCash);
		values.put(InvoiceDatabaseHelper.COLUMN_CHECKOUT_RETURNED_CASH,
				checkoutReturnedCash);
		// The text form "false" is what getSyncInvoices filters on.
		values.put(InvoiceDatabaseHelper.COLUMN_SYNC, Boolean.toString(false));
		values.put(InvoiceDatabaseHelper.COLUMN_HASH_CHECKSUM, checksumHash);
		values.put(InvoiceDatabaseHelper.COLUMN_TABLE_NAME, tableName);
		// Without an account, the column keeps its default NULL.
		if(customerAccount != null) {
			values.put(InvoiceDatabaseHelper.COLUMN_CUSTOMER_ACCOUNT_ID, customerAccount.getId());
		}
		
		database.insertOrThrow(InvoiceDatabaseHelper.TABLE_INVOICES,
				null, values);
		// Reading the row back makes the returned Invoice hold the stored values and any positions
		// already saved under this number.
		Cursor cursor = database.query(InvoiceDatabaseHelper.TABLE_INVOICES,
				allColumns, InvoiceDatabaseHelper.COLUMN_ID + " = " + id, null,
				null, null, null);
		cursor.moveToFirst();
		Invoice newInvoice = cursorToInvoice(cursor);
		cursor.close();
		return newInvoice;
	}

	public void deleteInvoice(Invoice invoice) {
		// Only the invoice row is removed; positions stored under this number are not touched
		// here.
		long id = invoice.getInvoiceNr();
		database.delete(InvoiceDatabaseHelper.TABLE_INVOICES,
				InvoiceDatabaseHelper.COLUMN_ID + " = " + id, null);
	}
	
	/**
	 * Returns null when no row has this number; otherwise returns the invoice with its positions.
	 */
	public Invoice loadInvoice(long invoiceNr) {

		Invoice invoice = null;
		
		Cursor cursor = database.query(InvoiceDatabaseHelper.TABLE_INVOICES,
				allColumns, InvoiceDatabaseHelper.COLUMN_ID + " = " + invoiceNr, null,
				null, null, null);
		if (cursor.moveToFirst()) {
			invoice = cursorToInvoice(cursor);
		}
		cursor.close();

		return invoice;
		
	}

	/**
	 * On an empty table moveToFirst leaves the cursor after the last row, so an empty list is
	 * returned.
	 */
	public List<Invoice> getAllInvoices() {
		List<Invoice> invoices = new ArrayList<Invoice>();

		Cursor cursor = database.query(InvoiceDatabaseHelper.TABLE_INVOICES,
				allColumns, null, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Invoice invoice = cursorToInvoice(cursor);
			invoices.add(invoice);
			cursor.moveToNext();
		}
		cursor.close();
		return invoices;
	}
	
	/**
	 * SQLite reads the limit string "offs, limit" as an offset and then a count, so limit 20 with
	 * offs 40 skips the 40 highest numbers and returns the next 20.
	 */
	public List<Invoice> getNextInvoices(int limit, int offs) {
		List<Invoice> invoices = new ArrayList<Invoice>();

		Cursor cursor = database.query(InvoiceDatabaseHelper.TABLE_INVOICES,
				allColumns, null, null, null, null, InvoiceDatabaseHelper.COLUMN_ID + " DESC", offs + ", " + limit);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Invoice invoice = cursorToInvoice(cursor);
			invoices.add(invoice);
			cursor.moveToNext();
		}
		cursor.close();
		return invoices;
	}

	
	/**
	 * Picks rows whose sync text is exactly 'false', the value that createInvoice writes.
	 */
	public List<Invoice> getSyncInvoices() {
		List<Invoice> invoices = new ArrayList<Invoice>();

		Cursor cursor = database.query(InvoiceDatabaseHelper.TABLE_INVOICES,
				allColumns, InvoiceDatabaseHelper.COLUMN_SYNC + " = 'false'", null, null, null, null, null);
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Invoice invoice = cursorToInvoice(cursor);
			invoices.add(invoice);
			cursor.moveToNext();
		}
		cursor.close();
		return invoices;
	}

	/**
	 * Treats an invoice number as a day stamp yyyyMMdd followed by seven more digits. It selects
	 * ids from the start of fromDay up to, but not including, the day after toDay, newest first,
	 * and pages them like getNextInvoices.
	 */
	public List<Invoice> getNextInvoicesBetween(Calendar fromDay, Calendar toDay, int limit, int offs) {
		List<Invoice> invoices = new ArrayList<Invoice>();
		// Calendar.MONTH counts from 0, hence the +1: month index 2 with day 5 gives the digits 03
		// and 05, and seven zeros pad the bound to the full id width.
		String idFrom = String.format(Locale.US, "%04d", fromDay.get(Calendar.YEAR))+String.format(Locale.US, "%02d", fromDay.get(Calendar.MONTH)+1)+String.format(Locale.US, "%02d", fromDay.get(Calendar.DAY_OF_MONTH))+"0000000";
		// Adding 1 to the day makes this exclusive bound cover all of toDay; day 9 becomes 10, and
		// day 31 becomes 32, which still sorts above every id of day 31.
		String idTo = String.format(Locale.US, "%04d", toDay.get(Calendar.YEAR))+String.format(Locale.US, "%02d", toDay.get(Calendar.MONTH)+1)+String.format(Locale.US, "%02d", toDay.get(Calendar.DAY_OF_MONTH)+1)+"0000000";
		String selection = InvoiceDatabaseHelper.COLUMN_ID + " >= " + idFrom + " and " + InvoiceDatabaseHelper.COLUMN_ID + " < " + idTo;
		Cursor cursor = database.query(InvoiceDatabaseHelper.TABLE_INVOICES,
				allColumns, selection, null, null, null, InvoiceDatabaseHelper.COLUMN_ID + " DESC", offs + ", " + limit);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Invoice invoice = cursorToInvoice(cursor);
			invoices.add(invoice);
			cursor.moveToNext();
		}
		cursor.close();
		return invoices;
	}

	
	/**
	 * Reads the columns by position and loads the invoice's positions with one extra query per
	 * invoice.
	 */
	private Invoice cursorToInvoice(Cursor cursor) {
		Invoice invoice = new Invoice();
		invoice.setInvoiceNr(cursor.getLong(0));
		invoice.setDate(new Date(cursor.getLong(1)));
		invoice.setCustomer(new Customer(cursor.getString(2), cursor
				.getString(3), cursor.getString(4)));
		
		invoice.setCheckoutType(cursor.getInt(5));
		invoice.setCheckoutStatus(cursor.getInt(6));
		// The cash columns are declared float, so text written as "12.50" is stored as a number
		// and read back as "12.5".
		invoice.setGivenCash(new BigDecimal(cursor.getString(7)));
		invoice.setReturnedCash(new BigDecimal(cursor.getString(8)));
		
		// parseBoolean returns true only for "true", ignoring case; any other text, or null, gives
		// false.
		invoice.setSync(Boolean.parseBoolean(cursor.getString(9)));
		
		invoice.setPersistedChecksumHash(cursor.getString(10));
		invoice.setTableName(cursor.getString(11));
		
		// The stored account id is used as the key into CustomerAccounts.ITEM_MAP.
		invoice.setCustomerAccount(CustomerAccounts.ITEM_MAP.get(cursor.getInt(12)));
		
		List<InvoicePosition> pos = positionsDB.getAllInvoicePositions(invoice.getInvoiceNr());
		for(int i=0; i<pos.size(); i++) {
			invoice.getPositions().add(pos.get(i));
		}
		
		return invoice;
	}

	/**
	 * Rewrites every column of the row with this invoice number except hash, table name and
	 * customer account, which keep their stored values.
	 */
	public void updateInvoice(Invoice invoice) {
		long id = invoice.getInvoiceNr();
		ContentValues values = new ContentValues();
		values.put(InvoiceDatabaseHelper.COLUMN_ID, id);
		values.put(InvoiceDatabaseHelper.COLUMN_DATE, invoice.getDate().getTime());
		values.put(InvoiceDatabaseHelper.COLUMN_CUSTOMER_NAME, invoice.getCustomer().getName());
		values.put(InvoiceDatabaseHelper.COLUMN_CUSTOMER_ADDR, invoice.getCustomer().getAddress());
		values.put(InvoiceDatabaseHelper.COLUMN_CUSTOMER_EMAIL, invoice.getCustomer().getEmail());
		values.put(InvoiceDatabaseHelper.COLUMN_CHECKOUT_TYPE, invoice.getCheckoutType());
		values.put(InvoiceDatabaseHelper.COLUMN_CHECKOUT_STATUS, invoice.getCheckoutStatus());
		values.put(InvoiceDatabaseHelper.COLUMN_CHECKOUT_GIVEN_CASH, invoice.getGivenCash().toString());
		values.put(InvoiceDatabaseHelper.COLUMN_CHECKOUT_RETURNED_CASH, invoice.getReturnedCash().toString());
		values.put(InvoiceDatabaseHelper.COLUMN_SYNC, Boolean.toString(invoice.isSync()));
		
		
		
		
		database.update(InvoiceDatabaseHelper.TABLE_INVOICES, values,
				InvoiceDatabaseHelper.COLUMN_ID + " = " + id, null);
	}

	public void clearAllInvoices() {
		// Clears both tables: every invoice row, then every position row.
		database.delete(InvoiceDatabaseHelper.TABLE_INVOICES, null, null);
		positionsDB.deleteAllPositions();
	}

}
