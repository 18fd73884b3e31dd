// Stand-in for com.paypal.android.MEP.PayPalActivity (PayPal Mobile Payments Library): the checkout
// screen; it answers RESULT_OK if PayPal.paid is set, else RESULT_CANCELED.
package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;

public class PayPalActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(PayPal.paid ? RESULT_OK : RESULT_CANCELED);
		finish();
	}
}
