/*
 * Lists the stock entries from the Model, oldest first, with one row per entry showing date,
 * product title, cost price with currency symbol, and supplier. A new adapter is built on every
 * onResume, so entries added on another screen appear when the user returns. Lifecycle overrides
 * call the matching Callback hook before the superclass method.
 */
package at.garlavia.tshop;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Stock;

import com.dynatrace.android.callback.Callback;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RestockArchiveActivity extends ListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Callback.onCreate(this);
		super.onCreate(savedInstanceState);

		Utils.setTitle(this);
	}

	@Override
	protected void onResume() {
		// first build up the sorted list
		Comparator<Stock> compDate = new Comparator<Stock>() {
			public int compare(Stock s1, Stock s2) {
				return s1.getDate().compareTo(s2.getDate());
			}
		};
		RestockListAdapter adapter = new RestockListAdapter(this, compDate);
		ListView ilv = getListView();
		ilv.setAdapter(adapter);
		Callback.onResume(this);
		super.onResume();
	}

	class RestockListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<Stock> list;

		/**
		 * Keeps the list returned by getStockEntries and sorts it while holding that list's lock.
		 */
		public RestockListAdapter(Context c, Comparator<Stock> comparator) {
			inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// first build the list
			list = Model.getInstance().getStockEntries();
			// not even the traversal is synced here...
			synchronized (list) {
				Collections.sort(list, comparator);
			}
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Stock getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Stock stock = list.get(position);
			LinearLayout l;
			// A row is inflated only when no recycled view is offered; otherwise its fields are
			// overwritten below.
			if (convertView == null) {
				l = (LinearLayout) inflater.inflate(R.layout.stock_line_template, null);
			} else {
				l = (LinearLayout) convertView;
			}
			TextView date = (TextView) l.findViewById(R.id.date);
			date.setText(stock.getDate().toString());
			// Cleared first because a recycled row may still show another entry's product.
			((TextView) l.findViewById(R.id.product)).setText("");
			// Entries with no product, or a product with no title, leave the product cell blank.
			if (stock.getProduct() != null) {
				if (stock.getProduct().getTitle() != null) {
					TextView product = (TextView) l.findViewById(R.id.product);
					product.setText(stock.getProduct().getTitle());
				}
			}
			Model.getInstance().getSettings().getNumberFormatter();
			TextView costPrice = (TextView) l.findViewById(R.id.costprice);
			// The cost price is shown with toString followed by a space and the configured
			// currency symbol, e.g. "2.50 " plus the symbol.
			costPrice.setText(stock.getCostPrice().toString() + " "
					+ Model.getInstance().getSettings().getCurrencySymbol());
			TextView supplier = (TextView) l.findViewById(R.id.supplier);
			supplier.setText(stock.getSupplier());
			return l;
		}
	}

	@Override
	protected void onStop() {
		Callback.onStop(this);
		super.onStop();
	}

	/**
	 * Returning true without adding items gives an empty menu, and selections are reported as
	 * handled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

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
	public void onStart() {
		Callback.onStart(this);
		super.onStart();
	}
}
