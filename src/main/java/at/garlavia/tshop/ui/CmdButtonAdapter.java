/*
 * Supplies twelve keypad buttons (digits, decimal point and C) to an adapter view and forwards
 * every button click to all registered listeners in the order they were added.
 */
package at.garlavia.tshop.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import at.garlavia.tshop.R;

import java.util.ArrayList;

public class CmdButtonAdapter extends BaseAdapter implements OnClickListener{
	private ArrayList<OnClickListener> listener = new ArrayList<View.OnClickListener>();
	private LayoutInflater inflater;
	/**
	 * Each button's view id is its index here, so listeners tell keys apart by getId: 0 to 8 are
	 * digits 1 to 9, 9 is 0, 10 is the point and 11 is C.
	 */
	final String cmds[] = {"1","2","3","4","5","6","7","8","9","0",".","C"}; 
	
	public CmdButtonAdapter(Context ctx) {
		inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void addOnClickListener(OnClickListener l) {
		listener.add(l);
	}
	
	public void removeOnClickListener(OnClickListener l) {
		listener.remove(l);
	}
	
	@Override
	public int getCount() {
		return cmds.length;
	}

	@Override
	public Object getItem(int pos) {
		return null;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View view, ViewGroup group) {
		Button btn;
		
		if(view == null) {
			// no view to recycle, inflate a new button
			btn = (Button)this.inflater.inflate(R.layout.nr_button_template, null);
			// The adapter is attached once per inflated button; recycled buttons already carry it.
			btn.setOnClickListener(this);
		}else{
			btn = (Button)view;
		}
		btn.setText(cmds[pos]);
		// Set on every bind because a recycled button may have held another index.
		btn.setId(pos);
		return btn;
	}

	@Override
	public void onClick(View view) {
		for(int i=0;i<listener.size();i++) {
			listener.get(i).onClick(view);
		}
	}

}
