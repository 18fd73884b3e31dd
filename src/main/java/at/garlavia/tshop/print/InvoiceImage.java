/*
 * Renders an invoice as an RGB_565 bitmap for printing. calcInvoiceHeight sizes the page by adding
 * up the same line advances the drawing makes, and checkAvailableMemory compares that size with
 * the free heap. drawInvoice then creates the bitmap and draws, from top to bottom, the header,
 * customer block, positions, tax sums, totals and footer. All drawing goes through static fields
 * (image, canvas, the three paints and the logo), so only one invoice can be drawn at a time. The
 * logo field is loaded only by calcInvoiceHeight, which drawInvoice calls before it draws
 * anything. Coordinates are logical units on a canvas scaled by two, and pos is the running text
 * baseline.
 */
package at.garlavia.tshop.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.text.TextPaint;

import at.garlavia.tshop.R;
import at.garlavia.tshop.Utils;
import at.garlavia.tshop.log.CrashLog;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.InvoicePosition;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Dictionary;
import java.util.Enumeration;

public class InvoiceImage {
	public static final int WIDTH = 600;
	/**
	 * X positions in logical units: the quantity starts at 40 and the title at 80. The price and
	 * line-total values are right edges, and each text is moved left from them by 6 units per
	 * character.
	 */
	public static final int TITLE_COLUMN = 80;
	public static final int QTY_COLUMN = 40;
	public static final int SUBTOTAL_COLUMN = 400;
	public static final int TOTAL_COLUMN = 500;
	
	/**
	 * Bitmap that drawInvoice returns; each successful call replaces it with a new bitmap.
	 */
	private static Bitmap image;
	/**
	 * Canvas over image, already scaled by two; the private print methods draw on it and need
	 * drawInvoice to have set it first.
	 */
	private static Canvas canvas;
	private static Paint titlePaint = new Paint();
	private static Paint textPaint;
	private static Paint textPaintBold;
	/**
	 * Set by calcInvoiceHeight (requested with 200 and 150) and read by drawInvoice, so the height
	 * estimate and the drawing see the same logo.
	 */
	private static Bitmap logo;
	
	static {
		titlePaint.setColor(Color.BLACK);
		titlePaint.setTypeface(Typeface.MONOSPACE);
		titlePaint.setTextAlign(Align.LEFT);
		// Sizes are in logical units; the doubled canvas scale renders 14 as 28 bitmap pixels.
		titlePaint.setTextSize(14);
		titlePaint.setFakeBoldText(true);
		titlePaint.setAntiAlias(true);
		titlePaint.setSubpixelText(true);
		
		// Only textPaint is a TextPaint. All three paints are black, monospace, left aligned and
		// antialiased; they differ only in size and fake bold.
		textPaint = new TextPaint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTypeface(Typeface.MONOSPACE);
		textPaint.setTextAlign(Align.LEFT);
		textPaint.setTextSize(10);
		textPaint.setAntiAlias(true);
		textPaint.setSubpixelText(true);
		
		textPaintBold = new Paint();
		textPaintBold.setColor(Color.BLACK);
		textPaintBold.setTypeface(Typeface.MONOSPACE);
		textPaintBold.setTextAlign(Align.LEFT);
		textPaintBold.setTextSize(10);
		textPaintBold.setFakeBoldText(true);
		textPaintBold.setAntiAlias(true);
		textPaintBold.setSubpixelText(true);
	}
	
	/**
	 * Estimates the bitmap height in pixels by summing the advances the drawing code makes, in
	 * logical units, then doubling the sum for the canvas scale. Example: no logo, three shop-text
	 * lines, no customer, no table or call number, two positions without discount and a one-line
	 * footer give 50+40+65+20+30+200+15 = 420, returned as 840.
	 */
	public static int calcInvoiceHeight(Invoice invoice) {
		int height = 50;
		// Side effect: this stores the logo in the static field that drawInvoice draws. With no
		// logo the field becomes null and no logo height is added.
		logo = Model.getInstance().getSettings().getLogo(200, 150);
		if (logo != null) height += logo.getHeight();
		height += 40;
		
		String[] sa = Model.getInstance().getSettings().getShopText().split("\n");
		// split always returns at least one element, so even an empty shop text reserves one
		// 15-unit line.
		height += 20 + sa.length * 15;
		
		// The customer block counts only when the name is non-empty: the "To:" heading and the
		// name take 30, and each address line adds 15 more.
		if (invoice.getCustomer() != null && invoice.getCustomer().getName() != null && !invoice.getCustomer().getName().equals("")) {
			height += 30;	// 2 lines
			if (invoice.getCustomer()!=null && invoice.getCustomer().getAddress() != null) {
				String[] sad = invoice.getCustomer().getAddress().split("\n"); 
				height += sad.length * 15;
			}
		}
		
		// table name and call number:
		if (Model.getInstance().getSettings().isPrintTableOnInvoice()) height += 20;
		if (Model.getInstance().getSettings().isPrintCallNumberOnInvoice()) height += 20;
		
		// the invoice positions
		height += 20;
		for (InvoicePosition p : invoice.getPositions()) {
			// 115 matches the advance after a QR code in printPositions. A position with a
			// discount takes two 15-unit lines, and a QR code comes after them.
			if (p.getProduct()!=null && p.getProduct().hasAttribute(Product.ATTR_GIFTCARD_PRODUCT)) height += 115;
			if (!p.getDiscount().equals(BigDecimal.ZERO)) height += 30;
			else height += 15;
			// order comment and product description lines, as printPositions draws them
			if (p.getOrderComment() != null && !p.getOrderComment().equals("")) height += 15;
			// Mirrors printProductDescription. Description lines count only in the pro version,
			// for products with the print-description attribute and a non-blank text, plus one
			// trailing gap line.
			String descr = p.getProduct() != null ? p.getProduct().getDescr() : null;
			if (Model.getInstance().getSettings().isProVersion() && p.getProduct() != null && p.getProduct().hasAttribute(Product.ATTR_PRINT_PRODUCT_DESCR)
					&& descr != null && !descr.trim().equals("")) height += 15 + descr.split("\n").length * 15;
		}
		
		// the total:
		height += 200;
				
		// The 200 added above is a fixed allowance for the tax sums, total and payment lines;
		// those lines are not counted one by one.
		String[] footerLines = Model.getInstance().getSettings().getInvoiceFooter().split("\n");
		height += footerLines.length * 15;
		
		// the canvas is drawn at double scale
		height *= 2;

		
		return height;
	}
	
	public static int calcImageWidth(Invoice invoice) {
		// A fixed width in pixels, which is 612 logical units at the double scale, whatever the
		// invoice.
		return 1224;
	}
	
	/**
	 * Returns true only when the heap headroom (max heap minus memory in use) is larger than width
	 * × 4 × height bytes. For a height of 2000 that is 1224 × 4 × 2000 = 9,792,000 bytes. Calling
	 * calcInvoiceHeight here also loads the logo.
	 */
	public static boolean checkAvailableMemory(Invoice invoice) {
		long availableMemory = 0, requiredMemory = 0;

		// determine available memory:
		availableMemory = Runtime.getRuntime().maxMemory() - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
		
		// determine required memory:
		int imageWidth = calcImageWidth(invoice);
		int imageHeight = calcInvoiceHeight(invoice);
		requiredMemory = imageWidth * 4 * imageHeight;
		
		return (availableMemory > requiredMemory);
	}

	/**
	 * Returns null for a null invoice or null position list, when memory looks short, or when any
	 * drawing step throws; otherwise it returns the finished bitmap.
	 */
	public static Bitmap drawInvoice(Invoice invoice){
		if (invoice==null || invoice.getPositions()==null) return null;
		
		// Baseline in logical units, growing downward, starting 50 below the top.
		int pos = 50;

		try {
			if (!checkAvailableMemory(invoice)) return null;			// to avoid OutOfMemory error and crash
			// calcInvoiceHeight runs again here and reloads the logo, so the bitmap height and the
			// logo drawn below come from this same call.
			image = Bitmap.createBitmap(calcImageWidth(invoice), calcInvoiceHeight(invoice), Bitmap.Config.RGB_565);
			Paint whitePaint = new Paint();
			whitePaint.setColor(Color.WHITE);

			canvas = new Canvas(image);
			// From here on everything is drawn in logical units, each covering 2×2 pixels.
			canvas.scale(2, 2);
			// After scaling, the whole bitmap spans half its pixel size in canvas units, so the
			// white fill uses the width and height divided by two.
			canvas.drawRect(0f, 0f, image.getWidth()/2, image.getHeight()/2, whitePaint);
			
			// print company logo, if available:
			if (logo != null) {
				canvas.drawBitmap(logo, 40, pos, whitePaint);
				// Leaves 40 units of space below the logo before the title line.
				pos += logo.getHeight() + 40;
			}
			
			// print invoice number and heading:
			canvas.drawText(Model.getInstance().getSettings().getInvoiceTitle()+ " " + Long.toString(invoice.getInvoiceNr()), 40, pos, titlePaint);
			pos += 20;

			// print date and time:
			DateFormat f = Model.getInstance().getSettings().getDateTimeFormatter();
			canvas.drawText(f.format(invoice.getDate()), 40, pos, textPaint);
			pos += 20;
			
			// print shop text, address... etc:
			String[] sa = Model.getInstance().getSettings().getShopText().split("\n");
			for (int i=0; i < sa.length; i++) {
				canvas.drawText(sa[i], 40, pos, textPaint);
				pos += 15;
			}
			pos += 20;
			
			// print customer text:
			if (invoice.getCustomer() != null && invoice.getCustomer().getName() != null && !invoice.getCustomer().getName().equals("")){
				canvas.drawText("To: ", 40, pos, titlePaint);
				pos += 15;
				canvas.drawText(invoice.getCustomer().getName(),  40, pos, textPaint);
				pos += 15;
				String[] sad = invoice.getCustomer().getAddress().split("\n"); 
				for (int i=0; i < sad.length; i++) {
					canvas.drawText(sad[i], 40, pos, textPaint);
					pos += 15;
				}
			}
			
			// print table name, if set in preferences:
			if (Model.getInstance().getSettings().isPrintTableOnInvoice()) {
				pos += 20;
				canvas.drawText(invoice.getTableName(), 40, pos, textPaint);				
			}
			
			// print callnumber, if set in preferences:
			if (Model.getInstance().getSettings().isPrintCallNumberOnInvoice()) {
				pos += 20;
				canvas.drawText("Call Number# " + Model.getInstance().getSettings().getActualCallNumber(), 40, pos, textPaint);				
			}
			
			// print invoice positions:
			pos = printPositions(invoice, pos);
			
			// print invoice footer:
			pos += 30;		// a little space ...
			printInvoiceFooter(invoice, pos);
		} catch (Exception e) {
			e.printStackTrace();
			CrashLog.getInstance().logException(e);
			// A half-drawn image is no invoice: the caller gets null, as when memory is short.
			return null;
		}
		return image;
	}

	private static int printInvoiceFooter(Invoice invoice, int pos) {
		String[] sa = Model.getInstance().getSettings().getInvoiceFooter().split("\n");
		for (int i=0; i < sa.length; i++) {
			canvas.drawText(sa[i], 40, pos, textPaint);
			pos += 15;
		}
		pos += 15;
		
		return pos;
	}

	/**
	 * Draws one block per position: quantity, title, unit price and line total, then the optional
	 * comment, discount, description and gift-card QR code. After the positions come the tax sums,
	 * the bold total and the payment details. Returns the baseline after the last line.
	 */
	private static int printPositions(Invoice invoice, int pos) {
		Context context = Model.getInstance().getSettings().getContext();
		NumberFormat formatter = Model.getInstance().getSettings().getNumberFormatter();
		
		pos += 20;
		for (int i=0; i < invoice.getPositions().size(); i++) {
			InvoicePosition p = invoice.getPositions().get(i);
			BigDecimal qty = p.getQty();
			// stripTrailingZeros plus a two-digit fraction limit: 1.50 prints as 1.5, 2.000 as 2
			// and 0.333 as 0.33.
			qty = qty.stripTrailingZeros();
			NumberFormat formatterQty = NumberFormat.getInstance(Model.getInstance().getSettings().getLocale());
			formatterQty.setMaximumFractionDigits(2);
			formatterQty.setMinimumFractionDigits(0);
			String qS = formatterQty.format(qty);
			canvas.drawText(qS, QTY_COLUMN, pos, textPaint);
			
			canvas.drawText(p.getPosTitle(),  TITLE_COLUMN, pos, textPaint);
			
			// The unit price is the subtotal divided by the quantity, kept to 10 decimals before
			// formatting: 10.00 / 3 gives 3.3333333333. A zero quantity shows its subtotal (zero).
			String price = formatter.format(p.getQty().signum() == 0 ? p.getSubtotal() : p.getSubtotal().divide(p.getQty(), 10, RoundingMode.HALF_DOWN));
			// Right alignment by estimate, with each character taken as 6 units wide: a
			// 5-character price starts at 400 - 30 = 370.
			canvas.drawText(price, SUBTOTAL_COLUMN-price.length()*6, pos, textPaint);
			
			String t = formatter.format(p.getSubtotal());
			canvas.drawText(t, TOTAL_COLUMN-t.length()*6, pos, textPaint);
			
			// A comment goes on its own line below the main row, at the title column.
			if (p.getOrderComment() != null && !p.getOrderComment().equals("")) {
				pos += 15;
				canvas.drawText(p.getOrderComment(), TITLE_COLUMN, pos, textPaint);
			}
			pos += 15;
			
			BigDecimal d = p.getDiscount();
			// Only a positive discount is printed, as a negated amount under the line total.
			if (1 == d.compareTo(BigDecimal.ZERO)) {
				String dStr = formatter.format(d);
				dStr = "-" + dStr;
				canvas.drawText(dStr, TOTAL_COLUMN-dStr.length()*6, pos, textPaint);
				pos += 15;
			}
			
			// print product description, if available:
			if (Model.getInstance().getSettings().isProVersion() && p.getProduct() != null && p.getProduct().hasAttribute(Product.ATTR_PRINT_PRODUCT_DESCR)) {
				pos = printProductDescription(pos, p.getProduct().getDescr());
			}
			
			// print QR-Code, if available:
			if (p.getProduct()!=null && p.getProduct().hasAttribute(Product.ATTR_GIFTCARD_PRODUCT)) {
				try {
					Bitmap bitmap = Utils.generateQRCode(p.getProduct().getId(),  BarcodeFormat.QR_CODE, 100, 100);
					// The 100×100 code is drawn with its top-left corner at pos, followed by a
					// 115-unit advance. If encoding throws, the position continues without a code.
					canvas.drawBitmap(bitmap, 40, pos, textPaint);
					pos += 115;
				} catch (WriterException e) {
					e.printStackTrace();
				}
			}
		}
		
		// draw tax sums:
		pos += 5;
		// keys() and elements() are walked side by side, so each label matches its amount only
		// while both enumerations return entries in the same order.
		Dictionary<String, BigDecimal> t = invoice.getTaxSums();
		Enumeration<BigDecimal> elems = t.elements();
		Enumeration<String> names = t.keys();
		for (int i=0; i < t.size(); i++) {
			String tStr = formatter.format(elems.nextElement());
			String taxStr = names.nextElement();
			canvas.drawText(taxStr, 40, pos, textPaint);
			// The currency symbol is appended after the amount, but the offset uses only the
			// amount's length. The numbers align on 500 and the symbol extends past that edge.
			canvas.drawText(tStr+ " " + Model.getInstance().getSettings().getCurrencySymbol(), TOTAL_COLUMN-tStr.length()*6, pos, textPaint);
			pos += 15;
		}

		String toStr = formatter.format(invoice.getTotal());
		canvas.drawText(context.getResources().getString(R.string.print_pdf_printer_total), 40, pos, textPaintBold);
		canvas.drawText(toStr+ " " + Model.getInstance().getSettings().getCurrencySymbol(), TOTAL_COLUMN-toStr.length()*6, pos, textPaintBold);
		pos += 15;

		// checkout type 0: cash payment
		if (invoice.getCheckoutType() == Invoice.CHECKOUT_TYPE_CASH) {
			pos += 15;
			toStr = formatter.format(invoice.getGivenCash());
			canvas.drawText(context.getResources().getString(R.string.print_pdf_printer_cash), 40, pos, textPaint);
			canvas.drawText(toStr+ " " + Model.getInstance().getSettings().getCurrencySymbol(), TOTAL_COLUMN-toStr.length()*6, pos, textPaint);
			pos += 15;
			toStr = formatter.format(invoice.getReturnedCash());
			canvas.drawText(context.getResources().getString(R.string.print_pdf_printer_change), 40, pos, textPaint);
			canvas.drawText(toStr + " " + Model.getInstance().getSettings().getCurrencySymbol(), TOTAL_COLUMN-toStr.length()*6, pos, textPaint);
		}
		else {
			pos += 15; 
			canvas.drawText(context.getResources().getString(R.string.payment_method)+": " + Model.getInstance().getSettings().getPaymentName(invoice.getCheckoutType()), 40, pos, textPaint);	
		}
		
		// print invoicing infos (checkout type 6)
		if (invoice.getCheckoutType() == Invoice.CHECKOUT_TYPE_INVOICE) {
			// Invoice checkouts also list the configured invoicing info text below the payment
			// line.
			pos = printInvoicingInfos(pos);
		}
		
		return pos;
	}

	private static int printInvoicingInfos(int pos) {
		pos += 15;
		String[] sa = Model.getInstance().getSettings().getInvoicingInfos().split("\n");
		for (int i=0; i < sa.length; i++) {
			canvas.drawText(sa[i], 40, pos, textPaint);
			pos += 15;
		}
		pos += 15;
		
		return pos;
	}


	/**
	 * A null or blank description draws nothing and leaves pos unchanged. Otherwise each line is
	 * drawn, followed by one blank line, which is the same count calcInvoiceHeight reserves.
	 */
	private static int printProductDescription(int pos, String descr) {
		if (descr != null && !descr.trim().equals("")) {
			String[] sa = descr.split("\n"); 
			for (int i=0; i < sa.length; i++) {
				canvas.drawText(sa[i], 40, pos, textPaint);
				pos += 15;
			}
			pos += 15;
		}
		return pos;		
	}

}
