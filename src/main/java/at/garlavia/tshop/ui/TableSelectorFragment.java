/*
 * Builds a radio list with one button per open invoice list, showing each table name with its
 * number of positions, and checking the button for the model's current index. Checking a button
 * writes its index back to the model. The list is rebuilt on every resume and on every cart change
 * the model reports to the registered listener.
 */
package at.garlavia.tshop.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import at.garlavia.tshop.R;
import at.garlavia.tshop.model.Model;

import java.util.Iterator;
import java.util.List;

public class TableSelectorFragment extends Fragment {
	private View view;	
	/**
	 * Registered in onCreateView and removed in onDestroyView, so cart changes trigger rebuilds
	 * only while the view exists.
	 */
	Model.CartListChangedListener cartListener = new Model.CartListChangedListener() {
		
		@Override
		public void positionDeleted(int pos) {
		}
		
		@Override
		public void cartChanged() {
			updateTables();
		}
	};
	
	public void updateTables() {
	    // Skips the rebuild when the fragment is detached or its view is not yet inflated.
	    if (getActivity() != null && view != null ) {
			RadioGroup rg = (RadioGroup) view.findViewById(R.id.radioOpenInvoices);
			
			List<String> tableNames = Model.getInstance().getSettings().getTableNames();
			Iterator<String> nameIter = tableNames.iterator();
			
			// Clears the old buttons first, so repeated rebuilds do not add duplicates.
			rg.removeAllViews();	
			for (int j = 0; j < Model.getInstance().getNrOfOpenInvoiceLists(); j++) {
				final int i = j;
				RadioButton rb = new RadioButton(getActivity());
				
				if (Model.getInstance().getNrOfPositions(i) > 0) {
					rb.setTextAppearance(getActivity(), R.style.TableContent);
				} else {
					rb.setTextAppearance(getActivity(), R.style.TableEmpty);
				}
				
				// Gives each button a distinct id inside the group; for example, list 3 gets id
				// 100003.
				rb.setId(100000+i);
				if (Model.getInstance().getIndex() == i) {
					rb.setChecked(true);
				}
				
				// If there are fewer table names than lists, the extra buttons stay without text.
				if (nameIter.hasNext()) {
					rb.setText(nameIter.next() + "\t\t[" + Model.getInstance().getNrOfPositions(i) + "]"); 
				}
				
			    rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {							
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Only the newly checked button updates the index; the uncheck event of
						// the previous button is ignored.
						if (isChecked) {
							Model.getInstance().setIndex(i);
						}
					}
				});		
				rg.addView(rb);
			} 
	    }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.table_selector, container, false);
		Model.getInstance().addCartListChangedListener(cartListener);
		return view;
	}
	
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
		Model.getInstance().removeCartListChangedListener(cartListener);	    
	}

	@Override
	public void onStart() {
		super.onStart();		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateTables();
	}
}
