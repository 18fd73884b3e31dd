// Stand-in for com.payleven.payment.api.PaylevenResponseListener (payleven payment API): the answers
// PaylevenApi.handleIntent reports.
package com.payleven.payment.api;

import android.content.Intent;

import java.util.Map;

public interface PaylevenResponseListener {

	void onPaymentFinished(String requestId, TransactionRequest request, Map<String, String> data,
			ApiPaymentCompletedStatus status);

	void onOpenTransactionDetailsFinished(String requestId, Map<String, String> data,
			ApiTransactionDetailsCompletedStatus status);

	void onOpenSalesHistoryFinished(ApiSalesHistoryCompletedStatus status);

	void onNoPaylevenResponse(Intent intent);
}
