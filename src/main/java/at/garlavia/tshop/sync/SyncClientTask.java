/*
 * Uploads unsynced invoices to the sync server as JSON, then downloads discounts, taxes and
 * products and writes them into the local Model, all on the AsyncTask background thread. Progress
 * text is posted through a Handler to the thread that built the task, and only when a dialog was
 * given. The invs list is shared between syncInvoices, which fills it, and sendPostMsg, which
 * marks those invoices synced once the server answers true. Taxes and discounts are received
 * before stock, so the tax and discount lookups in registerStock can already see entries received
 * in the same run.
 */
package at.garlavia.tshop.sync;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import at.garlavia.tshop.log.CrashLog;
import at.garlavia.tshop.model.Customer;
import at.garlavia.tshop.model.Discount;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePosition;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.SyncSettings;
import at.garlavia.tshop.model.Tax;

import com.dynatrace.android.callback.Callback;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncClientTask extends AsyncTask<Void, Void, Void> {
	
	/**
	 * Optional; when null the task runs without any progress messages and no Handler is created.
	 */
	private ProgressDialog progress;
	
	/**
	 * Created in the constructor only when a dialog is given; a Handler built with no arguments
	 * binds to the constructing thread's looper, so the setMessage calls run on that thread.
	 */
	private Handler myHandler;

	/**
	 * Invoices put into the last upload, kept so sendPostMsg can flag them synced; cleared only
	 * after the server confirms, otherwise they stay here for the rest of this task.
	 */
	private final List<Invoice> invs = new ArrayList<Invoice>();
	
	private String clientUID;
	
	/**
	 * The clientUID is sent alongside the invoice batch as "clientuid".
	 */
	public SyncClientTask(ProgressDialog progress, String clientUID) {
		if (progress != null)
			this.myHandler = new Handler();
		
		this.progress = progress;
		this.clientUID = clientUID;
	}
	
	/**
	 * Every step is skipped when the database is not ready. Each sync method catches its own
	 * exceptions, so a failed upload or download does not stop the later steps; the outer catch
	 * covers the sleep and the posted progress updates.
	 */
	protected Void doInBackground(Void... params) {
		try {
			Log.d("TabShop", "SyncClientTask: Sync with Server...");
			
			if (Model.isDBReady()) {
			
				if (this.progress != null) {
					myHandler.post(new Runnable() {
						public void run() {
							progress.setMessage("Sending invoices");
						}
					});
				}
				
				this.syncInvoices();
				
				// Blocks the background thread for five seconds between the invoice upload and the
				// downloads.
				Thread.sleep(5000);

				if (this.progress != null) {
					myHandler.post(new Runnable() {
						public void run() {
							progress.setMessage("Receiving discounts");
						}
					});
				}
				this.receiveDiscounts();
				
				if (this.progress != null) {
					myHandler.post(new Runnable() {
						public void run() {
							progress.setMessage("Receiving taxes");
						}
					});
				}
				this.receiveTaxes();
				
				if (this.progress != null) {
					myHandler.post(new Runnable() {
						public void run() {
							progress.setMessage("Receiving stock");
						}
					});
				}
				this.receiveStock();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			CrashLog.getInstance().logException(e);
		}
		
		if (this.progress != null)
			progress.dismiss();
		
		return null;
	}
	
	protected void onPostExecute(Void result) {
		if (this.progress != null)
			this.progress.dismiss();
	}
	
	/**
	 * Builds one JSON object per invoice returned by getInvoicesOutOfSync, skipping any already
	 * flagged as synced. Date, checkout status and checkout type are sent as strings; the amounts
	 * go in as returned by the getters. For two pending invoices the body is
	 * {"invoices":[{...},{...}],"clientuid":...}.
	 */
	private void syncInvoices() {
		try {
			
			JSONArray jsonArr = new JSONArray();
			JSONObject js_invoices = new JSONObject();
			
			List<Invoice> invoices = Model.getInstance().getInvoicesOutOfSync();
			for (Invoice invoice : invoices) {
				
				if (!invoice.isSync()) {
					
					// Recorded before its JSON is built, so sendPostMsg can mark it synced once
					// the server accepts the batch.
					this.invs.add(invoice);
					
					// put invoice as JSON
					JSONObject o = new JSONObject();
					o.put("id", invoice.getInvoiceNr());
					// Epoch milliseconds as a decimal string.
					o.put("date", Long.toString(invoice.getDate().getTime()));
					o.put("checkoutStatus", Integer.toString(invoice.getCheckoutStatus()));
					o.put("checkoutType", Integer.toString(invoice.getCheckoutType()));
					o.put("costPrice", invoice.getCostPrice());
					o.put("discount", invoice.getDiscount());
					o.put("givenCash", invoice.getGivenCash());
					o.put("returnedCash", invoice.getReturnedCash());
					o.put("total", invoice.getTotal());
					o.put("tax", invoice.getTax());
					// A null customer is sent as an empty object rather than omitted.
					o.put("customer", customerAsJson(invoice.getCustomer()));
					o.put("positions", positionsAsJson(invoice.getPositions()));

					jsonArr.put(o);
				}
			}
			
			// No request is made when nothing is pending, and invs stays empty.
			if (jsonArr.length() > 0) {
				
				js_invoices.put("invoices", jsonArr);
				js_invoices.put("clientuid", this.clientUID);

				Log.d("TabShop", js_invoices.toString());
				
				this.sendPostMsg(SyncSettings.SyncCommand.INVOICE, js_invoices.toString());
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			CrashLog.getInstance().logException(e);
		}
	}
	
	/**
	 * Sends the payload as a form POST with fields user, pwd and data to the URL configured for
	 * cmd. The response body is read byte by byte, each byte appended as one char, then trimmed
	 * and parsed with Boolean.parseBoolean. Errors are only printed here, not passed to CrashLog.
	 */
	private void sendPostMsg(SyncSettings.SyncCommand cmd, String data) {
        try {
        	HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(SyncSettings.getInstance().getSyncServerUrl(cmd));
            Callback.newInstance(httppost);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
            nameValuePairs.add(new BasicNameValuePair("user", SyncSettings.getInstance().getClUser()));
            nameValuePairs.add(new BasicNameValuePair("pwd", SyncSettings.getInstance().getClPwd()));
        	nameValuePairs.add(new BasicNameValuePair("data", data));
        	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        	//Execute HTTP Post Request
        	HttpResponse response = Callback.execute(httpclient, httppost);
        	
        	InputStream in = response.getEntity().getContent();
        	int b = in.read();
        	StringBuffer sb = new StringBuffer();
        	while(b != -1) {
        		sb.append((char)b);
        		b = in.read();
        	}
        	
        	// Only the text "true", ignoring case, gives true: a body of "true\n" trims to "true"
        	// and succeeds, while "OK" or an empty body gives false and leaves the invoices
        	// unsynced.
        	boolean ret = Boolean.parseBoolean(sb.toString().trim());
        	Log.d("TabShop", "Sync: " + ret);
        	
        	// set invoices in sync state
        	if (ret) {
        		// Each invoice from the last upload is flagged and persisted through
        		// updateInvoice.
        		for (Invoice i : this.invs) {
        			i.setSync(true);
        			Model.getInstance().updateInvoice(i);
        		}
        		
        		this.invs.clear();
        	}
        }
        catch(Exception ex) {
        	ex.printStackTrace();
        }
	}

	/**
	 * Posts the client credentials plus the last stock sync time in epoch milliseconds and expects
	 * {"products":[...]}. A missing "products" key throws, is logged, and no product is
	 * registered.
	 */
	private void receiveStock() {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(SyncSettings.getInstance().getSyncServerUrl(SyncSettings.SyncCommand.STOCK));
        Callback.newInstance(httppost);
        
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("user", SyncSettings.getInstance().getClUser()));
            nameValuePairs.add(new BasicNameValuePair("pwd", SyncSettings.getInstance().getClPwd()));
            nameValuePairs.add(new BasicNameValuePair("lastStockSync", Long.toString(SyncSettings.getInstance().getLastStockSync().getTime())));
        	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        	HttpResponse response = Callback.execute(httpclient, httppost);
        	
        	String js = EntityUtils.toString(response.getEntity(), "UTF-8");
        	Log.d("TabShop", js);
        	
        	JSONObject jObject = new JSONObject(js);
        	JSONArray arr = jObject.getJSONArray("products");
        	Log.d("TabShop", "SyncService Products Loaded: " + arr.length());
        	
			// registerStock catches its own exceptions, so one malformed product does not stop the
			// remaining ones.
			for (int i=0; i < arr.length(); i++) {
				JSONObject p = (JSONObject)arr.get(i);
				
				registerStock(p);
			}
			
        } catch (Exception e) {
        	e.printStackTrace();
			CrashLog.getInstance().logException(e);
        }
	}
	
	/**
	 * Posts the credentials plus the last discount sync time and expects {"discounts":[...]}, each
	 * with name, percentage as a decimal string such as "10.5", and id. A missing name or
	 * unparsable percentage throws out of the loop, skipping the remaining entries.
	 */
	private void receiveDiscounts() {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(SyncSettings.getInstance().getSyncServerUrl(SyncSettings.SyncCommand.DISCOUNT));
        Callback.newInstance(httppost);

        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("user", SyncSettings.getInstance().getClUser()));
            nameValuePairs.add(new BasicNameValuePair("pwd", SyncSettings.getInstance().getClPwd()));
            nameValuePairs.add(new BasicNameValuePair("lastDiscountSync", Long.toString(SyncSettings.getInstance().getLastDiscountSync().getTime())));
        	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        	HttpResponse response = Callback.execute(httpclient, httppost);
        	
        	String js = EntityUtils.toString(response.getEntity(), "UTF-8");
        	Log.d("TabShop", js);
        	
        	JSONObject jObject = new JSONObject(js);
        	JSONArray arr = jObject.getJSONArray("discounts");
        	Log.d("TabShop", "SyncService Discounts Loaded: " + arr.length());
        	
			for (int i=0; i < arr.length(); i++) {
				JSONObject d = (JSONObject)arr.get(i);
				
				Discount newDiscount = new Discount(
						d.getString("name"), 
						new BigDecimal(d.getString("percentage"))
					);
				
				// A missing or non-integer id falls back to 0 and is logged, and the discount is
				// still stored.
				try {
					newDiscount.setId(d.getInt("id"));
				}
				catch(Exception e) {
					newDiscount.setId(0l);
					e.printStackTrace();
					CrashLog.getInstance().logException(e);
				}

				// register discount
				Model.getInstance().deleteDiscount(newDiscount);
				Model.getInstance().addDiscount(newDiscount.getId(), newDiscount.getName(), newDiscount.getPercent());
			}
			
        } catch (Exception e) {
        	e.printStackTrace();
			CrashLog.getInstance().logException(e);
        }
	}
	
	/**
	 * Same flow as receiveDiscounts for the "taxes" array, using the last tax sync time.
	 */
	private void receiveTaxes() {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(SyncSettings.getInstance().getSyncServerUrl(SyncSettings.SyncCommand.TAX));
        Callback.newInstance(httppost);

        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("user", SyncSettings.getInstance().getClUser()));
            nameValuePairs.add(new BasicNameValuePair("pwd", SyncSettings.getInstance().getClPwd()));
            nameValuePairs.add(new BasicNameValuePair("lastTaxSync", Long.toString(SyncSettings.getInstance().getLastTaxSync().getTime())));
        	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        	HttpResponse response = Callback.execute(httpclient, httppost);
        	
        	String js = EntityUtils.toString(response.getEntity(), "UTF-8");
        	Log.d("TabShop", js);
        	
        	JSONObject jObject = new JSONObject(js);
        	JSONArray arr = jObject.getJSONArray("taxes");
        	Log.d("TabShop", "SyncService Taxes Loaded: " + arr.length());
        	
			for (int i=0; i < arr.length(); i++) {
				JSONObject t = (JSONObject)arr.get(i);
				
				Tax newTax = new Tax(
						t.getString("name"), 
						new BigDecimal(t.getString("percentage"))
					);
				
				try {
					newTax.setId(t.getInt("id"));
				}
				catch(Exception e) {
					newTax.setId(0l);
					e.printStackTrace();
					CrashLog.getInstance().logException(e);
				}
				
				// register tax
				Model.getInstance().deleteTax(newTax);
				Model.getInstance().addTax(newTax.getId(), newTax.getName(), newTax.getPercent());
			}
			
        } catch (Exception e) {
        	e.printStackTrace();
			CrashLog.getInstance().logException(e);
        }
	}
	
	/**
	 * Updates the product with the given string id if the Model has it, otherwise creates it. The
	 * fields title, description, price, costprice, stockqty, category and attribute are required;
	 * a missing one throws, is logged, and nothing is persisted for that product. The fields taxid
	 * and discountid default to 0, and that id is then looked up in the tax and discount
	 * dictionaries, so the result may be null. A missing image becomes an empty string.
	 */
	protected void registerStock(JSONObject product) {
		try {
			String id = product.getString("id");
			
			Product p = Model.getInstance().getProduct(id);
			if (p != null) {

				// update product
				p.setTitle(product.getString("title"));
				p.setDescr(product.getString("description"));
				p.setPrice(new BigDecimal(product.getString("price")));
				p.setCost_price(new BigDecimal(product.getString("costprice")));
				
				long taxId = 0L;
				try { taxId = product.getLong("taxid"); }
				catch(Exception e) {
					e.printStackTrace();
					CrashLog.getInstance().logException(e);
				}
				Tax t = Model.getInstance().getAllTaxesAsDictionary().get(new Long(taxId));
				p.setTax(t);
				
				p.setStockQty(new BigDecimal(product.getString("stockqty")));
				
				long discountId = 0L;
				try { discountId = product.getLong("discountid"); }
				catch(Exception e) {
					e.printStackTrace();
					CrashLog.getInstance().logException(e);
				}
				Discount d = Model.getInstance().getAllDiscountsAsDictionary().get(discountId);
				p.setDiscount(d);
				
				p.setCategory(product.getString("category"));
				p.setAttribute(product.getInt("attribute"));
				
				String image = "";
				if (product.has("image")) image = product.getString("image");
				p.setImageFileName(image);

				// The fields set above only reach storage through this call.
				Model.getInstance().updateProduct(p);
			}
			else {
				String title = product.getString("title");
				String descr = product.getString("description");
				BigDecimal price = new BigDecimal(product.getString("price"));
				BigDecimal c_price = new BigDecimal(product.getString("costprice"));
				
				long taxId = 0L;
				try { taxId = product.getLong("taxid"); }
				catch(Exception e) {}
				Tax tax = Model.getInstance().getAllTaxesAsDictionary().get(taxId);
				
				long discountId = 0L;
				try { discountId = product.getLong("discountid"); }
				catch(Exception e) {}
				Discount discount = Model.getInstance().getAllDiscountsAsDictionary().get(discountId);
				
				BigDecimal qty = new BigDecimal(product.getString("stockqty"));
				String cat = product.getString("category");
				int attr = product.getInt("attribute");
				String image = "";
				if (product.has("image")) image = product.getString("image");

				Model.getInstance().createProduct(id, title, descr, price, c_price, qty, tax, discount, cat, attr, image);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			CrashLog.getInstance().logException(e);
		}
    }
	
	/**
	 * A null customer yields an empty JSON object.
	 */
	private JSONObject customerAsJson(final Customer c) throws JSONException {
		JSONObject o = new JSONObject();
		if (c != null) {
			o.put("name", c.getName());
			o.put("address", c.getAddress());
			o.put("email", c.getEmail());
		}
		return o;
	}
	
	/**
	 * Emits one object per position, in list order. A position without a product is sent with
	 * Product.CUSTOM_PRODUCT_ID, and the position title is written as both productName and
	 * posTitle.
	 */
	private JSONArray positionsAsJson(final ArrayList<InvoicePosition> positions) throws JSONException {
		JSONArray jsonArr = new JSONArray();
		
		for (InvoicePosition p : positions) {
			JSONObject o = new JSONObject();
			
			if (p.getProduct() != null)
				o.put("productId", p.getProduct().getId());
			else
				o.put("productId", Product.CUSTOM_PRODUCT_ID);
			o.put("productName", p.getPosTitle());
			o.put("costPrice", p.getCostPrice());
			o.put("posTitle", p.getPosTitle());
			o.put("discount", p.getDiscount());
			o.put("qty", p.getQty());
			o.put("tax", p.getTax());
			o.put("subtotal", p.getSubtotal());
			o.put("total", p.getTotal());
			o.put("ordercomment", p.getOrderComment());
			o.put("taxIdent", p.getTaxIdent());
			o.put("productAttrs", p.getProductAttributes());
			
			jsonArr.put(o);
		}
		
		return jsonArr;
	}

}
