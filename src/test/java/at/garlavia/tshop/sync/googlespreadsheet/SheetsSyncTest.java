package at.garlavia.tshop.sync.googlespreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import at.garlavia.tshop.CashierActivity;
import at.garlavia.tshop.R;
import at.garlavia.tshop.SettingsGoogleSpreadsheetActivity;
import at.garlavia.tshop.TestApp;
import at.garlavia.tshop.model.GoogleSheetsSyncSettings;
import at.garlavia.tshop.model.InvoicePositionActive;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.Tax;
import standin.sheets.SheetsServer;

/** Google Sheets sync with the real gdata client against the spreadsheets feed stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SheetsSyncTest {

	private SheetsServer sheets;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		Context ctx = TestApp.open();
		sheets = SheetsServer.start();
		sheets.addSpreadsheet("Shop");
		sheets.addSpreadsheet("Budget");
		prefs = ctx.getSharedPreferences("GoogleSheetsSyncSettings", Context.MODE_PRIVATE);
		GoogleSheetsSyncSettings.getInstance().setFeedUrl(sheets.getFeedUrl());
		GoogleSheetsSyncSettings.getInstance().storeSettings(prefs);
	}

	@After
	public void tearDown() {
		sheets.stop();
	}

	@Test
	public void connectsAnAccount() throws Exception {
		SettingsGoogleSpreadsheetActivity a = Robolectric.buildActivity(SettingsGoogleSpreadsheetActivity.class).setup()
				.get();
		a.findViewById(R.id.connectAccount).performClick();
		Intent picker = shadowOf(a).getNextStartedActivity();
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "shop@example.com"));
		TestApp.waitFor(() -> prefs.contains("accountName"));

		assertEquals("shop@example.com", prefs.getString("accountName", null));
		assertEquals("token-shop@example.com", prefs.getString("accessToken", null));
		assertEquals("shop@example.com", ((TextView) a.findViewById(R.id.connectedAccount)).getText().toString());
		assertTrue(a.findViewById(R.id.selectSpreadsheet).isEnabled());

		// another screen, after the stored account's token refresh needed the user's consent
		GoogleSheetsSyncSettings.getInstance().setAccessToken("expired");
		GoogleSheetsSyncSettings.getInstance().storeSettings(prefs);
		a = Robolectric.buildActivity(SettingsGoogleSpreadsheetActivity.class).setup().get();
		shadowOf(a).callOnActivityResult(ReceiveTokenTask.REQ_SIGN_IN_REQUIRED, Activity.RESULT_OK, new Intent());
		TestApp.waitFor(() -> !"expired".equals(prefs.getString("accessToken", null)));
		assertEquals("token-shop@example.com", prefs.getString("accessToken", null));
		assertEquals("shop@example.com", prefs.getString("accountName", null));
	}

	@Test
	public void listsTheSpreadsheetsAndInitialisesTheChosenOne() throws Exception {
		SettingsGoogleSpreadsheetActivity a = chooseShop();

		assertEquals("Shop", prefs.getString("spreadsheetName", null));
		assertEquals("Shop", ((TextView) a.findViewById(R.id.chosenSpreadsheet)).getText().toString());
		assertEquals("id,title,description,price,costprice,taxid,stockqty,discountid,category,attributes,image",
				header("stock"));
		assertEquals("id,taxname,percent", header("taxes"));
		assertEquals("id,discountname,percent", header("discounts"));
		assertEquals("invoicenumber,date,total,tax,discount,givencash,returnedcash,checkoutstatus,checkouttype,"
				+ "customername,customeraddress,customeremail", header("invoices"));
		assertEquals("invoicenumber,date,productid,title,quantity,total,tax,discount,costprice,ordercomment",
				header("invoicepositions"));
	}

	@Test
	public void receivesTaxesDiscountsAndProducts() throws Exception {
		SettingsGoogleSpreadsheetActivity a = chooseShop();
		sheets.addRow("Shop", "taxes", "5", "Reduced", "10");
		sheets.addRow("Shop", "discounts", "3", "Staff", "15");
		sheets.addRow("Shop", "stock", "9001", "Cake", "chocolate", "2.9", "1.2", "5", "12", "3", "Food", "0", "");
		a.findViewById(R.id.doSync).performClick();
		TestApp.waitFor(() -> a.findViewById(R.id.doSync).isEnabled());

		Model m = Model.getInstance();
		Tax t = m.getAllTaxesAsDictionary().get(5L);
		assertEquals("Reduced", t.getName());
		assertEquals(0, new BigDecimal("0.1").compareTo(t.getPercent()));
		assertEquals("Staff", m.getAllDiscountsAsDictionary().get(3L).getName());
		assertEquals(0, new BigDecimal("0.15").compareTo(m.getAllDiscountsAsDictionary().get(3L).getPercent()));
		Product p = m.getProduct("9001");
		assertEquals("Cake", p.getTitle());
		assertEquals(0, new BigDecimal("2.9").compareTo(p.getPrice()));
		assertEquals(0, new BigDecimal(12).compareTo(p.getStockQty()));
		assertEquals(5L, p.getTax().getId());
		assertEquals(3L, p.getDiscount().getId());
	}

	@Test
	public void saleIsAppendedAndLowersTheSheetsStock() throws Exception {
		chooseShop();
		Model m = Model.getInstance();
		m.addTax(5, "Reduced", new BigDecimal("0.1"));
		m.createProduct("4711", "Tea", "green", new BigDecimal("3"), BigDecimal.ONE, new BigDecimal(10),
				m.getAllTaxesAsDictionary().get(5L), null, "Drinks", 0, "");
		sheets.addRow("Shop", "stock", "4711", "Tea", "green", "3", "1", "5", "10", "0", "Drinks", "0", "");
		GoogleSheetsSyncSettings.getInstance().setIsSyncEnabled(true);
		CashierActivity cashier = Robolectric.buildActivity(CashierActivity.class).setup().get();
		m.addNewInvoicePosition(new InvoicePositionActive(m.getProduct("4711"), new BigDecimal(2), false));
		long nr = m.getNextInvoiceNumber();
		shadowOf(cashier).clickMenuItem(R.id.menu_quick_cash_checkout);
		// the upload is done before its result reaches the main thread
		CountDownLatch uploaded = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(uploaded::countDown);
		uploaded.await();
		TestApp.waitFor(() -> stockInSheet().intValue() == 8);

		List<Map<String, String>> invoices = sheets.getRows("Shop", "invoices");
		assertEquals(1, invoices.size());
		assertEquals(Long.toString(nr), invoices.get(0).get("invoicenumber"));
		assertEquals("6", invoices.get(0).get("total"));
		List<Map<String, String>> positions = sheets.getRows("Shop", "invoicepositions");
		assertEquals(1, positions.size());
		assertEquals("4711", positions.get(0).get("productid"));
		assertEquals(0, new BigDecimal(2).compareTo(new BigDecimal(positions.get(0).get("quantity"))));
		assertEquals(0, new BigDecimal(8).compareTo(stockInSheet()));
		assertTrue(m.loadInvoice(nr).isSync());
		assertEquals(0, new BigDecimal(8).compareTo(m.getProduct("4711").getStockQty()));
	}

	@Test
	public void saleStaysUnsyncedWhenTheSpreadsheetHasNoInvoiceWorksheets() throws Exception {
		GoogleSheetsSyncSettings g = GoogleSheetsSyncSettings.getInstance();
		g.setAccessToken("token-shop@example.com");
		g.setSpreadsheetName("Budget");
		g.setIsSyncEnabled(true);
		Model m = Model.getInstance();
		m.createProduct("4711", "Tea", "green", new BigDecimal("3"), BigDecimal.ONE, BigDecimal.TEN, null, null, "", 0, "");
		CashierActivity cashier = Robolectric.buildActivity(CashierActivity.class).setup().get();
		m.addNewInvoicePosition(new InvoicePositionActive(m.getProduct("4711"), BigDecimal.ONE, false));
		long nr = m.getNextInvoiceNumber();
		shadowOf(cashier).clickMenuItem(R.id.menu_quick_cash_checkout);
		AtomicBoolean uploaded = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> uploaded.set(true));
		TestApp.waitFor(uploaded::get);
		assertFalse(m.loadInvoice(nr).isSync());
	}

	@Test
	public void autoSyncSwitchIsStored() throws Exception {
		prefs.edit().putString("accountName", "shop@example.com").putString("spreadsheetName", "Shop").commit();
		SettingsGoogleSpreadsheetActivity a = Robolectric.buildActivity(SettingsGoogleSpreadsheetActivity.class).setup()
				.get();
		a.findViewById(R.id.syncSpreadsheetEnabled).performClick();
		assertTrue(prefs.getBoolean("syncEnabled", false));

		TestApp.reset();
		a = Robolectric.buildActivity(SettingsGoogleSpreadsheetActivity.class).setup().get();
		assertTrue(((CheckBox) a.findViewById(R.id.syncSpreadsheetEnabled)).isChecked());
	}

	/** With an account connected: lists the spreadsheets, picks "Shop" and waits until it is initialised. */
	private SettingsGoogleSpreadsheetActivity chooseShop() throws Exception {
		prefs.edit().putString("accountName", "shop@example.com").putString("accessToken", "token-shop@example.com")
				.commit();
		SettingsGoogleSpreadsheetActivity a = Robolectric.buildActivity(SettingsGoogleSpreadsheetActivity.class).setup()
				.get();
		a.findViewById(R.id.selectSpreadsheet).performClick();
		TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = list.getListView().getAdapter();
		assertEquals(2, items.getCount());
		assertEquals("Shop", items.getItem(0));
		assertEquals("Budget", items.getItem(1));
		shadowOf(list).clickOnItem(0);
		TestApp.waitFor(() -> a.findViewById(R.id.doSync).isEnabled());
		assertTrue(a.findViewById(R.id.doSync).isEnabled());
		return a;
	}

	private BigDecimal stockInSheet() {
		return new BigDecimal(sheets.getRows("Shop", "stock").get(0).get("stockqty"));
	}

	/** Row 1 of the worksheet, comma separated. */
	private String header(String worksheet) {
		StringBuilder sb = new StringBuilder();
		for (int c = 1; !sheets.getCell("Shop", worksheet, 1, c).isEmpty(); c++) {
			sb.append(c > 1 ? "," : "").append(sheets.getCell("Shop", worksheet, 1, c));
		}
		return sb.toString();
	}
}
