/*
 * Maps Product objects to rows of the products table in the shared products database and back. A
 * product's string id is stored in and matched against the barcode column, not _id. BigDecimal
 * amounts are written as their toString text and parsed back in cursorToProduct. Tax and discount
 * are stored only as ids and resolved on read through Model's dictionaries. open must be called
 * first; single writes, the two bulk methods and the caller-driven transaction trio all go through
 * the same SQLiteDatabase.
 */
package at.garlavia.tshop.persist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import at.garlavia.tshop.log.CrashLog;
import at.garlavia.tshop.model.Discount;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.Tax;

import java.math.BigDecimal;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ProductDataSource {

  // Database fields
  private SQLiteDatabase database;
  private ProductDatabaseHelper dbHelper;
  /**
   * cursorToProduct reads by position, so indices 0 to 11 follow this order; index 0 (_id) is
   * fetched but never read.
   */
  private String[] allColumns = { ProductDatabaseHelper.COLUMN_ID,
      ProductDatabaseHelper.COLUMN_TITLE,
      ProductDatabaseHelper.COLUMN_DESCRIPTION,
      ProductDatabaseHelper.COLUMN_PRICE,
      ProductDatabaseHelper.COLUMN_COST_PRICE,
      ProductDatabaseHelper.COLUMN_TAX,
      ProductDatabaseHelper.COLUMN_DISCOUNT,
      ProductDatabaseHelper.COLUMN_STOCKQTY,
      ProductDatabaseHelper.COLUMN_CATEGORY,
      ProductDatabaseHelper.COLUMN_BARCODE,
      ProductDatabaseHelper.COLUMN_ATTRIBUTE,
      ProductDatabaseHelper.COLUMN_IMAGE_NAME
       };

  public ProductDataSource(Context context) {
    dbHelper = ProductDatabaseHelper.getInstance(context);
  }

  public void open() throws SQLException {
    database = dbHelper.getWritableDatabase();
  }

  public boolean isOpen() {
    return (database != null ? database.isOpen() : false);
  }

  /**
   * Closes the helper singleton shared with PaymentMethodDataSource, so that source's database
   * closes as well.
   */
  public void close() {
    dbHelper.close();
  }
  
  /**
   * These three wrap SQLiteDatabase transactions for callers. setTransactionSuccessful must come
   * before endTransaction, or the work between them is rolled back.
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
   * In this double overload, amounts go in as doubles rather than BigDecimal text. The row is read
   * back by barcode, so if earlier rows share the same barcode, the result is whichever matching
   * row the query returns first.
   */
  public Product createProduct(String _id, String title, String descr, double price, double costPrice, long taxid, long discountid, double qty,
      String cat, int attr, String imgname) {
    ContentValues values = new ContentValues();
    values.put(ProductDatabaseHelper.COLUMN_BARCODE, _id);
    values.put(ProductDatabaseHelper.COLUMN_TITLE, title);
    values.put(ProductDatabaseHelper.COLUMN_DESCRIPTION, descr);
    values.put(ProductDatabaseHelper.COLUMN_PRICE, price);
    values.put(ProductDatabaseHelper.COLUMN_COST_PRICE, costPrice);
    values.put(ProductDatabaseHelper.COLUMN_TAX, taxid);
    values.put(ProductDatabaseHelper.COLUMN_DISCOUNT, discountid);
    values.put(ProductDatabaseHelper.COLUMN_STOCKQTY, qty);
    values.put(ProductDatabaseHelper.COLUMN_CATEGORY, cat);
    values.put(ProductDatabaseHelper.COLUMN_ATTRIBUTE, attr);
    values.put(ProductDatabaseHelper.COLUMN_IMAGE_NAME, imgname);
    database.insert(ProductDatabaseHelper.TABLE_PRODUCTS, null, values);
    Cursor cursor = database.query(ProductDatabaseHelper.TABLE_PRODUCTS,
        allColumns, ProductDatabaseHelper.COLUMN_BARCODE + " = ?", new String[] { String.valueOf(_id) },
        null, null, null);
    cursor.moveToFirst();
    Product newproduct = cursorToProduct(cursor);
    cursor.close();
    
    return newproduct;
  }
  
  public boolean bulkCreateProducts(List<Product> products) {
   
      String sql = "INSERT INTO " + ProductDatabaseHelper.TABLE_PRODUCTS + " (" + 
        ProductDatabaseHelper.COLUMN_BARCODE + ", " + 
        ProductDatabaseHelper.COLUMN_TITLE + ", " + 
        ProductDatabaseHelper.COLUMN_DESCRIPTION + ", " + 
        ProductDatabaseHelper.COLUMN_PRICE + ", " + 
        ProductDatabaseHelper.COLUMN_COST_PRICE + ", " + 
        ProductDatabaseHelper.COLUMN_TAX + ", " + 
        ProductDatabaseHelper.COLUMN_DISCOUNT + ", " + 
        ProductDatabaseHelper.COLUMN_STOCKQTY + ", " + 
        ProductDatabaseHelper.COLUMN_CATEGORY + ", " + 
        ProductDatabaseHelper.COLUMN_ATTRIBUTE + ", " + 
        ProductDatabaseHelper.COLUMN_IMAGE_NAME + 
        ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
      
      // All inserts share one transaction and one compiled statement. If any row throws,
      // setTransactionSuccessful is skipped, endTransaction rolls every insert back and the
      // exception propagates, so true is returned only after all rows are written.
      database.beginTransaction();
      SQLiteStatement stmt = database.compileStatement(sql);
      try {
      for (int i = 0; i < products.size(); i++) {
        stmt.bindString(1, products.get(i).getId());
        stmt.bindString(2, products.get(i).getTitle());
        stmt.bindString(3, products.get(i).getDescr());
        // Amounts are bound as text, the same form the BigDecimal createProduct writes.
        stmt.bindString(4, products.get(i).getPrice().toString());
        stmt.bindString(5, products.get(i).getCost_price().toString());
        stmt.bindLong(6, products.get(i).getTax().getId());
        stmt.bindLong(7, products.get(i).getDiscount().getId());
        stmt.bindString(8, products.get(i).getStockQty().toString());
        stmt.bindString(9, products.get(i).getCategory());
        stmt.bindLong(10, products.get(i).getAttribute());
        stmt.bindString(11, products.get(i).getImageFileName());
        stmt.execute();
        // Resets the bindings before the next product reuses the statement.
        stmt.clearBindings();
      }
      database.setTransactionSuccessful();
      } finally {
      stmt.close();
      database.endTransaction(); 
      }
      
      return true;
 }
  
  public boolean bulkDeleteProducts (List<Product> products) {
    
    String sql = "DELETE FROM " + ProductDatabaseHelper.TABLE_PRODUCTS 
      + " WHERE " + ProductDatabaseHelper.COLUMN_BARCODE + " = ?";
    
    // Follows the same pattern as bulkCreateProducts: one transaction, so either all deletes are
    // kept or none are. A product whose id matches no row simply deletes nothing.
    database.beginTransaction();
    SQLiteStatement stmt = database.compileStatement(sql);
    try {
    for (Product p : products) {
      stmt.bindString(1, p.getId());
      stmt.execute();
      stmt.clearBindings();
    }
    
    database.setTransactionSuccessful();
    } finally {
    stmt.close();
    database.endTransaction();
    }
    return true;
  }

  /**
   * This BigDecimal overload writes each amount through toString; for example, a price of 2.50
   * goes in as the text "2.50", which cursorToProduct later parses with new BigDecimal.
   */
  public Product createProduct(String barcode, String title, String descr, BigDecimal price, BigDecimal costPrice, long taxid, long discountid, BigDecimal qty,
      String cat, int attr, String imgname) {
    ContentValues values = new ContentValues();
    values.put(ProductDatabaseHelper.COLUMN_BARCODE, barcode);
    values.put(ProductDatabaseHelper.COLUMN_TITLE, title);
    values.put(ProductDatabaseHelper.COLUMN_DESCRIPTION, descr);
    values.put(ProductDatabaseHelper.COLUMN_PRICE, price.toString());
    values.put(ProductDatabaseHelper.COLUMN_COST_PRICE, costPrice.toString());
    values.put(ProductDatabaseHelper.COLUMN_TAX, taxid);
    values.put(ProductDatabaseHelper.COLUMN_DISCOUNT, discountid);
    values.put(ProductDatabaseHelper.COLUMN_STOCKQTY, qty.toString());
    values.put(ProductDatabaseHelper.COLUMN_CATEGORY, cat);
    values.put(ProductDatabaseHelper.COLUMN_ATTRIBUTE, attr);
    values.put(ProductDatabaseHelper.COLUMN_IMAGE_NAME, imgname);

    database.insert(ProductDatabaseHelper.TABLE_PRODUCTS, null, values);
    
    Cursor cursor = database.query(ProductDatabaseHelper.TABLE_PRODUCTS,
        allColumns, ProductDatabaseHelper.COLUMN_BARCODE + " = ?", new String[] { String.valueOf(barcode) },
        null, null, null);
    cursor.moveToFirst();
    Product newproduct = cursorToProduct(cursor);
    cursor.close();
    return newproduct;
  }

  public void deleteProduct(Product product) {
    
    try {
    
      String id = product.getId();
      
      // Failures are logged to CrashLog and swallowed, so the caller gets no signal when nothing
      // was deleted.
      database.delete(ProductDatabaseHelper.TABLE_PRODUCTS,
        ProductDatabaseHelper.COLUMN_BARCODE + " = ?", new String[] { String.valueOf(id) });
     
    } catch (Exception e) {
      
      CrashLog.getInstance().logException(e);
    }
    
  }

  /**
   * Fills the caller's collections instead of returning new ones. Products are keyed by id, so two
   * rows with the same barcode leave only the later one, and categories collects each distinct
   * category once. On an exception, the maps keep whatever was added before it.
   */
  public void getAllProducts(Set<String> categories, HashMap<String,Product> products) {
    try {
  
      Cursor cursor = database.query(ProductDatabaseHelper.TABLE_PRODUCTS,
          allColumns, null, null, null, null, null);
  
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        Product product = cursorToProduct(cursor);
        products.put(product.getId(), product);
        categories.add(product.getCategory());
        cursor.moveToNext();
      }
      cursor.close();
    
    } catch (Exception e) {
      e.printStackTrace();
      
      CrashLog.getInstance().logException(e);
    }
  }
  
  /**
   * Matches on the product's current id and writes that same id back to barcode, so this cannot
   * change a product's id; every other column is overwritten.
   */
  public void updateProduct(Product product) {
    
    String id = product.getId();
    ContentValues values = new ContentValues();
    values.put(ProductDatabaseHelper.COLUMN_BARCODE, id + "");
    values.put(ProductDatabaseHelper.COLUMN_TITLE, product.getTitle());
    values.put(ProductDatabaseHelper.COLUMN_DESCRIPTION, product.getDescr());
    values.put(ProductDatabaseHelper.COLUMN_PRICE, product.getPrice().toString());
    values.put(ProductDatabaseHelper.COLUMN_COST_PRICE, product.getCost_price().toString());
    values.put(ProductDatabaseHelper.COLUMN_TAX, product.getTax().getId());
    values.put(ProductDatabaseHelper.COLUMN_DISCOUNT, product.getDiscount().getId());
    values.put(ProductDatabaseHelper.COLUMN_STOCKQTY, product.getStockQty().toString());
    values.put(ProductDatabaseHelper.COLUMN_CATEGORY, product.getCategory());
    values.put(ProductDatabaseHelper.COLUMN_ATTRIBUTE, product.getAttribute());
    values.put(ProductDatabaseHelper.COLUMN_IMAGE_NAME, product.getImageFileName());

    database.update(ProductDatabaseHelper.TABLE_PRODUCTS, values, ProductDatabaseHelper.COLUMN_BARCODE + " = ?", new String[] { String.valueOf(id) });
  }
  
  /**
   * Touches only stockqty and leaves the other columns as stored.
   */
  public void updateStock(Product product) {
   
    String id = product.getId();
    ContentValues values = new ContentValues();
    values.put(ProductDatabaseHelper.COLUMN_STOCKQTY, product.getStockQty().toString());

    database.update(ProductDatabaseHelper.TABLE_PRODUCTS, values, ProductDatabaseHelper.COLUMN_BARCODE + " = ?", new String[] { String.valueOf(id) });

  }

  private Product cursorToProduct(Cursor cursor) {
    
    // Both dictionaries are fetched again for every row converted, including each row in
    // getAllProducts.
    Dictionary<Long,Tax> taxes = Model.getInstance().getAllTaxesAsDictionary();
    Dictionary<Long,Discount> discounts = Model.getInstance().getAllDiscountsAsDictionary();
    Product product = new Product();
    product.setTitle(cursor.getString(1));
    product.setDescr(cursor.getString(2));
    try {
      // Unparsable price text falls back to zero after logging; for example, "abc" gives
      // BigDecimal.ZERO while "2.50" gives 2.50.
      product.setPrice(new BigDecimal(cursor.getString(3)));
    } catch (NumberFormatException e) {
      e.printStackTrace();
      CrashLog.getInstance().logException(e);
      product.setPrice(BigDecimal.ZERO);
    }
    try {
      
      product.setCost_price(new BigDecimal(cursor.getString(4)));
    } catch (NumberFormatException e) {
      e.printStackTrace();
      
      CrashLog.getInstance().logException(e);
      product.setCost_price(BigDecimal.ZERO);
    }
    try {
      // The int column is widened to long to match the dictionary's Long keys; an id with no entry
      // yields a null tax.
      product.setTax(taxes.get((long)cursor.getInt(5)));
    } catch (NumberFormatException e) {
      e.printStackTrace();
      
      CrashLog.getInstance().logException(e);
      product.setTax(taxes.get(BigDecimal.ZERO));
    }
    try {
      product.setDiscount(discounts.get((long)cursor.getInt(6)));
    } catch (NumberFormatException e) {
      e.printStackTrace();
      
      CrashLog.getInstance().logException(e);
      product.setDiscount(discounts.get(taxes.get(BigDecimal.ZERO)));
    }
    try {
      product.setStockQty(new BigDecimal(cursor.getString(7)));
    } catch (NumberFormatException e) {
      e.printStackTrace();
      
      CrashLog.getInstance().logException(e);
      product.setStockQty(BigDecimal.ZERO);
    }
    product.setCategory(cursor.getString(8));
    // The product's id comes from the barcode column, mirroring how every write matches on
    // barcode.
    product.setId(cursor.getString(9));
    try {
      product.setAttribute(cursor.getInt(10));
    } catch (NumberFormatException e) {
      e.printStackTrace();
      
      CrashLog.getInstance().logException(e);
      product.setAttribute(0);
    }
    // Any failure reading the image name is ignored, and the field is left unset.
    try {
      product.setImageFileName(cursor.getString(11));
    } catch (Exception e) {
      
    }
    return product;
  }
  
  public void deleteAll() {
    // Drops and recreates the products table through the helper, removing every product; the other
    // tables in products.db are untouched.
    dbHelper.deleteAll(database);
  }
}
