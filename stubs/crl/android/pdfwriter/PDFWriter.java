// Stand-in for crl.android.pdfwriter.PDFWriter (Android PDF Writer): writes a plain PDF 1.4 with
// pages of hex-string text in the standard Type1 fonts and RGB images.
package crl.android.pdfwriter;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.DeflaterOutputStream;

/**
 * The whole document is kept as ASCII (images are hex encoded), so asString() survives any
 * String.getBytes() the callers use.
 */
public class PDFWriter {

	private final int mWidth;
	private final int mHeight;
	private final List<StringBuilder> mPages = new ArrayList<StringBuilder>();
	/** Font dictionaries; font n is the resource /F(n+1). */
	private final List<String> mFonts = new ArrayList<String>();
	/** Image XObjects as dictionary + stream; image n is the resource /Im(n+1). */
	private final List<String> mImages = new ArrayList<String>();
	private String mFontName;
	private final StringBuilder mInfo = new StringBuilder();

	public PDFWriter(int pageWidth, int pageHeight) {
		mWidth = pageWidth;
		mHeight = pageHeight;
		newPage();
	}

	public void newPage() {
		mPages.add(new StringBuilder());
	}

	/** Selects the font for the following text; it stays selected on later pages. */
	public void setFont(String subType, String baseFont, String encoding) {
		String font = "<< /Type /Font /Subtype /" + subType + " /BaseFont /" + baseFont + " /Encoding /" + encoding + " >>";
		int index = mFonts.indexOf(font);
		if (index < 0) {
			mFonts.add(font);
			index = mFonts.size() - 1;
		}
		mFontName = "/F" + (index + 1);
	}

	/** Writes the text given as hex digits of its single-byte encoding, baseline at (left, fromBottom). */
	public void addTextAsHex(int left, int fromBottom, int fontSize, String hex) {
		if (mFontName == null) {
			setFont("Type1", "Helvetica", "WinAnsiEncoding");
		}
		currentPage().append("BT ").append(mFontName).append(' ').append(fontSize).append(" Tf ")
				.append(left).append(' ').append(fromBottom).append(" Td <").append(hex).append("> Tj ET\n");
	}

	/**
	 * Draws the bitmap one point per pixel with its lower left corner at (left, fromBottom). The
	 * pixels are read here, so the bitmap may be recycled afterwards. Transparent pixels show white.
	 */
	public void addImage(int left, int fromBottom, Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		ByteArrayOutputStream deflated = new ByteArrayOutputStream();
		try {
			DeflaterOutputStream out = new DeflaterOutputStream(deflated);
			for (int p : pixels) {
				int a = p >>> 24;
				out.write(overWhite((p >> 16) & 0xff, a));
				out.write(overWhite((p >> 8) & 0xff, a));
				out.write(overWhite(p & 0xff, a));
			}
			out.close();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		String data = toHex(deflated.toByteArray()) + ">";
		mImages.add("<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
				+ " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter [/ASCIIHexDecode /FlateDecode] /Length "
				+ data.length() + " >>\nstream\n" + data + "\nendstream");
		currentPage().append("q ").append(w).append(" 0 0 ").append(h).append(' ').append(left).append(' ')
				.append(fromBottom).append(" cm /Im").append(mImages.size()).append(" Do Q\n");
	}

	/** Sets the document information; null entries are left out. */
	public void setDocumentInfo(String title, String author, String subject, String creator, Date creationDate,
			String keywords) {
		mInfo.setLength(0);
		appendInfo("Title", title);
		appendInfo("Author", author);
		appendInfo("Subject", subject);
		appendInfo("Creator", creator);
		appendInfo("Keywords", keywords);
		if (creationDate != null) {
			appendInfo("CreationDate", "D:" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(creationDate));
		}
	}

	/** Returns the complete PDF file. */
	public String asString() {
		List<String> objects = new ArrayList<String>();
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		objects.add(null); // 2: page tree, filled in below
		int firstFont = 4;
		int firstImage = firstFont + mFonts.size();
		int firstPage = firstImage + mImages.size();
		StringBuilder res = new StringBuilder("<< /ProcSet [/PDF /Text /ImageC] /Font <<");
		for (int i = 0; i < mFonts.size(); i++) {
			res.append(" /F").append(i + 1).append(' ').append(firstFont + i).append(" 0 R");
		}
		res.append(" >> /XObject <<");
		for (int i = 0; i < mImages.size(); i++) {
			res.append(" /Im").append(i + 1).append(' ').append(firstImage + i).append(" 0 R");
		}
		objects.add(res.append(" >> >>").toString());
		objects.addAll(mFonts);
		objects.addAll(mImages);
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < mPages.size(); i++) {
			int page = firstPage + 2 * i;
			kids.append(page).append(" 0 R ");
			objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + mWidth + " " + mHeight + "] /Resources 3 0 R /Contents "
					+ (page + 1) + " 0 R >>");
			String content = mPages.get(i).toString();
			objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "endstream");
		}
		objects.set(1, "<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + mPages.size() + " >>");
		boolean hasInfo = mInfo.length() > 0;
		if (hasInfo) {
			objects.add("<<" + mInfo + " >>");
		}

		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objects.size()];
		for (int i = 0; i < objects.size(); i++) {
			offsets[i] = pdf.length();
			pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets) {
			pdf.append(String.format(Locale.US, "%010d 00000 n \n", offset));
		}
		pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R");
		if (hasInfo) {
			pdf.append(" /Info ").append(objects.size()).append(" 0 R");
		}
		pdf.append(" >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return pdf.toString();
	}

	private StringBuilder currentPage() {
		return mPages.get(mPages.size() - 1);
	}

	private void appendInfo(String key, String value) {
		if (value != null) {
			mInfo.append(" /").append(key).append(" <").append(toHex(value.getBytes(StandardCharsets.ISO_8859_1))).append('>');
		}
	}

	private static int overWhite(int c, int alpha) {
		return (c * alpha + 255 * (255 - alpha)) / 255;
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
