/*
 * Process-wide singleton that builds the printer connection from the current settings and caches
 * it until reset is called. A non-empty network host wins over a Bluetooth address; with neither
 * set, getPrinter returns null and tries to build one again on its next call.
 */
package at.garlavia.tshop.print.printer;

import at.garlavia.tshop.model.Model;

public class PrinterFactory {
	private static final PrinterFactory instance = new PrinterFactory();
	
	private PrinterConnection printer;

	public static PrinterFactory getInstance() {
		return PrinterFactory.instance;
	}

	private PrinterConnection createPrinter(){
		PrinterConnection printer;

		if (!Model.getInstance().getSettings().getPrinter().equals("")) {
			printer = new NetworkPrinter(Model.getInstance().getSettings().getPrinter(), Model.getInstance().getSettings().getPrinterPort());
		}else if (!Model.getInstance().getSettings().getBluetoothPrinterAddress().equals("")) {
			// The Bluetooth connection is kept in the cache field here, so repeated builds reuse
			// the same instance.
			if (this.printer == null) {
				this.printer = new BluetoothPrinter(Model.getInstance()
						.getSettings().getBluetoothPrinterAddress());
			}
			printer = this.printer;
		}else{
			printer=null;
		}
		
		return printer;
	}
	
	/**
	 * Drops the cached connection, so the next print uses the current printer settings.
	 */
	public void reset() {
		printer = null;
	}

	public PrinterConnection getPrinter() {
		if(printer==null){
			printer=createPrinter();
		}
		
		return printer;
	}
}
