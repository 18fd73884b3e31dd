/*
 * Shows the cart positions of the shared Model and turns taps into edits. In split mode a tap only
 * toggles the selection flag of that position; otherwise a menu offers delete, order comment,
 * discount, tax and price change, each opening its own dialog. Confirmed dialogs write into the
 * Model's positions and then tell the registered DataChangedListener which position changed, so
 * the owner can refresh the list and totals. Dialog callbacks run after the tap has returned, so
 * each captures the position index as a final local.
 */
package at.garlavia.tshop.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import at.garlavia.tshop.R;
import at.garlavia.tshop.model.Discount;
import at.garlavia.tshop.model.InvoicePositionActive;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.Tax;

import java.math.BigDecimal;
import java.util.ArrayList;

public class CartListView extends ListView{
	/**
	 * Told the index of the position a dialog or split-mode tap has changed; only one listener is
	 * held at a time.
	 */
	public interface DataChangedListener {
		public void dataChanged(int position);
	}

	private DataChangedListener l;

	/**
	 * Amount field of the most recently opened discount dialog; the OK handler reads it when
	 * pressed.
	 */
	private EditText percent;
	/**
	 * Set by the "all items" checkbox of the discount dialog, and reset whenever the dialog opens.
	 */
	private boolean all = false;
	
	public void setDataChangedListener(DataChangedListener l) {
		this.l = l;
	}
	
	public void removeDataChangedListener() {
		l = null;
	}
	
	public CartListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}	

	public CartListView(Context context) {
		this(context,null);
	}
	/**
	 * The tapped row index is used directly as an index into the Model's position list.
	 */
	private OnItemClickListener clickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, final int pos,
				long id) {
			// Split mode: flip the selection and notify; no menu is shown.
			if(Model.getInstance().isInSplitMode()) {
				Model.getInstance().getPositions().get(pos).setSelected(!Model.getInstance().getPositions().get(pos).isSelected());
				if(l!=null) {
					l.dataChanged(pos);
				}
			}else{
				// Menu order must match the switch below: 0 delete, 1 order comment, 2 discount, 3
				// tax, 4 price.
				CharSequence[] items = {getResources().getString(R.string.delete), getResources().getString(R.string.order_comment), 
						getResources().getString(R.string.discount), getResources().getString(R.string.tax), getResources().getString(R.string.change_price)};
				final Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(R.string.item);
				builder.setItems(items, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which){
						// Delete does not call the listener.
						case 0: Model.getInstance().deleteInvoicePosition(pos);
								break;
						case 1: addOrderComment(pos);
								break;
						case 2: addDiscount(pos);
								break;
						case 3:// get tax data -> setTax(Tax t)
								changeTax(pos);
								break;
						case 4: changePrice(pos);
								break;
						}
						
					}});
				builder.create().show();
			}
		}
	};
	/**
	 * Lets the user enter a new unit price for one position, prefilled with the product's current
	 * price.
	 */
	private void changePrice(int position) {
    	final int pos = position;
		final Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.change_price);
		final EditText price = new EditText(getContext());
		price.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		if(Model.getInstance().getPositions().get(pos).getProduct()!=null) {
			price.setText(Model.getInstance().getPositions().get(pos).getProduct().getPrice().toString());
		}
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
		        try {
		        	InvoicePositionActive p = Model.getInstance().getPositions().get(pos);
		        	Product product = p.getProduct();
		        	// The new price goes into a new Product built from the current one and set on
		        	// the position, so the object the position held before is not changed here.
		        	Product altProduct = new Product(product);
		        	altProduct.setPrice(new BigDecimal(price.getText().toString()));
		        	p.setProduct(altProduct);
				} catch (Exception e) {
					e.printStackTrace();
				}
		        if(l!=null) {
		        	l.dataChanged(pos);
		        }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

        	public void onClick(DialogInterface dialog, int id) {		
            }
        });
        builder.setView(price);
        builder.create().show();
	}

	/**
	 * Offers the Model's taxes as a pick list and sets the chosen one on the position; with no
	 * taxes nothing is shown.
	 */
	private void changeTax(int position) {
		if(Model.getInstance().getTaxes().size()>0) {
			final int pos = position;
			CharSequence[] items = new CharSequence[Model.getInstance().getTaxes().size()];
			for(int i=0;i<items.length;i++) {
				// Percent is stored as a fraction and shown times 100, so a tax VAT with 0.20 is
				// listed as VAT(20.00%).
				BigDecimal p = Model.getInstance().getTaxes().get(i).getPercent().multiply(new BigDecimal(100));
				items[i] = Model.getInstance().getTaxes().get(i).getName()+"("+p+"%)";
			}
			final Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(R.string.pick_tax);
			builder.setItems(items, new DialogInterface.OnClickListener(){

				public void onClick(DialogInterface dialog, int which) {
					// which indexes the same taxes list the items were built from, so the pick
					// maps to the entry shown.
					Model.getInstance().getActualPositionList().get(pos).setSelTax(Model.getInstance().getTaxes().get(which));
					if(l!=null) {
						l.dataChanged(pos);
					}
				}});
			builder.create().show();
		}
	}

	/**
	 * Replaces the position's order comment with the entered text; an empty entry stores an empty
	 * string, which the cart row treats as no comment.
	 */
	private void addOrderComment(int position) {
    	final int pos = position;
		final Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.order_comment);
		final EditText comment = new EditText(getContext());
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
		        try {
					Model.getInstance().getPositions().get(pos).setOrderComment(comment.getText().toString()); 
				} catch (Exception e) {
					e.printStackTrace();
				}
		        if(l!=null) {
		        	l.dataChanged(pos);
		        }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

        	public void onClick(DialogInterface dialog, int id) {		
            }
        });
        builder.setView(comment);
        builder.create().show();
	}

	@SuppressLint("InflateParams")
	private void addDiscount(int position) {
    	final int pos = position;
		// The flag is a field that outlives each dialog, so it is cleared before a new one opens.
		all = false;
		final Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.discount);
		
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
		        // Any failure, such as an unparseable amount, is swallowed: nothing changes and
		        // the listener is not called.
		        try {
					String text = percent.getText().toString();
					BigDecimal per = new BigDecimal(text);
					// The entered percent becomes a fraction at scale 4 rounded half up: 15 gives
					// 0.1500 and 12.345 gives 0.1235.
					per = per.divide(new BigDecimal("100"),4,BigDecimal.ROUND_HALF_UP);
					Discount d = new Discount("",per);
					
					// With all items checked, one Discount instance is set on every position of
					// the actual list; otherwise only on the tapped one.
					if(all) {
						ArrayList<InvoicePositionActive> list = Model.getInstance().getActualPositionList();
						for(int i=0;i<list.size();i++) {
							list.get(i).setSelDiscount(d);
						}
					}else{
						Model.getInstance().getActualPositionList().get(pos).setSelDiscount(d);
					}
					
					// The listener gets the tapped index even when every position changed.
					if(l!=null) {
						l.dataChanged(pos);
					}
				} catch (Exception e) {
				}
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

        	public void onClick(DialogInterface dialog, int id) {		
            }
        });
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout customView = (LinearLayout)inflater.inflate(R.layout.discount_selector_dialog_template, null);
        // Rebinds the shared field to this dialog's input, which the OK handler above reads.
        percent = (EditText)customView.findViewById(R.id.coupon_code);
        CheckBox allItems = (CheckBox)customView.findViewById(R.id.all_items);
        allItems.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				all = isChecked;
			}
        });
        builder.setView(customView);
        builder.create().show();
	}

	/**
	 * Field initializers have run before the constructor body calls this, so clickListener is
	 * already set.
	 */
	private void init() {
		setOnItemClickListener(clickListener);
		
	}
}
