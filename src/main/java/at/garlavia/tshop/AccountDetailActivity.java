package at.garlavia.tshop;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

/**
 * An activity representing a single Account detail screen.
 * <p>
 * This activity is mostly just a 'shell' activity containing nothing more than a {@link AccountDetailFragment}.
 */
public class AccountDetailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_detail);

		// Show the Up button in the action bar.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			Bundle arguments = new Bundle();
			// Forwards the account id from the launching intent. A missing extra becomes 0, which
			// the fragment then looks up as an id.
			arguments.putInt(AccountDetailFragment.CUSTOMER_ACCOUNT_ID, getIntent().getIntExtra(AccountDetailFragment.CUSTOMER_ACCOUNT_ID, 0));
			AccountDetailFragment fragment = new AccountDetailFragment();
			fragment.setArguments(arguments);
			// Only added on a fresh start, so a restored instance does not get a second fragment.
			getFragmentManager().beginTransaction().add(R.id.account_detail_container, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// This ID represents the Home or Up button. In the case of this
			// activity, the Up button is shown.
			NavUtils.navigateUpTo(this, new Intent(this, AccountListActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
