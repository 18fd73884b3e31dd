/*
 * Lets the cashier pick a product in three ways: a barcode scan, an entry from the autocomplete
 * dropdown, or a typed id confirmed with Enter. Each path looks the product up through the Model
 * and hands it to Model.notifyProductSelected, which reaches whatever listener currently holds the
 * Model's single product-selected slot. The dropdown's entries are rebuilt from the Model's
 * products on every onResume, so products added elsewhere appear after returning.
 */
package at.garlavia.tshop.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.TextView;

import at.garlavia.tshop.R;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.scan.IntentIntegrator;
import at.garlavia.tshop.scan.IntentResult;

import com.dynatrace.android.callback.Callback;

import java.util.ArrayList;
import java.util.List;

public class ProductSelectorFragment extends Fragment {
	private List<Product>	pList;
	private View			view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.product_selector_fragment, container, false);

		((ImageButton) view.findViewById(R.id.btn_scan))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Callback.onClick_ENTER(v);
						// Starts a scan accepting all code types. The result is expected in
						// onActivityResult under IntentIntegrator.REQUEST_CODE.
						IntentIntegrator integrator = new IntentIntegrator(
								getActivity());
						integrator.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
						Callback.onClick_EXIT();
					}
				});

		((AutoCompleteTextView) view.findViewById(R.id.product_select))
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> p, View arg1,
							int pos, long arg3) {
						Callback.onItemClick_ENTER(arg1, pos);
						// The dropdown adapter holds Product objects, so the picked entry is the
						// product itself.
						Product selection = (Product) p.getItemAtPosition(pos);

						if (selection != null) {
							notifyProductSelected(selection);
						}
						Callback.onItemClick_EXIT();
					}
				});

		((AutoCompleteTextView) view.findViewById(R.id.product_select))
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Only Enter key events count; editor actions that arrive without a
						// KeyEvent are ignored. Returning false leaves the view's default handling
						// in place.
						if (event != null) {
							if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
								String pid = v.getText().toString();
								// The lookup uses the trimmed text, so " 4711 " finds product
								// 4711. An unknown id does nothing and leaves the text in place.
								Product p = Model.getInstance().getProduct(pid.trim());
								if (p != null) {
									notifyProductSelected(p);
								}
							}
						}
						return false;
					}
				});

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only results with the scanner's request code and RESULT_OK are used. Cancelled scans are
		// ignored.
		if (requestCode == IntentIntegrator.REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				IntentResult entradaScan = IntentIntegrator
						.parseActivityResult(requestCode, resultCode, intent);
				if (entradaScan != null) {
					String conteudoDecodificado = entradaScan.getContents();
					if (conteudoDecodificado != null) {
						Product p = Model.getInstance().getProduct(
								conteudoDecodificado.trim());
						if (p != null) {
							// This path notifies the Model directly, so the text field is not
							// cleared here.
							Model.getInstance().notifyProductSelected(p);
						}
					}
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		// The adapter gets a snapshot of the Model's products. ArrayAdapter filters and shows
		// entries by each Product's toString.
		List<Product> pL = new ArrayList<Product>(Model.getInstance()
				.getProducts());
		Product[] array = pL.toArray(new Product[0]);
		ArrayAdapter<Product> adapter = new ArrayAdapter<Product>(
				getActivity(), android.R.layout.simple_dropdown_item_1line,
				array);
		AutoCompleteTextView textView = (AutoCompleteTextView) view
				.findViewById(R.id.product_select);

		textView.setAdapter(adapter);

		super.onResume();
	}

	/**
	 * Clears the field after notifying so the next search starts empty. The null checks cover
	 * calls after the view is gone.
	 */
	private void notifyProductSelected(Product p) {
		Model.getInstance().notifyProductSelected(p);
		if (view != null) {
			AutoCompleteTextView tv = (AutoCompleteTextView) view
					.findViewById(R.id.product_select);
			if (tv != null) {
				tv.setText("");
			}
		}
	}
}
