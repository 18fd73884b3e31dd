// Stand-in for com.payleven.payment.api.TransactionRequest (payleven payment API): amount and currency.
package com.payleven.payment.api;

import java.util.Currency;

public class TransactionRequest {

	private final int mAmount;
	private final Currency mCurrency;

	/** @param amount in the smallest unit of the currency (cents) */
	public TransactionRequest(int amount, Currency currency) {
		mAmount = amount;
		mCurrency = currency;
	}

	public int getAmount() {
		return mAmount;
	}

	public Currency getCurrency() {
		return mCurrency;
	}
}
