// Stand-in for the payleven app's payment screen (payleven payment API): answers with the payment
// request; PaylevenApi.handleIntent decides the outcome.
package com.payleven.payment.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaylevenActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK, new Intent().putExtras(getIntent()));
		finish();
	}
}
