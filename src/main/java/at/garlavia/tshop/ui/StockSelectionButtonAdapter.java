/*
 * Supplies the stock grid with one button per item of a category. With hideEmpty set, the
 * constructor builds a filtered snapshot of all subcategories first and then the stock products
 * that pass the quantity and attribute test. Alongside it, itemPos holds each entry's index in the
 * combined subcategories-then-stock order. When the Model's sale category has stock, a sale icon
 * takes grid position 0 and every other entry shifts down by one. Each click goes to every
 * listener registered on this adapter, with the item that view shows.
 */
package at.garlavia.tshop.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;

import at.garlavia.tshop.R;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.StockCategory;
import at.garlavia.tshop.model.StockItem;

import com.dynatrace.android.callback.Callback;

import java.math.BigDecimal;
import java.util.ArrayList;

public class StockSelectionButtonAdapter extends BaseAdapter {
	private LayoutInflater						inflater;
	private boolean								hideEmpty;
	/**
	 * Listeners belong to this adapter instance, so replacing the adapter drops them.
	 */
	private ArrayList<StockItemClickedListener>	listener	= new ArrayList<StockItemClickedListener>();
	private StockCategory						category;
	private StockCategory						saleCat;
	private ArrayList<StockItem>				items		= new ArrayList<StockItem>();
	private ArrayList<Integer>					itemPos		= new ArrayList<Integer>();

	public StockSelectionButtonAdapter(Context c, StockCategory category,
			boolean hideEmpty) {
		inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.category = category;
		// Sorting before the snapshot fixes the order of both parts.
		this.category.sortSubCategories();
		this.category.sortStock();

		// Looked up once per adapter; getCount and getView read its stock size on every call.
		saleCat = Model.getInstance().getCloseSaleCategory(".", Product.ATTR_SALE_PRODUCT);

		if (hideEmpty) {
			int i;
			for (i = 0; i < category.getSubcategories().size(); i++) {
				items.add(category.getSubcategories().get(i));
				itemPos.add(i);
			}
			for (i = 0; i < category.getStock().size(); i++) {
				String id = category.getStock().get(i).getId();
				Product p = Model.getInstance().getProduct(id);
				// listed if in stock or carrying attribute 4, unless it has attribute 16
				if (p != null
						&& (p.getStockQty().compareTo(BigDecimal.ZERO) > 0 || p
								.hasAttribute(Product.ATTR_BACKORDER_PRODUCT))
						&& !p.hasAttribute(Product.ATTR_GIFTCARD_PRODUCT)) {
					items.add(category.getStock().get(i));
					// Index in the combined order: with 3 subcategories, stock entry 2 gets 5.
					itemPos.add(category.getSubcategories().size() + i);
				}
			}
		}
		this.hideEmpty = hideEmpty;
	}

	public void addStockItemClickedListener(StockItemClickedListener l) {
		listener.add(l);
	}

	public void removeStockItemClickedListener(StockItemClickedListener l) {
		listener.remove(l);
	}

	private void fireStockItemClickedEvent(StockItem si) {
		for (int i = 0; i < listener.size(); i++) {
			listener.get(i).clicked(si);
		}
	}

	@Override
	public int getCount() {
		// Without hideEmpty, only the category's stock products are counted. The extra slot is the
		// sale icon, so 5 items plus a non-empty sale category gives 6.
		int size = hideEmpty ? items.size() : category.getStock().size();

		if (saleCat.getStock().size() > 0) {
			size++;
		}

		return size;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		final StockItem si;
		// Shifts positions so the sale icon maps to -1. With a sale category, grid position 0
		// becomes -1 and position 3 reads entry 2.
		position = saleCat.getStock().size() > 0 ? position - 1 : position;
		if (position == -1) {
			si = saleCat;
		} else if (hideEmpty) {
			si = items.get(position);
		} else {
			si = category.getStock().get(position);
		}

		if (position != -1) {
			Button button;
			// Categories and products use different button layouts. A new view is inflated on
			// every call.
			if (si instanceof StockCategory) {
				button = (Button) inflater.inflate(R.layout.category_button_template, null);
			} else {
				button = (Button) inflater.inflate(R.layout.nr_button_template, null);
			}
			if (hideEmpty) {
				button.setText(items.get(position).getTitle());
				// With hideEmpty, the button id is the itemPos index rather than the grid
				// position.
				button.setId(itemPos.get(position));
			} else {
				button.setText(category.getStock().get(position).getTitle());
				button.setId(position);
			}

			// si is final, so the handler reports the item this view was built for.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Callback.onClick_ENTER(v);
					fireStockItemClickedEvent(si);
					Callback.onClick_EXIT();
				}
			});

			view = button;
		} else {
			ImageButton icon = (ImageButton) inflater.inflate(R.layout.sale_icon_template, null);

			icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Callback.onClick_ENTER(v);
					fireStockItemClickedEvent(si);
					Callback.onClick_EXIT();
				}
			});

			view = icon;
		}

		return view;
	}

	public StockCategory getCategory() {
		return category;
	}

}
