// Stand-in for com.paypal.android.MEP.PayPalInvoiceData (PayPal Mobile Payments Library): items and tax.
package com.paypal.android.MEP;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class PayPalInvoiceData {

	private final List<PayPalInvoiceItem> mInvoiceItems = new ArrayList<PayPalInvoiceItem>();
	private BigDecimal mTax;

	public List<PayPalInvoiceItem> getInvoiceItems() {
		return mInvoiceItems;
	}

	public void setTax(BigDecimal tax) {
		mTax = tax;
	}
}
