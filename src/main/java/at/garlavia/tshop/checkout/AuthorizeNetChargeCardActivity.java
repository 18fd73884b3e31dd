/*
 * Charges a card for one invoice. onCreate reads the invoice number and total from the intent,
 * shows the formatted total and wires the buttons. Charge starts ChargeTask with the trimmed field
 * values; the task locks the buttons, posts an AUTH_CAPTURE transaction through the shared
 * merchant off the main thread, and finishes with the approval flag. Cancel returns
 * RESULT_CANCELED without any charge attempt.
 */
package at.garlavia.tshop.checkout;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import at.garlavia.tshop.R;
import at.garlavia.tshop.log.CrashLog;
import at.garlavia.tshop.model.Model;

import net.authorize.TransactionType;
import net.authorize.aim.Result;
import net.authorize.aim.Transaction;
import net.authorize.data.Order;
import net.authorize.data.creditcard.CreditCard;

import java.math.BigDecimal;

/**
 * Card form that charges the invoice total through the merchant logged in by LoginActivity.
 * Returns RESULT_OK with the boolean extra "charged", or RESULT_CANCELED when cancelled.
 */
public class AuthorizeNetChargeCardActivity extends Activity {
	private String invoiceNr;
	private String total;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authorize_net_charge_card);

		invoiceNr = getIntent().getStringExtra("invoiceNr");
		// The total arrives as a decimal string and is parsed with BigDecimal both for display and
		// for the charge amount.
		total = getIntent().getStringExtra("total");

		TextView amount = (TextView) findViewById(R.id.charge_amount);
		amount.setText(Model.getInstance().getSettings().getNumberFormatter().format(new BigDecimal(total)) + " "
				+ Model.getInstance().getSettings().getCurrencySymbol());

		Button charge = (Button) findViewById(R.id.charge_button);
		charge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Values are read when the button is pressed and passed in, so the background
				// thread never touches the views.
				new ChargeTask(text(R.id.charge_card_number), text(R.id.charge_exp_month), text(R.id.charge_exp_year),
						text(R.id.charge_card_code)).execute();
			}
		});

		Button cancel = (Button) findViewById(R.id.charge_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private String text(int id) {
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	private class ChargeTask extends AsyncTask<Void, Void, Boolean> {
		private final String number;
		private final String month;
		private final String year;
		private final String code;

		ChargeTask(String number, String month, String year, String code) {
			this.number = number;
			this.month = month;
			this.year = year;
			this.code = code;
		}

		@Override
		protected void onPreExecute() {
			findViewById(R.id.charge_progress).setVisibility(View.VISIBLE);
			// Both buttons stay disabled until the task finishes, so a second charge cannot start
			// and cancel cannot race the result.
			findViewById(R.id.charge_button).setEnabled(false);
			findViewById(R.id.charge_cancel).setEnabled(false);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Relies on LoginActivity having set _merchant; a null merchant fails here and
				// takes the catch branch.
				Transaction transaction = LoginActivity._merchant.createAIMTransaction(TransactionType.AUTH_CAPTURE, new BigDecimal(total));
				CreditCard card = CreditCard.createCreditCard();
				card.setCreditCardNumber(number);
				card.setExpirationMonth(month);
				card.setExpirationYear(year);
				card.setCardCode(code);
				transaction.setCreditCard(card);
				Order order = Order.createOrder();
				order.setInvoiceNumber(invoiceNr);
				transaction.setOrder(order);
				Result result = (Result) LoginActivity._merchant.postTransaction(transaction);
				// A declined card returns false without clearing _merchant; only an exception
				// clears it.
				return result.isApproved();
			} catch (Exception e) {
				// An expired session or a gateway error: log in again on the next attempt.
				LoginActivity._merchant = null;
				CrashLog.getInstance().logException(e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean approved) {
			// RESULT_OK only says the attempt finished: charged is false both for a decline and
			// for an error.
			setResult(RESULT_OK, new Intent().putExtra("charged", approved.booleanValue()));
			finish();
		}
	}
}
