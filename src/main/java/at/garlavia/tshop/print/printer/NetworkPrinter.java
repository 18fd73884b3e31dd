/*
 * Sends raw bytes to a printer over a TCP socket to the configured host and port. connect opens a
 * new socket each time it is called and sets open, print writes only while open is set, and close
 * closes the socket.
 */
package at.garlavia.tshop.print.printer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class NetworkPrinter implements PrinterConnection {
	private Socket s;
	private String host;
	private int port;
	private boolean open;

	public NetworkPrinter(String host, int port) {
		this.host = host;
		this.port = port;
		this.open = false;
	}

	@Override
	public boolean connect() {
		try {
			s = new Socket(host, port);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		open = true;

		return true;
	}

	@Override
	public boolean print(byte[] s) {
		if (open) {
			try {
				DataOutputStream outStream = new DataOutputStream(
						this.s.getOutputStream());

				outStream.write(s);
				outStream.flush();

				return true;
			} catch (IOException e) {
				// A failed write returns false but leaves open set, so the next print tries the
				// same socket again.
				e.printStackTrace();
			}
		}

		return false;
	}

	@Override
	public boolean close() {
		try {
			s.close();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return true;
	}
}
