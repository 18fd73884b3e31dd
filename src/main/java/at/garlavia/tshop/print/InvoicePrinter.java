package at.garlavia.tshop.print;

import at.garlavia.tshop.model.Invoice;

/**
 * Base interface for invoice printer.
 */
public interface InvoicePrinter {
    /**
     * Prints the invoice.
     */
    void print(Invoice invoice);

}
