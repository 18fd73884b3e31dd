/*
 * Shows one customer account, found by the id passed in the fragment arguments, and wires its
 * action buttons. Checkout and buy-credit both replace the model's shared cart. Checkout moves the
 * account's open positions into the cart, removes them from the account and then opens the cashier
 * screen. Buy credit puts a single deposit position into the cart and opens the checkout screen.
 * The details are redrawn on every resume so that changes made in other screens show up.
 */
package at.garlavia.tshop;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import at.garlavia.tshop.model.CustomerAccount;
import at.garlavia.tshop.model.CustomerAccounts;
import at.garlavia.tshop.model.InvoicePosition;
import at.garlavia.tshop.model.InvoicePositionActive;
import at.garlavia.tshop.model.InvoicePositionCustomerAccountActive;
import at.garlavia.tshop.model.InvoicePositionRestored;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;

import java.math.BigDecimal;

/**
 * A fragment representing a single Customer Account detail screen, e.g. contained in a {@link AccountDetailActivity}.
 */
public class AccountDetailFragment extends Fragment {
	/**
	 * The fragment argument representing the item ID that this fragment represents.
	 */
	public static final String CUSTOMER_ACCOUNT_ID = "CUSTOMER_ACCOUNT_ID";

	/**
	 * The customer account this fragment is presenting.
	 */
	private CustomerAccount mItem;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the fragment (e.g. upon screen orientation changes).
	 */
	public AccountDetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without the id argument, mItem stays null and the detail view is left unfilled.
		if (getArguments().containsKey(CUSTOMER_ACCOUNT_ID)) {
			mItem = CustomerAccounts.ITEM_MAP.get(getArguments().getInt(CUSTOMER_ACCOUNT_ID));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.account_detail, container, false);

		showCustomerAccountDetails(mItem, rootView);

		return rootView;
	}

	/**
	 * The parameter shadows the field, but the click handlers use the field. With a null item the
	 * layout keeps its defaults and no buttons get listeners.
	 */
	private void showCustomerAccountDetails(CustomerAccount mItem, View rootView) {
		if (mItem != null) {
			((TextView) rootView.findViewById(R.id.accountTitle)).setText(mItem.getShortDescription());
			((TextView) rootView.findViewById(R.id.customerName)).setText(mItem.getFirstName() + " " + mItem.getLastName());
			((TextView) rootView.findViewById(R.id.address)).setText(mItem.getAddress());
			((TextView) rootView.findViewById(R.id.phone)).setText(mItem.getPhone());
			((TextView) rootView.findViewById(R.id.uid)).setText(mItem.getUID());
			((TextView) rootView.findViewById(R.id.balance)).setText(mItem.getBalance().toString() + " " + Model.getInstance().getSettings().getCurrencySymbol());

			((Button) rootView.findViewById(R.id.delete)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					deleteCustomerAccount();
				}
			});

			((Button) rootView.findViewById(R.id.buycredit)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					buyCredit();
				}
			});

			// Checkout is possible only while the account has at least one open position.
			if (mItem.mOpenPositions.size() > 0) {
				((Button) rootView.findViewById(R.id.checkoutAccount)).setEnabled(true);
			}
			else {
				((Button) rootView.findViewById(R.id.checkoutAccount)).setEnabled(false);
			}
			((Button) rootView.findViewById(R.id.checkoutAccount)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					checkout();
				}
			});

			((Button) rootView.findViewById(R.id.edit)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					editAccount();
				}
			});

			((Button) rootView.findViewById(R.id.invoices)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					filterInvoices();
				}
			});
		}
	}

	private void filterInvoices() {
		Intent i = new Intent(getActivity(), InvoicesActivity.class);
		// The account id is passed so the invoices screen can show only this account's invoices.
		i.putExtra(CUSTOMER_ACCOUNT_ID, mItem.getId());
		startActivity(i);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Rebinds texts and listeners each time the fragment returns, e.g. showing a new balance
		// after a checkout or an edit.
		showCustomerAccountDetails(mItem, getView());
	}

	private void editAccount() {
		Intent i = new Intent(getActivity().getApplicationContext(), CreateCustomerAccountActivity.class);
		i.putExtra(CUSTOMER_ACCOUNT_ID, mItem.getId());
		startActivity(i);
	}

	private void checkout() {
		// The cart is emptied first so that it holds only this account's open positions.
		Model.getInstance().clearCart();
		for (InvoicePosition p : mItem.mOpenPositions) {
			InvoicePositionActive position = new InvoicePositionRestored(p, mItem);
			// Positions for the custom product id go through the variable-position path, all
			// others through the regular one.
			if (p.getProduct().getId() == Product.CUSTOM_PRODUCT_ID) {
				Model.getInstance().addNewVariableInvoicePosition(position);
			}
			else {
				Model.getInstance().addNewInvoicePosition(position);
			}
		}

		// The open positions are deleted from the account once they are in the cart, so they are
		// not kept in both places.
		CustomerAccounts.getInstance().deleteAllCustomerAccountPositions(getActivity(), mItem);

		Intent i = new Intent(getActivity(), CashierActivity.class);
		startActivity(i);
	}

	private void buyCredit() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.buy_credit);

		// Set our custom view.
		final View view = getActivity().getLayoutInflater().inflate(R.layout.buy_credit_dialog, null);
		builder.setView(view);

		// Set up the buttons.
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String amount = ((EditText) view.findViewById(R.id.buy_credit)).getText().toString();

				try {
					// Text that is not a valid decimal, including empty input, throws here; the
					// catch then skips everything, leaving the cart untouched and opening nothing.
					BigDecimal value = new BigDecimal(amount);

					// add credit item to cart of model
					Product p = new Product();
					// The deposit is a product with the fixed deposit id, a localized title and
					// the entered amount as its price, sold in quantity one.
					p.setId(Product.ACCOUNT_DEPOSIT_PRODUCT_ID);
					p.setTitle(getActivity().getResources().getString(R.string.account_deposit));
					p.setPrice(value);

					Model.getInstance().clearCart();
					// The position is tied to this account and follows the tax mode set in
					// settings.
					InvoicePositionActive pos = new InvoicePositionCustomerAccountActive(mItem, p, BigDecimal.ONE, Model.getInstance().getSettings().isUSTaxMode());
					Model.getInstance().addNewVariableInvoicePosition(pos);

					// open checkout screen
					Intent i = new Intent(getActivity(), CheckoutActivity.class);
					// The account id is passed on so the checkout can link the deposit to this
					// account.
					i.putExtra(CUSTOMER_ACCOUNT_ID, mItem.getId());
					startActivity(i);

				} catch (Exception e) {
					// NOP
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// ignore
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	private void deleteCustomerAccount() {
		if (mItem != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getActivity().getResources().getString(R.string.delete) + "?");

			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The host activity finishes after deletion because the account it showed no
					// longer exists.
					CustomerAccounts.getInstance().deleteCustomerAccount(getActivity(), mItem);
					getActivity().finish();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// ignore
				}
			});

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}
}
