/*
 * Tests the card form of the Stripe checkout. setUp opens the model and starts the activity with
 * the invoice number, total and customer name as intent extras. chargeable types a card into the
 * four fields and reports whether the charge button is enabled. The tests pass one valid card,
 * then break the number, expiry, month and CVC one at a time.
 */
package at.garlavia.tshop.checkout;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import at.garlavia.tshop.R;
import at.garlavia.tshop.TestApp;

/** The card form of the Stripe checkout: the charge button opens only for a card that passes the card checks. */
@RunWith(RobolectricTestRunner.class)
public class StripeCheckoutActivityTest {

	/**
	 * Computed from the clock when the class loads, so the expiry is always a year ahead whenever
	 * the tests run.
	 */
	private static final String NEXT_YEAR = Integer.toString(Calendar.getInstance().get(Calendar.YEAR) + 1);
	private StripeCheckoutActivity form;

	@Before
	public void setUp() throws Exception {
		TestApp.open();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StripeCheckoutActivity.class)
				.putExtra("invoiceNr", "202501310100007").putExtra("total", "12.50").putExtra("customerName", "Ann Lee");
		form = Robolectric.buildActivity(StripeCheckoutActivity.class, intent).setup().get();
	}

	/** Types the card into the form and tells whether the charge button is enabled. */
	private boolean chargeable(String number, String month, String year, String cvc) {
		((EditText) form.findViewById(R.id.cardNumber)).setText(number);
		((EditText) form.findViewById(R.id.expMonth)).setText(month);
		((EditText) form.findViewById(R.id.expYear)).setText(year);
		((EditText) form.findViewById(R.id.cvc)).setText(cvc);
		// Read right after typing, without idling the looper, so the check must run on the text
		// change itself.
		return form.findViewById(R.id.charge).isEnabled();
	}

	@Test
	public void validCardEnablesCharge() {
		assertFalse(form.findViewById(R.id.charge).isEnabled());
		// The button starts disabled on the empty form, and spaces between the digit groups are
		// accepted.
		assertTrue(chargeable("4242 4242 4242 4242", "12", NEXT_YEAR, "123"));
	}

	@Test
	public void refusesInvalidNumberExpiryAndCvc() {
		String lastYear = Integer.toString(Calendar.getInstance().get(Calendar.YEAR) - 1);
		// Luhn worked through: in 4242424242424242 the eight 2s count as they are (16) and the
		// eight doubled 4s give 8 each (64), so the sum is 80 and divides by 10. Ending in 1 gives
		// 79, which fails.
		assertFalse("Luhn check", chargeable("4242424242424241", "12", NEXT_YEAR, "123"));
		// A valid card is typed between the bad ones to show that the button opens again and that
		// each refusal comes only from the one field changed.
		assertTrue(chargeable("4242424242424242", "12", NEXT_YEAR, "123"));
		assertFalse("expired", chargeable("4242424242424242", "12", lastYear, "123"));
		assertTrue(chargeable("4242424242424242", "12", NEXT_YEAR, "123"));
		assertFalse("no month 13", chargeable("4242424242424242", "13", NEXT_YEAR, "123"));
		assertTrue(chargeable("4242424242424242", "12", NEXT_YEAR, "123"));
		assertFalse("CVC digits", chargeable("4242424242424242", "12", NEXT_YEAR, "12a"));
	}
}
