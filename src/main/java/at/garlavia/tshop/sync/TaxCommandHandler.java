/*
 * Answers HTTP requests with the list of locally stored taxes as JSON, but only to callers whose
 * posted form fields match the configured server user and password. The response starts as 401 and
 * switches to 200 with a JSON entity once the credentials match. The body is produced by an
 * EntityTemplate when the response is written, which is when exportTaxList runs.
 */
package at.garlavia.tshop.sync;

import at.garlavia.tshop.log.CrashLog;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.SyncSettings;
import at.garlavia.tshop.model.Tax;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaxCommandHandler implements HttpRequestHandler {

	public void handle(final HttpRequest request, final HttpResponse response, final HttpContext httpContext) throws HttpException, IOException {
		// refused unless the user and password match
		response.setStatusCode(HttpStatus.SC_UNAUTHORIZED);
		
        // Requests without a body, such as GET, never reach the credential check and keep the 401.
        if (request instanceof HttpEntityEnclosingRequest) {
	        HttpEntity req_entity = ((HttpEntityEnclosingRequest) request).getEntity();
	        
			String user = null, pwd = null;
			List<NameValuePair> params = URLEncodedUtils.parse(req_entity);
			// If a name appears more than once, the last value wins.
			for(NameValuePair pair: params) {
				if (pair.getName().equals("user"))
					user = pair.getValue();
				if (pair.getName().equals("pwd"))
					pwd = pair.getValue();
			}
			
			if (user != null && pwd != null && 
					user.equals(SyncSettings.getInstance().getSrvUser()) && 
					pwd.equals(SyncSettings.getInstance().getSrvPwd())) {
				
				// Taxes are read when the entity is written, not when handle runs.
				HttpEntity entity = new EntityTemplate(new ContentProducer() {
				    public void writeTo(final OutputStream outstream) throws IOException {
				        OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
						String json = exportTaxList();
						writer.write(json);
				        writer.flush();
				        writer.close();
				    }
				});
		        
				response.setHeader("Content-Type", "application/json; charset=utf-8");
				response.setEntity(entity);
				response.setStatusCode(HttpStatus.SC_OK);
			}
        }
    }

	/**
	 * Returns {"taxes":[{"id":...,"name":...,"percentage":...}]}; on a JSONException it returns an
	 * empty string, and the response is still sent with status 200.
	 */
	private String exportTaxList() {
		String s = "";
		
		try {
			ArrayList<Tax> taxes = Model.getInstance().getTaxes();
			
			JSONArray jsonArr = new JSONArray();
			
			for (Tax t : taxes) {
				JSONObject js_p = new JSONObject();
				js_p.put("id", t.getId());
				js_p.put("name", t.getName());
				js_p.put("percentage", t.getPercent());
				jsonArr.put(js_p);
			}
			
			JSONObject js_taxes = new JSONObject();
			js_taxes.put("taxes", jsonArr);

			s = js_taxes.toString();
		}
		catch (JSONException e) {
			e.printStackTrace();
			CrashLog.getInstance().logException(e);
		}
		
		return s;
	}

}
