/*
 * Builds a bitcoin payment URI for an invoice and renders it as a 300x300 QR bitmap. The invoice
 * total in the shop currency is converted through BitcoinExchangeUtils, so the amount is 0 when no
 * rate for that currency has been loaded.
 */
package at.garlavia.tshop.bitcoin;

import android.graphics.Bitmap;
import android.util.Log;

import at.garlavia.tshop.Utils;
import at.garlavia.tshop.model.Invoice;
import at.garlavia.tshop.model.Model;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;

public class BitcoinUtils {
	
	public static Bitmap generateBitcoinQR(Invoice invoice) throws WriterException{

		Model.getInstance().getSettings().getNumberFormatter();

		BigDecimal bitcoinValue = BitcoinExchangeUtils.toBitcoins(Model.getInstance().getSettings().getCurrencySymbol(), invoice.getTotal());
		// Truncates to satoshi precision, e.g. 0.002123456789 becomes 0.00212345.
		bitcoinValue = bitcoinValue.setScale(8, RoundingMode.DOWN); // only 8 BTC digits after comma
		
		String label = Model.getInstance().getSettings().getShopName() + " Invoice " + invoice.getInvoiceNr();
		// Encoding keeps spaces and symbols in the shop name from breaking the query string; the
		// same value serves as both label and message.
		label = URLEncoder.encode(label);
		
		Log.d("Bitcoin", "Result Value: "+bitcoinValue);
		String str = "bitcoin:"
					+ Model.getInstance().getSettings().getBitcoinAddress() 
					+ "?amount="
					+ bitcoinValue 
					+ "&label="
					+ label
					+ "&message="
					+ label;
		
		return Utils.generateQRCode(str, BarcodeFormat.QR_CODE, 300, 300);
	}
	
}
