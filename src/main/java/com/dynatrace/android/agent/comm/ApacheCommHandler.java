package com.dynatrace.android.agent.comm;

import android.net.http.AndroidHttpClient;

import com.dynatrace.android.agent.AdkSettings;
import com.dynatrace.android.agent.Global;
import com.dynatrace.android.agent.util.Utility;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class ApacheCommHandler {

	private static final String TAG = Global.LOG_PREFIX + ApacheCommHandler.class.getSimpleName();

	private HttpPost generatePostRequest(String url, String messageData) throws UnsupportedEncodingException {
		if (Global.DEBUG) {
			Utility.zlogD(TAG, String.format("aPOST url[%s] data[%s]", url, messageData));
		}
		HttpPost method = new HttpPost(url);
		HttpEntity messageEntity;
		try {

			/* 
			 * replace the "__tsNow__" placeholder in the messageData with the current timestamp
			 */
			String updatedMessageData = messageData.replace("__tsNow__", String.valueOf(System.currentTimeMillis()));
			
			messageEntity = AndroidHttpClient.getCompressedEntity(updatedMessageData.getBytes(),
					AdkSettings.getInstance().getContext().getContentResolver());
		} catch (IOException e) {
			if (Global.DEBUG)
				Utility.zlogD(TAG, e.getMessage(), e);

			// fallback if compressed entity can't be build, create a normal entity
			messageEntity = new StringEntity(messageData.replace("__tsNow__", String.valueOf(System.currentTimeMillis())));
		}

		method.setEntity(messageEntity);
		return method;
	}

	protected String executeRequest(String url, String messageData, TimeSyncInfo  agentTimeSyncInfo, int timeOut) {
		String result = null;
		
		HttpParams hp = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(hp, timeOut  * 1000);
		HttpConnectionParams.setSoTimeout(hp, timeOut  * 1000);
		
		SchemeRegistry sR = new SchemeRegistry();
		sR.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		DefaultHttpClient client;
		
		if(HttpConstants.bGHttps){		
			sR.register (new Scheme ("https", new SimpleSSLSocketFactory (HttpConstants.keyMgrs, HttpConstants.keyStore, HttpConstants.bGHttpsAnyCert), 443));	 	
			ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(hp, sR);		
			client = new DefaultHttpClient(cm, hp);
		} else {		 	
			client = new DefaultHttpClient(hp);
		}
		HttpResponse response;
		HttpRequestBase method;
		try {
			if (messageData == null) {
				// If there is no message data, we do a GET request.
				if (Global.DEBUG)
					Utility.zlogD(TAG, String.format("Send %dbytes ... %s", url.length(), url));
				method = new HttpGet(url);
			} else {
				// if there is message data present, then this must be send to the server in a POST request.
				method = generatePostRequest(url, messageData);
			}

			// tell the server that we want gzip encoding
			method.setHeader("Accept-Encoding", "identity, gzip");
			if(HttpConstants.CookieString != null){
				method.setHeader("Cookie", HttpConstants.CookieString);
			}
			if (null != agentTimeSyncInfo) {
				// request send time t1 in agent time
				agentTimeSyncInfo.t1 = getSystemTime();
			}
			response = client.execute(method);
			if (null != agentTimeSyncInfo) {
				// response receive time t2 in agent time
				agentTimeSyncInfo.t2 = getSystemTime();
			}
		} catch (Exception e) {
			if (Global.DEBUG)
				Utility.zlogE(TAG, e.getMessage(), e);
			return null;
		}

		// the response object holds information like the result of the request.
		StatusLine status = response.getStatusLine();
		HttpEntity entity = response.getEntity();

		if (Global.DEBUG) {
			Utility.zlogD(TAG, String.format("Response code: %s msg: %s", status.getStatusCode(),
					status.getReasonPhrase()));
		}

		if (entity == null) {
			if (Global.DEBUG) {
				Utility.zlogD(TAG, "Empty response entity, HTTP error occurred");
			}
		} else {
			BufferedInputStream bis = null;
			try {
				// create a buffered stream to read the entity.
				// we use the 'getUngzippedContent()' method here to have the ungzipped content
				// in a single stream.
				bis = new BufferedInputStream(AndroidHttpClient.getUngzippedContent(entity));
				// read the entity into the result string

				result = new String(Utility.readStream(bis));

				int respCode = status.getStatusCode();
				
				boolean bHttpPutOk = false;
				if( (HttpURLConnection.HTTP_OK <= respCode) && (respCode <= 299)) {
					bHttpPutOk = true;
				}
				// inform the Agent, that we have a invalid beacon
				if ( HttpURLConnection.HTTP_NOT_FOUND == respCode) {
					handleInvalidBeacon();
				}

				// print the result
				if (Global.DEBUG) {
					Utility.zlogD(TAG, String.format("Result: %s Success: %b", result, bHttpPutOk));
				}
				if( ! bHttpPutOk) {
					result = null; // in case of error we return null
				}
			} catch (IOException e) {
				if (Global.DEBUG) {
					Utility.zlogE(TAG, e.getMessage(), e);
				}
			} finally {
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException e) {
						if (Global.DEBUG) {
							Utility.zlogE(TAG, e.getMessage(), e);
						}
					}
				}
			}
		}
		return result;
	}
	
	public static long getSystemTime() {
		return System.currentTimeMillis();
	}
	
	/**
	 * Called when the server answers a request with HTTP 404.
	 */
	protected abstract void handleInvalidBeacon();

}
