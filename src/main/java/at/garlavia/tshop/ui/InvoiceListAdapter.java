/*
 * Lists the Model's invoices with a status icon, invoice number, date and customer name, and lets
 * the user toggle rows into a multi-selection. Taps flip a row between highlighted and plain and
 * add or remove its invoice in selectedInvoices; each bind restores the highlight from that list,
 * so recycled rows show the right state.
 */
package at.garlavia.tshop.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.garlavia.tshop.R;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.Model;

import java.text.DateFormat;
import java.util.ArrayList;

public class InvoiceListAdapter extends BaseAdapter{
	private LayoutInflater inflater;
	/**
	 * Matched with contains and remove, so it relies on Invoice equality.
	 */
	private final ArrayList<Invoice> selectedInvoices = new ArrayList<Invoice>();
	public InvoiceListAdapter(Context ctx) {
		inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}
	
	/**
	 * Returns the live list itself, so callers see later taps and their own changes affect the
	 * adapter.
	 */
	public ArrayList<Invoice> getSelectedInvoices(){
		return selectedInvoices;
	}
	
	@Override
	public int getCount() {
		return Model.getInstance().getInvoices().size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup group) {
		
		final Invoice invoice = Model.getInstance().getInvoices().get(position);
		LinearLayout l;
		
		if(view == null) {
			// no view to recycle, inflate a new line
			l = (LinearLayout)this.inflater.inflate(R.layout.invoice_line_template, null);
		}else{
			l = (LinearLayout)view;
		}
		
		// Replaced on every bind so a recycled row acts on the invoice it now shows.
		l.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The background itself is the toggle state: none means unselected.
				if(v.getBackground()==null) {
					v.setBackgroundResource(R.drawable.selected_list_item_background);
					selectedInvoices.add(invoice);
				}else{
					selectedInvoices.remove(invoice);
					v.setBackgroundResource(0);
				}
			}
		});
		
		// A recycled row keeps the background of its previous invoice, so it is set here from the
		// selection list.
		if(selectedInvoices.contains(invoice)) {
			l.setBackgroundResource(R.drawable.selected_list_item_background);
		}else{
			l.setBackgroundResource(0);
		}
		ImageView statusImage = (ImageView)l.findViewById(R.id.statusImage);
		if(invoice.getCheckoutStatus() == Invoice.CHECKOUT_STATUS_REFUND) {
			statusImage.setImageDrawable(l.getResources().getDrawable(R.drawable.refund_icon));
		} else if (invoice.getCheckoutStatus() == Invoice.CHECKOUT_STATUS_STORNO) {
			statusImage.setImageDrawable(l.getResources().getDrawable(R.drawable.storno_icon));
		} else {
			// Any other status shows the charged icon.
			statusImage.setImageDrawable(l.getResources().getDrawable(R.drawable.charged_icon));
		}
		
		TextView invoiceNr = (TextView)l.findViewById(R.id.invoice_list_invoiceNr);
		invoiceNr.setText(Long.toString(invoice.getInvoiceNr()));
		
		DateFormat format = Model.getInstance().getSettings().getDateTimeFormatter();
		TextView date = (TextView)l.findViewById(R.id.invoice_list_date);
		date.setText(format.format(invoice.getDate()));
		
		if(invoice.getCustomer() != null) {
			TextView customer = (TextView)l.findViewById(R.id.invoice_list_customer);
			customer.setText(invoice.getCustomer().getName());
		}
		return l;
	}

}
