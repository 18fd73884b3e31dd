/*
 * Keeps the purchase state of five features in step between the store client and the app settings.
 * On create, restorePurchases asks the store about every feature not yet owned and opens its gate;
 * then the buy buttons are wired and updateViews shows each feature as owned or not owned. A buy
 * click calls the store, opens the gate only when the purchase returns true, and redraws the rows.
 */
package at.garlavia.tshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import at.garlavia.tshop.model.Model;

import standin.billing.StoreClient;

/**
 * Store screen: lists the features the app gates, shows whether each is owned and buys one
 * through the store. Only a paid purchase opens a feature's gate; it is stored at once.
 */
public class InAppStoreActivity extends Activity {
	/**
	 * Feature numbers double as indexes into SKUS, STATUS_IDS and BUY_IDS, so all three arrays
	 * must keep this order.
	 */
	private static final int PRO = 0;
	private static final int CSV = 1;
	private static final int PWD = 2;
	private static final int GASTRO = 3;
	private static final int CHARTS = 4;

	/** Store item ids, indexed by the feature constants above. */
	private static final String[] SKUS = { "pro_version", "csv_feature", "pwd_feature", "gastro_feature", "charts_feature" };
	private static final int[] STATUS_IDS = { R.id.store_pro_status, R.id.store_csv_status, R.id.store_pwd_status,
			R.id.store_gastro_status, R.id.store_charts_status };
	private static final int[] BUY_IDS = { R.id.store_pro_buy, R.id.store_csv_buy, R.id.store_pwd_buy,
			R.id.store_gastro_buy, R.id.store_charts_buy };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_in_app_store);

		// Runs before updateViews at the end of onCreate, so features restored here already show
		// as owned with their buy button disabled.
		restorePurchases();
		Utils.setTitle(this);

		for (int i = 0; i < BUY_IDS.length; i++) {
			// Copied into a final local so each listener buys its own feature: button 2 calls
			// buy(PWD).
			final int feature = i;
			Button buy = (Button) findViewById(BUY_IDS[i]);
			buy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					buy(feature);
				}
			});
		}
		updateViews();
	}

	private boolean isOwned(int feature) {
		// The default branch answers for CHARTS and for any index outside 0..3.
		switch (feature) {
		case PRO:
			return Model.getInstance().getSettings().isProVersion();
		case CSV:
			return Model.getInstance().getSettings().hasCSVFeature();
		case PWD:
			return Model.getInstance().getSettings().hasPwdFeature();
		case GASTRO:
			return Model.getInstance().getSettings().hasGastroFeature();
		default:
			return Model.getInstance().getSettings().hasChartsFeature();
		}
	}

	/**
	 * Opens the feature's gate and stores the settings, so it stays open after a restart.
	 */
	private void unlock(int feature) {
		switch (feature) {
		case PRO:
			Model.getInstance().getSettings().setProVersion(true);
			break;
		case CSV:
			Model.getInstance().getSettings().setCSVFeature(true);
			break;
		case PWD:
			Model.getInstance().getSettings().setPwdFeature(true);
			break;
		case GASTRO:
			Model.getInstance().getSettings().setGastroFeature(true);
			break;
		case CHARTS:
			Model.getInstance().getSettings().setChartsFeature(true);
			break;
		}
		// Stored after every call, even when the feature number matched no case.
		Model.getInstance().getSettings().storeSettings(getSharedPreferences("Preferences", MODE_PRIVATE));
	}

	/**
	 * Opens the gates of items the store reports as bought before.
	 */
	private void restorePurchases() {
		for (int i = 0; i < SKUS.length; i++) {
			// Owned features are skipped, so the store is asked only about the rest.
			if (!isOwned(i) && StoreClient.isPurchased(SKUS[i])) {
				unlock(i);
			}
		}
	}

	private void buy(int feature) {
		// Any result other than true, whatever the cause, takes the failure dialog and leaves the
		// gate closed.
		if (StoreClient.purchase(SKUS[feature])) {
			unlock(feature);
			Utils.setTitle(this);
			Toast.makeText(this, R.string.store_purchase_done, Toast.LENGTH_SHORT).show();
		} else {
			new AlertDialog.Builder(this)
					.setMessage(R.string.store_purchase_failed)
					.setPositiveButton(R.string.ok, null)
					.show();
		}
		// Redrawn after both outcomes; a bought feature now reads as owned and its buy button is
		// disabled.
		updateViews();
	}

	private void updateViews() {
		for (int i = 0; i < SKUS.length; i++) {
			boolean owned = isOwned(i);
			TextView status = (TextView) findViewById(STATUS_IDS[i]);
			status.setText(owned ? R.string.store_owned : R.string.store_not_owned);
			findViewById(BUY_IDS[i]).setEnabled(!owned);
		}
	}
}
