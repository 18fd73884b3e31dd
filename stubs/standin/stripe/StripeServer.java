// Stands in for Stripe's charges API (POST /v1/charges), a payment service that is not rebuilt here.
// It declines every charge with Stripe's error JSON unless a test sets StripeServer.paid to true;
// then it answers with a charge whose status is "succeeded". A test starts it on 127.0.0.1 and
// points the app's Stripe URL setting at getUrl().
package standin.stripe;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class StripeServer {
	/** Only tests set this; while false every charge is declined. */
	public static volatile boolean paid = false;

	/** The form body of the last charge request, as sent. */
	public volatile String lastForm;

	private HttpServer mServer;

	/** Starts a server on a free port of 127.0.0.1. */
	public static StripeServer start() throws IOException {
		StripeServer s = new StripeServer();
		s.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.mServer.createContext("/v1/charges", s::handle);
		s.mServer.start();
		return s;
	}

	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/v1/charges";
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1; b = in.read()) {
			buf.write(b);
		}
		lastForm = buf.toString("ISO-8859-1");
		String amount = "0";
		String currency = "";
		for (String pair : lastForm.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2 && kv[0].equals("amount")) {
				amount = URLDecoder.decode(kv[1], "ISO-8859-1");
			} else if (kv.length == 2 && kv[0].equals("currency")) {
				currency = URLDecoder.decode(kv[1], "ISO-8859-1");
			}
		}
		String body;
		int code;
		if (paid) {
			code = 200;
			body = "{\"id\":\"ch_standin\",\"object\":\"charge\",\"amount\":" + amount.replaceAll("[^0-9]", "")
					+ ",\"currency\":\"" + currency.replaceAll("[^a-z]", "") + "\",\"paid\":true,\"status\":\"succeeded\"}";
		} else {
			code = 402;
			body = "{\"error\":{\"type\":\"card_error\",\"code\":\"card_declined\",\"message\":\"Your card was declined.\"}}";
		}
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, b.length);
		OutputStream out = ex.getResponseBody();
		out.write(b);
		out.close();
	}
}
