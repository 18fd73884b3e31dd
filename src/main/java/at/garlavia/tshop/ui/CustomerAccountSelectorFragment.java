/*
 * Lets the user pick a customer account by typing into an auto-complete field and reports the pick
 * to one optional listener. The view is built in onCreateView; onResume, which runs after it,
 * reloads all accounts and installs a fresh adapter over CustomerAccounts.ITEMS, so suggestions
 * reflect the accounts at each resume. The dropdown shows each account through its toString.
 */
package at.garlavia.tshop.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import at.garlavia.tshop.R;
import at.garlavia.tshop.model.CustomerAccount;
import at.garlavia.tshop.model.CustomerAccounts;

import java.util.List;

public class CustomerAccountSelectorFragment extends Fragment {
	/**
	 * Kept so onResume can find the auto-complete field.
	 */
	private View view;
	private List<CustomerAccount> cAccounts;
	private CustomerAccountSelectedListener listener;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.customer_account_selector_fragment, container, false);
		
		AutoCompleteTextView textView = (AutoCompleteTextView)view.findViewById(R.id.ca_select);
		textView.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapter, View itemView, int pos, long id) {
				// Taps on a null entry are ignored.
				final CustomerAccount selection = (CustomerAccount)adapter.getItemAtPosition(pos);
				if(selection!=null) {
					notifyCustomerAccountSelected(selection);
				}
			}
		});
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onResume() {
		// Loading runs before ITEMS is copied into the adapter's array.
		CustomerAccounts.getInstance().loadAllCustomerAccounts(getActivity());
		@SuppressWarnings("unchecked")
		ArrayAdapter<CustomerAccount> adapter = new ArrayAdapter<CustomerAccount>(getActivity(),
				android.R.layout.simple_dropdown_item_1line, CustomerAccounts.ITEMS.toArray(new CustomerAccount[0]));
				
		((AutoCompleteTextView)view.findViewById(R.id.ca_select)).setAdapter(adapter);
		super.onResume();
	}
	
	public void setOnCustomerAccountSelectedListener(CustomerAccountSelectedListener l) {
		this.listener = l;
	}

	private void notifyCustomerAccountSelected(CustomerAccount ca) {
		if(listener!=null) {
			this.listener.selected(ca);
		}
	}
}
