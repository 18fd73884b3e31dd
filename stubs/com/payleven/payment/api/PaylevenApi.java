// Stand-in for com.payleven.payment.api.PaylevenApi (payleven payment API): hands the payment to
// PaylevenActivity, which stands in for the payleven app, and reads its answer. Payments are
// declined unless a test sets paid.
package com.payleven.payment.api;

import android.app.Activity;
import android.content.Intent;

import java.util.Currency;
import java.util.HashMap;

public final class PaylevenApi {

	/** Set by tests only: payments answer SUCCESS instead of ERROR. */
	public static boolean paid = false;

	/** The request code the payment screen is started with; callers match their result on it. */
	private static final int REQUEST_CODE = 133;

	static final String EXTRA_ORDER_ID = "orderId";
	static final String EXTRA_AMOUNT = "amount";
	static final String EXTRA_CURRENCY = "currency";

	private static String sApiKey;

	private PaylevenApi() {
	}

	public static void configure(String apiKey) {
		sApiKey = apiKey;
	}

	public static void initiatePayment(Activity activity, String orderId, TransactionRequest request) {
		Intent intent = new Intent(activity, PaylevenActivity.class);
		intent.putExtra(EXTRA_ORDER_ID, orderId);
		intent.putExtra(EXTRA_AMOUNT, request.getAmount());
		intent.putExtra(EXTRA_CURRENCY, request.getCurrency().getCurrencyCode());
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	/** Reports the answer in data to the listener; data without a payment is no payleven response. */
	public static void handleIntent(int requestCode, Intent data, PaylevenResponseListener listener) {
		if (data == null || !data.hasExtra(EXTRA_ORDER_ID)) {
			listener.onNoPaylevenResponse(data);
			return;
		}
		TransactionRequest request = new TransactionRequest(data.getIntExtra(EXTRA_AMOUNT, 0),
				Currency.getInstance(data.getStringExtra(EXTRA_CURRENCY)));
		listener.onPaymentFinished(data.getStringExtra(EXTRA_ORDER_ID), request, new HashMap<String, String>(),
				paid ? ApiPaymentCompletedStatus.SUCCESS : ApiPaymentCompletedStatus.ERROR);
	}
}
