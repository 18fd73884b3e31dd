/*
 * Edits the printer and receipt settings held by Model's settings object. onCreate copies every
 * setting into its view. The buttons fill the Bluetooth address from the paired devices, or pick,
 * scale and drop a logo; the logo is held in mLogo and mLogoRemoved rather than in the settings.
 * The finish menu runs saveAndFinish, which validates the numeric fields and the encoding, writes
 * the logo file, copies every view back into the settings, stores them and resets PrinterFactory.
 * Leaving the screen any other way discards the edits.
 */
package at.garlavia.tshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import at.garlavia.tshop.log.CrashLog;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.print.printer.PrinterFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Printer settings: connection, ESC/POS options, receipt layout and the kitchen display port.
 * They are stored only from the finish menu.
 */
public class SettingsPrintActivity extends Activity {
	/**
	 * Request code that onActivityResult matches to tell the image picker's reply apart from other
	 * results.
	 */
	private static final int REQ_CODE_PICK_LOGO = 6544;

	/** The picked logo, written to the files directory on finish. */
	private Bitmap mLogo;
	/**
	 * Set by the remove button and cleared by a new pick; with mLogo null it tells saveAndFinish
	 * to clear the stored logo rather than leave it as it is.
	 */
	private boolean mLogoRemoved = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_print);
		Utils.setTitle(this);

		((EditText) findViewById(R.id.print_printer_host)).setText(Model.getInstance().getSettings().getPrinter());
		((EditText) findViewById(R.id.print_printer_port)).setText(Integer.toString(Model.getInstance().getSettings().getPrinterPort()));
		((EditText) findViewById(R.id.print_bluetooth_address)).setText(Model.getInstance().getSettings().getBluetoothPrinterAddress());
		((CheckBox) findViewById(R.id.print_escpos)).setChecked(Model.getInstance().getSettings().isEscPos());
		((CheckBox) findViewById(R.id.print_escpos_logo)).setChecked(Model.getInstance().getSettings().isPrintEscPosLogo());
		((ImageView) findViewById(R.id.print_logo_image)).setImageBitmap(Model.getInstance().getSettings().getLogo(200, 150));

		// The position is the index into ESCPos.FONT_SIZES: 1x1 up to 8x8.
		String[] sizes = new String[8];
		// Labels 1 to 8, so spinner position p stands for size p + 1.
		for (int i = 0; i < sizes.length; i++) {
			sizes[i] = Integer.toString(i + 1);
		}
		Spinner charSize = (Spinner) findViewById(R.id.print_char_size);
		charSize.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, sizes));
		int size = Model.getInstance().getSettings().getEscPosCharSize();
		// A stored size outside 0..7 is not selected; the spinner then stays at position 0, and
		// saving writes 0 back.
		if (size >= 0 && size < sizes.length) {
			charSize.setSelection(size);
		}

		((EditText) findViewById(R.id.print_char_table)).setText(Integer.toString(Model.getInstance().getSettings().getEscPosCharTable()));
		((EditText) findViewById(R.id.print_encoding)).setText(Model.getInstance().getSettings().getCharacterEncoding());
		((EditText) findViewById(R.id.print_header_cmds)).setText(Model.getInstance().getSettings().getHeaderCmds());
		((EditText) findViewById(R.id.print_cutter_cmds)).setText(Model.getInstance().getSettings().getCutterCmds());
		((EditText) findViewById(R.id.print_drawer_cmds)).setText(Model.getInstance().getSettings().getDrawerCmds());
		((EditText) findViewById(R.id.print_columns)).setText(Integer.toString(Model.getInstance().getSettings().getMaxPrintColumnNr()));
		((EditText) findViewById(R.id.print_footer)).setText(Model.getInstance().getSettings().getInvoiceFooter());
		((EditText) findViewById(R.id.print_copies)).setText(Integer.toString(Model.getInstance().getSettings().getInvoicePrintMultiply()));
		((CheckBox) findViewById(R.id.print_table_on_invoice)).setChecked(Model.getInstance().getSettings().isPrintTableOnInvoice());
		((CheckBox) findViewById(R.id.print_call_number_on_invoice)).setChecked(Model.getInstance().getSettings().isPrintCallNumberOnInvoice());
		((EditText) findViewById(R.id.print_kitchen_display_port)).setText(Integer.toString(Model.getInstance().getSettings().getKitchenDisplayPort()));

		Button chooseBluetooth = (Button) findViewById(R.id.print_bluetooth_choose);
		chooseBluetooth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseBluetoothPrinter();
			}
		});

		Button chooseLogo = (Button) findViewById(R.id.print_logo_choose);
		chooseLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_GET_CONTENT with an image type lets any installed picker return an image
				// URI to onActivityResult.
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.setType("image/*");
				startActivityForResult(i, REQ_CODE_PICK_LOGO);
			}
		});

		Button removeLogo = (Button) findViewById(R.id.print_logo_remove);
		removeLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the pending state changes here; the stored logo is cleared on finish.
				mLogo = null;
				mLogoRemoved = true;
				((ImageView) findViewById(R.id.print_logo_image)).setImageBitmap(null);
			}
		});
	}

	/**
	 * Offers the paired Bluetooth devices; the chosen one's address goes into the address field.
	 */
	private void chooseBluetoothPrinter() {
		// Kept in step with names, so the index the dialog reports picks the matching address.
		final List<String> addresses = new ArrayList<String>();
		List<String> names = new ArrayList<String>();
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// A device without Bluetooth has no default adapter; the list then stays empty and the
			// toast below is shown.
			if (adapter != null) {
				Set<BluetoothDevice> devices = adapter.getBondedDevices();
				if (devices != null) {
					for (BluetoothDevice d : devices) {
						addresses.add(d.getAddress());
						names.add(d.getName() + " (" + d.getAddress() + ")");
					}
				}
			}
		} catch (SecurityException e) {
			// A missing Bluetooth permission ends up here; it is logged, and the empty list leads
			// to the toast.
			CrashLog.getInstance().logException(e);
		}
		if (addresses.isEmpty()) {
			Toast.makeText(this, R.string.print_no_paired_devices, Toast.LENGTH_SHORT).show();
			return;
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.print_bluetooth_printer)
				.setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((EditText) findViewById(R.id.print_bluetooth_address)).setText(addresses.get(which));
					}
				})
				.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks and empty replies are ignored, leaving the previous logo in place.
		if (requestCode == REQ_CODE_PICK_LOGO && resultCode == RESULT_OK && data != null && data.getData() != null) {
			try {
				InputStream in = getContentResolver().openInputStream(data.getData());
				// decodeStream returns null for data it cannot decode, which the check below
				// treats as no pick.
				Bitmap image = BitmapFactory.decodeStream(in);
				in.close();
				if (image != null) {
					// Receipt printers are narrow; keep the logo within 512 pixels.
					int scale = 1;
					// Halves until both sides fit: 1600x1200 needs scale 4 and becomes 400x300,
					// while 512x300 stays at scale 1 and is not rescaled.
					while (image.getWidth() / scale > 512 || image.getHeight() / scale > 512) {
						scale *= 2;
					}
					if (scale > 1) {
						image = Bitmap.createScaledBitmap(image, image.getWidth() / scale, image.getHeight() / scale, true);
					}
					mLogo = image;
					mLogoRemoved = false;
					((ImageView) findViewById(R.id.print_logo_image)).setImageBitmap(image);
				}
			} catch (Exception e) {
				// Unreadable URIs and failed reads are logged, and the shown logo stays unchanged.
				CrashLog.getInstance().logException(e);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.settings_print, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_finish) {
			saveAndFinish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reads a whole number from the field; throws when it is not one or lies outside min..max.
	 */
	private int readInt(int id, int min, int max) {
		// parseInt throws NumberFormatException on empty or non-numeric text; the range check
		// throws the same type, so callers catch one exception for both cases.
		int value = Integer.parseInt(((EditText) findViewById(id)).getText().toString().trim());
		if (value < min || value > max) {
			throw new NumberFormatException(Integer.toString(value));
		}
		return value;
	}

	/**
	 * Checks every field first. Only when all are valid are the settings changed, stored and the
	 * cached printer connection dropped; otherwise the invalid field is named and nothing changes.
	 */
	private void saveAndFinish() {
		int port;
		int charTable;
		int columns;
		int copies;
		int kitchenPort;
		// Tracks the field being read; each assignment comes before its readInt, so the catch
		// names the first invalid field.
		int field = R.string.print_printer_port;
		try {
			// Ports must fit in the TCP range 1..65535.
			port = readInt(R.id.print_printer_port, 1, 65535);
			field = R.string.print_char_table;
			// The range 0..255 keeps the table number within one byte.
			charTable = readInt(R.id.print_char_table, 0, 255);
			field = R.string.print_columns;
			// The receipt layout needs more than 14 characters per line.
			columns = readInt(R.id.print_columns, 15, 1000);
			field = R.string.print_copies;
			copies = readInt(R.id.print_copies, 1, 100);
			field = R.string.print_kitchen_display_port;
			kitchenPort = readInt(R.id.print_kitchen_display_port, 1, 65535);
		} catch (NumberFormatException e) {
			showInvalid(field);
			return;
		}

		String encoding = ((EditText) findViewById(R.id.print_encoding)).getText().toString().trim();
		boolean encodingOk;
		try {
			// Charset.isSupported throws IllegalCharsetNameException, a subclass of
			// IllegalArgumentException, for syntactically illegal names, so those count as
			// unsupported too.
			encodingOk = Charset.isSupported(encoding);
		} catch (IllegalArgumentException e) {
			encodingOk = false;
		}
		// Validation ends here; nothing has been written to the settings yet, so a rejected
		// encoding leaves them untouched.
		if (!encodingOk) {
			showInvalid(R.string.print_encoding);
			return;
		}


		// A new pick wins over removal, since picking clears mLogoRemoved; with neither set, the
		// stored logo path is kept.
		if (mLogo != null) {
			try {
				File logoFile = new File(getFilesDir(), "logo.png");
				FileOutputStream out = new FileOutputStream(logoFile);
				// PNG is lossless, so compress ignores the quality value 90.
				mLogo.compress(Bitmap.CompressFormat.PNG, 90, out);
				out.close();
				Model.getInstance().getSettings().setLogo(logoFile.getAbsolutePath());
			} catch (Exception e) {
				// A failed write is logged and the remaining settings are still saved, with the
				// old logo path kept.
				CrashLog.getInstance().logException(e);
			}
		} else if (mLogoRemoved) {
			// The empty path is stored in place of a logo file path.
			Model.getInstance().getSettings().setLogo("");
		}

		Model.getInstance().getSettings().setPrinter(((EditText) findViewById(R.id.print_printer_host)).getText().toString().trim());
		Model.getInstance().getSettings().setPrinterPort(port);
		Model.getInstance().getSettings().setBluetoothPrinterAddress(((EditText) findViewById(R.id.print_bluetooth_address)).getText().toString().trim());
		Model.getInstance().getSettings().setEscPos(((CheckBox) findViewById(R.id.print_escpos)).isChecked());
		Model.getInstance().getSettings().setPrintEscPosLogo(((CheckBox) findViewById(R.id.print_escpos_logo)).isChecked());
		// The spinner position is stored as is, so 0 means size 1.
		Model.getInstance().getSettings().setEscPosCharSize(((Spinner) findViewById(R.id.print_char_size)).getSelectedItemPosition());
		Model.getInstance().getSettings().setEscPosCharTable(charTable);
		Model.getInstance().getSettings().setCharacterEncoding(encoding);
		// Utils.toBytes reads "1B,40" but not "1B, 40".
		Model.getInstance().getSettings().setHeaderCmds(((EditText) findViewById(R.id.print_header_cmds)).getText().toString().replaceAll("\\s", ""));
		Model.getInstance().getSettings().setCutterCmds(((EditText) findViewById(R.id.print_cutter_cmds)).getText().toString().replaceAll("\\s", ""));
		Model.getInstance().getSettings().setDrawerCmds(((EditText) findViewById(R.id.print_drawer_cmds)).getText().toString().replaceAll("\\s", ""));
		Model.getInstance().getSettings().setMaxPrintColumnNr(columns);
		// The footer keeps its whitespace, unlike the host and the command fields.
		Model.getInstance().getSettings().setInvoiceFooter(((EditText) findViewById(R.id.print_footer)).getText().toString());
		Model.getInstance().getSettings().setInvoicePrintMultiply(copies);
		Model.getInstance().getSettings().setPrintTableOnInvoice(((CheckBox) findViewById(R.id.print_table_on_invoice)).isChecked());
		Model.getInstance().getSettings().setPrintCallNumberOnInvoice(((CheckBox) findViewById(R.id.print_call_number_on_invoice)).isChecked());
		Model.getInstance().getSettings().setKitchenDisplayPort(kitchenPort);

		// Uses the same "Preferences" file as the store screen's unlock, so both write one
		// settings store.
		Model.getInstance().getSettings().storeSettings(getSharedPreferences("Preferences", MODE_PRIVATE));
		// The next print connects with the new settings.
		PrinterFactory.getInstance().reset();
		// Finishes only after a successful store; every error path above returns with the screen
		// still open.
		finish();
	}

	private void showInvalid(int fieldName) {
		// The message is the invalid-value text followed by the field's label string.
		new AlertDialog.Builder(this)
				.setMessage(getResources().getString(R.string.print_invalid_value) + " " + getResources().getString(fieldName))
				.setPositiveButton(R.string.ok, null)
				.show();
	}
}
