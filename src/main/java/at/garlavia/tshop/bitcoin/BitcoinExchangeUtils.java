/*
 * Fetches a JSON ticker from the exchange-rate URL in settings, keeps one BTC rate per currency
 * code in a shared static map, and converts fiat amounts to bitcoins with it. updateExchangeRates
 * fills the map, while contains and toBitcoins read it, each under a lock on the map, so a refresh
 * can run on a background thread while readers run elsewhere. Until a refresh has stored a rate
 * for a currency, toBitcoins returns zero for it.
 */
package at.garlavia.tshop.bitcoin;

import android.util.Log;

import at.garlavia.tshop.model.Model;

import com.dynatrace.android.callback.Callback;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * helper functions for bitcoin to traditional currency exchanges
 *
 */

public class BitcoinExchangeUtils {
	
	private static final URI BLOCKCHAININFO_URL; 
	public static final URI BITCOINAVERAGE_URL;
	
	static{
		// The URI constructor throws a checked exception, so it is wrapped here to let the static
		// final fields be assigned in a static initializer.
		try {
			BLOCKCHAININFO_URL = new URI("https://blockchain.info/ticker");
			BITCOINAVERAGE_URL = new URI("https://api.bitcoinaverage.com/custom/abw");
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	public static void updateExchangeRates(){
		try {
			HttpClient httpclient = new DefaultHttpClient();
			// The request URL comes from settings, not from the constants above.
			HttpGet request = new HttpGet(Model.getInstance().getSettings().getExchangeRateUrl());
			Callback.newInstance(request);
			HttpResponse resp = Callback.execute(httpclient, request);
			InputStream in = resp.getEntity().getContent();
			int b = in.read();
			StringBuffer sb = new StringBuffer();
			while(b != -1){
				sb.append((char)b);
				b = in.read();
			}
			in.close();
			String json = sb.toString();
			// The body must be an object whose keys are currency codes, each mapping to an object;
			// a value that is not an object fails the cast and ends the update.
			JSONObject jo = new JSONObject(json);
			Iterator<String> iter = jo.keys();
			while (iter.hasNext()) {
				String tCur = iter.next().toString();
				JSONObject entry = (JSONObject) jo.get(tCur);
				BigDecimal rate;
				// Prefers "last" and falls back to "24h_avg", parsed from the string form so the
				// BigDecimal stays exact; if neither is present, the throw ends the loop, rates
				// stored earlier in this pass stay, and later currencies are skipped.
				if(!entry.isNull("last"))
					rate = new BigDecimal(entry.getString("last"));
				else if(!entry.isNull("24h_avg"))
					rate = new BigDecimal(entry.getString("24h_avg"));
				else
					throw new NullPointerException("Exchange Rate not found!");
				
				ExchangeRate er = new ExchangeRate("BTC", tCur, rate);
				// The lock is taken per entry, so a reader may see some currencies updated and
				// others still old during a refresh.
				synchronized(rates){
					if(rates.containsKey(tCur))
						rates.remove(tCur);
					rates.put(tCur, er);
				}
			}
		} catch (Exception e) {
			// Every failure is only printed, and the map keeps whatever rates it already held.
			e.printStackTrace();
		}		
	}
	
	/**
	 * Keyed by the currency code as it appears in the ticker, and also used as the lock for all
	 * access.
	 */
	private final static Map<String, ExchangeRate> rates = new HashMap<String, ExchangeRate>();
	
	public static boolean contains(String cur){
		synchronized(rates){
			return rates.containsKey(cur);
		}
	}
	
	/**
	 * The rate is fiat per BTC, so the value is divided by it, e.g. 50 / 25000 = 0.002, kept to 20
	 * decimal places and truncated; an unknown currency yields zero, and a zero rate would throw
	 * ArithmeticException.
	 */
	public static BigDecimal toBitcoins(String cur, BigDecimal val){
		BigDecimal ret = new BigDecimal("0");
		synchronized(rates){
			if(!rates.containsKey(cur))
				ret = BigDecimal.ZERO;
			else{
				ExchangeRate rate = rates.get(cur);
				Log.d("Bitcoin", "Rate: "+rate.getRate());
				ret = val.divide(rate.getRate(), 20, RoundingMode.DOWN);
				Log.d("Bitcoin", "Result: "+cur+":"+val+" BTC:"+ret);
			}
		}
		return ret;
	}
	
}
