/*
 * Builds a stock CSV for a date range off the UI thread and offers it to other apps. onPreExecute
 * shows a progress dialog. doInBackground sums sold quantities from the invoices that are neither
 * refunded nor canceled, writes one row per product or custom item with stock and stock values,
 * then starts a chooser for the file. onPostExecute removes the dialog. AsyncTask runs the two UI
 * callbacks on the UI thread around the background work, which is why the dialog field can be set
 * in one and read in the other.
 */
package at.garlavia.tshop.model.reporting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import at.garlavia.tshop.R;
import at.garlavia.tshop.log.CrashLog;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePosition;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;

/**
 * Sums the sold quantities per product for the invoices in the given period,
 * writes them with current stock values to a CSV file and offers it to other apps.
 */
public class SoldStockReportTask extends AsyncTask<Void, Void, Void> {

  private Activity context;
  private ProgressDialog progressDialog;
  private Calendar from, to;

  public SoldStockReportTask(Activity activity, Calendar from, Calendar to) {
    this.context = activity;
    this.from = from;
    this.to = to;
  }

  @Override
  protected void onPreExecute() {
    // The true argument makes the dialog indeterminate. It is dismissed in onPostExecute, which
    // still runs when the background work fails because every exception there is caught.
    progressDialog = ProgressDialog.show(context, context.getResources().getString(R.string.stock_report),
        context.getResources().getString(R.string.stock_report), true);
  }

  @Override
  protected Void doInBackground(Void... params) {
    try {
      Adder<String> adder = new Adder<String>();

      // All invoices in the range are loaded in one call and held in memory.
      List<Invoice> invoices = Model.getInvoiceDB().getNextInvoicesBetween(from, to, 10000000, 0);

      for(int i = 0; i < invoices.size(); i++) {
        Invoice invoice = invoices.get(i);
        // skip refunded (11) and canceled (12) invoices
        if(invoice.getCheckoutStatus() != Invoice.CHECKOUT_STATUS_REFUND &&
            invoice.getCheckoutStatus() != Invoice.CHECKOUT_STATUS_STORNO) {
          List<InvoicePosition> iPositions = invoice.getPositions();
          for(int j = 0; j < iPositions.size(); j++) {
            InvoicePosition p = iPositions.get(j);
            Product product = p.getProduct();
            String key;
            // Positions with no product or with the custom product are keyed by their title, so
            // equal titles are summed together. Catalog products are keyed by id.
            if(product == null || product.getId().equals(Product.CUSTOM_PRODUCT_ID))
              key = p.getPosTitle();
            else
              key = product.getId();

            // Quantities are summed, not amounts, so a negative quantity lowers the sold figure.
            adder.add(key, p.getQty());
          }
        }
      }

      String location = Model.getInstance().getSettings().getFileslocation();
      // Without a configured location the file goes to the app's private files directory. The
      // fixed file name means each run overwrites the previous report.
      File dir = location != null ? new File(location) : null;
      if(dir == null)
        dir = context.getFilesDir();
      File f = new File(dir, "stock.csv");
      f.createNewFile();
      FileWriter fw = new FileWriter(f);
      // The sep=, line before the header tells spreadsheet programs which separator the file uses.
      fw.write("sep=,\n");
      CSVWriter writer = new CSVWriter(fw, ',', '"');

      NumberFormat nf = Model.getInstance().getSettings().getNumberFormatter();
      // Allows up to four decimals with none forced, so a whole quantity prints without decimals.
      nf.setMaximumFractionDigits(4);
      nf.setMinimumFractionDigits(0);

      String[] entries = "productid#title#stock#sold#stockcostvalue#stocksellvalue".split("#");

      writer.writeNext(entries);

      // One array is reused for every row. Each branch below writes all six columns, so no value
      // carries over from the previous row.
      String[] values = new String[entries.length];

      Enumeration<String> e = adder.getSums().keys();
      while(e.hasMoreElements()) {
        String key = e.nextElement();
        values[0] = key;
        // When getProduct finds nothing for the key, the key itself becomes the title, the stock
        // column repeats the sold quantity, and both value columns stay blank.
        Product product = Model.getInstance().getProduct(key);
        if(product != null) {
          values[0] = product.getId();
          values[1] = product.getTitle();
          values[2] = nf.format(product.getStockQty());
          values[3] = nf.format(adder.getSum(key));
          // Stock values are the current stock times the cost price and times the sale price.
          // Example: stock 4 at cost 2.50 and price 4.00 gives 10 and 16.
          values[4] = nf.format(product.getStockQty().multiply(product.getCost_price()));
          values[5] = nf.format(product.getStockQty().multiply(product.getPrice()));
        } else {
          values[1] = key;
          values[2] = nf.format(adder.getSum(key));
          values[3] = nf.format(adder.getSum(key));
          values[4] = "";
          values[5] = "";
        }

        writer.writeNext(values);
      }

      writer.close();
      fw.close();

      try {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setDataAndType(Uri.fromFile(f), "text/csv");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));

        Intent viewIntent = new Intent();
        viewIntent.setAction(Intent.ACTION_VIEW);
        viewIntent.setDataAndType(Uri.fromFile(f), "text/csv");
        viewIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));

        // The chooser is built on the send intent and lists the view and send intents as initial
        // choices. If starting it fails, a toast is shown instead of logging the error.
        Intent chooserIntent = Intent.createChooser(intent, "Open in...");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { viewIntent, intent });

        context.startActivity(chooserIntent);
      } catch (Exception e1) {
        // A toast needs the UI thread.
        context.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(context, "Install CSV viewer App!", Toast.LENGTH_SHORT).show();
          }
        });
      }
    } catch (Exception e) {
      // Any other failure, such as a file write error, is only logged. The task still returns, so
      // the dialog is dismissed.
      CrashLog.getInstance().logException(e);
    }
    return null;
  }

  @Override
  protected void onPostExecute(Void result) {
    super.onPostExecute(result);
    progressDialog.dismiss();
  }
}
