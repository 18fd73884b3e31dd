// Stand-in for com.paypal.android.MEP.PayPalPayment (PayPal Mobile Payments Library): payment data.
package com.paypal.android.MEP;

import java.math.BigDecimal;

/**
 * Stores each payment field passed to a setter, and offers no way to read any of them back.
 */
public class PayPalPayment {

	private String mCurrencyType;
	private String mRecipient;
	private BigDecimal mSubtotal;
	private PayPalInvoiceData mInvoiceData;
	private int mPaymentType;
	private String mMerchantName;
	private String mCustomID;

	public void setCurrencyType(String currencyType) {
		mCurrencyType = currencyType;
	}

	public void setRecipient(String recipient) {
		mRecipient = recipient;
	}

	public void setSubtotal(BigDecimal subtotal) {
		mSubtotal = subtotal;
	}

	public void setInvoiceData(PayPalInvoiceData invoiceData) {
		mInvoiceData = invoiceData;
	}

	public void setPaymentType(int paymentType) {
		mPaymentType = paymentType;
	}

	public void setMerchantName(String merchantName) {
		mMerchantName = merchantName;
	}

	public void setCustomID(String customID) {
		mCustomID = customID;
	}
}
