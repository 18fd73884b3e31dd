/*
 * Collects card details for one invoice and hands a charge to ChargeStripeTask. onCreate reads the
 * invoice number, total and customer data from the launching intent's extras. Every edit to the
 * four card fields re-runs checkCardValidity, which rebuilds the card field and toggles the charge
 * button. The charge click validates again, shows a spinner and starts the task. The task's
 * delegate either returns RESULT_OK with a "success" extra and closes, or shows the failure
 * message and leaves the form open. Each lifecycle override reports to Callback before calling the
 * superclass.
 */
package at.garlavia.tshop.checkout;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import at.garlavia.tshop.R;

import com.dynatrace.android.callback.Callback;
import com.stripe.android.model.Card;

import java.math.BigDecimal;

public class StripeCheckoutActivity extends Activity {
	/**
	 * Rebuilt on each validity check, even when that check fails; the charge handler uses it only
	 * right after a check that passed.
	 */
	private Card card;
	private String invoiceid;
	private BigDecimal total;
	private String customerName;
	private String customerAdr;
	private String customerEmail;
	private ProgressDialog progress;
	
	/**
	 * One watcher is shared by all four card fields, so an edit in any of them re-evaluates the
	 * whole form.
	 */
	private TextWatcher cardInfoChecker = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        
        @Override
        public void afterTextChanged(Editable s) {
        	checkCardValidity();
        }
	};
	
	
	/**
	 * Returns true only when the fields have the expected lengths, parse as numbers, and the
	 * resulting Card passes validateCard. A month typed as "7" has length 1 and disables the
	 * button, while "07" with year "2030" and a three-digit cvc goes on to the card check. If
	 * parsing throws, it returns false without changing the button.
	 */
	private boolean checkCardValidity(){
		EditText cardNr = (EditText)findViewById(R.id.cardNumber);
		EditText expMonth = (EditText)findViewById(R.id.expMonth);
		EditText expYear = (EditText)findViewById(R.id.expYear);
		EditText cvc = (EditText)findViewById(R.id.cvc);
		
		if(cardNr!=null && expMonth!=null && expYear!=null && cvc!=null){
			if(cardNr.getText().toString().trim().length()>0 && expMonth.getText().toString().trim().length()==2 && expYear.getText().toString().trim().length()==4 && cvc.getText().toString().trim().length()==3){
				try{
					int month = Integer.parseInt(expMonth.getText().toString().trim());
					int year = Integer.parseInt(expYear.getText().toString().trim());
					card = new Card(cardNr.getText().toString().trim(), month, year, cvc.getText().toString().trim());
					if(card.validateCard()){
						((Button)findViewById(R.id.charge)).setEnabled(true);
						return true;
					}
					else{
						((Button)findViewById(R.id.charge)).setEnabled(false);
					}
				}
				catch(Exception ex){
					// unparsable input: leave the charge button as it is
				}
				
			}
			else{
				((Button)findViewById(R.id.charge)).setEnabled(false);
			}
		}
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Callback.onCreate(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stripe_checkout);
		
		// The caller must supply these extras; with none the activity finishes.
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			invoiceid = bundle.getString("invoiceNr");
			// "total" must be a decimal string such as "12.50".
			total = new BigDecimal(bundle.getString("total"));
			
			customerName = bundle.getString("customerName");
			customerAdr = bundle.getString("customerAddress");
			customerEmail = bundle.getString("customerEmail");
		}
		else{
			finish();
		}

		
		Button cancel = (Button)findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Callback.onClick_ENTER(v);
				StripeCheckoutActivity.this.finish();
				Callback.onClick_EXIT();
			}
		});
		
		Button charge = (Button)findViewById(R.id.charge);
		charge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Callback.onClick_ENTER(v);
				// Description for the task: invoice id, " : ", then the customer name and address
				// separated by a space.
				String invoiceInfo = invoiceid + " : " + customerName+ " " + customerAdr; 
				// Checked again here so that the card field matches the current text rather than
				// an earlier edit.
				if(checkCardValidity()){
					progress = new ProgressDialog(StripeCheckoutActivity.this);
					progress.setMessage("Charging...");
					progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progress.setIndeterminate(true);
					progress.show();
					
					// Both delegate outcomes close the spinner.
					ChargeStripeTask t = new ChargeStripeTask(new ChargeStripeTask.CardChargeResultDelegate() {
						@Override
						public void success() {
							Bundle conData = new Bundle();
							conData.putBoolean("success", true);
							Intent intent = new Intent();
							intent.putExtras(conData);
							setResult(Activity.RESULT_OK, intent);
							progress.cancel();
							StripeCheckoutActivity.this.finish();
						}

						@Override
						public void failed(String msg) {
							// The activity stays open, so the user can correct the card and press
							// charge again.
							progress.cancel();
							Toast.makeText(StripeCheckoutActivity.this, msg, Toast.LENGTH_LONG).show();
						}
					}, total.multiply(new BigDecimal("100")), invoiceInfo, card);
					t.execute();
				}
				Callback.onClick_EXIT();
			}
		});
		
		((EditText)findViewById(R.id.cardNumber)).addTextChangedListener(cardInfoChecker);
		((EditText)findViewById(R.id.expMonth)).addTextChangedListener(cardInfoChecker);
		((EditText)findViewById(R.id.expYear)).addTextChangedListener(cardInfoChecker);
		((EditText)findViewById(R.id.cvc)).addTextChangedListener(cardInfoChecker);
	}
	
	@Override
	public void onPause() {
		Callback.onPause(this);
		super.onPause();
	}

	@Override
	public void onPostCreate(Bundle bundle) {
		Callback.onPostCreate(this);
		super.onPostCreate(bundle);
	}

	@Override
	public void onPostResume() {
		Callback.onPostResume(this);
		super.onPostResume();
	}

	@Override
	public void onRestart() {
		Callback.onRestart(this);
		super.onRestart();
	}

	@Override
	public void onResume() {
		Callback.onResume(this);
		super.onResume();
	}

	@Override
	public void onStart() {
		Callback.onStart(this);
		super.onStart();
	}

	@Override
	public void onStop() {
		Callback.onStop(this);
		super.onStop();
	}
}
