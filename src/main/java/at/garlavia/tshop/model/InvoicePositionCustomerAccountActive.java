/*
 * A live-priced position that also records the customer account it is booked against. Every amount
 * comes unchanged from InvoicePositionActive.
 */
package at.garlavia.tshop.model;

import java.math.BigDecimal;

public class InvoicePositionCustomerAccountActive extends InvoicePositionActive {

    private CustomerAccount mCustomerAccount;

    public InvoicePositionCustomerAccountActive(CustomerAccount ca, Product product, BigDecimal qty, boolean usTaxMode) {
        super(product, qty, usTaxMode);
        this.mCustomerAccount = ca;
    }

    public CustomerAccount getCustomerAccount() {
        return mCustomerAccount;
    }

    public void setCustomerAccount(CustomerAccount mCustomerAccount) {
        this.mCustomerAccount = mCustomerAccount;
    }
}
