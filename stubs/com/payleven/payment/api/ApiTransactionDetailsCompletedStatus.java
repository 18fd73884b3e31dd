// Stand-in for com.payleven.payment.api.ApiTransactionDetailsCompletedStatus (payleven payment API):
// only used as a listener parameter type; this stand-in never reports transaction details.
package com.payleven.payment.api;

public enum ApiTransactionDetailsCompletedStatus {
}
