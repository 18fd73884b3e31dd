/*
 * Robolectric tests for the settings, database-settings and in-app store screens. Each test types
 * into the form and saves it with the finish menu item, then reloads the settings through
 * afterRestart to show the values reached the preferences. Paid controls are checked both ways:
 * without the feature a click starts InAppStoreActivity, and with the feature it works. setUp
 * starts from TestApp.open, and the test flips features on the live Settings instance `s`.
 * tearDown puts the static StoreClient and Merchant `paid` flags back, which decide whether
 * purchases and device registration succeed.
 */
package at.garlavia.tshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import at.garlavia.tshop.model.Customer;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePositionActive;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Settings;
import at.garlavia.tshop.print.PrintAsyncTask;

import standin.billing.StoreClient;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private Context ctx;
	private Settings s;

	@Before
	public void setUp() throws Exception {
		// open() gives fresh singletons and loaded databases, and `s` is the live Settings object
		// that the screens read, so a setter called here takes effect without building a new
		// screen.
		ctx = TestApp.open();
		s = Model.getInstance().getSettings();
	}

	@After
	public void tearDown() {
		// These flags are static and outlive the test, so a test that sets them to true would
		// otherwise change the outcome of later tests.
		StoreClient.paid = false;
		net.authorize.Merchant.paid = false;
	}

	private static <T extends Activity> T screen(Class<T> c) {
		// setup() runs the activity through create, start, resume and visible, so views and menus
		// exist when the test touches them.
		return Robolectric.buildActivity(c).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static Class<?> started(Activity a) throws Exception {
		// Idling first runs work the click posted to the main thread. getNextStartedActivity
		// removes the intent from the queue, so each intent is seen by exactly one call, and null
		// means nothing was started.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(a).getNextStartedActivity();
		return next == null ? null : Class.forName(next.getComponent().getClassName());
	}

	/** Settings as the next process start loads them from the preferences. */
	private static Settings afterRestart() throws Exception {
		// reset() renews the singletons and reloads settings from SharedPreferences only, so a
		// value survives here only if the screen wrote it there.
		TestApp.reset();
		return Model.getInstance().getSettings();
	}

	private static void pressOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the button's handler posted, such as a follow-up dialog or file
		// work.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void shopSettingsAreStoredAndUsed() throws Exception {
		s.setGastroFeature(true);
		SettingsActivity a = screen(SettingsActivity.class);
		type(a, R.id.shopName, "Corner Shop");
		type(a, R.id.shopText, "Main Street 1");
		type(a, R.id.invoiceTitle, "Receipt");
		type(a, R.id.manualCurrencySymbol, "CHF");
		// Typed as text and read back as ints: "7" becomes pos id 7, and the open-invoices field
		// "3" becomes getNrOfTables() 3.
		type(a, R.id.posId, "7");
		type(a, R.id.nrOfOpenInvoices, "3");
		type(a, R.id.stripekey, "sk_test");
		type(a, R.id.paypalAcount, "pay@shop.test");
		type(a, R.id.authorizeLogin, "anlogin");
		type(a, R.id.minStockValue, "5");
		type(a, R.id.kitchenDisplayHost, "127.0.0.1");
		((CheckBox) a.findViewById(R.id.exclusiveTaxMode)).setChecked(true);
		// The finish item stores the form and closes the screen, so isFinishing() confirms the
		// save path ran.
		shadowOf(a).clickMenuItem(R.id.menu_finish);
		assertTrue(a.isFinishing());

		Settings r = afterRestart();
		assertEquals("Corner Shop", r.getShopName());
		assertEquals("CHF", r.getCurrencySymbol());
		assertEquals(7, r.getPos_id());
		assertEquals(3, r.getNrOfTables());
		assertEquals("sk_test", r.getStripeKey());
		assertEquals("pay@shop.test", r.getPaypalAccount());
		assertEquals("anlogin", r.getAuthorizeNetLogin());
		assertEquals(new BigDecimal("5"), r.getMinStockValue());
		assertEquals("127.0.0.1", r.getKitchenDisplayHost());
		assertTrue(r.isUSTaxMode());

		// Invoice 12 with no positions is enough to render the header. The receipt starts with the
		// configured title, a space, the number and a "\n\r" line end, and it contains the shop
		// text as its own line.
		Invoice invoice = new Invoice(12, new Date(), "Table 1", new ArrayList<InvoicePositionActive>(), new Customer("", "", ""));
		invoice.setCheckoutType(1);
		String receipt = PrintAsyncTask.getInvoiceStr(invoice, r.getActualCallNumber());
		assertTrue(receipt.startsWith("Receipt 12\n\r"));
		assertTrue(receipt.contains("Main Street 1\n\r"));
		// afterRestart only reset the singletons without opening databases, so the model is opened
		// again before the cashier screen, whose total label ends with the stored currency symbol.
		TestApp.open();
		CashierActivity cashier = screen(CashierActivity.class);
		assertTrue(((TextView) cashier.findViewById(R.id.totalText)).getText().toString().endsWith("CHF"));
	}

	@Test
	public void adminPasswordIsBehindItsGateAndStored() throws Exception {
		SettingsActivity a = screen(SettingsActivity.class);
		CheckBox box = a.findViewById(R.id.adminPwdCheckbox);
		// Without the password feature the click routes to the store and the box is left
		// unchecked.
		box.performClick();
		assertEquals(InAppStoreActivity.class, started(a));
		assertFalse(box.isChecked());

		s.setPwdFeature(true);
		a = screen(SettingsActivity.class);
		((CheckBox) a.findViewById(R.id.adminPwdCheckbox)).performClick();
		// With the feature on, the checkbox can be set and the password field is read when the
		// screen saves. After the restart only "secret" passes checkPassword.
		type(a, R.id.password, "secret");
		shadowOf(a).clickMenuItem(R.id.menu_finish);
		Settings r = afterRestart();
		assertTrue(r.isCheckPassword());
		assertTrue(r.checkPassword("secret"));
		assertFalse(r.checkPassword("wrong"));
	}

	@Test
	public void buttonsOpenTheirScreensProOnesBehindGate() throws Exception {
		int[] buttons = { R.id.databaseSettingsButton, R.id.printerSettingsButton, R.id.googleDriveSettingsButton,
				R.id.syncSettingsButton, R.id.paymentMethodsButton };
		Class<?>[] screens = { SettingsDatabaseActivity.class, SettingsPrintActivity.class,
				SettingsGoogleSpreadsheetActivity.class, SyncSettingsActivity.class, ManagePaymentMethodsActivity.class };
		SettingsActivity a = screen(SettingsActivity.class);
		for (int i = 0; i < buttons.length; i++) {
			a.findViewById(buttons[i]).performClick();
			// The database and printer screens are free. The other three buttons open the store
			// until the pro version is owned.
			assertEquals(i < 2 ? screens[i] : InAppStoreActivity.class, started(a));
		}
		// Set on the same activity without rebuilding it, so the pro check is made at click time,
		// not when the screen is created.
		s.setProVersion(true);
		for (int i = 2; i < buttons.length; i++) {
			a.findViewById(buttons[i]).performClick();
			assertEquals(screens[i], started(a));
		}
	}

	@Test
	public void renameTable() throws Exception {
		s.setNrOfTables(2);
		SettingsActivity a = screen(SettingsActivity.class);
		// The button opens a list dialog of table names. Clicking row 1 opens a second dialog
		// whose view is the name EditText, and OK writes the name back into the list's adapter.
		a.findViewById(R.id.tableNamesButton).performClick();
		ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		shadowOf(list).performItemClick(1);
		AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(nameDialog).getView()).setText("Terrace");
		pressOk();
		assertEquals("Terrace", list.getItemAtPosition(1));
		shadowOf(a).clickMenuItem(R.id.menu_finish);
		// Row 1 is the second table, and the new name is persisted with the other settings on
		// finish.
		assertEquals("Terrace", afterRestart().getTableNames().get(1));
	}

	@Test
	public void fileLocationIsBehindProGate() throws Exception {
		SettingsActivity a = screen(SettingsActivity.class);
		EditText location = a.findViewById(R.id.file_storage_location);
		// The listener is called directly because focus is what triggers the gate: gaining focus
		// without pro opens the store, and losing focus starts nothing.
		location.getOnFocusChangeListener().onFocusChange(location, true);
		assertEquals(InAppStoreActivity.class, started(a));
		location.getOnFocusChangeListener().onFocusChange(location, false);
		assertNull(started(a));

		s.setProVersion(true);
		a = screen(SettingsActivity.class);
		location = a.findViewById(R.id.file_storage_location);
		location.getOnFocusChangeListener().onFocusChange(location, true);
		assertNull(started(a));
		// With pro, gaining focus opens a dialog instead of an activity, and accepting it fills
		// the field with the external storage root path.
		pressOk();
		String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
		assertEquals(dir, location.getText().toString());
		shadowOf(a).clickMenuItem(R.id.menu_finish);
		assertEquals(dir, afterRestart().getFileslocation());
	}

	@Test
	public void backupAndRestoreDatabases() throws Exception {
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		// Product "9" gives the products database a row, so the backup file is non-empty and the
		// restore has something to bring back.
		Model.getInstance().createProduct("9", "Tea", "Green tea", new BigDecimal("2.5"), BigDecimal.ONE, BigDecimal.TEN, null,
				null, "", 0, "");
		SettingsDatabaseActivity a = screen(SettingsDatabaseActivity.class);
		a.findViewById(R.id.databaseBackupButton).performClick();
		pressOk();
		// The backup files land in the external storage root under their database names.
		assertTrue(new File(dir, "products.db").length() > 0);

		Model.getInstance().deleteProduct("9");
		assertNull(Model.getInstance().getProduct("9"));
		a.findViewById(R.id.databaseRestoreButton).performClick();
		pressOk();
		assertEquals("Tea", Model.getInstance().getProduct("9").getTitle());

		// a backup file that cannot be read stops the restore with a message
		File taxes = new File(dir, "taxes.db");
		// The file is replaced by a directory of the same name so that reading it fails. The &&
		// also fails the test if either step did not happen.
		assertTrue(taxes.delete() && taxes.mkdir());
		a.findViewById(R.id.databaseRestoreButton).performClick();
		pressOk();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("failed"));
	}

	@Test
	public void autoBackupIsBehindProGateAndStoredWithInterval() throws Exception {
		SettingsDatabaseActivity a = screen(SettingsDatabaseActivity.class);
		a.findViewById(R.id.autoBackup).performClick();
		assertEquals(InAppStoreActivity.class, started(a));
		assertFalse(s.isAutoBackup());

		s.setProVersion(true);
		a = screen(SettingsDatabaseActivity.class);
		// The interval field stays hidden until auto backup is switched on.
		assertEquals(View.GONE, a.findViewById(R.id.backupInterval).getVisibility());
		a.findViewById(R.id.autoBackup).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.backupInterval).getVisibility());
		type(a, R.id.backupInterval, "15");
		shadowOf(a).clickMenuItem(R.id.menu_finish);
		assertTrue(a.isFinishing());
		Settings r = afterRestart();
		assertTrue(r.isAutoBackup());
		assertEquals(15, r.getBackupInterval());
	}

	@Test
	public void authorizeNetDeviceRegistration() throws Exception {
		SettingsActivity a = screen(SettingsActivity.class);
		type(a, R.id.authorizeLogin, "anlogin");
		type(a, R.id.authorizepwd, "anpwd");
		a.findViewById(R.id.authorize_register).performClick();
		// The typed login is copied into the settings on the register click, before any answer
		// arrives.
		assertEquals("anlogin", s.getAuthorizeNetLogin());
		assertEquals("Error", registrationAnswer());

		// With the flag off the registration answers "Error"; with it on, "Success".
		net.authorize.Merchant.paid = true;
		a.findViewById(R.id.authorize_register).performClick();
		assertEquals("Success", registrationAnswer());
	}

	private static String registrationAnswer() throws Exception {
		// Registration runs off the main thread behind a ProgressDialog. waitFor idles the looper
		// for up to 400 rounds of 25 ms until another dialog replaces it, and that dialog's title
		// is the result.
		TestApp.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void storeBuysOnlyPaidFeaturesThatStayAfterRestart() throws Exception {
		InAppStoreActivity a = screen(InAppStoreActivity.class);
		TextView csv = a.findViewById(R.id.store_csv_status);
		assertEquals("Not owned", csv.getText().toString());
		a.findViewById(R.id.store_csv_buy).performClick();
		// With `paid` false the purchase does not go through, so the feature and its label stay
		// unchanged.
		assertFalse(s.hasCSVFeature());
		assertEquals("Not owned", csv.getText().toString());

		StoreClient.paid = true;
		a.findViewById(R.id.store_csv_buy).performClick();
		assertTrue(s.hasCSVFeature());
		assertEquals("Owned", csv.getText().toString());
		// Once owned, the buy button is disabled. Buying the CSV feature does not grant pro.
		assertFalse(a.findViewById(R.id.store_csv_buy).isEnabled());
		assertFalse(s.isProVersion());
		assertEquals("Not owned", ((TextView) a.findViewById(R.id.store_pro_status)).getText().toString());

		StoreClient.paid = false;
		// `paid` is false again, yet the feature is still there after the restart, so ownership is
		// kept in the stored settings.
		assertTrue(afterRestart().hasCSVFeature());
	}
}
