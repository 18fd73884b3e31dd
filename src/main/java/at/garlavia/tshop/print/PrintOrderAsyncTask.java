/*
 * Sends the not-yet-ordered positions of the current table to the printer, or as JSON over a TCP
 * socket when a kitchen display host is set. buildOrder reads the model's current table, call
 * number and active positions, fills orderStr and jsonOrderStr, and records the positions it took.
 * doInBackground writes one of the two forms and flags those positions as ordered only after the
 * write completes. Any failure is logged, and the positions are left unordered for a later order.
 */
package at.garlavia.tshop.print;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import at.garlavia.tshop.R;
import at.garlavia.tshop.log.CrashLog;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePositionActive;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.print.printer.PrinterConnection;
import at.garlavia.tshop.print.printer.PrinterFactory;

import java.io.OutputStream;
import java.net.Socket;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrintOrderAsyncTask extends AsyncTask<Invoice, Void, Void> {
    /**
     * Null or empty means the order goes to the printer instead.
     */
    private String kitchenDisplayHost;
    private int kitchenDisplayPort;
    /**
     * Stays empty if buildOrder fails; nothing is then printed or sent.
     */
    private String orderStr = "";
    /**
     * JSON form of the same order, sent to the kitchen display.
     */
    private String jsonOrderStr = "";
    /**
     * The positions of this order, flagged as ordered only once the order was written.
     */
    private final ArrayList<InvoicePositionActive> orderedPositions = new ArrayList<>();

    public PrintOrderAsyncTask(String kitchenDisplayHost, int kitchenDisplayPort) {
        this.kitchenDisplayHost = kitchenDisplayHost;
        this.kitchenDisplayPort = kitchenDisplayPort;
    }

    /**
     * True only for a non-null, non-empty host.
     */
    private boolean isKitchenDisplayPresent() {
        if (kitchenDisplayHost != null && !kitchenDisplayHost.equals("")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected Void doInBackground(Invoice... invoice) {
        try {
            // Must run first, because both outputs and orderedPositions come from it; it throws on
            // failure, and the catch below then skips flagging.
            buildOrder();

            Log.d("", orderStr);
            PrinterConnection printer = PrinterFactory.getInstance().getPrinter();
            // fall back to print
            if (!isKitchenDisplayPresent()) {
                // Only header and cutter commands are sent for an order; no drawer commands,
                // unlike the invoice.
                if (printer != null && printer.connect()) {
                    if (Model.getInstance().getSettings().isEscPos())
                        printer.print(Model.getInstance().getSettings().getUnescapedHeaderCmds());
                    printer.print(orderStr.getBytes(Model.getInstance().getSettings().getCharacterEncoding()));
                    if (Model.getInstance().getSettings().isEscPos()) {
                        printer.print(Model.getInstance().getSettings().getUnescapedCutterCmds());
                    }
                    printer.close();
                } else {
                    // Nothing was written, so the positions stay unordered for the next try.
                    return null;
                }
            }

            if (isKitchenDisplayPresent()) {
                // Opens one connection per order, writes the JSON in the platform default charset
                // and closes it; a connect or write failure is caught below, so the positions stay
                // unordered.
                Socket clientSocket = new Socket(kitchenDisplayHost, kitchenDisplayPort);
                OutputStream out = clientSocket.getOutputStream();
                out.write(jsonOrderStr.getBytes());
                out.close();
                clientSocket.close();
            }
            // Reached only after the print or the socket write finished.
            for (InvoicePositionActive p : orderedPositions)
                p.setAlreadyOrdered(true);
        } catch (Exception e) {
            e.printStackTrace();
            CrashLog.getInstance().logException(e);
        }

        return null;
    }

    private void buildOrder() {
        try {
            JSONObject jsonOrder = new JSONObject();
            // The table name comes from the model's current index; the text header uses the same
            // lookup.
            jsonOrder.put("table", Model.getInstance().getSettings().getTableNames().get(Model.getInstance().getIndex()));
            // The call number is read live from the settings when the order is built, and sent as
            // a string.
            jsonOrder.put("call", Integer.toString(Model.getInstance().getSettings().getActualCallNumber()));
            JSONArray jsonArr = new JSONArray();

            int i;
            Context context = Model.getInstance().getSettings().getContext();
            NumberFormat formatter = Model.getInstance().getSettings().getNumberFormatter();
            ArrayList<InvoicePositionActive> positions = Model.getInstance().getActualPositionList();
            StringBuffer sb = new StringBuffer();

            if (Model.getInstance().getSettings().isPrintCallNumberOnInvoice()) {
                sb.append("Call Number# " + Model.getInstance().getSettings().getActualCallNumber() + "\n\r");
            }

            sb.append(context.getResources().getString(R.string.print_order_title) + " " + Model.getInstance().getSettings().getTableNames().get(Model.getInstance().getIndex()) + "\n\r");
            DateFormat dateFormat = Model.getInstance().getSettings().getDateTimeFormatter();
            Calendar calendar = new GregorianCalendar();
            sb.append(dateFormat.format(calendar.getTime()) + "\n\r");
            sb.append("\n\r");

            for (i = 0; i < positions.size(); i++) {
                InvoicePositionActive p = positions.get(i);

                // Skipping positions already ordered means a repeat order carries only new items;
                // if all are ordered, only the header is sent.
                if (p.isAlreadyOrdered())
                    continue;

                orderedPositions.add(p);

                // The quantity is padded to 10 characters before "x ", so "2" becomes "2" plus 9
                // spaces, then "x Soup".
                String str = formatter.format(p.getQty());
                sb.append(str);
                fill(sb, 10 - str.length());
                sb.append("x ");
                sb.append(p.getPosTitle());
                sb.append("\n\r");
                // Calls equals on the comment, so a null comment throws; buildOrder then rethrows
                // it and nothing is sent.
                if (!p.getOrderComment().equals("")) {
                    sb.append(p.getOrderComment() + "!\n\r");
                }

                JSONObject jsonPosition = new JSONObject();
                // Title and comment are joined with a space, leaving a trailing space when the
                // comment is empty; toPlainString writes 1E+1 as "10".
                jsonPosition.put("product", p.getPosTitle() + " " + p.getOrderComment());
                jsonPosition.put("amount", p.getQty().toPlainString());
                jsonArr.put(jsonPosition);
            }

            jsonOrder.put("positions", jsonArr);

            jsonOrderStr = jsonOrder.toString();
            orderStr = sb.toString();
        } catch (Exception e) {
            // Nothing is printed or sent, so no position is flagged as ordered.
            throw new RuntimeException(e);
        }
    }

    /**
     * A count of zero or less adds nothing, so quantities of 10 or more characters get no padding.
     */
    private void fill(StringBuffer sb, int n) {
        for (int i = 0; i < n; i++)
            sb.append(' ');
    }
}
