/*
 * Accepts invoices pushed by a sync client as JSON and stores them locally. handle checks the user
 * and pwd body parameters against the SyncSettings server credentials, passes the data parameter
 * to parseInvoiceList, and answers with the body true or false. parseInvoiceList first turns the
 * whole JSON into Invoice objects, then applies them to the Model. Invoice numbers already known
 * there only receive a storno or refund, while new ones reduce stock and are stored.
 */
package at.garlavia.tshop.sync;

import at.garlavia.tshop.log.CrashLog;
import at.garlavia.tshop.model.Customer;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePosition;
import at.garlavia.tshop.model.InvoicePositionFinished;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.SyncSettings;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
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

public class InvoiceCommandHandler implements HttpRequestHandler {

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
			// Stays null when the body has no data parameter; parseInvoiceList then returns false
			// and the reply is status 200 with body false.
			String data = null;

			List<NameValuePair> params = URLEncodedUtils.parse(req_entity);

			for (NameValuePair pair : params) {
				if (pair.getName().equals("user")) {
					user = pair.getValue();
				}

				if (pair.getName().equals("pwd")) {
					pwd = pair.getValue();
				}

				if (pair.getName().equals("data")) {
					data = pair.getValue();
				}
			}

			if ((user != null) && (pwd != null)
					&& (user.equals(SyncSettings.getInstance().getSrvUser()))
					&& (pwd.equals(SyncSettings.getInstance().getSrvPwd()))) {
				// Parsing runs before the entity is built, so the result is fixed here; the entity
				// only writes it as the text true or false.
				final boolean ret = parseInvoiceList(data);

				HttpEntity retEntity = new EntityTemplate(
						new ContentProducer() {
							public void writeTo(final OutputStream outstream)
									throws IOException {
								OutputStreamWriter writer = new OutputStreamWriter(
										outstream, "UTF-8");

								String retStr = Boolean.toString(ret);

								writer.write(retStr);

								writer.flush();
								writer.close();
							}
						});

				response.setHeader("Content-Type", "application/json; charset=utf-8");
				response.setEntity(retEntity);
				response.setStatusCode(HttpStatus.SC_OK);
			}
		}
	}

	private boolean parseInvoiceList(String data) {
		if (data == null) {
			return false;
		}

		// Invoices are collected first, so a JSONException in any of them rejects the whole batch
		// before anything is stored.
		List<Invoice> invoices = new ArrayList<Invoice>();
		try {
			JSONObject po = new JSONObject(data);
			JSONArray arr = po.getJSONArray("invoices");

			for (int i = 0; i < arr.length(); i++) {
				JSONObject j_inv = (JSONObject) arr.get(i);
				
				Invoice invoice = new Invoice();
				invoice.setInvoiceNr(j_inv.getLong("id"));
				// The date field is read as milliseconds since the epoch, as java.util.Date
				// expects.
				invoice.setDate(new Date(j_inv.getLong("date")));
				// optString means a missing name, address or email does not throw, unlike the
				// required fields read with the get methods.
				JSONObject cu = j_inv.getJSONObject("customer");
				invoice.setCustomer(new Customer(cu.optString("name"), cu
						.optString("address"), cu
						.optString("email")));
				invoice.setCheckoutType(j_inv.getInt("checkoutType"));
				invoice.setCheckoutStatus(j_inv.getInt("checkoutStatus"));
				// Amounts arrive as strings and are parsed into BigDecimal, which keeps the exact
				// digits, e.g. "0.10" stays 0.10 with scale 2.
				invoice.setGivenCash(new BigDecimal(j_inv.getString("givenCash")));
				invoice.setReturnedCash(new BigDecimal(j_inv
								.getString("returnedCash")));

				invoice.setSync(false);

				JSONArray pos_arr = j_inv.getJSONArray("positions");

				for (int j = 0; j < pos_arr.length(); j++) {
					JSONObject j_pos = (JSONObject) pos_arr.get(j);

					Product p;
					// A position with the custom product id gets a fresh Product titled with the
					// position title instead of a Model lookup.
					if (j_pos.getString("productId").equals(
							Product.CUSTOM_PRODUCT_ID)) {
						p = new Product();
						p.setId(Product.CUSTOM_PRODUCT_ID);
						p.setTitle(j_pos.getString("posTitle"));
					} else {
						p = Model.getInstance().getProduct(
								j_pos.getString("productId"));
					}
					if (p == null) {
						// unknown here: the line keeps its product id and title, no stock is reduced
						p = new Product();
						p.setId(j_pos.getString("productId"));
						p.setTitle(j_pos.getString("posTitle"));
					}

					// The numeric position values also arrive as strings and become BigDecimal,
					// while productAttrs is read as an int.
					InvoicePosition pos = new InvoicePositionFinished(1L, p,
							new BigDecimal(j_pos.getString("qty")), 
							new BigDecimal(j_pos.getString("subtotal")),
							new BigDecimal(j_pos.getString("total")), 
							new BigDecimal(j_pos.getString("tax")), 
							new BigDecimal(j_pos.getString("discount")),
							new BigDecimal(j_pos.getString("costPrice")),
							j_pos.getString("posTitle"),
							j_pos.getString("ordercomment"),
							j_pos.getString("taxIdent"),
							j_pos.getInt("productAttrs"));

					invoice.getPositions().add(pos);
				}
				
				invoices.add(invoice);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			CrashLog.getInstance().logException(e);
			return false;
		}

		// Invoices applied before an exception in this loop stay stored with their stock reduced,
		// while the reply is still false.
		try {
			for (Invoice i : invoices) {
				Invoice existInvoice = Model.getInstance().loadInvoice(
						i.getInvoiceNr());
				if (existInvoice != null) {
					// Already known invoice: only apply a status change
					if (i.getCheckoutStatus() == Invoice.CHECKOUT_STATUS_STORNO) {
						Model.getInstance().undoInvoice(existInvoice, Invoice.CHECKOUT_STATUS_STORNO);
					}else if (i.getCheckoutStatus() == Invoice.CHECKOUT_STATUS_REFUND) {
						Model.getInstance().undoInvoice(existInvoice, Invoice.CHECKOUT_STATUS_REFUND);
					}
					continue;
				}
				
				// Reduce stock
				for (InvoicePosition pos : i.getPositions()) {
					// Stock is reduced only here, once per new invoice, before storeInvoice; a
					// known invoice number skips this through the continue above.
					pos.getProduct().decStockQty(pos.getQty());
				}

				Model.getInstance().storeInvoice(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
			CrashLog.getInstance().logException(e);
			return false;
		}

		return true;
	}
}
