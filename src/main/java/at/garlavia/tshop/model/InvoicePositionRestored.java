/*
 * Wraps an existing position so it can be treated as an active one while keeping its original
 * figures. The amounts, title, comment, attributes and tax data all delegate to the wrapped
 * position. Only the product and the quantity are passed to the superclass, always with usTaxMode
 * off.
 */
package at.garlavia.tshop.model;

import java.math.BigDecimal;

public class InvoicePositionRestored extends InvoicePositionActive {

    private InvoicePosition mRestoredPosition;
    private CustomerAccount mCustomerAccount;

    public InvoicePositionRestored(InvoicePosition restoredPos, CustomerAccount ca) {
        // restoredPos must not be null. The quantity taken is its truncated value. Calls to
        // setQty, setSelTax or setSelDiscount change nothing that the overridden amount getters
        // report.
        super(restoredPos.getProduct(), restoredPos.getQty(), false);
        this.mRestoredPosition = restoredPos;
        this.mCustomerAccount = ca;
    }

    public BigDecimal getCostPrice() {
        return mRestoredPosition.getCostPrice();
    }

    public BigDecimal getDiscount() {
        return mRestoredPosition.getDiscount();
    }

    public BigDecimal getSubtotal() {
        return mRestoredPosition.getSubtotal();
    }

    public BigDecimal getTax() {
        return mRestoredPosition.getTax();
    }

    public BigDecimal getTotal() {
        return mRestoredPosition.getTotal();
    }

    @Override
    public int getProductAttributes() {
        return mRestoredPosition.getProductAttributes();
    }

    @Override
    public String getOrderComment() {
        return mRestoredPosition.getOrderComment();
    }

    @Override
    public String getPosTitle() {
        return mRestoredPosition.getPosTitle();
    }

    @Override
    public String getTaxIdent() {
        return mRestoredPosition.getTaxIdent();
    }

    @Override
    public String getTaxName() {
        return mRestoredPosition.getTaxName();
    }

    public CustomerAccount getmCustomerAccount() {
        return mCustomerAccount;
    }
}
