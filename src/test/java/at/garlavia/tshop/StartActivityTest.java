/*
 * Robolectric tests for the start screen. On a first start it loads the databases in the
 * background, shows the licence, seeds demo data and records in the preferences that the first
 * start is done; a later start loads the stored data without either. setUp only resets the
 * singletons, so start() exercises the activity's own loading. Tests that need a loaded model call
 * TestApp.open and use startLoaded instead. Further tests check that each tile opens its screen,
 * that admin tiles are guarded by the password, the quit button and the delayed auto backup.
 */
package at.garlavia.tshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Settings;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	private Context ctx;

	@Before
	public void setUp() throws Exception {
		// reset() and not open(): the databases are left for StartActivity's loading task to open.
		ctx = TestApp.reset();
	}

	/** Starts StartActivity as the launcher does and waits until its OpenDatabaseTask has loaded the model. */
	private StartActivity start() throws Exception {
		StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		// waitFor gives up after 400 rounds without failing, so the assert afterwards is what
		// turns a load that never finished into a failure.
		TestApp.waitFor(() -> Model.getInstance().isModelReady());
		assertTrue(Model.getInstance().isModelReady());
		return a;
	}

	/** The start screen over a model already loaded; the permission request it sends on creation is dropped. */
	private static StartActivity startLoaded() {
		StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Clears the queue so the first started() call in a test sees the tile's intent and not
		// this request.
		shadowOf(a).clearNextStartedActivities();
		return a;
	}

	private static Class<?> clickTile(StartActivity a, int id) throws Exception {
		a.findViewById(id).performClick();
		return started(a);
	}

	private static Class<?> started(StartActivity a) throws Exception {
		// Clicks post their work, so the main looper is idled before the started intent is taken
		// off the queue.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(a).getNextStartedActivity();
		return next == null ? null : Class.forName(next.getComponent().getClassName());
	}

	@Test
	public void firstStartShowsLicenceCreatesDemoDataAndStoresSettings() throws Exception {
		start();
		Dialog licence = ShadowDialog.getShownDialogs().get(0);
		// On a first start the licence is the first dialog shown, and it is still open after
		// loading.
		assertEquals("TabShop License Agreement", shadowOf((AlertDialog) licence).getTitle().toString());
		assertTrue(licence.isShowing());

		// The seeded demo data is four products, the tax "VAT" and the discount "SpecialSale",
		// plus burger.png copied into the app's files directory.
		assertEquals(4, Model.getInstance().getAllProductsAsDictionary().size());
		assertEquals("VAT", Model.getInstance().getTaxes().get(0).getName());
		assertEquals("SpecialSale", Model.getInstance().getDiscounts().get(0).getName());
		assertTrue(new File(ctx.getFilesDir(), "burger.png").length() > 0);
		assertFalse(Model.getInstance().getSettings().isFirstStart());
		// firstStart read with default true gives false, so the flag really was written to the
		// preferences; checkoutImagePrint is written as true at the same time.
		assertFalse(ctx.getSharedPreferences("Preferences", Context.MODE_PRIVATE).getBoolean("firstStart", true));
		assertTrue(ctx.getSharedPreferences("Preferences", Context.MODE_PRIVATE).getBoolean("checkoutImagePrint", false));
	}

	@Test
	public void laterStartLoadsSettingsWithoutLicenceOrNewDemoData() throws Exception {
		// The first run creates the databases and demo data that the simulated second process then
		// finds.
		Robolectric.buildActivity(StartActivity.class).setup();
		TestApp.waitFor(() -> Model.getInstance().isModelReady());
		// A new process: fresh singletons; the databases and preferences of the first start stay.
		TestApp.reset();
		// Written after reset(), so the only way the name can reach the settings is StartActivity
		// loading the preferences itself.
		ctx.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit().putString("shopName", "Corner Shop").commit();
		int dialogs = ShadowDialog.getShownDialogs().size();

		start();
		assertEquals("Corner Shop", Model.getInstance().getSettings().getShopName());
		assertEquals(4, Model.getInstance().getAllProductsAsDictionary().size());
		assertEquals(1, Model.getInstance().getTaxes().size());
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Exactly one new dialog, the loading progress, means no licence was shown this time; the
		// single tax shows the demo data was not seeded a second time.
		assertEquals(dialogs + 1, shown.size());
		assertTrue(shown.get(dialogs) instanceof ProgressDialog);
	}

	@Test
	public void tilesOpenTheirScreens() throws Exception {
		TestApp.open();
		StartActivity a = startLoaded();
		int[] tiles = { R.id.products, R.id.tax, R.id.discount, R.id.cashier, R.id.invoices, R.id.inventory,
				R.id.accounts, R.id.reporting, R.id.settings, R.id.inappstore };
		Class<?>[] screens = { ProductsActivity.class, ManageTaxesActivity.class, ManageDiscountsActivity.class,
				CashierActivity.class, InvoicesActivity.class, InventoryActivity.class, AccountListActivity.class,
				ReportingActivity.class, SettingsActivity.class, InAppStoreActivity.class };
		for (int i = 0; i < tiles.length; i++) {
			// Tiles and screens are parallel arrays, and index i of one belongs to index i of the
			// other.
			assertEquals(screens[i], clickTile(a, tiles[i]));
		}
	}

	@Test
	public void adminPasswordGuardsAdminTiles() throws Exception {
		TestApp.open();
		Settings s = Model.getInstance().getSettings();
		// Three settings together turn the guard on: the feature, the password and the flag to
		// check it.
		s.setPwdFeature(true);
		s.setPassword("1234");
		s.setCheckPassword(true);
		StartActivity a = startLoaded();
		int[] tiles = { R.id.products, R.id.tax, R.id.discount, R.id.reporting, R.id.settings, R.id.inappstore };
		Class<?>[] screens = { ProductsActivity.class, ManageTaxesActivity.class, ManageDiscountsActivity.class,
				ReportingActivity.class, SettingsActivity.class, InAppStoreActivity.class };
		for (int i = 0; i < tiles.length; i++) {
			// A guarded tile starts nothing at first; it only asks for the password.
			assertNull(clickTile(a, tiles[i]));
			assertEquals(screens[i], answerPassword(a, "1234"));
		}
		assertNull(clickTile(a, R.id.products));
		// A wrong password starts nothing, so the queue stays empty.
		assertNull(answerPassword(a, "4321"));
		// The cashier asks for no password.
		assertEquals(CashierActivity.class, clickTile(a, R.id.cashier));
	}

	private static Class<?> answerPassword(StartActivity a, String pwd) throws Exception {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.pwd)).setText(pwd);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return started(a);
	}

	@Test
	public void quitFinishes() throws Exception {
		TestApp.open();
		StartActivity a = startLoaded();
		a.findViewById(R.id.quit).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void autoBackupCopiesDatabasesFolder() throws Exception {
		// Stored before start() so that StartActivity reads auto backup as on when it loads the
		// settings.
		Model.getInstance().getSettings().setAutoBackup(true);
		Model.getInstance().getSettings().storeSettings(ctx.getSharedPreferences("Preferences", Context.MODE_PRIVATE));
		start();
		File backups = new File(Environment.getExternalStorageDirectory(), "TabShopBackup");
		// Right after start no backup exists yet, so the copy is scheduled for later.
		assertFalse(backups.exists());

		// idleFor moves the main looper clock 5 seconds ahead and runs the delayed posts due in
		// that time. The result is one run folder holding copies of the product and tax databases.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		File[] runs = backups.listFiles();
		assertEquals(1, runs.length);
		assertTrue(new File(runs[0], "products.db").length() > 0);
		assertTrue(new File(runs[0], "taxes.db").length() > 0);
	}
}
