/*
 * Shows the user's payment method names from the Model singleton in a list view and lets the user
 * add or delete them. refreshList reloads the methods into the pms field and rebuilds the adapter
 * from their names, so row positions line up with pms indices until the next refresh; deletion
 * relies on that alignment. New names come in through the store button, which skips blank names,
 * and addPaymentMethod, which skips names already present.
 */
package at.garlavia.tshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.PaymentMethod;

import com.dynatrace.android.callback.Callback;

import java.util.List;

/**
 * Activity to manage payment methods.
 * 
 */
public class ManagePaymentMethodsActivity extends Activity {
	/** This list contains all payment methods */
	private List<PaymentMethod> pms;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Callback.onCreate(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_payment_methods);
		Utils.setTitle(this);
		refreshList();
		final Button storeButton = (Button) findViewById(R.id.store_button);
		storeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The button handler is wrapped in Callback ENTER and EXIT calls, like the hooks
				// in the lifecycle methods.
				Callback.onClick_ENTER(v);
				EditText ed = (EditText) findViewById(R.id.pm_name);
				if (ed != null) {
					String name = ed.getText().toString();
					// Trim is used only for the blank check; the untrimmed text is stored, so "
					// Cash" and "Cash" count as different names.
					if (!name.trim().equals("")) {
						addPaymentMethod(name);
						refreshList();
					}
				}
				Callback.onClick_EXIT();
			}
		});
	}

	/**
	 * Adds a payment method to the list
	 * 
	 * @param name
	 *            name of the payment method
	 */
	private void addPaymentMethod(String name) {
		List<PaymentMethod> pms = Model.getInstance().getAllUserPaymentMethods();
		boolean exists = false;
		for (PaymentMethod p : pms) {
			// Exact, case-sensitive match against every existing name.
			if (name.equals(p.getName())) {
				exists = true;
			}
		}

		if (!exists) {
			Model.getInstance().addUserPaymentMethod(name, "");
		}
	}

	/**
	 * Refreshes the payment methods list.
	 */
	private void refreshList() {
		pms = Model.getInstance().getAllUserPaymentMethods();
		// Names are copied in list order so that array index i shows pms element i.
		String[] names = new String[pms.size()];
		int i = 0;
		for (PaymentMethod p : pms) {
			names[i] = p.getName();
			i++;
		}
		ListView lv = (ListView) findViewById(R.id.pm_list);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, names);
		lv.setAdapter(adapter);
		// The click listener is set again on each refresh; the position it captures is resolved
		// against pms only when delete is chosen.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Callback.onItemClick_ENTER(view, position);
				final int pos = position;
				CharSequence[] items = { getResources().getString(R.string.delete) };
				AlertDialog.Builder builder = new AlertDialog.Builder(ManagePaymentMethodsActivity.this);
				builder.setTitle(R.string.payment_method);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							deletePaymentMethod(pos);
							break;
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				Callback.onItemClick_EXIT();
			}
		});
	}

	/**
	 * Deletes the selected payment method from list.
	 * 
	 * @param pos
	 *            the position in the list
	 */
	private void deletePaymentMethod(int pos) {
		// Ignores a position outside the current pms, then refreshes so the list and pms stay
		// aligned.
		if (pos >= 0 && pos < pms.size()) {
			Model.getInstance().deleteUserPaymentMethod(pms.get(pos));
			refreshList();
		}
	}

	@Override
	protected void onResume() {
		Callback.onResume(this);
		super.onResume();
	}

	@Override
	protected void onStop() {
		Callback.onStop(this);
		super.onStop();
	}

	@Override
	public void onPause() {
		Callback.onPause(this);
		super.onPause();
	}

	@Override
	public void onPostCreate(Bundle bundle) {
		Callback.onPostCreate(this);
		super.onPostCreate(bundle);
	}

	@Override
	public void onPostResume() {
		Callback.onPostResume(this);
		super.onPostResume();
	}

	@Override
	public void onRestart() {
		Callback.onRestart(this);
		super.onRestart();
	}

	@Override
	public void onStart() {
		Callback.onStart(this);
		super.onStart();
	}
}
