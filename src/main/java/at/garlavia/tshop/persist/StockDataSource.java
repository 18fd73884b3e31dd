/*
 * Stores stock receipts in the "stock" table of the database shared through ProductDatabaseHelper
 * and turns rows back into Stock objects. open() must run before createStock, deleteStock or
 * getAllStocks, because until then the database field is null. Dates are written as text by
 * toString and parsed back in cursorToStock with the same pattern and locale. Quantity and cost
 * price travel as BigDecimal strings, so no precision is lost. close() closes the shared helper,
 * not a connection owned by this class.
 */
package at.garlavia.tshop.persist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import at.garlavia.tshop.log.CrashLog;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.Stock;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class StockDataSource {
	private SQLiteDatabase database;
	/**
	 * cursorToStock reads these columns by index, so their order here must stay in step with
	 * indices 0 to 5 there.
	 */
	private String[] allColumns = { "_id", "date", "productId", "supplier", "qty", "costprice" };

	private ProductDatabaseHelper dbHelper;

	public StockDataSource(Context context) {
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

	private String toString(Date date) {
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Model.getInstance().getSettings().getLocale());
		return sd.format(date);
	}

	public Stock createStock(Product p, String supplier, BigDecimal qty, BigDecimal costPrice) {
		ContentValues values = new ContentValues();
		values.put("date", toString(new GregorianCalendar().getTime()));
		values.put("productId", p.getId());
		values.put("supplier", supplier);
		values.put("qty", qty.toString());
		values.put("costprice", costPrice.toString());

		// The row is read back by its new id so the returned Stock carries the generated id and
		// the stored date. If insert fails it returns -1, the cursor comes back empty, and
		// cursorToStock catches the read error and returns null.
		long insertId = database.insert("stock", null, values);
		Cursor cursor = database.query("stock", allColumns, "_id = " + insertId, null, null, null, null);
		cursor.moveToFirst();
		Stock i = cursorToStock(cursor);
		cursor.close();
		return i;
	}

	public void deleteStock(Stock stock) {
		long id = stock.getId();
		System.out.println("Stock deleted with id: " + id);
		database.delete("stock", "_id = " + id, null);
	}

	public List<Stock> getAllStocks() {
		List<Stock> stock = new ArrayList<Stock>();

		Cursor cursor = database.query("stock", allColumns, null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Stock s = cursorToStock(cursor);
			stock.add(s);
			cursor.moveToNext();
		}
		cursor.close();
		return stock;
	}

	private Stock cursorToStock(Cursor cursor) {
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Model.getInstance().getSettings().getLocale());

		Stock stock = null;
		try {
			stock = new Stock(cursor.getLong(0), sd.parse(cursor.getString(1)), Model.getInstance().getProduct(cursor.getString(2)), cursor.getString(3), new BigDecimal(cursor.getString(4)), new BigDecimal(cursor.getString(5)));
		} catch (Exception e) {
			e.printStackTrace();
			CrashLog.getInstance().logException(e);
		}
		return stock;
	}
}
