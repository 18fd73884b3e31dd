/*
 * Builds one cart row per invoice position for a list view, filling an inflated or recycled row
 * with image, title, description, quantity, unit price, subtotal, tax, discount and total.
 * Positions come from the list given to the constructor, and numbers go through the number
 * formatter from the Model settings. A selected position gets a light gray background. Images come
 * from the Model's image loader for URLs or from a file in the app's private files directory.
 */
package at.garlavia.tshop.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.garlavia.tshop.R;
import at.garlavia.tshop.model.InvoicePositionActive;
import at.garlavia.tshop.model.Model;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;

public class CartListAdapter extends BaseAdapter{
	private LayoutInflater inflater;
	private ArrayList<InvoicePositionActive> positions;
	/**
	 * Private files directory of the app; local image file names are resolved against it.
	 */
	private File appDir;
	
	public CartListAdapter(Context ctx, ArrayList<InvoicePositionActive> positions) {
		inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.positions = positions;
		appDir = ctx.getFilesDir();
	}
	
	public CartListAdapter(Context ctx) {
		inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public int getCount() {
		return this.positions.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup group) {
		
		InvoicePositionActive pos = positions.get(position);
		LinearLayout l;
		
		if(view == null) {
			// no view to recycle, inflate a new line
			l = (LinearLayout)this.inflater.inflate(R.layout.cart_line_template, null);
		}else{
			l = (LinearLayout)view;
		}
		if(pos!=null) {
			// Both branches set the background, since a recycled row may still carry the color of
			// another position.
			if(pos.isSelected()) {
				l.setBackgroundColor(Color.LTGRAY);
			}else{
				l.setBackgroundColor(Color.WHITE);
			}
			
			ImageView productImage = (ImageView)l.findViewById(R.id.cart_list_line_image);
			if(pos.getProduct()!=null && pos.getProduct().getImageFileName()!=null){
				// Clears the image a recycled row still shows before a new one is loaded.
				productImage.setImageBitmap(null);
				String imageFile =  pos.getProduct().getImageFileName();
				if (imageFile != null) {

					Bitmap bmp = null;

					// URLs go to the shared image loader, which shows a gallery icon as
					// placeholder; loader errors are only logged.
					if (imageFile.toLowerCase().trim().startsWith("http")){
						try {
							Model.getInstance().getImageLoader().DisplayImage(imageFile, android.R.drawable.ic_menu_gallery,
									productImage);
						} catch (Exception e) {
							Log.d("TabShop", "Image URL Problem : " + e.getMessage());
						}
					}
					// Also runs for URLs; the file read then normally fails, the IOException is
					// swallowed and bmp stays null, so the loader's image is not overwritten.
					try {
						//TODO(we assume that the file system is local)
						try (FileInputStream in = new FileInputStream(new File(appDir, imageFile))) {
							bmp = BitmapFactory.decodeStream(in);
						}
					} catch (IOException ex) { }
					if (bmp != null) {
						
						productImage.setImageBitmap(bmp);
					} 
				}
			}
			
			NumberFormat formatter = Model.getInstance().getSettings().getNumberFormatter();
			
			TextView title = (TextView)l.findViewById(R.id.cart_list_line_title);
			title.setText(pos.getPosTitle());
			
			TextView description = (TextView)l.findViewById(R.id.cart_list_line_description);
			// Needs a non-null comment; with description Cola and comment no ice the line reads
			// Cola, no ice!
			if(pos.getOrderComment().equals("")) {
				description.setText(pos.getProduct().getDescr());
			}else{
				description.setText(pos.getProduct().getDescr()+", "+pos.getOrderComment()+"!");
			}
			
			TextView qty = (TextView)l.findViewById(R.id.cart_list_line_qty);
			qty.setText(formatter.format(pos.getQty()));

			TextView unitPrice = (TextView)l.findViewById(R.id.cart_list_line_unitprice);
			// Unit price is subtotal divided by quantity at scale 10, e.g. 7.50 / 3 gives
			// 2.5000000000 before formatting; a zero quantity makes divide throw
			// ArithmeticException.
			unitPrice.setText(formatter.format(pos.getSubtotal().divide(pos.getQty(),10,RoundingMode.HALF_DOWN)));
			
			TextView subtotal = (TextView)l.findViewById(R.id.cart_list_line_subtotal);
			subtotal.setText(formatter.format(pos.getSubtotal()));

			TextView tax = (TextView)l.findViewById(R.id.cart_list_line_tax);
			tax.setText(formatter.format(pos.getTax()));

			TextView discount = (TextView)l.findViewById(R.id.cart_list_line_discount);
			// The discount is shown with its own toString after a minus sign, not through the
			// formatter.
			discount.setText("-"+pos.getDiscount().toString());

			TextView total = (TextView)l.findViewById(R.id.cart_list_line_total);
			total.setText(formatter.format(pos.getTotal()));
		}
		
		return l;
	}

}
