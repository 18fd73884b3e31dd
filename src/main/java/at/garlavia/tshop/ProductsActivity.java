/*
 * Shows the product catalogue as a list and lets the user search it, share a product, print a QR
 * label, open, edit or delete products, and import or export the whole catalogue as CSV. The
 * product data lives in the Model singleton, and refreshList rebuilds the list adapter from it,
 * guarded by the refresh flag in onResume. Long-running CSV work runs in AsyncTask subclasses kept
 * in the task field, which onStop cancels. File pickers started with startActivityForResult report
 * back through onActivityResult, which starts the matching import task, and the CSV import's
 * onPostExecute reloads the Model and rebuilds the list.
 */
package at.garlavia.tshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.text.TextPaint;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import at.garlavia.tshop.integration.ImportEtsyProductsTask;
import at.garlavia.tshop.log.CrashLog;
import at.garlavia.tshop.model.Discount;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.Tax;
import at.garlavia.tshop.persist.ProductDataSource;
import at.garlavia.tshop.scan.IntentIntegrator;
import at.garlavia.tshop.scan.IntentResult;
import at.garlavia.tshop.ui.DirectoryChooserDialog;
import at.garlavia.tshop.ui.ProductListAdapter;

import com.dynatrace.android.callback.Callback;
import com.google.zxing.BarcodeFormat;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ProductsActivity extends Activity {
	public static final int DELETE = 0;
	public static final int EDIT = 1;
	public static final int SHOW = 2;
	/**
	 * Request codes for startActivityForResult: onActivityResult uses them to tell a picked CSV
	 * for the generic import apart from one for the Etsy import.
	 */
	public static final int IMPORT_DATA = 3;
	public static final int IMPORT_ETSY_DATA = 4;
	/**
	 * Set by the menu and directory callbacks before an ExportCSV starts; ExportCSV reads it after
	 * writing, so true hands the file to ACTION_SEND and false to ACTION_VIEW.
	 */
	private boolean share = false;
	/**
	 * When true, onResume rebuilds the list from the full catalogue. doProductsSearch clears it so
	 * returning to the activity keeps the search results, while edits and deletions set it again.
	 */
	private boolean refresh = true;
	
	/**
	 * Starts as an unexecuted ExportCSV so onStop always has a non-null task to cancel, even if
	 * the user never started an import or export.
	 */
	AsyncTask<String, Void, Void> task = new ExportCSV();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    Callback.onCreate( this ); super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_products);
		Utils.setTitle(this);

	    /* add productlist click listener */
	    final ListView list = (ListView)findViewById(R.id.productsListView);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    		Callback.onItemClick_ENTER(view, position);
	    		// The adapter may reorder its items, so the product is taken from the adapter at
	    		// the clicked position rather than from the Model list.
	    		final Product p = (Product)list.getAdapter().getItem(position);
	    		CharSequence[] items = 
	    			{getResources().getString(R.string.promote_product),
	    			getResources().getString(R.string.delete_product),
	    			getResources().getString(R.string.change_product),
	    			getResources().getString(R.string.show_product),
    				getResources().getString(R.string.barcode_image)};
	    		AlertDialog.Builder builder = new AlertDialog.Builder(ProductsActivity.this);
	    		builder.setTitle(p.getTitle());
	    		builder.setItems(items, new DialogInterface.OnClickListener() {
	    		    public void onClick(DialogInterface dialog, int item) {
	    		    	// Item indexes follow the order of the items array above: promote, delete,
	    		    	// change, show, barcode. Reordering one without the other runs the wrong
	    		    	// action.
	    		    	switch(item) {
	    		    	case 0:
	    		    		ProductsActivity.this.promoteProduct(p);
	    		    		break;
	    		    	case 1:
	    		    		ProductsActivity.this.deleteProduct(p);
	    		    		break;
	    		    	case 2:
	    		    		ProductsActivity.this.changeProduct(p);
	    		    		break;
	    		    	case 3:
	    		    		ProductsActivity.this.showProduct(p);
	    		    		break;
	    		    	case 4:
	    		    		ProductsActivity.this.createBarcode(p);
	    		    		break;
	    		    	}
	    		    }
	    		});
	    		AlertDialog alert = builder.create();
	    		alert.show();
	    		Callback.onItemClick_EXIT();
	      }
	    });
	    
	    /* manual call for search */
		Intent intent = getIntent();
		// A search launched from outside arrives as the starting intent. Its results replace the
		// adapter, and doProductsSearch clears refresh so onResume does not overwrite them.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
		   String query = intent.getStringExtra(SearchManager.QUERY);
		   doProductsSearch(query);
		}

		final SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
	    final SearchView searchView = (SearchView)findViewById(R.id.searchView);
        // Links the embedded SearchView to this activity's searchable configuration, so a
        // submitted query comes back as an ACTION_SEARCH intent handled by onNewIntent.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
	}

	@Override
	protected void onNewIntent(Intent intent) {
	  super.onNewIntent(intent);
	  // Handles a search submitted while the activity is already running, which the system
	  // delivers here instead of to onCreate.
	  if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	      String query = intent.getStringExtra(SearchManager.QUERY);
	      doProductsSearch(query);
	  }
	}

	/**
	 * Filters the Model's products by a case-insensitive substring match and shows only the
	 * matches. For example, "Tea" becomes "tea" and keeps every product whose searchString
	 * contains "tea". An empty query keeps every product, because every string contains "".
	 */
	private void doProductsSearch(String query) {
	    final ListView list = (ListView)findViewById(R.id.productsListView);
	    final Comparator<Product> compCategory = new Comparator<Product>() {
			@Override
			public int compare(Product lhs, Product rhs) {
				return lhs.getCategory().compareTo(rhs.getCategory());
			}
	    };
	    
        List<Product> resultList = new ArrayList<Product>();
        for(Product p: Model.getInstance().getProducts()) {
        	if (p.searchString().contains(query.toLowerCase())) {
        		resultList.add(p);
        	}
        }
	    // The comparator orders products by category text; the adapter receives it together with
	    // the filtered list, matching what refreshList does for the full catalogue.
	    final ProductListAdapter adapter= new ProductListAdapter(ProductsActivity.this, compCategory, resultList);
	    list.setAdapter(adapter);
	    
      	refresh = false;
	}
	
	
	/**
	 * Returns the generic gallery icon when the file in the app's private files directory cannot
	 * be opened, because the IOException is swallowed and bmp keeps that default.
	 */
	private Bitmap loadBitmap(String fileName) {
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_gallery);
		try {
			File appDir = getFilesDir();
			try (FileInputStream in = new FileInputStream(new File(appDir, fileName))) {
				bmp = BitmapFactory.decodeStream(in);
			}
		} catch (IOException e) {
		}
		
		return bmp;
	}

	/**
	 * Shares a product's title, description and image through the system chooser. The image
	 * reference is one of three things: an image name starting with "http" is passed as a web URI,
	 * any other non-empty name becomes a FileProvider URI for a file in the app's files directory,
	 * and an empty name gives no stream at all.
	 */
	private void promoteProduct(Product p) {
		try {
			Uri image = null;
			if (p != null && p.getImageFileName().length() > 0) {
				if (p.getImageFileName().toLowerCase().trim().startsWith("http")) {
					image = Uri.parse(p.getImageFileName());
				} else {
					File appDir = this.getFilesDir();
					File f = new File(appDir, p.getImageFileName());
					// The authority string must match the FileProvider declared for the app, or
					// getUriForFile throws and the catch below logs it.
					image = FileProvider.getUriForFile(
			                this,
			                "at.garlavia.tshop.fileprovider",
			                f
			                );
				}
			}
			// Granting to no package throws; the share itself lets its receiver read the stream.
			if (image != null && this.getCallingPackage() != null) {
				this.grantUriPermission(this.getCallingPackage(), image,
						Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}

			final StringBuilder sb = new StringBuilder();
			sb.append("\n");
			sb.append(p.getDescr());
			sb.append("\n");
			// Web images are also written into the text, since some receivers ignore EXTRA_STREAM
			// for remote URIs.
			if (p.getImageFileName().toLowerCase().trim().startsWith("http")) {
				sb.append(p.getImageFileName());
			}
			// Only non-pro installations append the fixed footer line to the shared text.
			if (!Model.getInstance().getSettings().isProVersion()) {
				sb.append("\n");
				sb.append("www.pos-vendor.example/pos/");
			}

			final Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);			
			shareIntent.setType("image/*");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, p.getTitle());
			shareIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
			shareIntent.putExtra(Intent.EXTRA_STREAM, image);
			this.startActivity(Intent.createChooser(shareIntent, this.getResources().getText(R.string.promote_product)));
			
		} catch (Exception e) {
			e.printStackTrace();
			CrashLog.getInstance().logException(e);
		}
	}


	/**
	 * Draws a 600x200 label holding a QR code of the product id, the id in small print, the title,
	 * the category and the price with the currency symbol. It saves the label as "<title>.png" in
	 * the configured files directory and opens it in an image viewer.
	 */
	protected void createBarcode(Product p) {
		try {
			Bitmap label = Bitmap.createBitmap(600, 200, Bitmap.Config.RGB_565);
			Paint w = new Paint();
			TextPaint tpaint = new TextPaint();
			tpaint.setColor(Color.BLACK);
			tpaint.setTextSize(14f);
			tpaint.setFakeBoldText(true);
			w.setColor(Color.WHITE);
			Canvas c = new Canvas(label);
			// Everything after this scale is drawn in a 300x100 coordinate space. The 100x100 QR
			// bitmap at the origin covers the left 200x200 pixels, and the text starts at x=100,
			// to the right of the code.
			c.scale(2.0f, 2.0f);
			c.drawRect(0, 0, label.getWidth(), label.getHeight(), w);
			
			Bitmap bitmap = Utils.generateQRCode(p.getId(), BarcodeFormat.QR_CODE, 100, 100);
			w.setColor(Color.BLACK);
			c.drawBitmap(bitmap, 0.0f, 0.0f, w);
			
			final Paint r = new Paint(Color.BLACK);
			r.setStyle(Paint.Style.STROKE);
			// Border inset by one unit inside the 300x100 scaled space, so it lands about two
			// pixels inside the bitmap's edges.
			c.drawRect(1.0f, 1.0f, 298.0f, 98.0f, r);
			
			tpaint.setFakeBoldText(false);
			tpaint.setTextSize(8f);
			// Small id text placed at y=90, under the 100-unit-high QR code area.
			c.drawText(p.getId(), 18, 90, tpaint);
			
			tpaint.setTextSize(14f);
			c.drawText(p.getTitle(), 100, 28, tpaint);
			c.drawText(p.getCategory(), 100, 45, tpaint);
			tpaint.setTextSize(18f);
			c.drawText(p.getPrice().toString() + " " + Model.getInstance().getSettings().getCurrencySymbol(), 100, 65, tpaint);
			
			File dir = new File(Model.getInstance().getSettings().getFileslocation());
			// If the configured location is not an existing directory, nothing is written and the
			// user is told to set a storage directory.
			if(dir != null && dir.isDirectory())
			{
				// The file name comes from the title, so two products with the same title
				// overwrite each other's label.
				File file = new File(dir, p.getTitle() + ".png");
			    FileOutputStream fos = new FileOutputStream(file);
			    label.compress(Bitmap.CompressFormat.PNG, 100, fos);
			    fos.close();
				
			    try {
				    Intent intent = new Intent();
				    intent.setAction(android.content.Intent.ACTION_VIEW);
				    intent.setDataAndType(Uri.fromFile(file), "image/png");  
			    	startActivity(intent);	    	
			    	
			    } catch(Exception e) {
					e.printStackTrace();
					CrashLog.getInstance().logException(e);
					
			    }
				
			} else {
				Toast.makeText(getBaseContext(), getBaseContext().getResources().getText(R.string.set_file_storage_directory_warning), Toast.LENGTH_LONG).show();
			}
		} catch(Exception e) {
			e.printStackTrace();
			CrashLog.getInstance().logException(e);
		}
	}


	/**
	 * Asks for confirmation, then deletes by id through the Model. Cancel does nothing.
	 */
	protected void deleteProduct(final Product p) {
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(getResources().getString(R.string.delete_product))
		.setMessage(getResources().getString(R.string.delete_product))
		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
		    	String productid = p.getId();
		    	Model.getInstance().deleteProduct(productid);
		    	// Setting refresh before refreshList keeps onResume rebuilding the full list
		    	// later, even if a search had cleared the flag.
		    	refresh = true;
		    	refreshList();
			}}
		)
	    .setNegativeButton(getResources().getString(R.string.cancel), null)
		.show();
	}

	/**
	 * Opens the editor for this product by id. Setting refresh makes onResume rebuild the list
	 * when the user comes back, so changes show up.
	 */
	protected void changeProduct(final Product p) {
    	String productid = p.getId();
    	Intent i = new Intent(this, EditProductActivity.class);
    	i.putExtra("productid", productid);
    	refresh = true;
		startActivity(i);
	}
	
	protected void showProduct(final Product p) {
		// A product without an id is silently ignored, because ShowProductActivity is looked up by
		// the "productid" extra.
		if (p != null && p.getId() != null) {
			String productid = p.getId();
			Intent i = new Intent(this, ShowProductActivity.class);
			i.putExtra("productid", productid);
			startActivity(i);
		}
	}	
	

	/**
	 * Without the CSV feature, this opens the in-app store instead. Otherwise the chosen directory
	 * is passed to ExportCSV, which writes products.csv there and opens it for viewing.
	 */
	protected void exportCSV() {
		if (Model.getInstance().getSettings().hasCSVFeature()) {
			// Create DirectoryChooserDialog and register a callback
			DirectoryChooserDialog.Result r = new DirectoryChooserDialog.Result()
			{
				@Override
				public void onChooseDirectory(String dir)
				{
					// share must be cleared before execute, because doInBackground reads it only
					// after the file is written.
					share = false;
					task = new ExportCSV().execute(dir);
				}
			};
	
			new DirectoryChooserDialog(this, 
					false,
					r,
					"//");
		} else {
	    	Intent i = new Intent(getApplicationContext(), InAppStoreActivity.class);
			startActivity(i);
		}
	}
	/**
	 * The same gate as exportCSV. The chosen path is handed to ImportCSV, which opens it through
	 * Utils.openFileOrUri.
	 */
	protected void importCSV() {
		if (Model.getInstance().getSettings().hasCSVFeature()) {
			// Create DirectoryChooserDialog and register a callback
			DirectoryChooserDialog.Result r = new DirectoryChooserDialog.Result()
			{
				@Override
				public void onChooseDirectory(String dir)
				{
					share = false;
					task = new ImportCSV().execute(dir);
				}
			};
	
			new DirectoryChooserDialog(this, 
					true,
					r,
					"//");
		} else {
	    	Intent i = new Intent(getApplicationContext(), InAppStoreActivity.class);
			startActivity(i);
		}
	}

	
	/**
	 * Asks for confirmation, then removes every product through the Model and rebuilds the list.
	 */
	protected void deleteAll() {
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(getResources().getString(R.string.delete_all))
		.setMessage(getResources().getString(R.string.confirm_delete_all))
		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Model.getInstance().deleteAllProducts();
		    	refreshList();
			}}
		)
	    .setNegativeButton(getResources().getString(R.string.cancel), null)
		.show();
	}
	
	@Override
	protected void onResume() {
		// The list is rebuilt before the lifecycle callbacks run, and only while refresh is set,
		// so search results survive a pause and resume.
		if (this.refresh)
			refreshList();
	    Callback.onResume( this ); super.onResume();
	}


	/**
	 * Builds a fresh adapter over a copy of the Model's products, with the same category
	 * comparator as the search.
	 */
	protected void refreshList() {
		final ListView list = (ListView)findViewById(R.id.productsListView);
	    final Comparator<Product> compCategory = new Comparator<Product>() {
			@Override
			public int compare(Product lhs, Product rhs) {
				return lhs.getCategory().compareTo(rhs.getCategory());
			}
	    	
	    };
	    final ProductListAdapter adapter= new ProductListAdapter(ProductsActivity.this, compCategory, new ArrayList<>(Model.getInstance().getProducts()));
	    list.setAdapter(adapter);
	}
	
	@Override
	protected void onStop() {
		// Cancels whatever export or import was started last. A task that already finished is
		// unaffected.
		this.task.cancel(true);

		Callback.onStop( this ); super.onStop();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_products, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu); 
	}	
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem i) {
		Callback.onOptionsItemSelected_ENTER(i);
		// Menu clicks already arrive on the UI thread, so runOnUiThread runs the switch right away
		// rather than queuing it.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				switch(i.getItemId()) {
				case R.id.menu_export_csv:
					exportCSV();
					break;
				case R.id.menu_import_csv:
					importCSV();
					break;
				case R.id.menu_import_csv_dropbox:
					importFromShare();
					break;
				case R.id.menu_import_etsy:
					importEtsyFromShare();
					break;
				case R.id.menu_share:
					// Sharing exports to the configured files location instead of asking for a
					// directory. A blank or unset location only shows the warning toast, and no
					// task is started.
					if (Model.getInstance().getSettings().hasCSVFeature()) {
						share = true;
						String str = Model.getInstance().getSettings().getFileslocation();
	    					if(str == null || str.trim().equals("")) {
							Toast.makeText(ProductsActivity.this, getResources().getText(R.string.set_file_storage_directory_warning), Toast.LENGTH_LONG).show();
		 				} else {
 	  	    					task = new ExportCSV().execute(str);
 	  	    					}
					} else {
				    	Intent i = new Intent(getApplicationContext(), InAppStoreActivity.class);
						startActivity(i);
					}
					break;
				case R.id.menu_delete_all:
					deleteAll();
					break;
				case R.id.menu_help:
					// Help opens a fixed web page in whatever app handles ACTION_VIEW.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/playlist?list=PLaF9sQLFlVTiZ0x5fACIREMlz5MZZy-XR"));
					startActivity(intent);
					break;
				case R.id.menu_add_product:
			    	Intent i = new Intent(getApplicationContext(), EditProductActivity.class);
					startActivity(i);
					break;
				}
			}
		});
	    Callback.onOptionsItemSelected_EXIT();
		// Returning false after handling the item lets the activity's default menu handling
		// continue.
		return false;
	}


	// ////////////////////////////////////////////////////
	// CSV Import and Export
	
	private class ExportCSV extends AsyncTask<String, Void, Void> {

		/**
		 * Fetched in onPreExecute on the UI thread. The export itself reads products from the
		 * Model, not through this data source.
		 */
		private ProductDataSource db;

		@Override
		protected void onPreExecute() {
			db = Model.getInstance().getProductDatabase();
		}
		
		@Override
		protected Void doInBackground(String... params) {
			// Takes the Model's live collection and iterates it on the background thread.
			final Collection<Product> products = Model.getInstance().getProducts();

			try {
				// The file is always named products.csv in the given directory, so each export
				// replaces the previous one there.
				File f = new File(params[0], "products.csv");
				f.createNewFile();
				FileWriter fw = new FileWriter(f);
					// The leading "sep=;" line tells ImportCSV which separator to use; it then
					// skips the header row that follows.
					fw.write("sep=;\n");
					// Fields are quoted, so ImportCSV reads back separators and line breaks in them.
					CSVWriter writer = new CSVWriter(fw, ';');
					// Eleven column names whose positions match pEntries indexes 0 to 10, and the
					// indexes ImportCSV reads back.
					String[] entries = "id#title#description#price#costprice#taxid#stockqty#discountid#category#attributes#image".split("#");
					String[] pEntries = new String[11];
					writer.writeNext(entries);
					for(Iterator<Product> iter = products.iterator();iter.hasNext();)
					{
						Product p = iter.next();
						pEntries[0] = p.getId();
						pEntries[1] = p.getTitle();
						pEntries[2] = p.getDescr();
						pEntries[3] = p.getPrice().toString();
						pEntries[4] = p.getCost_price().toString();
						pEntries[5] = Long.toString(p.getTax().getId());
						pEntries[6] = p.getStockQty().toString();
						pEntries[7] = Long.toString(p.getDiscount().getId());
						pEntries[8] = p.getCategory();
						// Attributes are written as a binary string, for example 5 becomes "101";
						// ImportCSV parses them back with radix 2.
						pEntries[9] = Integer.toBinaryString(p.getAttribute());
						pEntries[10] = p.getImageFileName();
						writer.writeNext(pEntries);
					}
					writer.close();
				fw.close();
				
				// share picks between handing the file to another app (ACTION_SEND) and opening it
				// locally (ACTION_VIEW). If no app can take it, the exception is dropped and the
				// file simply stays on disk.
				if(share) {
					try {
					    Intent intent = new Intent();
					    intent.setAction(android.content.Intent.ACTION_SEND);
					    intent.setDataAndType(Uri.fromFile(f),"text/csv");
		                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
					    startActivity(intent);	    	
				    } catch(Exception e) {
				    }
				} else {
					try {
					    Intent intent = new Intent();
					    intent.setAction(android.content.Intent.ACTION_VIEW);
					    intent.setDataAndType(Uri.fromFile(f),"text/csv");
					    startActivity(intent);	    	
				    } catch(Exception e) {
				    }
			    }
			} catch (IOException e) {
				e.printStackTrace();
				CrashLog.getInstance().logException(e);
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Reads products from a CSV file or content URI, detects the separator, builds a new Product
	 * for each valid row, then deletes the stored products with the same ids and bulk-creates the
	 * new ones. This replaces existing products instead of duplicating them.
	 */
	private class ImportCSV extends AsyncTask<String, Void, Void> {

		private ProgressDialog progressDialog;
		private Handler myHandler;
		private ProductDataSource db;
		/**
		 * A snapshot of the current products keyed by id, taken on the UI thread in onPreExecute
		 * and used to find rows that replace existing products.
		 */
		private HashMap<String, Product> products;
		private final List<Product> storeSet = new ArrayList<>();
		private final List<Product> deleteSet = new ArrayList<>();

		@Override
		protected void onPreExecute() {
			// Created on the UI thread, so the progress messages posted from doInBackground run on
			// the UI thread where the dialog may be touched.
			myHandler = new Handler();
			progressDialog = ProgressDialog.show(ProductsActivity.this, ProductsActivity.this.getResources().getString(R.string.importing_csv),
					ProductsActivity.this.getResources().getString(R.string.importing_csv), true);
			products = Model.getInstance().getAllProductsAsDictionary();
			db = Model.getInstance().getProductDatabase();
		}
		
		@Override
		protected Void doInBackground(String... params) {
			try {
				BufferedReader buffR = new BufferedReader(new InputStreamReader(Utils.openFileOrUri(ProductsActivity.this, params[0])));
				StringBuffer sb = new StringBuffer();
				String line = buffR.readLine();
				int count = 0;
				// Samples up to the first five lines to guess the separator when the file has no
				// "sep=" line.
				while (line != null && count < 5) {
					sb.append(line);
					line = buffR.readLine();
					count++;
				}
				char sepChar;
				// The separator with more split pieces wins; a tie goes to ';'. For example,
				// "id;title;price" splits into 1 piece on ',' and 3 on ';', so ';' is chosen.
				if (sb.toString().split(",").length > sb.toString().split(";").length)
					sepChar = ',';
				else
					sepChar = ';';
				buffR.close();
				// The stream is reopened because the sampling above already consumed its first
				// lines.
				buffR = new BufferedReader(new InputStreamReader(Utils.openFileOrUri(ProductsActivity.this, params[0])));
				// Without a "sep=" line, the readLine below has already consumed the header row.
				// With one, the header still follows and is skipped by readNext.
				boolean headerAlreadyRead = true;
				String sep = buffR.readLine().trim();
				if (sep.startsWith("sep=")) {
					// The separator is the character right after "sep=", so "sep=;" gives ';'.
					sepChar = sep.charAt(4);
					headerAlreadyRead = false;
				}
				// Fields quoted with '"' may contain the separator or line breaks, which is how
				// ExportCSV writes them.
				CSVReader reader = new CSVReader(buffR, sepChar, '"', false);
				String[] nextLine;
				if (!headerAlreadyRead)
					reader.readNext();

				// A locale-aware fallback parser for numbers. In a locale with a decimal comma,
				// "12,50" becomes 12.50 after the plain BigDecimal parse fails.
				DecimalFormat fmt = new DecimalFormat("0.0", new DecimalFormatSymbols(Model.getInstance().getSettings().getLocale()));
				fmt.setParseBigDecimal(true);
				Dictionary<Long, Tax> taxes = Model.getInstance().getAllTaxesAsDictionary();
				Dictionary<Long, Discount> discounts = Model.getInstance().getAllDiscountsAsDictionary();
				while ((nextLine = reader.readNext()) != null) {
					try {
						// Rows with an empty id are skipped but still update the progress message.
						if (!(nextLine[0] == null || nextLine[0].equals(""))) {
							String productId = nextLine[0];
							// Rows whose id fails Product.checkValidProductID are dropped without
							// notice.
							if (Product.checkValidProductID(productId)) {
								String title = nextLine[1].trim();
								String descr = nextLine[2].trim();
								// Unparseable prices and cost prices fall back to 0, the tax and
								// discount ids to 0, the quantity to 1 and the attributes to 0, so
								// a bad cell never discards the whole row.
								BigDecimal price = new BigDecimal("0");
								try {
									price = new BigDecimal(nextLine[3]);
								} catch (Exception e) {
									try {
										price = (BigDecimal)fmt.parse(nextLine[3]);
									} catch (Exception e2) { }
								}
								BigDecimal costprice = new BigDecimal("0");
								try {
									costprice = new BigDecimal(nextLine[4]);
								} catch (Exception e) {
									try {
										costprice = (BigDecimal)fmt.parse(nextLine[4]);
									} catch (Exception e2) { }
								}
								long taxid = 0L;
								try {
									taxid = Long.parseLong(nextLine[5]);
								} catch (Exception e) { }
								BigDecimal qty = BigDecimal.ONE;
								try {
									qty = new BigDecimal(nextLine[6]);
								} catch (Exception e) {
									try {
										qty = (BigDecimal)fmt.parse(nextLine[6]);
									} catch (Exception e2) { }
								}
								long discountid = 0L;
								try {
									discountid = Long.parseLong(nextLine[7]);
								} catch (Exception e) { }
								String category = nextLine[8].trim();
								int attribute = 0;
								try {
									// Parsed in base 2 to undo ExportCSV's binary string, so "101"
									// gives 5.
									attribute = Integer.parseInt(nextLine[9], 2);
								} catch (Exception e) { }
								String image = "";
								// Files with only ten columns have no image column; they get an
								// empty image name instead of failing.
								try {
									image = nextLine[10];
								} catch (ArrayIndexOutOfBoundsException e) { }
								Product p = products.get(productId);
								// An existing product with this id is queued for deletion, so the
								// new row replaces it after the bulk create.
								if (p != null) {
									deleteSet.add(p);
								}
								Product nP = new Product();
								nP.setId(productId);
								nP.setTitle(title);
								nP.setDescr(descr);
								nP.setPrice(price);
								nP.setCost_price(costprice);
								// An id missing from the tax or discount dictionary yields null
								// from get, and that null is stored on the product.
								nP.setTax(taxes.get(taxid));
								nP.setDiscount(discounts.get(discountid));
								nP.setStockQty(qty);
								nP.setCategory(category);
								nP.setAttribute(attribute);
								nP.setImageFileName(image);
								
								storeSet.add(nP);
							}
						}							
						if (this.progressDialog != null) {
							myHandler.post(new Runnable(){
								@Override
								public void run() {
									progressDialog.setMessage("importing " + storeSet.size());
								}});
						}
					} catch (Exception e) {
						e.printStackTrace();
						CrashLog.getInstance().logException(e);
					}
				}

				reader.close();
				buffR.close();

				if (this.progressDialog != null) {
					myHandler.post(new Runnable(){
						@Override
						public void run() {
							progressDialog.setMessage("Delete duplicate products");
						}});
				}
				// Deletion runs before creation so the replacement products are stored only after
				// the old rows with the same ids are gone.
				db.bulkDeleteProducts(deleteSet);
				
				if (this.progressDialog != null) {
					myHandler.post(new Runnable(){
						@Override
						public void run() {
							progressDialog.setMessage("Create products");
						}});
				}
				db.bulkCreateProducts(storeSet);

				if (this.progressDialog != null) {
					myHandler.post(new Runnable(){
						@Override
						public void run() {
							progressDialog.setMessage("Finished");
						}});
				}

			} catch (IOException e) {
				e.printStackTrace();
				CrashLog.getInstance().logException(e);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Reloads the Model from storage, because the import wrote to the database directly
			// and the Model's product list is still the old one.
			Model.getInstance().loadProducts(ProductsActivity.this);
			progressDialog.dismiss();
			refreshList();
		}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A picked CSV URI is passed as a string; Utils.openFileOrUri in ImportCSV opens it.
		if (requestCode ==IMPORT_DATA) {
			if(data!=null) {
				Uri selected = data.getData();
				
				// The picker's URI is read through the content resolver
				task = new ImportCSV().execute(selected.toString());
			}
		} else if (requestCode == IMPORT_ETSY_DATA) {
			if(data!=null) {
				Uri selected = data.getData();
				
				// The picker's URI is read through the content resolver
				task = new ImportEtsyProductsTask(this).execute(selected.toString());
			}
		} else if (requestCode == IntentIntegrator.REQUEST_CODE) {
			// barcode scanner result
	        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
	        if (result != null) {
	            String contents = result.getContents();
	            if (contents != null) {
	            	Product p = Model.getInstance().getProduct(contents.trim());
	        		if (p != null)
	        			Model.getInstance().notifyProductSelected(p);
	            }
	        }

		}
	}

	/**
	 * Lets the user pick a CSV through any app that answers ACTION_GET_CONTENT. If none exists,
	 * nothing happens. The result arrives in onActivityResult as IMPORT_DATA.
	 */
	protected void importFromShare() {
		if (Model.getInstance().getSettings().hasCSVFeature()) {
			try {
				if( Utils.isIntentAvailable( this, Intent.ACTION_GET_CONTENT ) ) {
					Intent csvPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
					csvPickerIntent.setType("text/csv");				
					startActivityForResult( 
		                	Intent.createChooser( csvPickerIntent, 
		                    		getResources().getString( R.string.importing_csv )),
		                    IMPORT_DATA );
				}
			} catch (Exception e) {
			}
		} else {
	    	Intent i = new Intent(getApplicationContext(), InAppStoreActivity.class);
			startActivity(i);
		}
	}

	/**
	 * Not gated by the CSV feature. Without a GET_CONTENT handler it falls back to the directory
	 * chooser and passes the chosen path straight to ImportEtsyProductsTask.
	 */
	protected void importEtsyFromShare() {
		try {
			if( Utils.isIntentAvailable( this, Intent.ACTION_GET_CONTENT ) ) {
				Intent csvPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
				csvPickerIntent.setType("text/csv");				
				startActivityForResult( 
	                	Intent.createChooser( csvPickerIntent, 
	                    		getResources().getString( R.string.importing_csv )),
	                    IMPORT_ETSY_DATA );
			} else {
				// Create DirectoryChooserDialog and register a callback
				DirectoryChooserDialog.Result r = new DirectoryChooserDialog.Result()
				{
					@Override
					public void onChooseDirectory(String dir)
					{
						task = new ImportEtsyProductsTask(ProductsActivity.this).execute(dir);
					}
				};
		
				new DirectoryChooserDialog(this, 
						true,
						r,
						"//");
			}
		} catch(Exception e) {
		}
	}


	@Override
	public void onPause() {
	    // Each of these lifecycle overrides calls the Callback hook before the superclass method,
	    // as onCreate, onResume and onStop do above.
	    Callback.onPause( this ); super.onPause();
	}
	
	@Override
	public void onPostCreate(final Bundle bundle) {
	    Callback.onPostCreate( this ); super.onPostCreate(bundle);
	}
	
	@Override
	public void onPostResume() {
	    Callback.onPostResume( this ); super.onPostResume();
	}

	@Override
	public void onRestart() {
	    Callback.onRestart( this ); super.onRestart();
	}

	@Override
	public void onStart() {
	    Callback.onStart( this ); super.onStart();
	}
}
