package at.garlavia.tshop.print;

import android.graphics.Bitmap;

import at.garlavia.tshop.log.CrashLog;
import at.garlavia.tshop.model.Invoice;

import crl.android.pdfwriter.PDFWriter;

import java.io.OutputStream;

public class InvoiceImagePrinter implements InvoicePrinter {
	private OutputStream out;
	
	public InvoiceImagePrinter(OutputStream out) {
		this.out = out;
	}
	
	/**
	 * generates a PDF presentation of an invoice as an image and writes it to the output stream
	 * @param invoice
	 */
	@Override
	public void print(Invoice invoice){
		try {
			Bitmap image = InvoiceImage.drawInvoice(invoice);
			// drawInvoice returns null for a missing invoice or low memory. In that case nothing
			// is written.
			if (image != null) {
				PDFWriter writer = new PDFWriter(image.getWidth(), image.getHeight());
				writer.addImage(0, 0, image);
				// The bitmap is recycled before asString, so the writer must not read its pixels
				// afterwards.
				image.recycle();
				
				// write PDF document to the output stream:
				out.write(writer.asString().getBytes("ISO-8859-1"));
				out.flush();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			CrashLog.getInstance().logException(e);
		}
	}	
}
