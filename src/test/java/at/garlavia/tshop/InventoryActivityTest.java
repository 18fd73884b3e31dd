/*
 * Exercises the inventory screens with two products made in setUp: Apple a1 with a stock of 5 and
 * Bread b2 with a stock of 2. The inventory list opens the restock and archive screens. The
 * restock screen registers incoming stock for a product passed in the intent or one found by a
 * scanned code, and the archive lists the registered entries. storedQty reloads the products so
 * that stock checks are made after reloading.
 */
package at.garlavia.tshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.Stock;

@RunWith(RobolectricTestRunner.class)
public class InventoryActivityTest {

	/**
	 * The context that TestApp.open() returns, needed to reload products.
	 */
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		ctx = TestApp.open();
		Model m = Model.getInstance();
		// The sixth argument is the stock: 5 apples and 2 loaves of bread, the basis of the sums
		// checked below.
		m.createProduct("a1", "Apple", "", new BigDecimal("2.50"), new BigDecimal("1"), new BigDecimal("5"), null, null,
				"fruit", 0, "");
		m.createProduct("b2", "Bread", "", new BigDecimal("3"), new BigDecimal("1"), new BigDecimal("2"), null, null,
				"bakery", 0, "");
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private BigDecimal storedQty(String id) {
		// Reloads every product through the context before reading, so the stock checked is the
		// one loaded after registering.
		Model.getInstance().loadProducts(ctx);
		return Model.getInstance().getProduct(id).getStockQty();
	}

	@Test
	public void listsStockLowestFirstAndOpensRestockAndArchive() {
		Activity a = Robolectric.buildActivity(InventoryActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.inventory_list);
		// Both products are listed, and nothing filters them out.
		assertEquals(2, list.getAdapter().getCount());
		// The list is sorted by stock, lowest first, so bread with 2 comes before apple with 5.
		assertEquals("b2", ((Product) list.getAdapter().getItem(0)).getId());
		// Tapping a row restocks that row's product, which is passed as the productid extra.
		list.performItemClick(null, 0, 0);
		Intent restock = shadowOf(a).getNextStartedActivity();
		assertEquals(RestockActivity.class.getName(), restock.getComponent().getClassName());
		assertEquals("b2", restock.getStringExtra("productid"));
		a.findViewById(R.id.inventory_register_stock).performClick();
		Intent any = shadowOf(a).getNextStartedActivity();
		assertEquals(RestockActivity.class.getName(), any.getComponent().getClassName());
		// The general button opens the restock screen with no extras, so the product is chosen
		// there.
		assertNull(any.getExtras());
		a.findViewById(R.id.inventory_archive).performClick();
		assertEquals(RestockArchiveActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registersIncomingStockWithSupplierAndCost() {
		Intent i = new Intent(ctx, RestockActivity.class).putExtra("productid", "a1");
		Activity r = Robolectric.buildActivity(RestockActivity.class, i).setup().get();
		// A product passed in the intent hides the product search.
		assertEquals(View.GONE, r.findViewById(R.id.search_product_fragment).getVisibility());
		type(r, R.id.r_editQty, "3");
		type(r, R.id.r_editCostPrice, "0.80");
		type(r, R.id.r_editSupplier, "Farm Ltd");
		r.findViewById(R.id.register).performClick();
		assertTrue(r.isFinishing());
		List<Stock> stock = Model.getInstance().getStockEntries();
		assertEquals(1, stock.size());
		assertEquals("a1", stock.get(0).getProduct().getId());
		assertEquals("Farm Ltd", stock.get(0).getSupplier());
		assertEquals(0, new BigDecimal("0.80").compareTo(stock.get(0).getCostPrice()));
		// 5 in stock plus 3 registered gives 8.
		assertEquals(0, new BigDecimal("8").compareTo(storedQty("a1")));
	}

	@Test
	public void restockNeedsProductAndQuantityAndTakesScannedProduct() {
		Activity r = Robolectric.buildActivity(RestockActivity.class).setup().get();
		type(r, R.id.r_editQty, "4");
		type(r, R.id.r_editCostPrice, "1.5");
		r.findViewById(R.id.register).performClick();
		// With no product chosen, register neither finishes the screen nor stores anything.
		assertFalse(r.isFinishing());
		r.findViewById(R.id.btn_scan).performClick();
		Intent scan = shadowOf(r).getNextStartedActivityForResult().intent;
		// The scanner is answered with "b2 ", which has a trailing space, and the product is still
		// found as Bread.
		shadowOf(r).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "b2 "));
		assertEquals("Bread", ((TextView) r.findViewById(R.id.r_productName)).getText().toString());
		// A blank quantity is refused, and no stock entry is written.
		type(r, R.id.r_editQty, " ");
		r.findViewById(R.id.register).performClick();
		assertFalse(r.isFinishing());
		assertTrue(Model.getInstance().getStockEntries().isEmpty());
		type(r, R.id.r_editQty, "4");
		r.findViewById(R.id.register).performClick();
		assertTrue(r.isFinishing());
		// 2 in stock plus 4 gives 6.
		assertEquals(0, new BigDecimal("6").compareTo(storedQty("b2")));
	}

	@Test
	public void archiveListsRegisteredStock() {
		Model m = Model.getInstance();
		// Entries are registered straight on the model; the supplier comes before the quantity and
		// the cost.
		m.registerStock(m.getProduct("a1"), "Farm Ltd", new BigDecimal("3"), new BigDecimal("0.80"));
		m.registerStock(m.getProduct("b2"), "Bakery", new BigDecimal("1"), new BigDecimal("1.20"));
		Activity a = Robolectric.buildActivity(RestockArchiveActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		String rows = "";
		for (int i = 0; i < 2; i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows += ((TextView) row.findViewById(R.id.product)).getText() + "/"
					+ ((TextView) row.findViewById(R.id.supplier)).getText() + "/"
					+ ((TextView) row.findViewById(R.id.costprice)).getText() + ";";
		}
		// Each cost is followed by a space and more text, so the check matches "0.80 " rather than
		// the whole cell.
		assertTrue(rows, rows.contains("Apple/Farm Ltd/0.80 ") && rows.contains("Bread/Bakery/1.20 "));

		// the entry of a deleted product, bound to a row that showed another entry
		m.deleteProduct("a1");
		list = (ListView) Robolectric.buildActivity(RestockArchiveActivity.class).setup().get().findViewById(android.R.id.list);
		// After a1 is deleted, its entry has no product; gone is that entry's index, and the other
		// index holds the bread entry.
		int gone = ((Stock) list.getAdapter().getItem(0)).getProduct() == null ? 0 : 1;
		// The row is first built for the bread entry and then reused for the deleted product's
		// entry, so stale text from the reused row would show up here.
		View row = list.getAdapter().getView(gone, list.getAdapter().getView(1 - gone, null, list), list);
		// The name must be cleared to an empty string, not left as Bread.
		assertEquals("", ((TextView) row.findViewById(R.id.product)).getText().toString());
	}
}
