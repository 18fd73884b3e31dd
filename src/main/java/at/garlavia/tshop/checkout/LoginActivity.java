package at.garlavia.tshop.checkout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import at.garlavia.tshop.R;
import at.garlavia.tshop.log.CrashLog;
import at.garlavia.tshop.model.Model;

import net.authorize.Environment;
import net.authorize.Merchant;
import net.authorize.auth.PasswordAuthentication;
import net.authorize.data.mobile.MobileDevice;
import net.authorize.mobile.Result;
import net.authorize.mobile.Transaction;
import net.authorize.mobile.TransactionType;

/**
 * Logs this device in to Authorize.Net. On success the merchant is kept in _merchant for later
 * charges, and the card form is opened with the same extras; its result goes straight back to
 * the activity that started this one.
 */
public class LoginActivity extends Activity {
	/** The logged-in merchant; null until a login succeeded or after a charge failed with an error. */
	public static Merchant _merchant = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		((EditText) findViewById(R.id.login_name)).setText(Model.getInstance().getSettings().getAuthorizeNetLogin());
		((EditText) findViewById(R.id.login_password)).setText(Model.getInstance().getSettings().getAuthorizeNetPwd());

		Button ok = (Button) findViewById(R.id.login_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new LoginTask(((EditText) findViewById(R.id.login_name)).getText().toString(),
						((EditText) findViewById(R.id.login_password)).getText().toString()).execute();
			}
		});

		Button cancel = (Button) findViewById(R.id.login_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private void setBusy(boolean busy) {
		findViewById(R.id.login_progress).setVisibility(busy ? View.VISIBLE : View.GONE);
		findViewById(R.id.login_ok).setEnabled(!busy);
		findViewById(R.id.login_cancel).setEnabled(!busy);
	}

	private class LoginTask extends AsyncTask<Void, Void, Merchant> {
		private final String login;
		private final String pwd;

		LoginTask(String login, String pwd) {
			this.login = login;
			this.pwd = pwd;
		}

		@Override
		protected void onPreExecute() {
			setBusy(true);
		}

		@Override
		protected Merchant doInBackground(Void... params) {
			try {
				String deviceId = Model.getInstance().getSettings().getAuthorizeNetDeviceID();
				PasswordAuthentication auth = PasswordAuthentication.createMerchantAuthentication(login, pwd, deviceId);
				Merchant merchant = Merchant.createMerchant(Environment.PRODUCTION, auth);
				Transaction transaction = merchant.createMobileTransaction(TransactionType.MOBILE_DEVICE_LOGIN);
				transaction.setMobileDevice(MobileDevice.createMobileDevice(deviceId, "POS", ""));
				Result result = (Result) merchant.postTransaction(transaction);
				if (result.isResponseOk()) {
					return merchant;
				}
			} catch (Exception e) {
				CrashLog.getInstance().logException(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Merchant merchant) {
			setBusy(false);
			if (merchant == null) {
				new AlertDialog.Builder(LoginActivity.this)
						.setMessage(R.string.anet_login_failed)
						.setPositiveButton(R.string.ok, null)
						.show();
				return;
			}
			_merchant = merchant;
			Intent charge = new Intent(LoginActivity.this, AuthorizeNetChargeCardActivity.class);
			charge.putExtras(getIntent());
			// The card form's result goes to the activity that started this one, under its
			// request code.
			charge.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			startActivity(charge);
			finish();
		}
	}
}
