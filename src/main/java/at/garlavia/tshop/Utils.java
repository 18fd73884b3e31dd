/*
 * Static helpers with no shared state: checking whether an intent action resolves, opening a path
 * or URI, setting the pro title, rendering a barcode into a Bitmap with ZXing, copying the files
 * of one directory and parsing comma-separated hex text into bytes.
 */
package at.garlavia.tshop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import at.garlavia.tshop.log.CrashLog;
import at.garlavia.tshop.model.Model;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Hashtable;
import java.util.List;

public class Utils {
	public static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
		// True if at least one activity can handle the action.
		return list.size() > 0;
	}

	/**
	 * Opens a file path, or a content or file URI as the system file picker hands it back.
	 */
	public static InputStream openFileOrUri(Context context, String path) throws IOException {
		Uri uri = Uri.parse(path);
		return uri.getScheme() == null ? new FileInputStream(path) : context.getContentResolver().openInputStream(uri);
	}

	public static void setTitle(Activity activity) {
		// Without the pro flag the activity keeps its existing title.
		if (Model.getInstance().getSettings().isProVersion()) {
			activity.setTitle(activity.getResources().getString(R.string.app_name_pro));
		}
	}
	
	public static Bitmap generateQRCode(String data, BarcodeFormat format, int sizeX, int sizeY) throws WriterException {
		MultiFormatWriter qrCodeWriter = new MultiFormatWriter();
		Hashtable<EncodeHintType, ErrorCorrectionLevel> hintMap = new Hashtable<>();
		// Level L is ZXing's lowest error-correction level.
		hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
		
		 
		BitMatrix byteMatrix = null;

		// The matrix is requested at sizeX by sizeY, so the loops below index within it.
		byteMatrix = qrCodeWriter.encode(data, format, sizeX, sizeY, hintMap);

		Bitmap.Config conf = Bitmap.Config.ARGB_8888;
		Bitmap b = Bitmap.createBitmap(sizeX, sizeY, conf);
		
		Canvas c = new Canvas(b);
		Paint whitePaint = new Paint();
		whitePaint.setStyle(Paint.Style.FILL);
		whitePaint.setColor(Color.rgb(255, 255, 255));
		whitePaint.setStrokeWidth(1f);
		// The white fill comes first, so modules that are not set stay white.
		c.drawRect(0f, 0f, sizeX, sizeY, whitePaint);
		
		Paint blackPaint = new Paint();
		blackPaint.setColor(Color.rgb(0, 0, 0));
		blackPaint.setStrokeWidth(1f);
		// Each set module is drawn as a single black pixel.
		for (int i=0; i<sizeX; i++) {
			for (int j=0;j<sizeY; j++) {
				if (byteMatrix.get(i, j)) {
					c.drawPoint(i, j, blackPaint);
				}
			}
		}
		
		return b;
	}
	
	public static boolean copyFiles(File srcDir, File dstDir) {
		boolean copied = false;
		// Copies only the top level: a subdirectory name fails to open as a file, the IOException
		// is logged and the loop moves on.
		dstDir.mkdirs();
		if (dstDir.canWrite()) {
			for (String file : srcDir.list()) {
				try {
					File df = new File(dstDir.getAbsolutePath() + File.separatorChar + file);
					File sf = new File(srcDir.getAbsolutePath() + File.separatorChar + file);
					FileInputStream sfs = new FileInputStream(sf);
					FileChannel src = sfs.getChannel();
					FileChannel dst = new FileOutputStream(df).getChannel();
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();
				} catch (IOException ex) {
					CrashLog.getInstance().logException(ex);
				}
			}
			

			// True whenever the target is writable, even if some files failed and were only
			// logged.
			copied = true;
		}
		return copied;
	}
	
	public static byte[] toBytes(String s8bit) {
		byte[] res;
		// Null or blank input gives an empty array.
		if (s8bit == null || s8bit.trim().equals("")) {
			res = new byte[0];
		} else {
			// "0a,ff,7" gives {10, -1, 7}, as 0xff cast to byte is -1. Parts are not trimmed, so "
			// ff" fails; parsing stops at the first bad part, later entries stay 0, and the array
			// keeps its full length.
			String[]parts = s8bit.split(",");
			res = new byte[parts.length];
			try {
				for (int i=0; i < parts.length; i++) {
					res[i] = (byte)Integer.parseInt(parts[i], 16);
				} 
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return res;
	}
}
