/*
 * A ListView with an empty init hook its constructors call, leaving room for setup in subclasses.
 */
package at.garlavia.tshop.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class InvoiceListView extends ListView{

	public InvoiceListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public InvoiceListView(Context context) {
		this(context, null);
		init();
	}
	
	protected void init() {
	}

}
