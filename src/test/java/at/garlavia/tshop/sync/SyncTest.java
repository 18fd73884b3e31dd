package at.garlavia.tshop.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.widget.CheckBox;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import at.garlavia.tshop.R;
import at.garlavia.tshop.StartActivity;
import at.garlavia.tshop.SyncSettingsActivity;
import at.garlavia.tshop.TestApp;
import at.garlavia.tshop.model.Discount;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePositionActive;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.SyncSettings;
import at.garlavia.tshop.model.Tax;

/**
 * Device sync on 127.0.0.1. Client and server run in this one JVM on the one model and database, so for the jobs
 * that move data a relay between them makes the database look like the other device's while a request crosses.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	private Context ctx;
	/**
	 * Port of the sync server: the relay and the direct posts and pings target it, and the start
	 * screen tests store it as serverPort so the app's own server binds it.
	 */
	private int port;
	/**
	 * Set only by startServer, so it stays null in tests where the app starts the server itself,
	 * and tearDown skips it.
	 */
	private SyncServerTask server;
	/**
	 * Set by relay() or by the interval test's recording server; tearDown stops it with no delay.
	 */
	private HttpServer relay;

	@Before
	public void setUp() throws Exception {
		ctx = TestApp.open();
		port = freePort();
		SyncSettings s = SyncSettings.getInstance();
		// Client and server credentials match, so requests are accepted until a test changes the
		// client user or password.
		s.setClUser("pos");
		s.setClPwd("secret");
		s.setSrvUser("pos");
		s.setSrvPwd("secret");
		Model m = Model.getInstance();
		m.addTax("VAT", new BigDecimal("0.2"));
		// The sixth argument is the stock quantity, as storedStock reads back 7 for product 4712
		// created with 7; 4711 starts at 10 and has no discount.
		m.createProduct("4711", "Tea", "green", new BigDecimal("3.50"), BigDecimal.ONE, new BigDecimal(10),
				m.getTaxes().get(0), null, "Drinks", 0, "");
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
		if (relay != null)
			relay.stop(0);
	}

	@Test
	public void pingTurnsTheServerFieldGreenOnlyWhenAServerAnswers() throws Exception {
		SyncSettings.getInstance().setSyncServerUrl("http://127.0.0.1:" + port);
		ActivityController<SyncSettingsActivity> screen = Robolectric.buildActivity(SyncSettingsActivity.class).setup();
		EditText field = screen.get().findViewById(R.id.cl_server_adr);
		AtomicBoolean pinged = new AtomicBoolean();
		// AsyncTask's serial executor runs tasks in order, so once this no-op has run, any task
		// the screen queued there before it, such as its first ping, has finished too.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> pinged.set(true));
		TestApp.waitFor(pinged::get);
		// No server listens on the port yet, so the field is red.
		assertEquals(Color.RED, field.getCurrentTextColor());

		startServer();
		// Resuming the screen pings again, and now a server answers.
		screen.pause().resume();
		TestApp.waitFor(() -> field.getCurrentTextColor() == Color.GREEN);
		assertEquals(Color.GREEN, field.getCurrentTextColor());
	}

	@Test
	public void unsyncedInvoicesAreStoredOnTheServerAndMarkedSynced() throws Exception {
		long nr = sell(2);
		AtomicReference<Invoice> onServer = new AtomicReference<>();
		AtomicReference<BigDecimal> stockOnServer = new AtomicReference<>();
		// Before the invoice post reaches the server, the sale and its positions are deleted from
		// the shared database, so the server stores them as new.
		relay(path -> {
			if (path.endsWith("/invoice")) {
				// the server device has not seen the sale
				Invoice i = Model.getInstance().loadInvoice(nr);
				Model.getInvoiceDB().deleteInvoice(i);
				Model.getInstance().getInvoicePositionDatabase().deleteInvoicePositions(nr);
			}
		}, path -> {
			// Captured after the server answered but before the client gets the answer and marks
			// its invoice synced.
			if (path.endsWith("/invoice")) {
				onServer.set(Model.getInstance().loadInvoice(nr));
				stockOnServer.set(storedStock("4711"));
			}
		});
		syncFromScreen();

		assertNotNull(onServer.get());
		assertFalse(onServer.get().isSync());
		assertEquals(1, onServer.get().getPositions().size());
		assertEquals(0, new BigDecimal(2).compareTo(onServer.get().getPositions().get(0).getQty()));
		// Both sides share one stock: the client sale leaves 10 − 2 = 8, and the server storing
		// the relayed sale takes 2 more, giving 6.
		assertEquals(0, new BigDecimal(6).compareTo(stockOnServer.get()));
		// Only the client's copy is flagged synced, once the server's answer arrives.
		assertTrue(Model.getInstance().loadInvoice(nr).isSync());
		assertTrue(Model.getInstance().getInvoicesOutOfSync().isEmpty());
	}

	@Test
	public void clientReceivesTheServersTaxesDiscountsAndProducts() throws Exception {
		Model m = Model.getInstance();
		m.addDiscount("Staff", new BigDecimal("0.1"));
		Tax tax = m.getTaxes().get(0);
		Discount discount = m.getDiscounts().get(0);
		m.createProduct("4712", "Cake", "chocolate", new BigDecimal("2.90"), BigDecimal.ONE, new BigDecimal(7), tax,
				discount, "Food", 0, "");
		List<String> sent = new CopyOnWriteArrayList<>();
		// Nothing happens before forwarding; after each answer the item the server just sent is
		// deleted, so the client can only have it by rebuilding it from that answer.
		relay(path -> {
		}, path -> {
			// the client device does not have what the server just sent
			if (path.endsWith("/discount"))
				m.deleteDiscount(discount);
			else if (path.endsWith("/tax"))
				m.deleteTax(tax);
			else if (path.endsWith("/stock"))
				m.deleteProduct("4712");
			sent.add(path);
		});
		syncFromScreen();

		// All three download paths must have passed the relay.
		assertTrue(sent.containsAll(Arrays.asList("/discount", "/tax", "/stock")));

		// Looked up by the server's ids, so the client must keep the ids it received.
		Tax t = m.getAllTaxesAsDictionary().get(tax.getId());
		assertEquals("VAT", t.getName());
		assertEquals(0, new BigDecimal("0.2").compareTo(t.getPercent()));
		Discount d = m.getAllDiscountsAsDictionary().get(discount.getId());
		assertEquals("Staff", d.getName());
		assertEquals(0, new BigDecimal("0.1").compareTo(d.getPercent()));
		Product p = m.getProduct("4712");
		assertEquals("Cake", p.getTitle());
		assertEquals(tax.getId(), p.getTax().getId());
		assertEquals(discount.getId(), p.getDiscount().getId());
		// Read from the database, so the stock the client stored counts, not an in-memory value.
		assertEquals(0, new BigDecimal(7).compareTo(storedStock("4712")));
	}

	@Test
	public void wrongUserOrPasswordIsRefused() throws Exception {
		long nr = sell(1);
		List<String> answered = new CopyOnWriteArrayList<>();
		// Records the path of each request the server answered.
		relay(path -> {
		}, answered::add);
		SyncSettings.getInstance().setClUser("intruder");
		// Run directly on the test thread, so the sync is done when the call returns.
		new SyncClientTask(null, "id").doInBackground();
		// The invoice post still reached the server and was answered, but with the wrong user the
		// invoice stays unsynced.
		assertTrue(answered.contains("/invoice"));
		assertFalse(Model.getInstance().loadInvoice(nr).isSync());

		answered.clear();
		SyncSettings.getInstance().setClUser("pos");
		// The right user with a wrong password is refused the same way.
		SyncSettings.getInstance().setClPwd("guess");
		new SyncClientTask(null, "id").doInBackground();
		assertTrue(answered.contains("/invoice"));
		assertFalse(Model.getInstance().loadInvoice(nr).isSync());
		// post always sends user pos; a refused request gives 401 and no body is read, hence
		// "401:".
		assertEquals("401:", post("/tax", "guess", ""));
		// A GET with no credentials is refused too.
		assertEquals(401, ((HttpURLConnection) new URL("http://127.0.0.1:" + port + "/stock").openConnection()).getResponseCode());
	}

	@Test
	public void serverStoresTheWholeBatchOrAnswersFalse() throws Exception {
		startServer();
		// The batch is JSON with single quotes, which the server accepts; the placeholders are the
		// invoice id, the customer object and the product id.
		String inv = "{'id':%d,'date':1,'customer':%s,'checkoutType':0,'checkoutStatus':0,'givenCash':'3','returnedCash':'0',"
				+ "'positions':[{'productId':'%s','posTitle':'Tea','qty':'1','subtotal':'3','total':'3','tax':'0',"
				+ "'discount':'0','costPrice':'1','ordercomment':'','taxIdent':'VAT','productAttrs':0}]}";
		String pwd = SyncSettings.getInstance().getClPwd();
		// an empty customer, a product the server does not know
		assertEquals("200:true", post("/invoice", pwd, "{'invoices':[" + String.format(inv, 901, "{}", "4711") + ","
				+ String.format(inv, 902, "{'name':'Ann','address':'','email':''}", "999") + "]}"));
		assertNotNull(Model.getInstance().loadInvoice(901));
		// Invoice 902 keeps the title sent in its position although the server has no product 999.
		// Without 'date' the whole batch is refused, still with HTTP 200 but the body false.
		assertEquals("Tea", Model.getInstance().loadInvoice(902).getPositions().get(0).getPosTitle());
		// a field missing
		assertEquals("200:false", post("/invoice", pwd, "{'invoices':[" + String.format(inv, 903, "{}", "4711").replace("'date':1,", "") + "]}"));
	}

	@Test
	public void serverStartsAndStopsWithTheSettings() throws Exception {
		// After the reset the start screen reads these preferences: not the first start, and the
		// port for the server.
		TestApp.reset();
		ctx.getSharedPreferences("Preferences", 0).edit().putBoolean("firstStart", false).putInt("serverPort", port).commit();
		ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
		TestApp.waitFor(() -> Model.getInstance().isModelReady());
		// receiveSync is not set, so no server runs.
		assertFalse(answers());

		ActivityController<SyncSettingsActivity> screen = Robolectric.buildActivity(SyncSettingsActivity.class).setup();
		// Ticking the server box and leaving the screen stores the setting, and the server starts.
		screen.get().findViewById(R.id.cb_server).performClick();
		screen.pause().stop();
		assertTrue(answers());

		// another setting changed: the server is restarted on its port
		screen.restart().start().resume();
		// Changing only the client setting still leaves a server answering on the same port.
		screen.get().findViewById(R.id.cb_client).performClick();
		screen.pause().stop();
		assertTrue(answers());

		screen.restart().start().resume();
		// Unticking the server box stops it when the screen is left.
		screen.get().findViewById(R.id.cb_server).performClick();
		screen.pause().stop();
		assertFalse(answers());
		start.pause().stop().destroy();
	}

	@Test
	public void reopenedStartScreenFollowsTheSettings() throws Exception {
		TestApp.reset();
		ctx.getSharedPreferences("Preferences", 0).edit().putBoolean("firstStart", false).putBoolean("receiveSync", true)
				.putInt("serverPort", port).commit();
		ActivityController<StartActivity> quit = Robolectric.buildActivity(StartActivity.class).setup();
		TestApp.waitFor(() -> Model.getInstance().isModelReady());
		// Destroying the first start screen stands for quitting the app; the second one must start
		// the server again from receiveSync alone.
		quit.pause().stop().destroy();
		ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
		assertTrue(answers());

		ActivityController<SyncSettingsActivity> screen = Robolectric.buildActivity(SyncSettingsActivity.class).setup();
		screen.get().findViewById(R.id.cb_server).performClick();
		screen.pause().stop();
		assertFalse(answers());
		start.pause().stop().destroy();
	}

	@Test
	public void newIntervalIsScheduledAlsoWhenSendingWasOn() throws Exception {
		List<String> requests = new CopyOnWriteArrayList<>();
		// Records each path and answers 200 with no body; no sync server is behind it.
		relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		relay.createContext("/", ex -> {
			requests.add(ex.getRequestURI().getPath());
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		relay.start();
		TestApp.reset();
		ctx.getSharedPreferences("Preferences", 0).edit().putBoolean("firstStart", false).putBoolean("sendSync", true)
				.putString("syncServerUrl", "http://127.0.0.1:" + relay.getAddress().getPort()).commit();
		ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
		TestApp.waitFor(() -> Model.getInstance().isModelReady());
		sell(1);

		// from the default 600 s to 20 s: the first sync comes after 20 s
		ActivityController<SyncSettingsActivity> screen = Robolectric.buildActivity(SyncSettingsActivity.class).setup();
		((EditText) screen.get().findViewById(R.id.cl_freq)).setText("20");
		// Leaving the screen stores the new interval, and sending must be rescheduled with it
		// although it was already on.
		screen.pause().stop();
		// waitFor is retried up to three times, stopping once the invoice post is seen, so the
		// wait can last longer than one waitFor call.
		for (int i = 0; i < 3 && !requests.contains("/invoice"); i++) {
			TestApp.waitFor(() -> requests.contains("/invoice"));
		}
		assertTrue(requests.toString(), requests.contains("/invoice"));
		start.pause().stop().destroy();
	}

	@Test
	public void syncSettingsAreStored() throws Exception {
		ActivityController<SyncSettingsActivity> screen = Robolectric.buildActivity(SyncSettingsActivity.class).setup();
		SyncSettingsActivity a = screen.get();
		// One click ticks the client box; the server box stays unticked, so receiveSync is stored
		// as false.
		a.findViewById(R.id.cb_client).performClick();
		((EditText) a.findViewById(R.id.cl_server_adr)).setText("http://192.168.1.20:9000");
		((EditText) a.findViewById(R.id.cl_user)).setText("till2");
		((EditText) a.findViewById(R.id.cl_pwd)).setText("pw1");
		((EditText) a.findViewById(R.id.cl_freq)).setText("30");
		((EditText) a.findViewById(R.id.srv_port)).setText("9001");
		((EditText) a.findViewById(R.id.srv_user)).setText("office");
		((EditText) a.findViewById(R.id.srv_pwd)).setText("pw2");
		screen.pause().stop();

		SharedPreferences sp = ctx.getSharedPreferences("Preferences", 0);
		assertTrue(sp.getBoolean("sendSync", false));
		assertFalse(sp.getBoolean("receiveSync", true));
		assertEquals("http://192.168.1.20:9000", sp.getString("syncServerUrl", null));
		assertEquals("till2", sp.getString("clUser", null));
		// Passwords are stored as an MD5 hex string, not as typed.
		assertEquals(md5("pw1"), sp.getString("clPwd", null));
		// The interval is typed in seconds and stored in milliseconds: 30 gives 30000.
		assertEquals(30000, sp.getInt("syncInterval", 0));
		assertEquals(9001, sp.getInt("serverPort", 0));
		assertEquals("office", sp.getString("srvUser", null));
		assertEquals(md5("pw2"), sp.getString("srvPwd", null));

		TestApp.reset();
		// A new screen after the reset fills its fields from the stored preferences.
		SyncSettingsActivity again = Robolectric.buildActivity(SyncSettingsActivity.class).setup().get();
		assertTrue(((CheckBox) again.findViewById(R.id.cb_client)).isChecked());
		assertEquals("till2", ((EditText) again.findViewById(R.id.cl_user)).getText().toString());
		assertEquals("9001", ((EditText) again.findViewById(R.id.srv_port)).getText().toString());
	}

	/** A quick cash sale of the product 4711, stored unsynced; returns its number. */
	private long sell(int qty) {
		Model m = Model.getInstance();
		// Adds the position to the current order and checks it out as cash.
		m.addNewInvoicePosition(new InvoicePositionActive(m.getProduct("4711"), new BigDecimal(qty), false));
		m.quickCashCheckout(ctx);
		// Takes the first unsynced invoice, so the test relies on none existing before this sale.
		return m.getInvoicesOutOfSync().get(0).getInvoiceNr();
	}

	/** The sync screen's test button, waiting until its progress dialog closes. */
	private void syncFromScreen() throws Exception {
		SyncSettingsActivity a = Robolectric.buildActivity(SyncSettingsActivity.class).setup().get();
		a.findViewById(R.id.testSync).performClick();
		// The dialog the click showed; the sync is over when it hides.
		Dialog progress = ShadowDialog.getLatestDialog();
		TestApp.waitFor(() -> !progress.isShowing());
		assertFalse(progress.isShowing());
	}

	private void startServer() {
		// Kept so tearDown can stop it.
		server = new SyncServerTask(port);
		server.start();
	}

	/**
	 * Starts the server and a relay in front of it that the client is pointed at. The relay runs toServer before it
	 * passes a request on and toClient before it hands the answer back, with the request's path.
	 */
	private void relay(Consumer<String> toServer, Consumer<String> toClient) throws IOException {
		startServer();
		relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// One handler for every path.
		relay.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// Runs before forwarding, so the hook's changes are what the server sees.
			toServer.accept(path);
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
			// Only POST bodies are forwarded, with their Content-Type so the server can read the
			// form.
			if (ex.getRequestMethod().equals("POST")) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
				c.getOutputStream().write(ex.getRequestBody().readAllBytes());
			}
			int code = c.getResponseCode();
			// For status 400 or above getInputStream throws, so an empty body is passed back
			// instead.
			byte[] answer = code < 400 ? c.getInputStream().readAllBytes() : new byte[0];
			toClient.accept(path);
			// HttpServer treats −1 as no body and 0 as a chunked body, so an empty answer must use
			// −1.
			ex.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		relay.start();
		// The client is pointed at the relay, not at the server.
		SyncSettings.getInstance().setSyncServerUrl("http://127.0.0.1:" + relay.getAddress().getPort());
	}

	/** Posts the form to the server as a client does; answers the status and, below 400, the body. */
	private String post(String path, String pwd, String data) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// Only the data is URL-encoded; the user is always pos and only the password varies.
		c.getOutputStream().write(("user=pos&pwd=" + pwd + "&data=" + URLEncoder.encode(data, "UTF-8")).getBytes());
		int code = c.getResponseCode();
		// getInputStream throws for error statuses, so the body is read only below 400.
		return code + ":" + (code < 400 ? new String(c.getInputStream().readAllBytes()) : "");
	}

	/** Whether a sync server answers the ping on the port. */
	private boolean answers() {
		try {
			// A running sync server answers "true" on /home; any connection error counts as no
			// server.
			return new String(new URL("http://127.0.0.1:" + port + "/home").openStream().readAllBytes()).equals("true");
		} catch (IOException e) {
			return false;
		}
	}

	private static BigDecimal storedStock(String id) {
		HashMap<String, Product> products = new HashMap<>();
		Model.getInstance().getProductDatabase().getAllProducts(new HashSet<String>(), products);
		// Throws a NullPointerException if no product with that id is stored.
		return products.get(id).getStockQty();
	}

	private static String md5(String s) throws Exception {
		// Signum 1 keeps the digest positive; toString(16) drops leading zeros, so the hex string
		// can be shorter than 32 digits.
		return new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes())).toString(16);
	}

	private static int freePort() throws IOException {
		// Port 0 lets the system pick a free port; the socket is closed again so the server can
		// bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
