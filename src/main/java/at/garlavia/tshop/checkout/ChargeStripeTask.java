/*
 * Charges a card through the Stripe charges API on a background thread and reports the outcome on
 * the UI thread. doInBackground posts form fields authorised with the key from settings, parses
 * the JSON reply and sets either success or errorMsg; onPostExecute then reads those fields and
 * calls one delegate method. An AsyncTask instance runs at most once, so the fields hold a single
 * result.
 */
package at.garlavia.tshop.checkout;

import android.os.AsyncTask;
import android.util.Log;

import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;

import com.dynatrace.android.callback.Callback;
import com.stripe.android.model.Card;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargeStripeTask  extends AsyncTask<Void, Void, Void> { 
	
	/**
	 * Both methods are called on the UI thread from onPostExecute.
	 */
	public interface CardChargeResultDelegate{
		void success();
		void failed(String msg);
	}
	
	
	private CardChargeResultDelegate receiver;
	/**
	 * Sent as an integer through toBigInteger, which drops any fraction (12.99 becomes 12), so
	 * callers pass the amount in the currency's smallest unit, e.g. 1299 cents.
	 */
	private final BigDecimal amount; 
	private final Card card; 
	private final String invoiceInfo;
	
	/**
	 * Stripe's error message, or the exception when the request or parsing fails.
	 */
	private String errorMsg = "";
	
	public ChargeStripeTask(CardChargeResultDelegate receiver, BigDecimal amount, String invoiceInfo, Card card){
		this.receiver = receiver;
		this.amount = amount;
		this.card = card;
		this.invoiceInfo = invoiceInfo;
	}
	
	private final List<Product> productsList = new ArrayList<Product>();
	
	/**
	 * Written on the worker thread and read in onPostExecute; AsyncTask makes the write visible
	 * there.
	 */
	private boolean success = false;
	
	@Override
	protected Void doInBackground(Void... params) {
		HttpClient  httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(Model.getInstance().getSettings().getStripeUrl());
		Callback.newInstance(httppost);
		
		try {
			 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		     nameValuePairs.add(new BasicNameValuePair("amount", amount.toBigInteger().toString()));
		     // Stripe expects lowercase currency codes, e.g. "EUR" becomes "eur".
		     nameValuePairs.add(new BasicNameValuePair("currency", Model.getInstance().getSettings().getCurrencySymbol().toLowerCase()));
		     nameValuePairs.add(new BasicNameValuePair("description", invoiceInfo));
		     // Bracketed keys encode the nested card object in form encoding.
		     nameValuePairs.add(new BasicNameValuePair("source[object]", "card"));
		     nameValuePairs.add(new BasicNameValuePair("source[number]", card.getNumber()));
		     nameValuePairs.add(new BasicNameValuePair("source[exp_month]", card.getExpMonth().toString()));
		     nameValuePairs.add(new BasicNameValuePair("source[exp_year]", card.getExpYear().toString()));
		     nameValuePairs.add(new BasicNameValuePair("source[cvc]", card.getCVC()));
		        
		     httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		     // The secret key is sent as a bearer token.
		     httppost.setHeader("Authorization", "Bearer "+Model.getInstance().getSettings().getStripeKey());
	        
			HttpResponse response = Callback.execute(httpclient, httppost);
			String js = EntityUtils.toString(response.getEntity(), "UTF-8");
			Log.d("TabShop", js);
			JSONObject po = new JSONObject(js);
			
			// Only status "succeeded" counts. Otherwise error.message is read; if it is absent,
			// the JSONException is caught and becomes errorMsg.
			if(po.has("status") && po.get("status").equals("succeeded")){
				success = true;
			} else {
				// Concatenating with "" turns a non-string message into text as well.
				errorMsg = ""+po.getJSONObject("error").get("message");
			}
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			errorMsg = e.toString();
		} catch (IOException e) {
			e.printStackTrace();
			errorMsg = e.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			errorMsg = e.toString();
		}
	
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// success is true only when the reply status was "succeeded".
		if(success)
			receiver.success();
		else
			receiver.failed(errorMsg);
	}	
}
