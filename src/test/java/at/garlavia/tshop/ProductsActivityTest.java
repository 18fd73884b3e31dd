/*
 * Exercises the product screens under Robolectric: the product list with its per-row item dialog,
 * search, the edit screen's validation and image, barcode scan and label, sharing, and CSV export
 * and import. setUp creates one tax, one discount and two products, Apple (a1, "fruit") and Bread
 * (b2, "bakery"), so each test starts from two rows. Tests act through menu clicks, the latest
 * dialog and started intents, and they check results through stored(), which reloads the model
 * from storage before the lookup. Background work is awaited either by idling the main looper
 * after clicks or with TestApp.waitFor on the activity's task status or on the product count.
 */
package at.garlavia.tshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;

import at.garlavia.tshop.model.InvoicePositionActive;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.ui.CartListAdapter;

@RunWith(RobolectricTestRunner.class)
public class ProductsActivityTest {

	private Context ctx;

	@Before
	public void setUp() throws Exception {
		ctx = TestApp.open();
		// Products are created with the first tax and the first discount, so both must exist
		// before add() runs.
		Model.getInstance().addTax("VAT", new BigDecimal("0.2"));
		Model.getInstance().addDiscount("none", BigDecimal.ZERO);
		add("a1", "Apple", "fruit");
		add("b2", "Bread", "bakery");
	}

	private static void add(String id, String title, String category) {
		Model m = Model.getInstance();
		// Both products get the image name img.png; only productAndCartRowsCloseTheirImageFiles
		// actually writes that file.
		m.createProduct(id, title, title + " descr", new BigDecimal("2.50"), new BigDecimal("1.00"), new BigDecimal("5"),
				m.getTaxes().get(0), m.getDiscounts().get(0), category, 0, "img.png");
	}

	/** The product as stored in products.db, read back through the model. */
	private Product stored(String id) {
		// Reloading first means the lookup sees what was saved, and a deleted id comes back as
		// null, which the delete tests rely on.
		Model.getInstance().loadProducts(ctx);
		return Model.getInstance().getProduct(id);
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.productsListView);
	}

	/** Taps the row of the given product and picks an entry of its item dialog. */
	private static void pick(Activity a, String title, int item) {
		ListView l = list(a);
		// Every row whose title matches is clicked; with unique titles that is one row, and the
		// dialog it opens is the latest one used below.
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			if (((Product) l.getAdapter().getItem(i)).getTitle().equals(title))
				l.performItemClick(null, i, i);
		}
		// In the tests below, entry 0 shares, 1 asks to delete, 2 edits, 3 shows and 4 writes a
		// barcode label.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// Idling runs anything the chosen entry posted before the caller checks the result.
		ShadowLooper.idleMainLooper();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** In the shown DirectoryChooserDialog: taps the named entry, or OK when name is null. */
	private static void choose(String name) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (name == null) {
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		} else {
			// The dialog's view is its entry list; entries are matched with equals against the
			// adapter items, so names must match as whole strings.
			ListView l = (ListView) shadowOf(d).getView();
			for (int i = 0; i < l.getAdapter().getCount(); i++) {
				if (name.equals(l.getAdapter().getItem(i)))
					l.performItemClick(null, i, i);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	private static Activity products() {
		return Robolectric.buildActivity(ProductsActivity.class).setup().get();
	}

	@Test
	public void listsAndSearchesProducts() {
		ActivityController<ProductsActivity> c = Robolectric.buildActivity(ProductsActivity.class).setup();
		assertEquals(2, list(c.get()).getAdapter().getCount());
		// The upper-case query still finds "Bread", so matching ignores case.
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "BREAD"));
		assertEquals(1, list(c.get()).getAdapter().getCount());
		assertEquals("b2", ((Product) list(c.get()).getAdapter().getItem(0)).getId());
	}

	@Test
	public void deletesProductAfterConfirm() {
		Activity a = products();
		// Entry 1 only opens a confirmation, and nothing is deleted until confirm() presses its
		// positive button.
		pick(a, "Apple", 1);
		confirm();
		assertNull(stored("a1"));
		assertNotNull(stored("b2"));
		assertEquals(1, list(a).getAdapter().getCount());
	}

	@Test
	public void editsProductFromList() {
		Activity a = products();
		pick(a, "Apple", 2);
		// The edit intent carries the id in the "productid" extra, and on that path the id field
		// comes up disabled.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals("a1", i.getStringExtra("productid"));
		EditProductActivity e = Robolectric.buildActivity(EditProductActivity.class, i).setup().get();
		assertFalse(e.productId.isEnabled());
		e.productName.setText("Green apple");
		e.price.setText("3.20");
		shadowOf(e).clickMenuItem(R.id.menu_finish);
		assertTrue(e.isFinishing());
		Product p = stored("a1");
		assertEquals("Green apple", p.getTitle());
		// compareTo ignores scale, so 3.2 stored as 3.20 or 3.200 both pass.
		assertEquals(0, new BigDecimal("3.20").compareTo(p.getPrice()));
	}

	@Test
	public void addsProductAndRefusesDuplicateIdOrEmptyPrice() {
		Activity a = products();
		shadowOf(a).clickMenuItem(R.id.menu_add_product);
		Intent i = shadowOf(a).getNextStartedActivity();
		// A new product starts the edit screen without extras, unlike the edit path above.
		assertNull(i.getExtras());
		EditProductActivity e = Robolectric.buildActivity(EditProductActivity.class, i).setup().get();
		e.productId.setText("a1");
		e.productName.setText("Cheese");
		e.price.setText("4");
		e.costPrice.setText("2");
		e.catPath.setText("dairy");
		shadowOf(e).clickMenuItem(R.id.menu_finish);
		// Reusing id a1 shows the duplicate-id message, and the screen stays open.
		assertEquals(e.getString(R.string.product_duplicate_product_id), e.errorMsg.getText().toString());
		assertFalse(e.isFinishing());
		e.productId.setText("c3");
		e.price.setText("");
		shadowOf(e).clickMenuItem(R.id.menu_finish);
		// An empty price gives the not-a-number message, and nothing is saved under c3 yet.
		assertEquals(e.getString(R.string.product_price_no_num), e.errorMsg.getText().toString());
		assertNull(stored("c3"));
		e.price.setText("4");
		shadowOf(e).clickMenuItem(R.id.menu_finish);
		assertTrue(e.isFinishing());
		Product p = stored("c3");
		assertEquals("Cheese", p.getTitle());
		assertEquals("dairy", p.getCategory());
		// No stock quantity was entered, and the saved product still has 100.
		assertEquals(0, new BigDecimal("100").compareTo(p.getStockQty()));
	}

	@Test
	public void showsProduct() {
		Activity a = products();
		pick(a, "Bread", 3);
		Intent i = shadowOf(a).getNextStartedActivity();
		Activity s = Robolectric.buildActivity(ShowProductActivity.class, i).setup().get();
		assertEquals("Bread", ((TextView) s.findViewById(R.id.productTitle)).getText().toString());
		// The 0.2 tax rate is shown as a percentage, so the text must contain "20.0".
		assertTrue(((TextView) s.findViewById(R.id.tax)).getText().toString().contains("20.0"));
	}

	@Test
	public void deletesAllProductsAfterConfirm() {
		Activity a = products();
		shadowOf(a).clickMenuItem(R.id.menu_delete_all);
		// The delete-all item only asks; the confirmation empties the model, the storage and the
		// list together.
		confirm();
		assertTrue(Model.getInstance().getProducts().isEmpty());
		assertNull(stored("b2"));
		assertEquals(0, list(a).getAdapter().getCount());
	}

	@Test
	public void picksStoresAndRemovesProductImage() {
		Intent edit = new Intent(ctx, EditProductActivity.class).putExtra("productid", "a1");
		EditProductActivity e = Robolectric.buildActivity(EditProductActivity.class, edit).setup().get();
		e.findViewById(R.id.product_image).performClick();
		Intent pickIntent = shadowOf(e).getNextStartedActivityForResult().intent;
		// The started intent is a wrapper whose EXTRA_INTENT is the ACTION_PICK request.
		assertEquals(Intent.ACTION_PICK, ((Intent) pickIntent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		Uri picked = Uri.parse("content://media/external/images/media/photo.png");
		// The shadow decoder reports 1024x600 for the picked URI; the saved copy is 512x300, half
		// on each side, and is named after the URI's last segment.
		ShadowBitmapFactory.provideWidthAndHeightHints(picked, 1024, 600);
		shadowOf(e).receiveResult(pickIntent, Activity.RESULT_OK, new Intent().setData(picked));
		Bitmap saved = BitmapFactory.decodeFile(new File(ctx.getFilesDir(), "photo.png").getPath());
		assertEquals(512, saved.getWidth());
		assertEquals(300, saved.getHeight());
		shadowOf(e).clickMenuItem(R.id.menu_finish);
		// Finishing the edit writes the new image name to storage.
		assertEquals("photo.png", stored("a1").getImageFileName());

		e = Robolectric.buildActivity(EditProductActivity.class, edit).setup().get();
		// A second edit screen on the same product clears the image with the trash button, and
		// finishing stores an empty name.
		e.findViewById(R.id.trash_product_image).performClick();
		shadowOf(e).clickMenuItem(R.id.menu_finish);
		assertEquals("", stored("a1").getImageFileName());
	}

	@Test
	public void productAndCartRowsCloseTheirImageFiles() throws Exception {
		// A one-byte img.png gives each row a file to open.
		Files.write(new File(ctx.getFilesDir(), "img.png").toPath(), new byte[] { 1 });
		ListView l = list(products());
		ArrayList<InvoicePositionActive> cart = new ArrayList<>();
		cart.add(new InvoicePositionActive(Model.getInstance().getProduct("a1"), BigDecimal.ONE, false));
		CartListAdapter c = new CartListAdapter(ctx, cart);
		// /proc/self/fd lists this process's open descriptors on Linux, so comparing its length
		// before and after 200 getView calls shows whether rows leave image files open; one leak
		// per row would add about 200.
		int before = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 100; i++) {
			l.getAdapter().getView(0, null, l);
			c.getView(0, null, l);
		}
		// The margin of 50 allows for unrelated descriptors while still catching a leak per row.
		assertTrue(new File("/proc/self/fd").list().length < before + 50);
	}

	@Test
	public void scanFillsProductId() {
		EditProductActivity e = Robolectric.buildActivity(EditProductActivity.class).setup().get();
		e.findViewById(R.id.scanButton).performClick();
		Intent scan = shadowOf(e).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		// The returned SCAN_RESULT has spaces on both sides, which must be trimmed before it fills
		// the id field.
		shadowOf(e).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", " 4006381333931 "));
		assertEquals("4006381333931", e.productId.getText().toString());
	}

	@Test
	public void createsBarcodeLabelPng() throws Exception {
		File dir = new File(ctx.getCacheDir(), "labels");
		dir.mkdirs();
		// Labels go to the configured files location, so here it points at a cache subfolder
		// created just above.
		Model.getInstance().getSettings().setFileslocation(dir.getPath());
		Activity a = products();
		pick(a, "Apple", 4);
		File png = new File(dir, "Apple.png");
		Bitmap label = BitmapFactory.decodeFile(png.getPath());
		// Apple's label is a 600x200 PNG named after the title, and the activity then opens it
		// with ACTION_VIEW on its file URI.
		assertEquals(600, label.getWidth());
		assertEquals(200, label.getHeight());
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(png), view.getData());
	}

	@Test
	public void sharesProduct() {
		Activity a = products();
		pick(a, "Bread", 0);
		// Entry 0 starts a wrapper intent whose EXTRA_INTENT is the ACTION_SEND share.
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Bread", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Bread descr"));
		// The image is shared as a content URI under the app's file provider authority rather than
		// as a file URI.
		assertEquals(Uri.parse("content://at.garlavia.tshop.fileprovider/files/img.png"),
				send.getParcelableExtra(Intent.EXTRA_STREAM));
		// With the image name cleared, sharing Apple must still produce a send intent with its
		// title as the subject.
		Model.getInstance().getProduct("a1").setImageFileName("");
		pick(a, "Apple", 0);
		send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Apple", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void csvExportAndImportLockedOpenTheStore() {
		Activity a = products();
		for (int item : new int[] { R.id.menu_export_csv, R.id.menu_import_csv }) {
			// Without the CSV feature, both menu items start the in-app store instead of a
			// chooser.
			shadowOf(a).clickMenuItem(item);
			assertEquals(InAppStoreActivity.class.getName(),
					shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void exportsCsvAndImportsItBack() throws Exception {
		// The CSV feature unlocks export and import, which otherwise open the store, as the
		// previous test shows.
		Model.getInstance().getSettings().setCSVFeature(true);
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		// A description holding the separator, a line break and double quotes checks that export
		// quoting and import parsing give it back unchanged.
		String descr = "Meat; cheese\nand \"sauce\"";
		Model.getInstance().getProduct("a1").setDescr(descr);
		ProductsActivity a = Robolectric.buildActivity(ProductsActivity.class).setup().get();
		shadowOf(a).clickMenuItem(R.id.menu_export_csv);
		// OK accepts the directory the chooser shows, and the file is then expected in external
		// storage.
		choose(null);
		// Export runs as the activity's AsyncTask, so the file is read only once that task is
		// FINISHED.
		TestApp.waitFor(() -> a.task.getStatus() == AsyncTask.Status.FINISHED);
		String csv = new String(Files.readAllBytes(new File(dir, "products.csv").toPath()));
		// The file opens with a "sep=;" line, and every field, header included, is double-quoted
		// and separated by ';'.
		assertTrue(csv.startsWith("sep=;\n\"id\";\"title\";\"description\";\"price\""));
		// The expected row fixes the exact text and number formats the exporter writes for Bread.
		assertTrue(csv, csv.contains("\n\"b2\";\"Bread\";\"Bread descr\";\"2.500\";\"1.00\";\"1\";\"5.00\";\"1\";\"bakery\";\"0\";\"img.png\"\n"));

		// Products are removed before the import, so both rows that come back must come from the
		// file.
		Model.getInstance().deleteAllProducts();
		shadowOf(a).clickMenuItem(R.id.menu_import_csv);
		choose("products.csv");
		TestApp.waitFor(() -> a.task.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(2, list(a).getAdapter().getCount());
		Product p = stored("b2");
		assertEquals("Bread", p.getTitle());
		assertEquals("bakery", p.getCategory());
		assertEquals(0, new BigDecimal("2.50").compareTo(p.getPrice()));
		assertEquals("img.png", p.getImageFileName());
		assertEquals(descr, stored("a1").getDescr());

		// the same file picked through the system picker, as a content URI
		Model.getInstance().deleteAllProducts();
		Uri picked = Uri.parse("content://downloads/products.csv");
		// The content-resolver shadow serves the exported text for this URI, and onActivityResult
		// is called directly, as the picker's reply would be.
		shadowOf(ctx.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(csv.getBytes()));
		a.onActivityResult(ProductsActivity.IMPORT_DATA, Activity.RESULT_OK, new Intent().setData(picked));
		TestApp.waitFor(() -> a.task.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals("Bread", stored("b2").getTitle());
	}

	@Test
	public void importsEtsyListing() throws Exception {
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		try (FileWriter w = new FileWriter(new File(dir, "etsy.csv"))) {
			// A "sep=," line is followed by one listing whose quoted "kitchen,gift" field must
			// stay a single field.
			w.write("sep=,\nMug,Blue mug,12.5,x,3,\"kitchen,gift\",y,mug.png\n");
		}
		Activity a = products();
		shadowOf(a).clickMenuItem(R.id.menu_import_etsy);
		choose("etsy.csv");
		// The two products from setUp plus the mug make three, which signals that the import has
		// finished.
		TestApp.waitFor(() -> Model.getInstance().getProducts().size() == 3);
		Product mug = null;
		for (Product p : Model.getInstance().getProducts())
			if ("Mug".equals(p.getTitle()))
				mug = p;
		// Only the first tag becomes the category; the checked values come from the 1st, 3rd, 5th,
		// 6th and 8th fields.
		assertEquals("kitchen", mug.getCategory());
		assertEquals(0, new BigDecimal("12.5").compareTo(mug.getPrice()));
		assertEquals(0, new BigDecimal("3").compareTo(mug.getStockQty()));
		assertEquals("mug.png", mug.getImageFileName());
	}
}
