/*
 * A grid that starts with a hide-empty adapter over the Model's root category. It forwards
 * listener registration to whichever StockSelectionButtonAdapter it currently holds.
 */
package at.garlavia.tshop.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import at.garlavia.tshop.model.Model;

public class StockSelectorView extends GridView {

	public StockSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public StockSelectorView(Context context) {
		this(context, null);
		init();
	}

	protected void init() {
		StockSelectionButtonAdapter aa = new StockSelectionButtonAdapter(
				getContext(), Model.getInstance().getRootCategory(), true);
		setAdapter(aa);
	}

	/**
	 * Goes to the current adapter, so callers register again after each setAdapter; an adapter of
	 * another type fails the cast.
	 */
	public void addStockItemClickedListener(StockItemClickedListener l) {
		((StockSelectionButtonAdapter) getAdapter()).addStockItemClickedListener(l);
	}

	public void removeStockItemClickedListener(StockItemClickedListener l) {
		((StockSelectionButtonAdapter) getAdapter()).removeStockItemClickedListener(l);
	}
}
