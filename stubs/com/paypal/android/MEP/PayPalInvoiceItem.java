// Stand-in for com.paypal.android.MEP.PayPalInvoiceItem (PayPal Mobile Payments Library): one invoice line.
package com.paypal.android.MEP;

import java.math.BigDecimal;

public class PayPalInvoiceItem {

	private String mName;
	private String mID;
	private BigDecimal mTotalPrice;

	public void setName(String name) {
		mName = name;
	}

	public void setID(String id) {
		mID = id;
	}

	public void setTotalPrice(BigDecimal totalPrice) {
		mTotalPrice = totalPrice;
	}
}
