/*
 * Builds a plain-text receipt for one invoice and sends it to the printer from PrinterFactory on a
 * background thread. getInvoiceStr stores the column width in the static maxCol, which printLine
 * and getPositionsStr then read, so it has to run before those helpers. On an ESC/POS printer the
 * task sends header commands, an optional logo, the font size and char table, the receipt text, a
 * QR code for each gift card product, and then cutter and drawer commands. Other printers get the
 * gift card ids in parentheses and a form feed. Exceptions are printed, and any connection that
 * was opened is closed.
 */
package at.garlavia.tshop.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import at.garlavia.tshop.R;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePosition;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.print.printer.PrinterConnection;
import at.garlavia.tshop.print.printer.PrinterFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;

/**
 * Prints an invoice.
 */
public class PrintAsyncTask extends AsyncTask<Invoice, Void, Void> {
    /**
     * Static width shared by printLine and getPositionsStr, so they use whatever width the latest
     * getInvoiceStr call set; before any call it is 0 and a rule line is empty.
     */
    private static int maxCol;
    /**
     * The call number when the task is created, before the caller raises it, so every copy and
     * the PDF of one sale show the same number.
     */
    private final int callNumber = Model.getInstance().getSettings().getActualCallNumber();

    @Override
    protected Void doInBackground(Invoice... invoices) {
        // Set only after connect succeeds, so the catch block closes only a connection that was
        // actually opened.
        PrinterConnection opened = null;
        try {
            PrinterConnection printer = PrinterFactory.getInstance().getPrinter();
            ESCPos esc = new ESCPos(printer);
            // Only the first invoice is used, and its text is built before any connection is
            // opened.
            String str = getInvoiceStr(invoices[0], callNumber);

            if (printer != null && printer.connect()) {
                opened = printer;
                // The header commands, logo, size and char table are sent before the text so that
                // the size and table apply to it.
                if (Model.getInstance().getSettings().isEscPos()) {
                    if (Model.getInstance().getSettings().isEscPos())
                        printer.print(Model.getInstance().getSettings().getUnescapedHeaderCmds());
                    if (Model.getInstance().getSettings().isPrintEscPosLogo()) {
                        Bitmap bmp = Model.getInstance().getSettings().getLogo();
                        if (bmp != null) {
                            esc.printImage(bmp);
                        }
                    }
                    // The char-size setting is used as an index into ESCPos.FONT_SIZES; an index
                    // out of range throws, and the catch below handles it.
                    esc.setCharSize(ESCPos.FONT_SIZES[Model.getInstance().getSettings().getEscPosCharSize()]);
                    esc.setCharTable(Model.getInstance().getSettings().getEscPosCharTable());
                }

                printer.print(str.getBytes(Model.getInstance().getSettings().getCharacterEncoding()));
                String[] qrCodes = getQRCodes(invoices[0]);
                if (Model.getInstance().getSettings().isEscPos()) {
                    for (String qrCode : qrCodes) {
                        // Each gift card id becomes one QR code, followed by a single line feed
                        // byte so that consecutive codes do not touch.
                        esc.printQR(qrCode, 50, 5);
                        printer.print(new byte[] {0x0A});
                    }

                    // Cutter and then drawer commands come after the QR codes, so the cut follows
                    // all printed content.
                    printer.print(Model.getInstance().getSettings().getUnescapedCutterCmds());
                    printer.print(Model.getInstance().getSettings().getUnescapedDrawerCmds());
                } else {
                    for (String qrCode : qrCodes) {
                        printer.print(("\n(" + qrCode + ")\n").getBytes(Model.getInstance().getSettings().getCharacterEncoding()));
                    }
                    // Printers without ESC/POS get a line end and form feed after the ids to eject the page.
                    printer.print("\n\r\f".getBytes(Model.getInstance().getSettings().getCharacterEncoding()));
                }
            }
            // Also reached when connect returned false.
            if (printer != null)
                printer.close();
        } catch (Exception e) {
            e.printStackTrace();
            // A failure after connect skipped the close above.
            if (opened != null)
                opened.close();
        }

        return null;
    }

    /**
     * Collects, in position order, the product ids of positions whose product has the gift card
     * attribute; positions without a product are skipped, and the array is empty when none match.
     */
    private String[] getQRCodes(Invoice invoice) {
        ArrayList<String> qrCodes = new ArrayList<>();
        for (InvoicePosition pos : invoice.getPositions()) {
            if (pos.getProduct() != null && pos.getProduct().hasAttribute(Product.ATTR_GIFTCARD_PRODUCT)) {
                qrCodes.add(pos.getProduct().getId());
            }
        }

        return qrCodes.toArray(new String[qrCodes.size()]);
    }

    /**
     * A rule of maxCol dashes ended by "\n\r"; with maxCol 32 it is 32 dashes.
     */
    private static String printLine() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < maxCol; i++) {
            sb.append('-');
        }
        sb.append("\n\r");
        return sb.toString();
    }

    /**
     * Creates a string of the invoice.
     */
    public static String getInvoiceStr(Invoice invoice, int callNumber) {
        Context context = Model.getInstance().getSettings().getContext();
        // Must be set before printLine and getPositionsStr run, since both read maxCol.
        maxCol = Model.getInstance().getSettings().getMaxPrintColumnNr();
        StringBuffer sb = new StringBuffer();
        sb.append(Model.getInstance().getSettings().getInvoiceTitle().trim() + " ");
        sb.append(Long.toString(invoice.getInvoiceNr()) + "\n\r");
        DateFormat dateFormat = Model.getInstance().getSettings().getDateTimeFormatter();
        sb.append(dateFormat.format(invoice.getDate()) + "\n\r");
        String text = Model.getInstance().getSettings().getShopText();
        // The shop text is split on "\n" only, and each piece ends with "\n\r"; an empty text
        // still yields one empty line, because "".split returns one empty string.
        String[] pdfTexts = text.split("\n");
        int i;
        for (i = 0; i < pdfTexts.length; i++) {
            sb.append(pdfTexts[i] + "\n\r");
        }
        sb.append("\n\r");

        // The recipient block appears only for a non-empty customer name. The address is split on
        // the two-character sequence "\n\r", so an address that uses only "\n" stays a single
        // entry.
        if (invoice.getCustomer() != null && invoice.getCustomer().getName() != null && !invoice.getCustomer().getName().equals("")) {
            sb.append(context.getResources().getString(R.string.print_pdf_printer_recipient) + "\n\r");
            sb.append(invoice.getCustomer().getName() + "\n\r");
            String[] addressArr = invoice.getCustomer().getAddress().split("\n\r");
            for (i = 0; i < addressArr.length; i++) {
                sb.append(addressArr[i] + "\n\r");
            }
        }

        if (Model.getInstance().getSettings().isPrintTableOnInvoice()) {
            sb.append(invoice.getTableName() + "\n\r");
        }
        if (Model.getInstance().getSettings().isPrintCallNumberOnInvoice()) {
            // Uses the number captured when the task was created, not the current setting.
            sb.append("Call Number# " + callNumber + "\n\r");
        }

        sb.append(printLine());
        sb.append(getPositionsStr(invoice));

        String pdfFooter = Model.getInstance().getSettings().getInvoiceFooter();
        // The footer is trimmed as a whole and then line by line, so no leading or trailing blank
        // lines are printed.
        String[] pdfFooters = pdfFooter.trim().split("\n");
        for (i = 0; i < pdfFooters.length; i++) {
            sb.append(pdfFooters[i].trim() + "\n\r");
        }

        return sb.toString();
    }

    /**
     * For example, 1.500 strips to 1.5 with scale 1, and 100 strips to 1E+2 with scale -2, which
     * max turns into 0.
     */
    private int getNumberOfDecimalPlaces(BigDecimal bigDecimal) {
        return Math.max(0, bigDecimal.stripTrailingZeros().scale());
    }

    private static String getPositionsStr(Invoice invoice) {
        // Example with maxCol 40: qty 7, title 15, single price 8; the total column takes the
        // remainder, 40-7-15-8 = 10, so the four widths always add up to maxCol.
        int qtyColSize = (int) (maxCol * 0.18);
        int titleColSize = (int) (maxCol * 0.38);
        int sPriceColSize = (int) (maxCol * 0.20);
        int tPriceColSize = maxCol - qtyColSize - titleColSize - sPriceColSize;

        Context context = Model.getInstance().getSettings().getContext();
        int i;
        StringBuffer sb = new StringBuffer();
        NumberFormat formatter = Model.getInstance().getSettings().getNumberFormatter();

        for (i = 0; i < invoice.getPositions().size(); i++) {
            InvoicePosition position = invoice.getPositions().get(i);

            // qty column
            BigDecimal big = position.getQty();
            // The quantity shows at most two fraction digits and none if it is whole, for example
            // 2.500 as "2.5" and 1.333 as "1.33" in an English locale.
            big = big.stripTrailingZeros();
            NumberFormat formatterQty = NumberFormat.getInstance(Model.getInstance().getSettings().getLocale());
            formatterQty.setMaximumFractionDigits(2);
            formatterQty.setMinimumFractionDigits(0);
            String qtyStr = formatterQty.format(big);

            // title column
            String title = position.getPosTitle();
            // Titles longer than their column are cut; a null title is printed by String.format as
            // "null".
            if (title != null && title.length() > titleColSize)
                title = title.substring(0, titleColSize);

            // single price
            // A zero quantity has no unit price to divide out; its subtotal (zero) is shown.
            String sPriceStr = formatter.format(position.getQty().signum() == 0 ? position.getSubtotal() : position.getSubtotal().divide(position.getQty(), 10, RoundingMode.HALF_DOWN));

            // total price
            String tPriceStr = formatter.format(position.getSubtotal());

            // Quantity and title are left-aligned and the prices right-aligned. Values longer than
            // their width are not cut, so the line can run past maxCol.
            sb.append(String.format("%-" + qtyColSize + "s" + "%-" + titleColSize + "s" + "%" + sPriceColSize + "s" + "%" + tPriceColSize + "s", qtyStr, title, sPriceStr, tPriceStr));
            sb.append("\n\r");

            if (position.getOrderComment() != null && !position.getOrderComment().equals("")) {
                // The comment is padded to the quantity width but not cut.
                sb.append(String.format("%-" + qtyColSize + "s", position.getOrderComment()));
                sb.append("\n\r");
            }

            // discount
            BigDecimal discount = position.getDiscount();
            // compareTo returns 1 only for a larger value, so only a positive discount is printed,
            // right-aligned across the full width with a minus sign.
            if (1 == discount.compareTo(BigDecimal.ZERO)) {
                String dStr = "-" + formatter.format(discount);
                sb.append(String.format("%" + maxCol + "s", dStr));
                sb.append("\n\r");
            }

            // product description
            if (Model.getInstance().getSettings().isProVersion() && position.getProduct() != null && position.getProduct().hasAttribute(Product.ATTR_PRINT_PRODUCT_DESCR))
                printProductDescription(sb, position.getProduct().getDescr());
        }

        sb.append(printLine());

        // Pairs the i-th value with the i-th key, so elements() and keys() must list the entries
        // in the same order.
        Dictionary<String, BigDecimal> tSums = invoice.getTaxSums();
        Enumeration<BigDecimal> taxSumsE = tSums.elements();
        Enumeration<String> taxNamesE = tSums.keys();
        for (i = 0; i < tSums.size(); i++) {
            String tStr = formatter.format(taxSumsE.nextElement());
            String taxName = taxNamesE.nextElement();
            // The name column is maxCol minus 14, which leaves 10 for the amount, 1 space and 3
            // for the currency symbol; maxCol 40 gives 26.
            int n = maxCol - 3 - 11;
            sb.append(String.format("%-" + n + "s" + "%10s %3s\n\r", taxName, tStr, Model.getInstance().getSettings().getCurrencySymbol()));
        }

        String tTotal = formatter.format(invoice.getTotal());
        String tTotalStr = context.getResources().getString(R.string.print_invoice_total);
        sb.append(tTotalStr);
        // Padding is maxCol - 9 - label - (amount - 5). With maxCol 40, "Total" and "12.50" this
        // is 26 spaces, and with a 3-character symbol the line ends at column 40. A negative count
        // adds nothing.
        fill(sb, maxCol - 9 - tTotalStr.length() - (tTotal.length() - 5));
        sb.append(tTotal + " " + Model.getInstance().getSettings().getCurrencySymbol() + "\n\r");
        // cash payment
        if (invoice.getCheckoutType() == Invoice.CHECKOUT_TYPE_CASH) {
            // Given cash and change are printed only for cash checkout, with the same padding rule
            // as the total.
            tTotal = formatter.format(invoice.getGivenCash());
            String givenCash = context.getResources().getString(R.string.print_invoice_cash);
            sb.append(givenCash);
            fill(sb, maxCol - 9 - givenCash.length() - (tTotal.length() - 5));
            sb.append(tTotal + " " + Model.getInstance().getSettings().getCurrencySymbol() + "\n\r");
            tTotal = formatter.format(invoice.getReturnedCash());
            String returnedCash = context.getResources().getString(R.string.print_invoice_change);
            sb.append(returnedCash);
            fill(sb, maxCol - 9 - returnedCash.length() - (tTotal.length() - 5));
            sb.append(tTotal + " " + Model.getInstance().getSettings().getCurrencySymbol() + "\n\r");
        }
        sb.append(context.getResources().getString(R.string.payment_method));
        sb.append(": ");
        sb.append(Model.getInstance().getSettings().getPaymentName(invoice.getCheckoutType()));
        sb.append("\n\r");

        // payment by invoice
        if (invoice.getCheckoutType() == Invoice.CHECKOUT_TYPE_INVOICE) {
            // The invoicing details are added only when the checkout type is payment by invoice.
            printInvoicingInfos(sb);
        }

        return sb.toString();
    }

    private static void printInvoicingInfos(StringBuffer sb) {
        sb.append("\n\r");
        // The configured text is split on "\n\r" and framed by a blank line before and after.
        String[] arr = Model.getInstance().getSettings().getInvoicingInfos().split("\n\r");
        for (int i = 0; i < arr.length; i++) {
            sb.append(arr[i] + "\n\r");
        }
        sb.append("\n\r");
    }

    private static void printProductDescription(StringBuffer sb, String description) {
        // An empty or whitespace-only description adds nothing, not even the blank line.
        if (description != null && !description.trim().equals("")) {
            String[] arr = description.split("\n\r");
            for (int i = 0; i < arr.length; i++) {
                sb.append(arr[i] + "\n\r");
            }
            sb.append("\n\r");
        }
    }

    /**
     * A count of zero or less adds nothing.
     */
    private static void fill(StringBuffer sb, int n) {
        for (int i = 0; i < n; i++)
            sb.append(' ');
    }
}
