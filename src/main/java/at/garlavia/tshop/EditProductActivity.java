/*
 * Lets the user create a new product or edit an existing one through a form, then saves it through
 * the shared Model and its ProductDataSource. onCreate wires the views, fills the tax and discount
 * spinners, and either loads the product named by the "productid" intent extra into the form or
 * prefills a new random id. The field p is shared state: null means the form creates a product,
 * non-null means it updates that object in place. Barcode scans and picked images come back
 * through onActivityResult and only change form fields, p's image name and a PNG in the app's
 * files directory. Nothing is stored until the finish menu item runs saveNewProduct or
 * saveProduct, and the activity closes only if that returns true.
 */
package at.garlavia.tshop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import at.garlavia.tshop.model.Discount;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.StockCategory;
import at.garlavia.tshop.model.Tax;
import at.garlavia.tshop.persist.ProductDataSource;
import at.garlavia.tshop.scan.IntentIntegrator;
import at.garlavia.tshop.scan.IntentResult;

import com.dynatrace.android.callback.Callback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.UUID;

public class EditProductActivity extends Activity {

	EditText productId;
	EditText productName;
	EditText descr;
	EditText price;
	EditText costPrice;
	EditText qty;
	Spinner tax;
	Spinner discount;
	AutoCompleteTextView catPath;
	TextView errorMsg;
	private ProductDataSource ds;
	/**
	 * Request code for the image picker, so onActivityResult can tell its result apart from the
	 * barcode scanner's IntentIntegrator.REQUEST_CODE.
	 */
	private final int REQ_CODE_PICK_IMAGE = 6543;
	StockCategory actualCategory = Model.getInstance().getRootCategory();
	/**
	 * Null while creating a product; set in onCreate when the extras name an existing product, and
	 * then picks the update path on save and locks the id field and scan button.
	 */
	private Product p = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Callback.onCreate(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_product);
		Utils.setTitle(this);

		// The product data source is read from the Model on the next line, so the databases must
		// be opened first when the activity starts before anything else has opened them.
		if (!Model.isDBReady())
			Model.openDatabases(this);
		ds = Model.getInstance().getProductDatabase();

		errorMsg = (TextView) findViewById(R.id.errorMsg);

		catPath = (AutoCompleteTextView) findViewById(R.id.category);
		if (catPath != null) {
			// The dropdown offers every existing category as a suggestion, but any typed text is
			// accepted and saved as the category.
			catPath.setAdapter(new ArrayAdapter<>(this,
					android.R.layout.simple_dropdown_item_1line, Model
							.getInstance().getAllCategories()));
		}
		productName = (EditText) findViewById(R.id.r_productName);
		final ImageButton productImage = (ImageButton) findViewById(R.id.product_image);
		productImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Callback.onClick_ENTER(arg0);
				// ACTION_PICK with an image MIME type, wrapped in a chooser, returns a content Uri
				// that onActivityResult reads under REQ_CODE_PICK_IMAGE.
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_PICK);
				startActivityForResult(Intent.createChooser(intent,
						"Select Picture"), REQ_CODE_PICK_IMAGE);
				Callback.onClick_EXIT();
			}
		});

		ImageButton trashProductImage = (ImageButton) findViewById(R.id.trash_product_image);

		trashProductImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Callback.onClick_ENTER(arg0);
				// Only acts when editing an existing product; it clears p's image name and the
				// name field at once, so a later saveProduct sees a blank field and keeps the null
				// name.
				if (p != null) {
					p.setImageFileName(null);
					((EditText) findViewById(R.id.r_productImage)).setText("");
					productImage.setImageBitmap(BitmapFactory.decodeResource(
							getResources(),
							android.R.drawable.ic_menu_gallery));
				}
				Callback.onClick_EXIT();
			}
		});

		productId = (EditText) findViewById(R.id.productId);
		descr = (EditText) findViewById(R.id.decription);
		price = (EditText) findViewById(R.id.position_price);
		costPrice = (EditText) findViewById(R.id.costPrice);
		qty = (EditText) findViewById(R.id.stockQty);
		tax = (Spinner) findViewById(R.id.taxSpinner);
		discount = (Spinner) findViewById(R.id.discountSpinner);

		// Must run before fillProductData, because that method selects spinner rows by index and
		// those indexes refer to these adapters.
		fillSpinner();
		// enable attribute checkboxes for pro version
		if (Model.getInstance().getSettings().isProVersion()) {
			LinearLayout l = (LinearLayout) findViewById(R.id.attributeLayout);
			for (int i = 0; i < l.getChildCount(); i++) {
				l.getChildAt(i).setEnabled(true);
			}
		}

		Bundle bundle = getIntent().getExtras();
		// With extras present but an empty id, p stays null and no id is generated, so the form
		// saves as a new product with whatever id the user enters.
		if (bundle != null) {
			String productid = bundle.getString("productid");
			if (!productid.equals("")) {
				p = Model.getInstance().getProduct(productid);
				if (p != null) {
					fillProductData(p);
				}
			}
		} else {
			// new product
			// generate random product id
			productId.setText(UUID.randomUUID().toString().substring(0, 13));
			qty.setText("100");
		}
		// An existing product's id is fixed here, though saveProduct still writes the id field
		// back.
		if (p != null) {
			productId.setEnabled(false);
			((Button) findViewById(R.id.scanButton)).setEnabled(false);
		}

		if (p != null && p.getImageFileName() != null) {
			// Names starting with "http" (case and surrounding spaces ignored) are loaded through
			// the shared image loader with the gallery icon as placeholder; any other name is read
			// from the files directory.
			if (p.getImageFileName().toLowerCase().trim().startsWith("http")) {
				Model.getInstance()
						.getImageLoader()
						.DisplayImage(p.getImageFileName(),
								android.R.drawable.ic_menu_gallery,
								productImage);
			} else {
				// load image from file system
				productImage.setImageBitmap(loadBitmap(p.getImageFileName()));
			}
			EditText productImageText = (EditText) findViewById(R.id.r_productImage);
			productImageText.setText(p.getImageFileName());
		} else {
			productImage.setImageBitmap(BitmapFactory.decodeResource(
					getResources(), android.R.drawable.ic_menu_gallery));
		}

		Button scan = (Button) findViewById(R.id.scanButton);

		scan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Callback.onClick_ENTER(arg0);
				IntentIntegrator integrator = new IntentIntegrator(
						EditProductActivity.this);
				integrator.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
				Callback.onClick_EXIT();
			}
		});

	}

	/**
	 * Starts from the gallery icon and replaces it with the decoded file; any IOException,
	 * including a name rejected by resolveInFilesDir, leaves the icon in place. The file opened is
	 * the one named by p's image name.
	 */
	private Bitmap loadBitmap(String fileName) {
		Bitmap bmp;
		bmp = BitmapFactory.decodeResource(getResources(),
				android.R.drawable.ic_menu_gallery);
		try {
			try (FileInputStream in = new FileInputStream(resolveInFilesDir(p.getImageFileName()))) {
				bmp = BitmapFactory.decodeStream(in);
			}
		} catch (IOException e) {
			// keep the default gallery icon
		}
		return bmp;
	}

	private File resolveInFilesDir(String name) throws IOException {
		File base = this.getFilesDir().getCanonicalFile();
		File file = new File(base, name).getCanonicalFile();
		// The canonical path must lie strictly inside the files directory: "shirt.png" resolves to
		// files/shirt.png and passes, while "../x.png" resolves to the parent and throws
		// FileNotFoundException.
		if (!file.getPath().startsWith(base.getPath() + File.separator)) {
			throw new FileNotFoundException(name);
		}
		return file;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Scanner results only replace the id text, trimmed; cancelled scans or empty contents
		// leave the field unchanged.
		if (requestCode == IntentIntegrator.REQUEST_CODE
				&& resultCode == Activity.RESULT_OK) {
			IntentResult result = IntentIntegrator.parseActivityResult(
					requestCode, resultCode, intent);
			if (result != null) {
				String contents = result.getContents();
				if (contents != null) {
					productId.setText(contents.trim());
				}
			}
			// Returning here keeps a scanner result from being checked against the image picker's
			// request code.
			return;
		}
		if (requestCode == REQ_CODE_PICK_IMAGE
				&& resultCode == Activity.RESULT_OK) {
			Uri imageUri = intent.getData();
			// The last Uri path segment is shown in the form and reused as the file name under the
			// files directory, before any decoding is tried.
			String imageName = imageUri.getLastPathSegment();

			EditText productImageText = (EditText) findViewById(R.id.r_productImage);
			productImageText.setText(imageName);
			try {
				// Resolved before the bitmap is decoded, so a name that escapes the files
				// directory aborts the whole step through the catch below.
				File imageFile = resolveInFilesDir(imageName);
				Bitmap image = MediaStore.Images.Media.getBitmap(
						this.getContentResolver(), imageUri);
				int width_tmp = image.getWidth();
				int height_tmp = image.getHeight();
				int scale = 1;

				// Halves both sides until neither exceeds 512, doubling scale each time: 2000x1500
				// becomes 1000x750 with scale 2, then 500x375 with scale 4, and the image is
				// resized to 500x375.
				while (true) {
					if (width_tmp > 512 || height_tmp > 512) {
						width_tmp /= 2;
						height_tmp /= 2;
						scale *= 2;
					} else {
						break;
					}
				}
				if (scale > 1) {
					image = Bitmap.createScaledBitmap(image,
							image.getWidth() / scale, image.getHeight()
									/ scale, true);
				}
				ImageButton ib = (ImageButton) findViewById(R.id.product_image);
				ib.setImageBitmap(image);
				// For a new product only the text field holds the name; saveNewProduct reads it
				// from there.
				if (p != null) {
					p.setImageFileName(imageName);
				}

				// The scaled image is written as PNG; the quality argument of 90 has no effect on
				// PNG output. Failures here are only printed, leaving the preview and name already
				// set.
				FileOutputStream out = new FileOutputStream(imageFile);
				image.compress(Bitmap.CompressFormat.PNG, 90, out);
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Copies every stored field into the form; price, cost price and quantity are shown through
	 * BigDecimal.toString.
	 */
	private void fillProductData(Product p) {
		productName.setText(p.getTitle());
		productId.setText(p.getId());
		descr.setText(p.getDescr());
		price.setText(p.getPrice().toString());
		costPrice.setText(p.getCost_price().toString());
		qty.setText(p.getStockQty().toString());
		catPath.setText(p.getCategory());
		ImageButton productImage = (ImageButton) findViewById(R.id.product_image);
		if (p != null && p.getImageFileName() != null) {
			productImage.setImageBitmap(loadBitmap(p.getImageFileName()));
		}
		((CheckBox) findViewById(R.id.cbCloseSaleAttr))
				.setChecked(p.hasAttribute(Product.ATTR_SALE_PRODUCT));
		((CheckBox) findViewById(R.id.cbDiscontinued))
				.setChecked(p.hasAttribute(Product.ATTR_DISCONTINUED_PRODUCT));
		((CheckBox) findViewById(R.id.cbBackorder))
				.setChecked(p.hasAttribute(Product.ATTR_BACKORDER_PRODUCT));
		((CheckBox) findViewById(R.id.cbPrintDescription))
				.setChecked(p.hasAttribute(Product.ATTR_PRINT_PRODUCT_DESCR));

		// Compares each tax with equals and selects its index; if several match, the last one
		// wins, and if none match, the spinner keeps its default row.
		for (int i = 0; i < Model.getInstance().getTaxes().size(); i++) {
			if (Model.getInstance().getTaxes().get(i).equals(p.getTax())) {
				tax.setSelection(i);
			}
		}

		for (int i = 0; i < Model.getInstance().getDiscounts().size(); i++) {
			if (Model.getInstance().getDiscounts().get(i)
					.equals(p.getDiscount())) {
				discount.setSelection(i);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_edit_products, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Callback.onOptionsItemSelected_ENTER(item);

		// Called on the UI thread, so the runnable runs at once; the save result decides whether
		// finish is called, and a failed save leaves the error text showing.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				switch (item.getItemId()) {
				case R.id.menu_finish:
					boolean ok;
					if (p == null) {
						ok = saveNewProduct();
					} else {
						ok = saveProduct(p);
					}
					if (ok) {
						finish();
					}
					break;

				default:
					break;
				}
			}

		});

		Callback.onOptionsItemSelected_EXIT();
		// Always reports the item as handled, even for ids other than menu_finish.
		return true;
	}

	/**
	 * Checks the three numeric fields in order and stops at the first bad one with its own
	 * message; only then are the values copied onto p and written through ds.updateProduct.
	 */
	private boolean saveProduct(Product p) {
		try {
			// The parse result is discarded; the stored values come from BigDecimal below, so text
			// that Double accepts but BigDecimal rejects, such as "NaN", falls into the general
			// catch and shows the update error.
			Double.parseDouble(price.getText().toString());
		} catch (NumberFormatException e) {
			errorMsg.setText(getString(R.string.product_price_no_num));
			errorMsg.setVisibility(View.VISIBLE);
			return false;
		}

		try {
			Double.parseDouble(costPrice.getText().toString());
		} catch (NumberFormatException e) {
			errorMsg.setText(R.string.product_cost_price_no_num);
			errorMsg.setVisibility(View.VISIBLE);
			return false;
		}
		try {
			Double.parseDouble(qty.getText().toString());
		} catch (NumberFormatException e) {
			errorMsg.setText(R.string.product_qty_no_num);
			errorMsg.setVisibility(View.VISIBLE);
			return false;
		}
		EditText productImageText = (EditText) findViewById(R.id.r_productImage);
		String iName = productImageText.getText().toString();
		// A blank field keeps p's current image name rather than clearing it.
		if (iName != null && !iName.trim().equals("")) {
			p.setImageFileName(iName);
		}
		p.setAttribute(getProductAttributes());
		try {
			p.setTitle(productName.getText().toString());
			p.setId(productId.getText().toString());
			p.setDescr(descr.getText().toString());
			p.setPrice(new BigDecimal(price.getText().toString()));
			p.setCost_price(new BigDecimal(costPrice.getText().toString()));
			p.setStockQty(new BigDecimal(qty.getText().toString()));
			p.setCategory(catPath.getText().toString());
			// ArrayAdapter item ids equal positions, so the id is used as a list index; an empty
			// selection gives a negative id and leaves the tax unchanged.
			if (tax.getSelectedItemId() >= 0
					&& tax.getSelectedItemId() < Model.getInstance().getTaxes()
							.size()) {
				p.setTax(Model.getInstance().getTaxes()
						.get((int) tax.getSelectedItemId()));
			}
			if (discount.getSelectedItemId() >= 0
					&& discount.getSelectedItemId() < Model.getInstance()
							.getDiscounts().size()) {
				p.setDiscount(Model.getInstance().getDiscounts()
						.get((int) discount.getSelectedItemId()));
			}
			// Any exception from the setters or the data source shows one generic update message
			// and keeps the activity open.
			ds.updateProduct(p);
		} catch (Exception exc) {
			errorMsg.setText(R.string.product_error_update);
			errorMsg.setVisibility(View.VISIBLE);
			return false;
		}
		return true;
	}

	/**
	 * ORs the Product flag of each checked box into a bitmask; with only "discontinued" and
	 * "backorder" checked the result holds just those two bits.
	 */
	private int getProductAttributes() {
		int attr = 0;
		if (((CheckBox) findViewById(R.id.cbCloseSaleAttr)).isChecked()) {
			attr |= Product.ATTR_SALE_PRODUCT;
		}
		if (((CheckBox) findViewById(R.id.cbDiscontinued)).isChecked()) {
			attr |= Product.ATTR_DISCONTINUED_PRODUCT;
		}
		if (((CheckBox) findViewById(R.id.cbBackorder)).isChecked()) {
			attr |= Product.ATTR_BACKORDER_PRODUCT;
		}
		if (((CheckBox) findViewById(R.id.cbPrintDescription)).isChecked()) {
			attr |= Product.ATTR_PRINT_PRODUCT_DESCR;
		}
		return attr;
	}

	private boolean saveNewProduct() {
		// The id is validated by Product.checkValidProductID before any number is parsed, so an
		// invalid id is reported even when the prices are also wrong.
		if (Product.checkValidProductID(productId.getText().toString())) {
			String id = productId.getText().toString();
			double p;
			try {
				p = Double.parseDouble(price.getText().toString());
			} catch (NumberFormatException e) {
				errorMsg.setText(R.string.product_price_no_num);
				errorMsg.setVisibility(View.VISIBLE);
				return false;
			}
			double cp;
			try {
				cp = Double.parseDouble(costPrice.getText().toString());
			} catch (NumberFormatException e) {
				errorMsg.setText(R.string.product_cost_price_no_num);
				errorMsg.setVisibility(View.VISIBLE);
				return false;
			}
			double q;
			try {
				q = Double.parseDouble(qty.getText().toString());
			} catch (NumberFormatException e) {
				errorMsg.setText(R.string.product_qty_no_num);
				errorMsg.setVisibility(View.VISIBLE);
				return false;
			}
			// An id that already exists in the Model is refused, so saving never overwrites
			// another product.
			if (Model.getInstance().getProduct(id) == null) {
				Tax t = null;
				// Out-of-range or missing spinner selections pass a null tax or discount to
				// addProduct.
				if (tax.getSelectedItemId() >= 0
						&& tax.getSelectedItemId() < Model.getInstance()
								.getTaxes().size()) {
					t = Model.getInstance().getTaxes()
							.get((int) tax.getSelectedItemId());
				}
				Discount d = null;
				if (discount.getSelectedItemId() >= 0
						&& discount.getSelectedItemId() < Model.getInstance()
								.getDiscounts().size()) {
					d = Model.getInstance().getDiscounts()
							.get((int) discount.getSelectedItemId());
				}
				try {
					EditText productImageText = (EditText) findViewById(R.id.r_productImage);
					String iFileName = productImageText.getText().toString();
					// The image name comes straight from the text field and may be empty when no
					// image was picked.
					Model.getInstance().addProduct(id,
							productName.getText().toString(),
							descr.getText().toString(), p, cp, q, t, d,
							catPath.getText().toString(),
							getProductAttributes(), iFileName, ds);
					return true;
				} catch (Exception exc) {
					return false;
				}

			} else {
				errorMsg.setText(R.string.product_duplicate_product_id);
				errorMsg.setVisibility(View.VISIBLE);
				return false;
			}
		} else {
			errorMsg.setText(R.string.product_no_valid_product_id);
			errorMsg.setVisibility(View.VISIBLE);
			return false;
		}
	}

	/**
	 * Each lifecycle override reports to Callback before calling the superclass.
	 */
	@Override
	protected void onResume() {
		Callback.onResume(this);
		super.onResume();
	}

	@Override
	protected void onStop() {
		Callback.onStop(this);
		super.onStop();
	}

	/**
	 * Both adapters list the Model's taxes and discounts in their own order, which is what the
	 * index lookups in fillProductData, saveProduct and saveNewProduct rely on.
	 */
	private void fillSpinner() {
		ArrayAdapter<Tax> taxAdapter = new ArrayAdapter<Tax>(this,
				android.R.layout.simple_dropdown_item_1line, Model
						.getInstance().getTaxes());
		tax.setAdapter(taxAdapter);
		ArrayAdapter<Discount> discountAdapter = new ArrayAdapter<Discount>(
				this, android.R.layout.simple_dropdown_item_1line, Model
						.getInstance().getDiscounts());
		discount.setAdapter(discountAdapter);

	}

	@Override
	public void onPause() {
		Callback.onPause(this);
		super.onPause();
	}

	@Override
	public void onPostCreate(Bundle bundle) {
		Callback.onPostCreate(this);
		super.onPostCreate(bundle);
	}

	@Override
	public void onPostResume() {
		Callback.onPostResume(this);
		super.onPostResume();
	}

	@Override
	public void onRestart() {
		Callback.onRestart(this);
		super.onRestart();
	}

	@Override
	public void onStart() {
		Callback.onStart(this);
		super.onStart();
	}
}
