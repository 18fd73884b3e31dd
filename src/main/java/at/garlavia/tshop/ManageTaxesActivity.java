/*
 * Lists the taxes held by the Model singleton and lets the user add, modify or delete them through
 * dialogs. The inner TaxListAdapter reads the Model's tax list when it is constructed, so each
 * change is followed by building and setting a new adapter. A row tap opens a delete/modify menu.
 * Modify and the add menu entry share one dialog that shows rates as percentages while the model
 * stores fractions.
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

import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Tax;

import com.dynatrace.android.callback.Callback;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;

public class ManageTaxesActivity extends ListActivity {
	/**
	 * Set once in onCreate and used for every adapter replacement.
	 */
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The Callback hook runs before the superclass in each lifecycle override.
		Callback.onCreate(this);
		super.onCreate(savedInstanceState);
		Utils.setTitle(this);
		// ListActivity provides the list itself because no layout is set.
		listView = this.getListView();
		TaxListAdapter adapter = new TaxListAdapter(this);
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
		final Tax tax = (Tax) listView.getAdapter().getItem(position);
		// Index 0 is delete and 1 is modify; reordering these labels requires changing the switch.
		CharSequence[] items = { getResources().getString(R.string.delete),
				getResources().getString(R.string.modify) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(tax.getName());
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					deleteTax(tax);
					break;
				case 1:
					modifyTax(tax);
					break;
				default:
					break;
				}
			}

		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void deleteTax(Tax tax) {
		Model.getInstance().deleteTax(tax);
		// A fresh adapter is needed because the old one keeps the list it read before the
		// deletion.
		TaxListAdapter adapter = new TaxListAdapter(this);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	private void modifyTax(Tax tax) {
		// Passing the tax switches the shared dialog into modify mode.
		addTax(tax);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_tax, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.menu_add:
			addTax(null);
			break;
		case R.id.menu_help:
			Intent helpIntent = new Intent(Intent.ACTION_VIEW);
			helpIntent.setData(Uri.parse("https://www.youtube.com/playlist?list=PLaF9sQLFlVTiZ0x5fACIREMlz5MZZy-XR"));
            startActivity(helpIntent);
			break;
		}
		// Consumes every menu selection, even unhandled ids.
		return true;
	}	

	private void addTax(final Tax tax) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.percentage_dialog, null);
		final EditText title = (EditText) layout.findViewById(R.id.title);
		title.setHint(getResources().getString(R.string.taxName));
		final EditText percent = (EditText) layout.findViewById(R.id.percentage);
		// A null tax opens an empty add dialog; otherwise the name and rate are prefilled.
		if (tax == null) {
			builder.setTitle(R.string.add);
		} else {
			builder.setTitle(R.string.modify);
			title.setText(tax.getName());
			// The stored fraction is multiplied by 100 for editing and keeps its scale: 0.2000
			// appears as 20.0000.
			percent.setText(tax.getPercent().multiply(new BigDecimal("100")).toString());
		}

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {
					String name = title.getText().toString();
					BigDecimal p = new BigDecimal(percent.getText().toString());
					// Converted back to a four-decimal fraction with half-up rounding: 20 becomes
					// 0.2000, and 12.345 becomes 0.1235.
					p = p.divide(new BigDecimal("100"), 4, BigDecimal.ROUND_HALF_UP);
					if(tax == null){
						Model.getInstance().addTax(name, p);
					}else{
						Model.getInstance().modifyTax(tax.getId(), name, p);
					}
					TaxListAdapter adapter = new TaxListAdapter(ManageTaxesActivity.this);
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
	 * Holds the inflater, the number formatter from settings and the tax list, all fetched once at
	 * construction.
	 */
	class TaxListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<Tax> list;
		private NumberFormat format;

		public TaxListAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
			format = Model.getInstance().getSettings().getNumberFormatter();
			list = Model.getInstance().getTaxes();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Tax getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns the position rather than the tax id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Tax tax = list.get(position);
			LinearLayout l;
			// Inflates a row only when no recycled view is offered; all three text fields are
			// rewritten either way.
			if (convertView == null) {
				l = (LinearLayout) inflater.inflate(R.layout.simple_line_template, null);
			} else {
				l = (LinearLayout) convertView;
			}

			TextView id = (TextView) l.findViewById(R.id.id);
			id.setText(Long.toString(tax.getId()));

			TextView title = (TextView) l.findViewById(R.id.title);
			title.setText(tax.getName());

			TextView percent = (TextView) l.findViewById(R.id.percent);
			// The rate is shown as a percent through the settings formatter with a " %" suffix:
			// 0.2000 becomes the formatted 20.0000 plus " %".
			percent.setText(format.format(tax.getPercent().multiply(new BigDecimal("100"))) + " %");

			return l;
		}
	}

}
