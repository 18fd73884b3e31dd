/*
 * A read-only view of an invoice line, so an invoice can sum amounts whether a line computes them
 * live or returns stored values.
 */
package at.garlavia.tshop.model;

import java.math.BigDecimal;

public interface InvoicePosition {

    long getId();
    Product getProduct();
    BigDecimal getQty();
    BigDecimal getSubtotal();
    BigDecimal getTotal();
    BigDecimal getTax();
    String getTaxName();
    BigDecimal getDiscount();
    String getPosTitle();
    BigDecimal getCostPrice();
    int getProductAttributes();
    String getOrderComment();
    String getTaxIdent();
}
