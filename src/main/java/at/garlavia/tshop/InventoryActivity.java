package at.garlavia.tshop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.ui.ProductListAdapter;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Inventory hub: lists all products with their stock, lowest stock first. A product opens the
 * restock screen for it; the buttons register stock for a product still to be chosen or show the
 * restock archive.
 */
public class InventoryActivity extends Activity {
	private ProductListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inventory);
		Utils.setTitle(this);

		ListView list = (ListView) findViewById(R.id.inventory_list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(InventoryActivity.this, RestockActivity.class);
				i.putExtra("productid", adapter.getItem(position).getId());
				startActivity(i);
			}
		});

		Button register = (Button) findViewById(R.id.inventory_register_stock);
		register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No extras: RestockActivity then lets the user search or scan the product.
				startActivity(new Intent(InventoryActivity.this, RestockActivity.class));
			}
		});

		Button archive = (Button) findViewById(R.id.inventory_archive);
		archive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(InventoryActivity.this, RestockArchiveActivity.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every resume, so stock booked in RestockActivity shows when returning here.
		Comparator<Product> compStock = new Comparator<Product>() {
			@Override
			public int compare(Product lhs, Product rhs) {
				return lhs.getStockQty().compareTo(rhs.getStockQty());
			}
		};
		adapter = new ProductListAdapter(this, compStock, new ArrayList<>(Model.getInstance().getProducts()));
		ListView list = (ListView) findViewById(R.id.inventory_list);
		list.setAdapter(adapter);
	}
}
