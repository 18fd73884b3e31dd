// Stand-in for net.authorize.data.Order (Authorize.Net SDK): the order a charge is for.
package net.authorize.data;

public class Order {

	private String mInvoiceNumber;

	public static Order createOrder() {
		return new Order();
	}

	public void setInvoiceNumber(String invoiceNumber) {
		mInvoiceNumber = invoiceNumber;
	}
}
