// Stand-in for com.payleven.payment.api.ApiPaymentCompletedStatus (payleven payment API): outcome of a payment.
package com.payleven.payment.api;

public enum ApiPaymentCompletedStatus {
	SUCCESS, ERROR
}
