/*
 * Shows one product's details on a read-only screen. onCreate reads a "productid" extra and looks
 * the product up in the shared Model singleton. It loads the product's image either from a URL
 * through the model's image loader or from a file in the app's private storage. It then fills the
 * text views with the title, description, prices, stock, category, tax and discount. Each
 * lifecycle override reports to Callback before calling the superclass, and the OK button just
 * closes the screen.
 */
package at.garlavia.tshop;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;

import com.dynatrace.android.callback.Callback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;

public class ShowProductActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Callback is notified before super.onCreate; every lifecycle override below keeps this
        // same order.
        Callback.onCreate(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_product);
        Utils.setTitle(this);        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Model.getInstance().getSettings().getNumberFormatter();
            String productid = extras.getString("productid");
            // A missing or empty id leaves every view as laid out, and only the OK button below is
            // still wired.
            if (productid != null && !productid.equals("")) {
                Product p = Model.getInstance().getProduct(productid);
                // An id the model does not know likewise skips all filling.
                if (p != null) {
                    if (p.getImageFileName() != null) {
                        try {
                            ImageView imageView = (ImageView)findViewById(R.id.product_image);
                            if (p.getImageFileName().toLowerCase().trim().startsWith("http")) {
                                Model.getInstance().getImageLoader().DisplayImage(p.getImageFileName(), android.R.drawable.ic_menu_gallery, imageView);
                            } else {
	                            File appDir = getFilesDir();
	                            Bitmap bmp;
	                            // try-with-resources closes the stream before the bitmap is shown.
	                            // An IOException, such as a missing file, jumps to the catch
	                            // below, which leaves the image unset but still lets the text
	                            // fields be filled.
	                            try (FileInputStream in = new FileInputStream(new File(appDir,p.getImageFileName()))) {
	                                bmp = BitmapFactory.decodeStream(in);
	                            }
	                            // decodeStream returns null when the bytes are not a decodable
	                            // image, and the view then keeps its layout image.
	                            if (bmp != null) {
	                                imageView.setImageBitmap(bmp);
	                            }
                            } 
                        } catch (IOException e) {
                        }
                    }
                    TextView title = (TextView)findViewById(R.id.productTitle);
                    title.setText(p.getTitle());
                    TextView descr = (TextView)findViewById(R.id.description);
                    descr.setText(p.getDescr());
                    TextView id = (TextView)findViewById(R.id.productid);
                    id.setText(getString(R.string.product_id) + ": " + p.getId());
                    TextView price = (TextView)findViewById(R.id.position_price);
                    // The price is concatenated in its plain string form, followed by the currency
                    // symbol from the settings.
                    price.setText(getString(R.string.product_price) + ": " + p.getPrice() + " " + Model.getInstance().getSettings().getCurrencySymbol());
                    TextView costprice = (TextView)findViewById(R.id.costprice);
                    costprice.setText(getString(R.string.product_cost_price) + ": " + p.getCost_price() + " " + Model.getInstance().getSettings().getCurrencySymbol());
                    TextView stock = (TextView)findViewById(R.id.stock);
                    stock.setText(getString(R.string.product_stock_quantity) + ": " + p.getStockQty());
                    TextView category = (TextView)findViewById(R.id.category);
                    category.setText(getString(R.string.product_category_path) + ": " + p.getCategory());
                    TextView tax = (TextView)findViewById(R.id.tax);
                    // The tax percent is treated as a fraction and scaled by 100 for display; a
                    // BigDecimal of 0.20 shows as "20.00%" because multiply adds the two scales.
                    tax.setText(getString(R.string.product_tax) + ": " + p.getTax().getPercent().multiply(new BigDecimal("100")) + "% (" + p.getTax().getName() +")");
                    TextView discount = (TextView)findViewById(R.id.discount);
                    // The discount uses the same fraction-to-percent scaling as the tax line.
                    discount.setText(getString(R.string.product_discount) + ": " + p.getDiscount().getPercent().multiply(new BigDecimal("100")) + "% ("+ p.getDiscount().getName() + ")");
                }
            } 
        }
        Button ok = (Button)findViewById(R.id.ok);
        // Pressing OK only finishes this activity, with the finish call bracketed by Callback
        // enter and exit calls.
        ok.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {            	
                Callback.onClick_ENTER(v);
                finish();
                Callback.onClick_EXIT();
            }
        });
    }

    /**
     * The remaining overrides only forward to Callback and then to the superclass, adding no
     * behaviour of their own.
     */
    @Override
    public void onPause() {
        Callback.onPause(this);
        super.onPause();
    }

    @Override
    public void onPostCreate(Bundle bundle) {
        Callback.onPostCreate(this);
        super.onPostCreate(bundle);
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
    public void onResume() {
        Callback.onResume(this);
        super.onResume();
    }

    @Override
    public void onStart() {
        Callback.onStart(this);
        super.onStart();
    }

    /**
     * As with the other overrides, Callback sees the stop before the platform handles it.
     */
    @Override
    public void onStop() {
        Callback.onStop(this);
        super.onStop();
    }

}
