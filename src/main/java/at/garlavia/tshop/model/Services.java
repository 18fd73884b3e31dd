/*
 * Singleton front for exporting and sending invoices. Each `store` method creates a file named
 * `filename` plus an extension in the given directory and renders the invoice into it: with the
 * PDF printer, with the image-in-PDF printer, or as a PNG bitmap. On any exception each logs it to
 * `CrashLog` and returns null instead of the file. `printOrder` sends the current order to the
 * kitchen display configured in the model settings.
 */
package at.garlavia.tshop.model;

import android.graphics.Bitmap;

import at.garlavia.tshop.log.CrashLog;
import at.garlavia.tshop.print.InvoiceImage;
import at.garlavia.tshop.print.InvoiceImagePrinter;
import at.garlavia.tshop.print.InvoicePDFPrinter;
import at.garlavia.tshop.print.PrintOrderAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

public class Services
{
	/**
	 * The instance is created eagerly when the class loads, and the private constructor stops
	 * further instances.
	 */
	private static final Services instance = new Services();

	private Services()
	{
	}

	public static Services getInstance()
	{
		return instance;
	}

	/**
	 * write invoice as PDF to storage
	 */
	public File storeInvoiceAsPDF(Invoice inv, String filename, File dir)
	{
		File outFile;

		try
		{
			// save invoice pdf to the given directory
			outFile = new File(dir, filename + ".pdf");
			FileOutputStream fos = new FileOutputStream(outFile);
			InvoicePDFPrinter ip = new InvoicePDFPrinter(fos);

			// Closing in `finally` releases the file handle even when rendering throws. The
			// exception still reaches the outer catch, which then returns null.
			try {
				ip.print(inv);
			} finally {
				fos.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			CrashLog.getInstance().logException(e);
			outFile = null;
		}

		return outFile;
	}

	/**
	 * write invoice as PDF-embedded image to storage
	 */
	public File storeInvoiceAsImagePdf(Invoice inv, String filename, File dir)
	{
		File outFile;

		try
		{
			// save invoice pdf to the given directory
			outFile = new File(dir, filename + ".pdf");
			FileOutputStream fos = new FileOutputStream(outFile);
			InvoiceImagePrinter iip = new InvoiceImagePrinter(fos);
			try {
				iip.print(inv);
			} finally {
				fos.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			CrashLog.getInstance().logException(e);
			outFile = null;
		}

		return outFile;
	}

	public File storeInvoiceAsImage(Invoice inv, String filename, File dir)
	{
		File outFile;

		try
		{
			// save invoice as png to the given directory
			outFile = new File(dir, filename + ".png");
			FileOutputStream fos = new FileOutputStream(outFile);
			Bitmap b = InvoiceImage.drawInvoice(inv);

			// PNG is lossless, and Android ignores the quality argument for this format, so 70 has
			// no effect.
			b.compress(Bitmap.CompressFormat.PNG, 70, fos);
			fos.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			CrashLog.getInstance().logException(e);
			outFile = null;
		}

		return outFile;
	}

	public void printOrder()
	{
		// The host and port are read from the shared settings at call time. The task is started
		// with an empty invoice array.
		new PrintOrderAsyncTask(Model.getInstance().getSettings().getKitchenDisplayHost(), Model.getInstance().getSettings().getKitchenDisplayPort()).execute(new Invoice[0]);
	}
}
