// Stand-in for com.payleven.payment.api.ApiSalesHistoryCompletedStatus (payleven payment API):
// only used as a listener parameter type; this stand-in never reports a sales history.
package com.payleven.payment.api;

public enum ApiSalesHistoryCompletedStatus {
}
