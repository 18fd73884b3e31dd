package at.garlavia.tshop;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.robolectric.RuntimeEnvironment;

import at.garlavia.tshop.model.CustomerAccounts;
import at.garlavia.tshop.model.GoogleSheetsSyncSettings;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.SyncSettings;
import at.garlavia.tshop.print.printer.PrinterFactory;

/**
 * Test support: Robolectric gives every test a new application, so the process-wide singletons of the app are set
 * back to new ones, and the model is opened and loaded on the test's own databases as StartActivity does.
 */
public final class TestApp {

	private static final String CLOSED = "http://127.0.0.1:9/";

	private TestApp() {
	}

	/** Fresh singletons and database helpers, settings loaded from the new (empty) preferences. */
	public static Context reset() throws Exception {
		for (Class<?> c : new Class<?>[] { Model.class, SyncSettings.class, GoogleSheetsSyncSettings.class,
				CustomerAccounts.class, PrinterFactory.class }) {
			renew(c);
		}
		CustomerAccounts.ITEMS.clear();
		CustomerAccounts.ITEM_MAP.clear();
		for (String helper : new String[] { "Account", "Discount", "Invoice", "InvoicePosition", "Product", "Tax" }) {
			Field f = Class.forName("at.garlavia.tshop.persist." + helper + "DatabaseHelper").getDeclaredField("mInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
		at.garlavia.tshop.checkout.LoginActivity._merchant = null;
		Context ctx = RuntimeEnvironment.getApplication();
		Model.getInstance().getSettings().loadSettings(ctx.getSharedPreferences("Preferences", Context.MODE_PRIVATE), ctx);
		SyncSettings.getInstance().loadSettings(ctx.getSharedPreferences("Preferences", Context.MODE_PRIVATE));
		GoogleSheetsSyncSettings.getInstance().loadSettings(
				ctx.getSharedPreferences("GoogleSheetsSyncSettings", Context.MODE_PRIVATE));
		// No outside server is reached: the servers the code names point at a closed port here until a test
		// starts a stand-in server and points the setting at it.
		Model.getInstance().getSettings().setExchangeRateUrl(CLOSED);
		Model.getInstance().getSettings().setStripeUrl(CLOSED);
		GoogleSheetsSyncSettings.getInstance().setFeedUrl(CLOSED);
		return ctx;
	}

	/** reset(), then the databases opened and loaded as StartActivity's first start leaves them (no demo data). */
	public static Context open() throws Exception {
		Context ctx = reset();
		Model.openDatabases(ctx);
		Model.getInstance().getSettings().setFirstStart(false);
		Model.getInstance().loadTaxes(ctx);
		Model.getInstance().loadDiscounts(ctx);
		Model.getInstance().loadProducts(ctx);
		Model.getInstance().loadZReport(ctx);
		Model.getInstance().setModelReady(true);
		return ctx;
	}

	/** Runs what is posted to the main thread until the condition holds, for work done on background threads. */
	public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Copies the fields of a newly built instance into the singleton, so callers holding it see a fresh one. */
	private static void renew(Class<?> c) throws Exception {
		Object current = c.getMethod("getInstance").invoke(null);
		Constructor<?> k = c.getDeclaredConstructor();
		k.setAccessible(true);
		Object fresh = k.newInstance();
		for (Field f : c.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers())) {
				f.setAccessible(true);
				f.set(current, f.get(fresh));
			}
		}
	}
}
