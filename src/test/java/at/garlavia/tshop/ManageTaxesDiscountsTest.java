/*
 * Drives the tax, discount and payment-method screens under Robolectric the way a user would,
 * through menu items, the latest alert dialog and buttons, and checks each change both in the
 * Model singleton's stored records and in what the screens' lists show. Taxes and discounts share
 * one add, edit and delete script, addChangeDelete, which takes the screen class and a supplier
 * that renders the stored rows as comma-joined "name rate" text, so an empty store reads as "".
 * The dialog helpers act on the most recently shown dialog, so each must run after the click that
 * opens it.
 */
package at.garlavia.tshop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.PaymentMethod;
import at.garlavia.tshop.persist.PaymentMethodDataSource;

/** Taxes, discounts and payment methods. */
@RunWith(RobolectricTestRunner.class)
public class ManageTaxesDiscountsTest {

	/**
	 * Read in setUp after TestApp.open(), so every test queries the same singleton instance that
	 * getInstance hands out.
	 */
	private Model model;

	@Before
	public void setUp() throws Exception {
		TestApp.open();
		model = Model.getInstance();
	}

	@Test
	public void taxAddChangeDelete() {
		addChangeDelete(ManageTaxesActivity.class, () -> stored(model.getTaxDatabase().getAllTaxes().stream()
				.map(t -> t.getName() + " " + plain(t.getPercent())).collect(Collectors.toList())));
	}

	@Test
	public void discountAddChangeDelete() {
		addChangeDelete(ManageDiscountsActivity.class, () -> stored(model.getDiscountDatabase().getAllDiscounts()
				.stream().map(d -> d.getName() + " " + plain(d.getPercent())).collect(Collectors.toList())));
	}

	@Test
	public void emptyOrNonNumericRateIsRefused() {
		ListActivity taxes = Robolectric.buildActivity(ManageTaxesActivity.class).setup().get();
		// Each refused rate needs its own add dialog, because enter() fills and confirms whichever
		// dialog was shown last.
		for (String rate : new String[] { "", "abc" }) {
			shadowOf(taxes).clickMenuItem(R.id.menu_add);
			enter("VAT", rate);
		}
		ListActivity discounts = Robolectric.buildActivity(ManageDiscountsActivity.class).setup().get();
		shadowOf(discounts).clickMenuItem(R.id.menu_add);
		enter("Staff", "x");
		// Adding both counts lets one assertion prove that neither the empty nor the non-numeric
		// tax rate, nor the non-numeric discount, was stored.
		assertEquals(0, model.getTaxDatabase().getAllTaxes().size() + model.getDiscounts().size());
		assertEquals(0, taxes.getListView().getCount() + discounts.getListView().getCount());
	}

	@Test
	public void paymentMethodAddedOfferedAtCheckoutAndDeleted() {
		ManagePaymentMethodsActivity a = Robolectric.buildActivity(ManagePaymentMethodsActivity.class).setup().get();
		storePaymentMethod(a, "Voucher");
		assertEquals("Voucher", names(model.getAllUserPaymentMethods()));
		ListView list = a.findViewById(R.id.pm_list);
		assertEquals("Voucher", list.getAdapter().getItem(0));

		Spinner offered = Robolectric.buildActivity(CheckoutActivity.class).setup().get().findViewById(R.id.pmChooser);
		// The new method is expected as the chooser's last entry, and the same index in
		// getEnabledPaymentMethods must hold it, so the spinner follows the model's order.
		assertEquals("Voucher", offered.getAdapter().getItem(offered.getCount() - 1));
		assertEquals("Voucher", model.getEnabledPaymentMethods().get(offered.getCount() - 1).getName());

		// Tapping the only row opens an item dialog whose first entry deletes the method.
		list.performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("", names(model.getAllUserPaymentMethods()));
		assertEquals(0, list.getCount());

		PaymentMethodDataSource stored = new PaymentMethodDataSource(a);
		stored.open();
		// A method created with its third argument false must not come back from
		// getAllPaymentMethods(true); the delete above emptied the store, so the result must be
		// "".
		stored.createPaymentMethod("Off", "", false);
		assertEquals("", names(stored.getAllPaymentMethods(true)));
	}

	@Test
	public void duplicateOrBlankPaymentMethodIsRefused() {
		ManagePaymentMethodsActivity a = Robolectric.buildActivity(ManagePaymentMethodsActivity.class).setup().get();
		// The second "Voucher" is a duplicate and "  " is blank, so both stores are refused and
		// one name remains.
		for (String name : new String[] { "Voucher", "Voucher", "  " }) {
			storePaymentMethod(a, name);
		}
		assertEquals("Voucher", names(model.getAllUserPaymentMethods()));
	}

	@Test
	public void paymentMethodsScreenIsBehindProGate() {
		// Without the pro flag the button leads to the in-app store; after setProVersion(true) it
		// opens the payment-method screen.
		assertEquals(InAppStoreActivity.class.getName(), openPaymentMethodsFromSettings());
		model.getSettings().setProVersion(true);
		assertEquals(ManagePaymentMethodsActivity.class.getName(), openPaymentMethodsFromSettings());
	}

	/** Adds "Standard 20 %", changes it to "Reduced 7.125 %" (kept as 0.0713) and deletes it. */
	private void addChangeDelete(Class<? extends ListActivity> screen, Supplier<String> stored) {
		ListActivity a = Robolectric.buildActivity(screen).setup().get();
		shadowOf(a).clickMenuItem(R.id.menu_add);
		enter("Standard", "20");
		// A rate typed as a percentage is stored as a fraction: 20 becomes 0.2.
		assertEquals("Standard 0.2", stored.get());
		ListView list = a.getListView();
		// getView with a null convertView builds the first row afresh, so its title field shows
		// the adapter's data.
		TextView title = list.getAdapter().getView(0, null, list).findViewById(R.id.title);
		assertEquals("Standard", title.getText().toString());

		// Entry 1 of the row dialog edits, and the edit dialog must show the stored 0.2 back as
		// 20.
		tapRow(list, 1);
		assertEquals("20", plain(new BigDecimal(field(R.id.percentage).getText().toString())));
		enter("Reduced", "7.125");
		// 7.125 / 100 is 0.07125; kept to four decimals, the final 5 rounds up to give 0.0713.
		assertEquals("Reduced 0.0713", stored.get());

		// Entry 0 of the row dialog deletes, leaving no stored rows and no list entries.
		tapRow(list, 0);
		assertEquals("", stored.get());
		assertEquals(0, list.getCount());
	}

	private static void tapRow(ListView list, int item) {
		// Always taps position 0, the only row these tests create, then picks the given entry of
		// the dialog that the tap opens.
		list.performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private static void enter(String name, String rate) {
		field(R.id.title).setText(name);
		field(R.id.percentage).setText(rate);
		// The main looper is idled after the positive button so that work posted by the click,
		// such as list updates, has run before the caller asserts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static EditText field(int id) {
		return ShadowAlertDialog.getLatestAlertDialog().findViewById(id);
	}

	private static void storePaymentMethod(ManagePaymentMethodsActivity a, String name) {
		((EditText) a.findViewById(R.id.pm_name)).setText(name);
		a.findViewById(R.id.store_button).performClick();
	}

	private static String openPaymentMethodsFromSettings() {
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		s.findViewById(R.id.paymentMethodsButton).performClick();
		// The started intent's component names the screen the button leads to.
		Intent next = shadowOf(s).getNextStartedActivity();
		return next.getComponent().getClassName();
	}

	private static String names(List<PaymentMethod> pms) {
		// Names are comma-joined, so an empty list gives "" and a single method gives just its
		// name.
		return pms.stream().map(PaymentMethod::getName).collect(Collectors.joining(","));
	}

	private static String stored(List<String> rows) {
		return String.join(",", rows);
	}

	private static String plain(BigDecimal d) {
		// Stripping trailing zeros makes 0.2000 read "0.2", and toPlainString keeps 20 from
		// printing as 2E+1 after the strip.
		return d.stripTrailingZeros().toPlainString();
	}
}
