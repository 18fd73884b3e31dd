package at.garlavia.tshop.print.printer;

/**
 * Printer communication interface
 */
public interface PrinterConnection {
	/**
	 * Connects to printer
	 * 
	 * @return true if successful
	 */
	boolean connect();

	/**
	 * Sends String to printer
	 * 
	 * @param s
	 *            bytes to send
	 * @return true if successful
	 */
	boolean print(byte[] s);

	/**
	 * Closes the connection to printer
	 */
	boolean close();

}
