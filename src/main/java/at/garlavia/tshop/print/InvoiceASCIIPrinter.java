/*
 * Declares an empty public class in the print package, without members.
 */
package at.garlavia.tshop.print;

public class InvoiceASCIIPrinter {}
