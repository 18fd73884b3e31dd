/*
 * Lists the discounts held by the Model singleton and lets the user add, modify or delete them
 * through dialogs. The inner adapter reads the discount list from the Model once, when it is
 * built, so after every change the activity builds a fresh adapter and sets it on the list.
 * Tapping a row opens a delete/modify menu. Modify and the menu's add entry share one input dialog
 * that converts between the percent the user types and the fraction stored in the model.
 */
package at.garlavia.tshop;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import at.garlavia.tshop.model.Discount;
import at.garlavia.tshop.model.Model;

import com.dynatrace.android.callback.Callback;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;

public class ManageDiscountsActivity extends ListActivity {
	/**
	 * Cached from getListView in onCreate; every later adapter swap goes through it.
	 */
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Each lifecycle override calls the Callback hook before the superclass method, and the
		// item click handler is wrapped in ENTER and EXIT calls.
		Callback.onCreate(this);
		super.onCreate(savedInstanceState);
		Utils.setTitle(this);
		// No content view is set, so ListActivity supplies its default full-screen list.
		listView = this.getListView();
		DiscountListAdapter adapter = new DiscountListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Callback.onItemClick_ENTER(view, position);
				showContextMenu(position);
				Callback.onItemClick_EXIT();
			}
		});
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

	protected void showContextMenu(final int position) {
		// The position comes straight from the click, so it indexes the adapter that is currently
		// set.
		final Discount discount = (Discount) listView.getAdapter().getItem(position);
		// The order of these labels fixes the indices handled below: 0 deletes, 1 modifies.
		CharSequence[] items = { getResources().getString(R.string.delete),
				getResources().getString(R.string.modify) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(discount.getName());
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					deleteDiscount(discount);
					break;
				case 1:
					modifyDiscount(discount);
					break;
				default:
					break;
				}
			}

		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void deleteDiscount(Discount discount) {
		Model.getInstance().deleteDiscount(discount);
		// The old adapter still holds the list it read at construction, so a new one is built to
		// show the Model's list after the deletion.
		DiscountListAdapter adapter = new DiscountListAdapter(this);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Editing reuses the add dialog; a non-null discount selects modify mode.
	 */
	private void modifyDiscount(Discount discount) {
		addDiscount(discount);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_discount, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.menu_add:
			addDiscount(null);
			break;
		case R.id.menu_help:
			Intent helpIntent = new Intent(Intent.ACTION_VIEW);
			helpIntent.setData(Uri.parse("https://www.youtube.com/playlist?list=PLaF9sQLFlVTiZ0x5fACIREMlz5MZZy-XR"));
            startActivity(helpIntent);
			break;
		}
		// True is returned for every item, including ones neither case handles.
		return true;
	}	

	private void addDiscount(final Discount discount) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.percentage_dialog, null);
		final EditText title = (EditText) layout.findViewById(R.id.title);
		title.setHint(getResources().getString(R.string.discountName));
		final EditText percent = (EditText) layout.findViewById(R.id.percentage);

		// Null means a new discount; otherwise the fields are prefilled and the title changes to
		// modify.
		if (discount == null) {
			builder.setTitle(R.string.add);
		} else {
			builder.setTitle(R.string.modify);
			title.setText(discount.getName());
			// The model keeps a fraction, so it is scaled to percent for editing: a stored 0.1950
			// shows as 19.5000.
			percent.setText(discount.getPercent().multiply(new BigDecimal("100")).toString());
		}

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {
					String name = title.getText().toString();
					BigDecimal p = new BigDecimal(percent.getText().toString());
					// Converts the typed percent back to a fraction with four decimals, rounding
					// half up: 19.5 becomes 0.1950 and 7.125 becomes 0.0713.
					p = p.divide(new BigDecimal("100"), 4, BigDecimal.ROUND_HALF_UP);
					if (discount == null) {
						Model.getInstance().addDiscount(name, p);
					} else {
						Model.getInstance().modifyDiscount(discount.getId(), name, p);
					}
					DiscountListAdapter adapter = new DiscountListAdapter(ManageDiscountsActivity.this);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User cancelled the dialog
			}
		});
		builder.setView(layout);
		AlertDialog alert = builder.create();
		alert.show();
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

	/**
	 * The discount list, number formatter and inflater are fetched when the adapter is constructed
	 * and are not reloaded afterwards.
	 */
	class DiscountListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private NumberFormat format;
		private ArrayList<Discount> list;

		public DiscountListAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
			format = Model.getInstance().getSettings().getNumberFormatter();
			list = Model.getInstance().getDiscounts();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Discount getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, not discount ids; the discount's own id is only shown as text
			// in the row.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Discount discount = list.get(position);
			LinearLayout l;
			// Recycled rows are reused; every text field is overwritten below, so nothing from the
			// previous discount remains.
			if (convertView == null) {
				l = (LinearLayout) inflater.inflate(R.layout.simple_line_template, null);
			} else {
				l = (LinearLayout) convertView;
			}

			TextView id = (TextView) l.findViewById(R.id.id);
			id.setText(Long.toString(discount.getId()));

			TextView title = (TextView) l.findViewById(R.id.title);
			title.setText(discount.getName());

			TextView percent = (TextView) l.findViewById(R.id.percent);
			percent.setText(format.format(discount.getPercent().multiply(new BigDecimal("100"))) + " %");

			return l;
		}
	}

}
