// Stands in for the bitcoin exchange-rate service, which can't be reached here. It answers every
// GET with rates.json beside this file: per currency code an object with "last" and "24h_avg"
// (units of that currency per bitcoin). A test starts it on 127.0.0.1 and points the app's
// exchange-rate URL setting at getUrl().
package standin.rates;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class RatesServer {
	/** Read on every request, relative to the project directory (where maven runs the tests). */
	public static final Path DATA = Paths.get("stubs", "standin", "rates", "rates.json");

	private HttpServer mServer;

	/** Starts a server on a free port of 127.0.0.1. */
	public static RatesServer start() throws IOException {
		RatesServer s = new RatesServer();
		s.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.mServer.createContext("/", s::handle);
		s.mServer.start();
		return s;
	}

	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/ticker";
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] b = Files.readAllBytes(DATA);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, b.length);
		OutputStream out = ex.getResponseBody();
		out.write(b);
		out.close();
	}
}
