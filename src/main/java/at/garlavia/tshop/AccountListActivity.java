package at.garlavia.tshop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import at.garlavia.tshop.model.CustomerAccount;
import at.garlavia.tshop.model.CustomerAccounts;
import at.garlavia.tshop.model.Model;

/**
 * Lists the customer accounts with their balance. An account opens its detail screen; the menu
 * creates a new one.
 */
public class AccountListActivity extends Activity {
	private ArrayAdapter<CustomerAccount> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_list);
		Utils.setTitle(this);

		CustomerAccounts.getInstance().loadAllCustomerAccounts(this);

		// Backed by the cache itself, so accounts created or deleted elsewhere show after
		// notifyDataSetChanged.
		adapter = new ArrayAdapter<CustomerAccount>(this, android.R.layout.simple_list_item_2, android.R.id.text1, CustomerAccounts.ITEMS) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				CustomerAccount ca = getItem(position);
				((TextView) v.findViewById(android.R.id.text1)).setText(ca.getShortDescription() + " - " + ca.getFirstName() + " " + ca.getLastName());
				((TextView) v.findViewById(android.R.id.text2)).setText(ca.getBalance().toString() + " " + Model.getInstance().getSettings().getCurrencySymbol());
				return v;
			}
		};
		ListView list = (ListView) findViewById(R.id.account_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(AccountListActivity.this, AccountDetailActivity.class);
				// Must be an int extra: AccountDetailActivity reads it with getIntExtra.
				i.putExtra(AccountDetailFragment.CUSTOMER_ACCOUNT_ID, adapter.getItem(position).getId());
				startActivity(i);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.account_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_new_account) {
			// No extras: any extras bundle would switch CreateCustomerAccountActivity to edit mode.
			startActivity(new Intent(this, CreateCustomerAccountActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
