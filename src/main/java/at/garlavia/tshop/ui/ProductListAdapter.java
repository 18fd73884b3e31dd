/*
 * Shows products as rows with image, title, stock quantity, price with currency symbol, and
 * category. The constructor sorts the given list in place with the comparator while holding the
 * list's lock, so the caller's list order changes too. Rows are recycled through convertView, and
 * the image is reset on each bind so no row keeps an earlier product's picture.
 */
package at.garlavia.tshop.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.garlavia.tshop.R;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProductListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Product>  list;
	private File appDir;

	public ProductListAdapter(Context c, Comparator<Product> comparator,
			List<Product> l) {
		inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		appDir = c.getFilesDir();

		list = l;
		synchronized (list) {
			Collections.sort(list, comparator);
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Product getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are list positions, so they change when the list is sorted again.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Product product = list.get(position);

		LinearLayout l;
		if (convertView == null) {
			l = (LinearLayout) inflater.inflate(R.layout.product_line_template, null);
		} else {
			l = (LinearLayout) convertView;
		}

		NumberFormat nf = Model.getInstance().getSettings().getNumberFormatter();

		ImageView imageView = (ImageView) l.findViewById(R.id.productImage);
		// Cleared first because a recycled row may still show another product's image.
		imageView.setImageBitmap(null);
		if (product.getImageFileName() != null) {
			Bitmap bmp = null;
			String t = product.getImageFileName();
			// Names starting with http, in any case and after trimming, go to the Model's image
			// loader with a gallery placeholder. The same name is still tried as a file under the
			// app's files directory afterwards.
			if (t.toLowerCase().trim().startsWith("http")) {
				try {
					Model.getInstance().getImageLoader()
							.DisplayImage(t, android.R.drawable.ic_menu_gallery, imageView);
				} catch (Exception ex) {
					Log.d("TabShop", "Image URL Problem : " + ex.getMessage());
				}
			}

			// A missing or unreadable file leaves the image empty. So does a stream that decodes
			// to null.
			try {
				try (FileInputStream in = new FileInputStream(new File(appDir, product.getImageFileName()))) {
					bmp = BitmapFactory.decodeStream(in);
				}
			} catch (IOException e) {
				// if we can't find the image do not display it
			}
			if (bmp != null) {
				imageView.setImageBitmap(bmp);
			}
		}

		TextView name = (TextView) l.findViewById(R.id.name);
		name.setText(product.getTitle());
		TextView stock = (TextView) l.findViewById(R.id.stock);
		// The quantity is followed by x, so 3 shows as 3x.
		stock.setText(product.getStockQty().toString() + "x");
		TextView price = (TextView) l.findViewById(R.id.price);
		// The price is converted to double before formatting.
		price.setText(nf.format(product.getPrice().doubleValue()) + " "
				+ Model.getInstance().getSettings().getCurrencySymbol());
		TextView category = (TextView) l.findViewById(R.id.category);
		category.setText(product.getCategory());

		return l;
	}

	@SuppressWarnings("unused")
	private Context getApplicationContext() {
		return null;
	}
}
