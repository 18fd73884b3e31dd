/*
 * Runs the exchange-rate refresh on a background thread and reports nothing back.
 */
package at.garlavia.tshop.bitcoin;

import android.os.AsyncTask;

public class UpdateExchangeRateTask extends AsyncTask<Void, Void, Void> {

	@Override
	protected Void doInBackground(Void... params) {
		BitcoinExchangeUtils.updateExchangeRates();
		return null;
	}

}
