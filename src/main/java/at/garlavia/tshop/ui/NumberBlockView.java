/*
 * Grid showing the keypad buttons of a CmdButtonAdapter in a single row, since the column count
 * equals the twelve buttons; click listeners are handed through to the adapter.
 */
package at.garlavia.tshop.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class NumberBlockView extends GridView{

	CmdButtonAdapter aa;
	
	public NumberBlockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NumberBlockView(Context context) {
		this(context, null);
		init();
	}
	
	protected void init() {
		aa = new CmdButtonAdapter(getContext());
		this.setNumColumns(aa.getCount());
		setAdapter(aa);
	}

	public void addOnClickListener(View.OnClickListener l) {
		aa.addOnClickListener(l);
	}
	
	public void removeOnClickListener(View.OnClickListener l) {
		aa.removeOnClickListener(l);
	}
}
