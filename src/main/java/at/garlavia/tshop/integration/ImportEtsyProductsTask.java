/*
 * Imports products from a delimited text file or URI into the product store on a background
 * thread. onPreExecute runs on the UI thread: it shows a progress dialog, creates the Handler used
 * for progress updates and fetches the product database. doInBackground turns each row into a
 * Product with tax and discount key 0 and collects the products in storeSet. It writes them in one
 * bulk call after the last row. A bad row is logged and skipped, while an IOException ends the
 * import before the bulk write. onPostExecute reloads the model's products and closes the dialog.
 */
package at.garlavia.tshop.integration;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;

import at.garlavia.tshop.R;
import at.garlavia.tshop.Utils;
import at.garlavia.tshop.log.CrashLog;
import at.garlavia.tshop.model.Discount;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.Tax;
import at.garlavia.tshop.persist.ProductDataSource;

import com.opencsv.CSVReader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class ImportEtsyProductsTask extends AsyncTask<String, Void, Void> {
	
	private ProgressDialog progressDialog;
	private HashMap<String, Product> products;
	private Handler myHandler;
	private Activity owner;
	private ProductDataSource db;
	
	/**
	 * Filled by the background thread. The posted progress messages read its size, and it is
	 * written to the database in one bulk call.
	 */
	private final List<Product> storeSet = new ArrayList<Product>();
	
	public ImportEtsyProductsTask(Activity owner){
		this.owner = owner;
	}
	
	@Override
	protected void onPreExecute() {
		// Created here on the UI thread, so runnables posted from doInBackground run on that
		// thread and may update the dialog.
		myHandler = new Handler();
		progressDialog = ProgressDialog.show(owner, owner.getResources().getString(R.string.importing_csv), owner.getResources().getString(R.string.importing_csv), true);
		this.products = Model.getInstance().getAllProductsAsDictionary();
		this.db = Model.getInstance().getProductDatabase();
	}
	
	@Override
	protected Void doInBackground(String... params) {
		try {
			// params[0] is the file path or URI.
			BufferedReader buffR = new BufferedReader(new InputStreamReader(Utils.openFileOrUri(owner, params[0])));
			// Semicolon is the default separator.
			char sepChar = ';';
			String firstLine = buffR.readLine();
			String sep = firstLine == null ? "" : firstLine.trim();
			// an optional first line "sep=X" sets the separator, otherwise read the file from the start
			if(sep.startsWith("sep=")){
				sepChar = sep.charAt(4);
				
			}
			else{
				buffR.close();
				// Reopened because reading the first line consumed it, and that line is a data
				// row.
				buffR = new BufferedReader(new InputStreamReader(Utils.openFileOrUri(owner, params[0])));

			}
			CSVReader reader = new CSVReader(buffR,sepChar,'"',false);
			
			String[] nextLine; 
			
			// Parsing uses the decimal separator of the settings locale, so in a comma-separator
			// locale "12,50" parses to 12.50. setParseBigDecimal makes parse return BigDecimal,
			// which the casts below rely on.
			DecimalFormat fmt = new DecimalFormat("0.0", new DecimalFormatSymbols(Model.getInstance().getSettings().getLocale()));
			fmt.setParseBigDecimal(true);
			
			Dictionary<Long,Tax> taxes = Model.getInstance().getAllTaxesAsDictionary();
			Dictionary<Long,Discount> discounts = Model.getInstance().getAllDiscountsAsDictionary();
			
			while ((nextLine = reader.readNext()) != null) {
				try{
					// Rows with an empty first column are skipped. The column order is title,
					// description, price, currency, quantity, categories, materials, image.
					if(nextLine[0]!=null && !nextLine[0].equals("")){
						// The id is the first 13 characters of a random UUID: 8 hex digits, a
						// hyphen and 4 more hex digits.
						String id = UUID.randomUUID().toString().substring(0, 13);
						String title = nextLine[0];
						String descr = nextLine[1];
						BigDecimal price = (BigDecimal)fmt.parse(nextLine[2].trim());
						String currencyCode = nextLine[3];
						BigDecimal qty = (BigDecimal)fmt.parse(nextLine[4].trim());
						String categories = nextLine[5];
						// Only the first category is kept, so "Jewelry,Rings" becomes "Jewelry".
						if(categories.contains(",")){
							categories = categories.substring(0, categories.indexOf(','));
						}
						String materials = nextLine[6];
						String image = nextLine[7];
						
						
						Product nP = new Product();
						nP.setId(id);
						nP.setTitle(title);
						nP.setDescr(descr);
						nP.setPrice(price);
						nP.setCost_price(BigDecimal.ZERO);
						// Every imported product gets the tax and discount stored under key 0 and
						// a cost price of zero.
						nP.setTax(taxes.get(new Long(0)));
						nP.setDiscount(discounts.get(new Long(0)));
						nP.setStockQty(qty);
						nP.setCategory(categories);
						nP.setAttribute(0);
						nP.setImageFileName(image);

						
						storeSet.add(nP);

						
						myHandler.post(new Runnable() {
							@Override
							public void run() {
								progressDialog.setMessage("product: " + storeSet.size());
							}
						});
					}
				}
				catch(Exception ex){
					// A row with missing columns or an unparsable number is logged and left out,
					// and the remaining rows continue.
					ex.printStackTrace();
					CrashLog.getInstance().logException(ex);
				}
		    }
			
			reader.close();
			buffR.close();
			
			
			// Products reach the database only here, after every row has been read.
			db.bulkCreateProducts(storeSet); 
		
		} catch (IOException e) {
			e.printStackTrace();
			CrashLog.getInstance().logException(e);
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		Model.getInstance().loadProducts(owner); // reload so the imported products are included
    	progressDialog.dismiss();
	}
	

}
