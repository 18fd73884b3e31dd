package at.garlavia.tshop.print;

import java.nio.charset.Charset;

/**
 * Helpers for the PDF writer.
 */
public class PDFUtils {

	private static final Charset WIN_ANSI = Charset.forName("windows-1252");

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Returns the text as hex digits of its WinAnsi (cp1252) bytes, for a hex string operand
	 * without its angle brackets: "Ä" gives "C4". Characters cp1252 lacks become '?', null gives "".
	 */
	public static String toHexString(String text) {
		if (text == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (byte b : text.getBytes(WIN_ANSI)) {
			sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
		}
		return sb.toString();
	}
}
