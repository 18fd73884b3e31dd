/*
 * Sends raw bytes to a paired Bluetooth printer over an RFCOMM socket. connect opens the socket to
 * the bonded device whose address equals the configured one, and print writes through it,
 * reconnecting and retrying once when a write fails. The open flag is shared state: connect sets
 * it, write clears it on an IOException, and print and connect read it to decide whether a new
 * socket is needed.
 */
package at.garlavia.tshop.print.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import at.garlavia.tshop.log.CrashLog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.UUID;

/**
 * Bluetooth printer
 */
public class BluetoothPrinter implements PrinterConnection {
	/**
	 * Service UUID given to createRfcommSocketToServiceRecord when the socket is opened.
	 */
	private static final UUID UUID_SPP = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private BluetoothSocket bts;
	private String btAdr;
	private boolean open;

	public BluetoothPrinter(String btAdr) {
		this.btAdr = btAdr;
		this.open = false;
	}

	@Override
	public boolean connect() {
		if (open) {
			return true;
		}

		boolean ext = false;
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (mBluetoothAdapter != null) {
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
					.getBondedDevices();

			// Only bonded devices are searched; with no adapter or no matching address the method
			// falls through and returns false.
			for (BluetoothDevice d : pairedDevices) {
				if (d.getAddress().equals(btAdr)) {

					try {
						bts = d.createRfcommSocketToServiceRecord(UUID_SPP);
						bts.connect();
					} catch (IOException e) {
						e.printStackTrace();
						CrashLog.getInstance().logException(e);
						return false;
					}

					open = true;
					return true;
				}
			}
		}

		return ext;
	}

	@Override
	public boolean print(byte[] s) {
		boolean ext = false;

		if (!open && !connect()) {
			return false;
		}

		ext = write(s);

		// The failed write has cleared open, so connect opens a fresh socket before the single
		// retry.
		if (!ext) {
			if (connect()) {
				ext = write(s);
			}
		}

		return ext;
	}

	private boolean write(byte[] s) {
		boolean ext = false;
		DataOutputStream outStream;

		try {
			outStream = new DataOutputStream(bts.getOutputStream());

			outStream.write(s);
			outStream.flush();
			ext = true;
		} catch (IOException e) {
			open = false;
		}

		return ext;
	}

	@Override
	public boolean close() {
		return true;
	}

}
