/*
 * Serves the discount list as JSON to an HTTP client that sends matching sync credentials. handle
 * reads user and pwd from a URL-encoded request body and compares them with the SyncSettings
 * server credentials. Only on a match does it attach a response entity whose content comes from
 * exportDiscountList. Requests without a body, or with wrong or missing credentials, keep the 401
 * status and get no entity.
 */
package at.garlavia.tshop.sync;

import at.garlavia.tshop.log.CrashLog;
import at.garlavia.tshop.model.Discount;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.SyncSettings;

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

public class DiscountCommandHandler implements HttpRequestHandler {

	@Override
	public void handle(HttpRequest request, HttpResponse response,
			HttpContext httpContext) throws HttpException, IOException {
		// refused unless the user and password match
		response.setStatusCode(HttpStatus.SC_UNAUTHORIZED);
		if (request instanceof HttpEntityEnclosingRequest) {
			HttpEntity req_entity = ((HttpEntityEnclosingRequest) request)
					.getEntity();

			String user = null;
			String pwd = null;

			List<NameValuePair> params = URLEncodedUtils.parse(req_entity);

			// If a name appears more than once, the last value wins.
			for (NameValuePair pair : params) {
				if (pair.getName().equals("user")) {
					user = pair.getValue();
				}

				if (pair.getName().equals("pwd")) {
					pwd = pair.getValue();
				}
			}

			if ((user != null) && (pwd != null)
					&& (user.equals(SyncSettings.getInstance().getSrvUser()))
					&& (pwd.equals(SyncSettings.getInstance().getSrvPwd()))) {
				// The JSON is produced when the entity is written to the client, not when handle
				// runs, so it reflects the discounts at write time.
				HttpEntity entity = new EntityTemplate(new ContentProducer() {
					public void writeTo(final OutputStream outstream)
							throws IOException {
						OutputStreamWriter writer = new OutputStreamWriter(
								outstream, "UTF-8");

						String json = exportDiscountList();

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
	 * Builds {"discounts":[{"id":..,"name":..,"percentage":..}, ...]} with one object per
	 * discount; an empty list gives {"discounts":[]}. A JSONException yields an empty string,
	 * which is still sent with status 200.
	 */
	private String exportDiscountList() {
		String json;
		try {
			ArrayList<Discount> discounts = Model.getInstance().getDiscounts();

			JSONArray jsonArr = new JSONArray();
			for (Discount d:discounts) {
				JSONObject js_p = new JSONObject();
				js_p.put("id", d.getId());
				js_p.put("name", d.getName());
				js_p.put("percentage", d.getPercent());

				jsonArr.put(js_p);
			}

			JSONObject js_discounts = new JSONObject();
			js_discounts.put("discounts", jsonArr);

			json = js_discounts.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			CrashLog.getInstance().logException(e);
			json = "";
		}

		return json;
	}
}
