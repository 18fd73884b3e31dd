// Stand-in for com.paypal.android.MEP.PayPal (PayPal Mobile Payments Library): the library object
// and the checkout intent. Payments are declined unless a test sets paid.
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

public class PayPal {

	public static final int PAYMENT_TYPE_GOODS = 0;

	/** Set by tests only: the checkout answers paid instead of declined. */
	public static boolean paid = false;

	private static PayPal sInstance;

	private String mAppId;
	private int mServer;
	private String mLanguage;
	private int mFeesPayer;
	private boolean mShippingEnabled;
	private boolean mDynamicAmountCalculationEnabled;

	private PayPal() {
	}

	/** Null until initWithAppID. */
	public static PayPal getInstance() {
		return sInstance;
	}

	public static PayPal initWithAppID(Context context, String appId, int server) {
		PayPal pp = new PayPal();
		pp.mAppId = appId;
		pp.mServer = server;
		sInstance = pp;
		return pp;
	}

	public boolean isLibraryInitialized() {
		return mAppId != null;
	}

	public void setLanguage(String language) {
		mLanguage = language;
	}

	public void setFeesPayer(int feesPayer) {
		mFeesPayer = feesPayer;
	}

	public void setShippingEnabled(boolean enabled) {
		mShippingEnabled = enabled;
	}

	public void setDynamicAmountCalculationEnabled(boolean enabled) {
		mDynamicAmountCalculationEnabled = enabled;
	}

	/** Returns the intent of the checkout screen, to be started for a result. */
	public Intent checkout(PayPalPayment payment, Context context) {
		return new Intent(context, PayPalActivity.class);
	}
}
