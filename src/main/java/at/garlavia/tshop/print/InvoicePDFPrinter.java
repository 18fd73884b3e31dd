/*
 * Writes an invoice directly into a PDF of 612×936 points as text and images, then sends the bytes
 * to the stream given to the constructor. print lays out the logo, title, date, shop text,
 * customer and optional table and call-number lines. printPositions adds the position rows, tax
 * sums, total and payment details, and printInvoiceFooter adds the footer last. The baseline pos
 * runs downward from 900, because PDF y grows upward. Once pos drops below 50, checkNewPage starts
 * a new page and resets it to 900. Every string passes through encodeText before addTextAsHex.
 */
package at.garlavia.tshop.print;

import android.content.Context;
import android.graphics.Bitmap;

import at.garlavia.tshop.R;
import at.garlavia.tshop.Utils;
import at.garlavia.tshop.log.CrashLog;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePosition;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import crl.android.pdfwriter.PDFWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;

public class InvoicePDFPrinter implements InvoicePrinter {
	/**
	 * The quantity and title columns are left edges. The price and total columns are right edges,
	 * and text is moved left from them by 6 points per character.
	 */
	public static final int TITLE_COLUMN = 80;
	public static final int QTY_COLUMN = 40;
	public static final int SUBTOTAL_COLUMN = 400;
	public static final int TOTAL_COLUMN = 500;
	
	/**
	 * Starts at 900 near the top of the 936-point page and decreases line by line.
	 */
	private int pos = 900;		// current line to print on pdf-page
	private OutputStream out;
	
	public InvoicePDFPrinter(OutputStream out) {
		this.out = out;
	}
	
	/**
	 * Turns text into the hex form that addTextAsHex takes. If PDFUtils throws, the plain text is
	 * returned unchanged.
	 */
	private static String encodeText(String t) {
		String res = t;
		
		try {
			res = PDFUtils.toHexString(t);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return res;
	}

	/**
	 * generates a PDF presentation of an invoice and writes it to the output stream
	 * @param invoice
	 */
	@Override
	public void print(Invoice invoice){
		// Page size in points. checkNewPage is not called before the position rows, so the header
		// lines are all laid out on the first page.
		PDFWriter writer = new PDFWriter(612, 936);
		writer.setDocumentInfo(Long.toString(invoice.getInvoiceNr()), Model.getInstance().getSettings().getShopName(), 
				Model.getInstance().getSettings().getShopName(), "TabShop", new Date(), null);
			
		// print company logo, if available:
		Bitmap logo = Model.getInstance().getSettings().getLogo(200, 150);
		if (logo != null) {
			// pos drops by the logo height before the image is added at it, then by a further 30
			// as a gap.
			pos -= logo.getHeight();
			writer.addImage(40, pos, logo);
			pos -= 30;
		}
	    
		// print invoice number and heading:
		writer.setFont("Type1", "Helvetica", "WinAnsiEncoding");
		// No space is inserted between the invoice title and the invoice number.
		writer.addTextAsHex(40, pos, 14, encodeText(Model.getInstance().getSettings().getInvoiceTitle() + Long.toString(invoice.getInvoiceNr())));
		pos -= 17;
		
		// print date and time:
		writer.setFont("Type1", "Helvetica", "WinAnsiEncoding");
		DateFormat f = Model.getInstance().getSettings().getDateTimeFormatter();
		writer.addTextAsHex(40, pos, 14, encodeText(f.format(invoice.getDate())));
		pos -= 20;
		
		// print shop text, address... etc:
		String shopText = Model.getInstance().getSettings().getShopText();
		// Each shop-text line takes 15 points, with 20 more after the block.
		String[] sa = shopText.split("\n");
		for (int i=0; i < sa.length; i++) {
			writer.addTextAsHex(40, pos, 12, encodeText(sa[i]));
			pos -= 15;
		}
		pos -= 20;
		
		// print customer text:
		if (invoice.getCustomer() != null && invoice.getCustomer().getName() != null && !invoice.getCustomer().getName().equals("")){
			writer.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");
			writer.addTextAsHex(40, pos, 12, encodeText("To: "));
			pos -= 15;
			writer.setFont("Type1", "Helvetica", "WinAnsiEncoding");
			writer.addTextAsHex(40, pos, 12, encodeText(invoice.getCustomer().getName()));
			pos -= 15;
			String[] sad = invoice.getCustomer().getAddress().split("\n"); 
			for (int i=0; i < sad.length; i++) {
				writer.addTextAsHex(40, pos, 12, encodeText(sad[i]));
				pos -= 15;
			}
		}
		
		// print table name, if set in preferences:
		if (Model.getInstance().getSettings().isPrintTableOnInvoice()) {
			writer.addTextAsHex(40, pos, 12, encodeText(invoice.getTableName()));
			pos -= 15;
		}
		
		// print callnumber, if set in preferences:
		if (Model.getInstance().getSettings().isPrintCallNumberOnInvoice()) {
			writer.addTextAsHex(40, pos, 12, encodeText("Call Number# " + Model.getInstance().getSettings().getActualCallNumber()));
			pos -= 15;
		}
		
		// print invoice positions:
		pos = printPositions(writer, invoice, pos);
		
		// print invoice footer:
		pos -= 30;

		// The footer starts 30 points below the payment section.
		printInvoiceFooter(writer, pos);
		
		try {
			// write PDF document to the output stream:
			byte[] pdfData = writer.asString().getBytes("ISO-8859-1");
			out.write(pdfData);
		} catch (IOException e) {
			e.printStackTrace();
			CrashLog.getInstance().logException(e);
		}
	}

	/**
	 * Footer lines are placed 15 points apart, each followed by a page check, so a long footer
	 * continues on a new page.
	 */
	private void printInvoiceFooter(PDFWriter writer, int pos) {
		String[] sa = Model.getInstance().getSettings().getInvoiceFooter().split("\n");
		for (int i=0; i < sa.length; i++) {
			writer.addTextAsHex(40, pos, 12, encodeText(sa[i]));
			pos -= 15;
			pos = checkNewPage(writer, pos);
		}

		pos -= 15;	
	}

	/**
	 * Writes the position rows and then the tax sums, total, cash details, payment method and, for
	 * invoice checkouts, the invoicing infos. Returns the baseline after the last line.
	 */
	private int printPositions(PDFWriter writer, Invoice invoice, int pos) {
		Context context = Model.getInstance().getSettings().getContext();
		NumberFormat formatter = Model.getInstance().getSettings().getNumberFormatter();
		
		writer.setFont("Type1", "Helvetica", "WinAnsiEncoding");
		pos -= 20;
		for (int i=0; i < invoice.getPositions().size(); i++) {
			InvoicePosition p = invoice.getPositions().get(i);
			BigDecimal qty = p.getQty();
			qty = qty.stripTrailingZeros();
			NumberFormat formatterQty = NumberFormat.getInstance(Model.getInstance().getSettings().getLocale());
			formatterQty.setMaximumFractionDigits(2);
			formatterQty.setMinimumFractionDigits(0);
			writer.addTextAsHex(QTY_COLUMN, pos, 12, encodeText(formatterQty.format(qty)));
			
			String title = p.getPosTitle();
			// Titles longer than 50 characters are cut to their first 50.
			if (title.length() > 50) title = title.substring(0, 50);
			writer.addTextAsHex(TITLE_COLUMN, pos, 12, encodeText(title));
			
			// A zero quantity has no unit price to divide out; its subtotal (zero) is shown.
			String price = formatter.format(p.getQty().signum() == 0 ? p.getSubtotal() : p.getSubtotal().divide(p.getQty(), 10, RoundingMode.HALF_DOWN));
			// Right alignment by estimate at 6 points per character: a 5-character price starts at
			// x = 400 - 30 = 370.
			writer.addTextAsHex(SUBTOTAL_COLUMN-price.length()*6, pos, 12, encodeText(price));
			
			String t = formatter.format(p.getSubtotal());
			writer.addTextAsHex(TOTAL_COLUMN-t.length()*6, pos, 12,encodeText(t));
			pos -= 15;
			
			if (p.getOrderComment() != null && !p.getOrderComment().equals("")) {
				writer.addTextAsHex(TITLE_COLUMN, pos, 12, encodeText(p.getOrderComment()));
				pos -= 15;
			}
			
			BigDecimal d = p.getDiscount();
			if (1 == d.compareTo(BigDecimal.ZERO)) {
				String dStr = formatter.format(d);
				dStr = "-" + dStr;
				// For a positive discount, an empty text goes at the left margin, and the discount
				// is printed negated under the line total.
				writer.addTextAsHex(40, pos, 12, encodeText(""));
				writer.addTextAsHex(TOTAL_COLUMN-dStr.length()*6, pos, 12, encodeText(dStr));
				pos -= 15;
			}
			
			// print product description, if available:
			if (Model.getInstance().getSettings().isProVersion() && p.getProduct() != null && p.getProduct().hasAttribute(Product.ATTR_PRINT_PRODUCT_DESCR)) {
				pos = printProductDescription(writer, pos, p.getProduct().getDescr());
			}
			
			// force a next page if the end of the page is reached:
			pos = checkNewPage(writer, pos);
			
			// print QR-Code, if available:
			if (p.getProduct() != null && p.getProduct().hasAttribute(Product.ATTR_GIFTCARD_PRODUCT)) {
				try {
					Bitmap bitmap = Utils.generateQRCode(p.getProduct().getId(),  BarcodeFormat.QR_CODE, 100, 100);
					// Example: with pos at 120 the code would sit at 20, so a new page starts and
					// the code goes to 900 - 100 = 800.
					pos -= 100;
					// A code that would reach below the page bottom goes to the top of the next page.
					if (pos < 50) pos = checkNewPage(writer, pos) - 100;
					writer.addImage(TITLE_COLUMN-50, pos, bitmap);
					// The product id is written at the quantity column, at the same height as the
					// code's placement point.
					writer.addTextAsHex(QTY_COLUMN, pos, 12, encodeText(p.getProduct().getId()));
					pos -= 15;
				} catch (WriterException e) {
					e.printStackTrace();
				}
			}
		}
		
		// draw tax-sums
		pos -= 5;
		// Labels and amounts come from two separate enumerations read side by side, so they pair
		// correctly only while both return entries in the same order.
		Dictionary<String, BigDecimal> t = invoice.getTaxSums();
		Enumeration<BigDecimal> elems = t.elements();
		Enumeration<String> names = t.keys();
		for (int i=0; i < t.size(); i++) {
			String tStr = formatter.format(elems.nextElement());
			writer.addTextAsHex(40, pos, 12, encodeText(names.nextElement()));
			writer.addTextAsHex(TOTAL_COLUMN-tStr.length()*6, pos, 12, encodeText(tStr+ " " + Model.getInstance().getSettings().getCurrencySymbol()));
			pos -= 15;
			pos = checkNewPage(writer, pos);
		}

		// draw 'total' line:
		writer.setFont("Type1", "Helvetica", "WinAnsiEncoding");
		String toStr = formatter.format(invoice.getTotal());
		writer.addTextAsHex(40, pos, 12, encodeText(context.getResources().getString(R.string.print_pdf_printer_total)));
		writer.addTextAsHex(TOTAL_COLUMN-toStr.length()*6, pos, 12,encodeText(toStr+ " " + Model.getInstance().getSettings().getCurrencySymbol()));
		pos -= 15;
		pos = checkNewPage(writer, pos);

		// if needed, write details about cash payment (checkout type 0):
		if (invoice.getCheckoutType() == Invoice.CHECKOUT_TYPE_CASH) {
			pos -= 15;
			pos = checkNewPage(writer, pos);
			writer.setFont("Type1", "Helvetica", "WinAnsiEncoding");
			toStr = formatter.format(invoice.getGivenCash());
			writer.addTextAsHex(40, pos, 12, encodeText(context.getResources().getString(R.string.print_pdf_printer_cash)));
			writer.addTextAsHex(TOTAL_COLUMN-toStr.length()*6, pos, 12, encodeText(toStr + " " + Model.getInstance().getSettings().getCurrencySymbol()));
			pos -= 15;
			pos = checkNewPage(writer, pos);
			toStr = formatter.format(invoice.getReturnedCash());
			writer.addTextAsHex(40, pos, 12, encodeText(context.getResources().getString(R.string.print_pdf_printer_change)));
			writer.addTextAsHex(TOTAL_COLUMN-toStr.length()*6, pos, 12, encodeText(toStr+ " " + Model.getInstance().getSettings().getCurrencySymbol()));
		}
		
		// The payment-method line follows for every checkout type, after the cash lines when those
		// are present.
		pos -= 15;
		pos = checkNewPage(writer, pos);
		writer.setFont("Type1", "Helvetica", "WinAnsiEncoding");
		writer.addTextAsHex(40, pos, 12, encodeText(context.getResources().getString(R.string.payment_method) + ": "+Model.getInstance().getSettings().getPaymentName(invoice.getCheckoutType())));
		
		// print invoicing infos (checkout type 6)
		if (invoice.getCheckoutType() == Invoice.CHECKOUT_TYPE_INVOICE) {
			// Invoice checkouts append the invoicing info lines after the payment method.
			pos = printInvoicingInfos(writer, pos);
		}
		
		return pos;
	}

	private static int printInvoicingInfos(PDFWriter writer, int pos) {
		pos -= 15;
		String[] sa = Model.getInstance().getSettings().getInvoicingInfos().split("\n");
		for (int i=0; i < sa.length; i++) {
			writer.addTextAsHex(40, pos, 12, encodeText(sa[i]));
			pos -= 15;
			pos = checkNewPage(writer, pos);
		}
		pos -= 15;		// space at the end
		
		return pos;
	}

	/**
	 * Starts a new page when pos has fallen below 50 and returns 900 for it; otherwise returns pos
	 * unchanged. Example: 45 gives a new page and 900, while 50 stays 50.
	 */
	private static int checkNewPage(PDFWriter writer, int pos) {
		if (pos < 50) {
			writer.newPage();
			pos = 900;
		}
		
		return pos;
	}

	/**
	 * A null or blank description writes nothing. Otherwise each line is written and checked for a
	 * page break, and one blank step follows the block.
	 */
	private static int printProductDescription(PDFWriter writer, int pos, String descr) {
		if (descr != null && !descr.trim().equals("")) {
			String[] sa = descr.split("\n"); 
			for (int i=0; i < sa.length; i++) {
				writer.addTextAsHex(40, pos, 12, encodeText(sa[i]));
				pos -= 15;
				pos = checkNewPage(writer, pos);
			}
			pos -= 15;
		}
		return pos;		
	}

}
