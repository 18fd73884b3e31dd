/*
 * Stores invoice positions in the invoicepositions table, keyed by invoice number, and turns rows
 * back into InvoicePositionFinished objects. Each row's product id is resolved against the Model's
 * product map. When the id is the custom one or is no longer in the map, a placeholder Product is
 * built from the stored title. InvoiceDataSource calls getAllInvoicePositions for each invoice it
 * loads and deleteAllPositions when clearing, so this source must be open before those calls.
 * Amounts are saved as BigDecimal text and parsed back the same way.
 */
package at.garlavia.tshop.persist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import at.garlavia.tshop.model.InvoicePosition;
import at.garlavia.tshop.model.InvoicePositionFinished;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InvoicePositionDataSource {

	private SQLiteDatabase database;
	private InvoicePositionDatabaseHelper dbHelper;
	/**
	 * cursorToInvoicePosition reads by these indices; the invoice column at index 1 is not read
	 * back.
	 */
	private String[] allColumns = { "_id",
			"invoice",
			"product",
			"qty",
			"discount",
			"subtotal",
			"tax",
			"total", 
			"cost", 
			"postitle",
			"ordercomment",
			"taxident",
			"productattr"};

	private HashMap<String, Product> products;

	public InvoicePositionDataSource(Context context) {
		dbHelper = InvoicePositionDatabaseHelper.getInstance(context);
		// The Model's live product map, which loadProducts refills in place. Products not in it
		// take the fallback path in cursorToInvoicePosition.
		products = Model.getInstance().getAllProductsAsDictionary();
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
	 * endTransaction commits only if setTransactionSuccessful ran after beginTransaction, and
	 * otherwise rolls back; unlike in InvoiceDataSource, an SQLException reaches the caller here.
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
	 * Returns null for a null position. Otherwise it writes the row under invoiceNr and reads it
	 * back, so the result carries the new _id. The position needs a product and non-null amounts,
	 * because each amount is converted with toString.
	 */
	public InvoicePosition createInvoicePosition(long invoiceNr,
			InvoicePosition pos) {
		if(pos == null) return null;
		
		ContentValues values = new ContentValues();
		values.put("invoice", invoiceNr);
		values.put("product", pos
				.getProduct().getId());
		values.put("qty", pos.getQty()
				.toString());
		values.put("discount", pos
				.getDiscount().toString());
		values.put("subtotal", pos
				.getSubtotal().toString());
		values.put("tax", pos.getTax()
				.toString());
		values.put("total", pos
				.getTotal().toString());
		values.put("cost", pos
				.getCostPrice().toString());
		values.put("postitle", pos.getPosTitle());
		values.put("ordercomment", pos.getOrderComment());
		values.put("taxident", pos.getTaxIdent());
		// The product's attribute is saved with the position and comes back as attr.
		values.put("productattr", pos.getProduct().getAttribute());
		
		long insertId = database.insert(
				"invoicepositions", null, values);
		Cursor cursor = database.query(
				"invoicepositions", allColumns,
				"_id = " + insertId,
				null, null, null, null);
		cursor.moveToFirst();
		InvoicePosition newInvoiceP = cursorToInvoicePosition(cursor);
		cursor.close();
		return newInvoiceP;
	}

	public void deleteInvoicePositions(long invoiceNr) {
		// Deletes every position of one invoice.
		database.delete(
				"invoicepositions",
				"invoice = " + invoiceNr,
				null);
	}

	public List<InvoicePosition> getAllInvoicePositions(long invoiceNr) {
		List<InvoicePosition> invoicePositions = new ArrayList<InvoicePosition>();

		Cursor cursor = database.query(
				"invoicepositions", allColumns,
				"invoice = '" + invoiceNr + "'", null, null,
				null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			InvoicePosition invoicePos = cursorToInvoicePosition(cursor);
			invoicePositions.add(invoicePos);
			cursor.moveToNext();
		}
		cursor.close();
		return invoicePositions;
	}

	/**
	 * The cursor must be on a row; column 12 is read with getInt and boxed into an Integer.
	 */
	private InvoicePosition cursorToInvoicePosition(Cursor cursor) {
		long posId = cursor.getLong(0);
		String productID = cursor.getString(2);
		BigDecimal qty = new BigDecimal(cursor.getString(3));
		BigDecimal discount = new BigDecimal(cursor.getString(4));
		BigDecimal subtotal = new BigDecimal(cursor.getString(5));
		BigDecimal tax = new BigDecimal(cursor.getString(6));
		BigDecimal total = new BigDecimal(cursor.getString(7));
		BigDecimal cost = new BigDecimal(cursor.getString(8));
		String posTitle = cursor.getString(9);
		String orderComment = cursor.getString(10);
		String taxIdent = cursor.getString(11);
		Integer attr = cursor.getInt(12);
		
		Product p = null;
		// Custom products are never looked up in the map; they are rebuilt from the position
		// title.
		if(productID.equals(Product.CUSTOM_PRODUCT_ID)) {
			p = new Product();
			p.setId(Product.CUSTOM_PRODUCT_ID);
			p.setTitle(posTitle);
		} else {
			p = products.get(productID);
			/*
			 * if the product is null (for example deleted but
			 * still existing in the invoice) create a default
			 * product, we need this data.
			 */
			if(p == null) {
				p = new Product();
				p.setId(productID);
				p.setTitle(posTitle);
			}
		}
		
		return new InvoicePositionFinished(
				posId, p,
					qty, subtotal, total, tax, discount, cost, posTitle, orderComment, taxIdent, attr);
	}

	/**
	 * Removes every row of the table, whatever invoice it belongs to.
	 */
	public void deleteAllPositions() {
		database.delete("invoicepositions",
				null, null);
	}

}
