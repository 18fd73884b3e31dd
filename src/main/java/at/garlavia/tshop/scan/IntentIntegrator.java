package at.garlavia.tshop.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Collection;

/**
 * Asks the ZXing Barcode Scanner app for a scan. The result comes back to the activity's
 * onActivityResult under REQUEST_CODE and is read with parseActivityResult.
 */
public class IntentIntegrator {

	public static final int REQUEST_CODE = 0x0000c0de; // 49374

	/** No format restriction: the scanner reads all it knows. */
	public static final Collection<String> ALL_CODE_TYPES = null;

	private static final String SCANNER_PACKAGE = "com.google.zxing.client.android";

	private final Activity activity;

	public IntentIntegrator(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Starts the scanner for the given formats. Without a scanner app installed, it offers to
	 * open the app store on it instead.
	 */
	public void initiateScan(Collection<String> desiredBarcodeFormats) {
		Intent intent = new Intent(SCANNER_PACKAGE + ".SCAN");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (desiredBarcodeFormats != null)
			intent.putExtra("SCAN_FORMATS", TextUtils.join(",", desiredBarcodeFormats));
		try {
			activity.startActivityForResult(intent, REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			new AlertDialog.Builder(activity)
					.setTitle("Install Barcode Scanner?")
					.setMessage("Scanning needs the Barcode Scanner app. Install it now?")
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								activity.startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=" + SCANNER_PACKAGE)));
							} catch (ActivityNotFoundException e) {
								// no app store on this device
							}
						}
					})
					.setNegativeButton(android.R.string.no, null)
					.show();
		}
	}

	/**
	 * Returns null for other request codes, otherwise a result whose contents are null unless the
	 * scan succeeded.
	 */
	public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode != REQUEST_CODE)
			return null;
		if (resultCode == Activity.RESULT_OK && intent != null)
			return new IntentResult(intent.getStringExtra("SCAN_RESULT"));
		return new IntentResult(null);
	}
}
