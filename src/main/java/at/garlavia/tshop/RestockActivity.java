/*
 * Lets the user record a restock for one product, taken either from a "productid" extra in the
 * launching intent or, later, from the Model's product-selected listener, which a search fragment
 * or a barcode scan can trigger. The field p holds the current product and is shared by
 * fillProductData and registerStock. Tapping register reads the quantity, cost price and supplier
 * fields and hands them to the Model, and a contact picker can fill the supplier field with a
 * contact's display name. Each lifecycle override calls the matching Callback hook before the
 * superclass method.
 */
package at.garlavia.tshop;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import at.garlavia.tshop.log.CrashLog;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.scan.IntentIntegrator;
import at.garlavia.tshop.scan.IntentResult;

import com.dynatrace.android.callback.Callback;

import java.math.BigDecimal;

public class RestockActivity extends FragmentActivity {
	/**
	 * Current product; it stays null until one is found by id or selected, and while it is null
	 * the register button does nothing.
	 */
	private Product p;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Callback.onCreate(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_register_stock);
		Utils.setTitle(this);

		// a prepared item is given, but be sure its not the same as "no
		// product"!
		Bundle bundle = getIntent().getExtras();
		// Receive the Extras - The Extras are a Map of String Value Pairs
		if (bundle != null) {
			String productid = bundle.getString("productid");
			// An empty id means no product was prepared, so the search fragment stays visible; the
			// same happens when the id matches no product in the Model.
			if (!productid.equals("")) {
				p = Model.getInstance().getProduct(productid);
				if (p != null) {
					fillProductData();
					// the product is already known...
					hideProductSearch();
				}
			}
		}

		Button b = (Button) findViewById(R.id.cancelRegister);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Callback.onClick_ENTER(v);
				RestockActivity.this.finish();
				Callback.onClick_EXIT();
			}
		});
		b = (Button) findViewById(R.id.register);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Callback.onClick_ENTER(v);
				registerStock();
				Callback.onClick_EXIT();
			}
		});
		ImageButton ib = (ImageButton) findViewById(R.id.searchContacts);
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Callback.onClick_ENTER(v);
				try {
					Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);

					// The picked contact comes back to onActivityResult under
					// CONTACT_PICKER_RESULT.
					startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);

				} catch (ActivityNotFoundException e) {
					// failed...
				}
				Callback.onClick_EXIT();
			}
		});
		// Makes this activity the Model's product-selected listener, which is how a scan result
		// from onActivityResult reaches p. Null selections are ignored, so an already chosen
		// product is kept.
		Model.getInstance().setProductSelectedListener(new Model.ProductSelectedListener() {
			@Override
			public void productSelected(Product prod) {
				if (prod != null) {
					p = prod;
					fillProductData();
				}
			}
		});
	}

	/**
	 * Called only when the product came from the intent, so the user cannot switch to another
	 * product.
	 */
	private void hideProductSearch() {
		// also hide the product search fragment...
		View pf = findViewById(R.id.search_product_fragment);
		pf.setVisibility(View.GONE);
	}

	/**
	 * Shows title, id, cost price and stock quantity, each after its string resource label, e.g.
	 * "<label> : 12".
	 */
	private void fillProductData() {
		if (p != null) {
			TextView productName = (TextView) findViewById(R.id.r_productName);
			productName.setText(p.getTitle());
			TextView productID = (TextView) findViewById(R.id.r_productID);
			productID.setText(getResources().getString(R.string.product_id) + " : " + p.getId());
			TextView costPrice = (TextView) findViewById(R.id.r_costPrice);
			costPrice
					.setText(getResources().getString(R.string.product_cost_price) + " : " + p.getCost_price().toString());
			TextView qty = (TextView) findViewById(R.id.r_qty);
			qty.setText(getResources().getString(R.string.product_stock_quantity) + " : " + p.getStockQty().toString());
		}
	}

	/**
	 * Quantity and cost price must both be non-blank, or the click is ignored and the screen stays
	 * open; the supplier may be blank. Text that BigDecimal cannot parse, such as "1,5", throws
	 * NumberFormatException, which is logged to CrashLog and also leaves the screen open. The
	 * activity finishes only after Model.registerStock returns.
	 */
	private void registerStock() {
		if (p != null) {
			try {
				EditText e;
				String qty, costprice, supplier;
				e = (EditText) findViewById(R.id.r_editQty);
				qty = e.getText().toString();
				e = (EditText) findViewById(R.id.r_editCostPrice);
				costprice = e.getText().toString();
				e = (EditText) findViewById(R.id.r_editSupplier);
				supplier = e.getText().toString();
				if (qty.trim().equals("") || costprice.trim().equals("")) {
					// do nothing!
				} else {
					Model.getInstance().registerStock(p, supplier, new BigDecimal(qty), new BigDecimal(costprice));
					finish();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				CrashLog.getInstance().logException(ex);
			}
		} else {
			// nothing!
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This method is called once the user has selected the contact...
		// We know which contact they selected, but we don't know which
		// data item they selected from that person
		try {
			// For non-OK results only the contact picker case is logged; a cancelled scan is
			// ignored.
			if (resultCode == Activity.RESULT_OK) {
				switch (requestCode) {
					case CONTACT_PICKER_RESULT: // handle contact results
						Uri e = data.getData();
						Log.d("TabShop", "Selected Contact:" + e);
						retrieveContactData(e);
						break;
					// The scanned code is trimmed and looked up as a product id; a match goes
					// through notifyProductSelected to the listener set in onCreate. The local p
					// shadows the field, so the field is updated only by that listener. Codes with
					// no matching product are ignored.
					case IntentIntegrator.REQUEST_CODE: // handle scan code (barcode scanner request code)
						IntentResult r = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
						if (r != null) {
							String productid = r.getContents();
							if (productid != null) {
								Product p = Model.getInstance().getProduct(productid.trim());
								if (p != null) {
									Model.getInstance().notifyProductSelected(p);
								} else {
									// no such product!
								}
							}
						} else {
							// no such product!
						}
				}
			} else {
				// no contact picked or given
				// gracefully fail
				switch (requestCode) {
					case CONTACT_PICKER_RESULT:
						Log.d("TabShop", "Picking a Contact failed!");
						break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			CrashLog.getInstance().logException(ex);
		}
	}

	/**
	 * Reads the picked contact's row for its display name and _ID, then queries the email and
	 * postal-address tables by that id; where a contact has several entries, each loop keeps the
	 * last one. The supplier field is set from the display name.
	 */
	private void retrieveContactData(Uri e) {
		String user_name = "";
		String user_email = "";
		String user_address = "";
		try {
			// first get a set of standard data
			ContentResolver cr = getContentResolver();
			Cursor cursor = cr.query(e, null, null, null, null); // this is a
																	// fetch
																	// specified
																	// by the
																	// provider
																	// URI
			cursor.moveToFirst(); // only need 1 row

			int column = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
			// getColumnIndex returns -1 when the provider has no such column, and the name then
			// stays empty.
			if (column != -1)
				user_name = cursor.getString(column);

			// next, get all the email addresses
			column = cursor.getColumnIndex(ContactsContract.Contacts._ID);
			String id = cursor.getString(column);
			cursor.close();
			Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { id }, null);
			while (c.moveToNext()) {
				user_email = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
			}
			c.close();

			// next, get all the addresses
			c = getContentResolver().query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?", new String[] { id }, null);
			while (c.moveToNext()) {
				user_address = c.getString(c
						.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
			}
			c.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			CrashLog.getInstance().logException(ex);
		}

		// Runs even after a failed query, so whatever name was read before the failure, possibly
		// empty, is still written.
		TextView tv;
		tv = (TextView) findViewById(R.id.r_editSupplier);
		tv.setText(user_name);
	}

	/**
	 * Request code given to startActivityForResult so onActivityResult can tell picker results
	 * apart from barcode scanner results.
	 */
	private static final int CONTACT_PICKER_RESULT = 10013;

	@Override
	public void onPause() {
		Callback.onPause(this);
		super.onPause();
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		Callback.onPostCreate(this);
		super.onPostCreate(savedInstanceState);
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
	public void onResume() {
		Callback.onResume(this);
		super.onResume();
	}

	@Override
	public void onStart() {
		Callback.onStart(this);
		super.onStart();
	}

	@Override
	public void onStop() {
		Callback.onStop(this);
		super.onStop();
	}

}
