/*
 * Models a sale: its number, date, table name, customer or customer account, payment type and
 * status, cash given and returned, and its list of positions. Money amounts are not stored. Each
 * call sums them from the positions and then scales the result to two places. The constructors add
 * the given positions to the invoice's own list, so later changes to the caller's list do not
 * affect it. wasManipulated recomputes the checksum from the number, date, total and position
 * count, and compares it with the stored hash.
 */
package at.garlavia.tshop.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;

public class Invoice {
    /**
     * The payment type codes are plain ints, so setCheckoutType accepts any value, not only these.
     */
    public static final int CHECKOUT_TYPE_CASH = 0;
    public static final int CHECKOUT_TYPE_CREDITCARD = 1;
    public static final int CHECKOUT_TYPE_CASHCARD = 2;
    public static final int CHECKOUT_TYPE_PAYPAL = 3;
    public static final int CHECKOUT_TYPE_CHECK = 4;
    public static final int CHECKOUT_TYPE_PAYPALHERE = 5;
    public static final int CHECKOUT_TYPE_INVOICE = 6;
    public static final int CHECKOUT_TYPE_BITCOIN = 7;
    public static final int CHECKOUT_TYPE_AUTHORIZENET = 8;
    public static final int CHECKOUT_TYPE_PAYLEVEN = 9;
    public static final int CHECKOUT_TYPE_YODO = 10;
    public static final int CHECKOUT_TYPE_STRIPE = 11;
    public static final int CHECKOUT_TYPE_CUSTOMER_ACCOUNT = 12;
    public static final int CHECKOUT_TYPE_USERDEFINED = 100;
    /**
     * The status codes are not contiguous: FINISHED is 10, REFUND is 11 and STORNO is 12.
     */
    public static final int CHECKOUT_STATUS_OPEN = 0;
    public static final int CHECKOUT_STATUS_CHARGED = 1;
    public static final int CHECKOUT_STATUS_INVOICE = 2;
    public static final int CHECKOUT_STATUS_REFUND = 11;
    public static final int CHECKOUT_STATUS_STORNO = 12;
    public static final int CHECKOUT_STATUS_FINISHED = 10;

    /**
     * This list is final and getPositions hands it out directly, so callers add to or remove from
     * it in place.
     */
    private final ArrayList<InvoicePosition> positions = new ArrayList<>();
    private boolean sync = false;
    private long invoiceNr;
    private Date date;
    private String tableName;
    private Customer customer;
    private CustomerAccount customerAccount;
    private int checkoutType;
    private int checkoutStatus;
    private BigDecimal givenCash;
    private BigDecimal returnedCash;
    /**
     * Built without a checksum this stays null, and wasManipulated then always reports true.
     */
    private String persistedChecksumHash;

    public Invoice() {
    }

    public Invoice(long invoiceNr, Date date, String tableName, ArrayList<InvoicePositionActive> positions, Customer customer) {
        this.invoiceNr = invoiceNr;
        this.date = date;
        this.tableName = tableName;
        this.customer = customer;

        for (int i = 0; i < positions.size(); i++) {
            this.positions.add(positions.get(i));
        }
    }

    public Invoice(long invoiceNr, Date date, String tableName, ArrayList<InvoicePositionActive> positions, Customer customer, String checksum) {
        this.invoiceNr = invoiceNr;
        this.date = date;
        this.tableName = tableName;
        this.customer = customer;
        for (int i = 0; i < positions.size(); i++) {
            this.positions.add(positions.get(i));
        }

        this.persistedChecksumHash = checksum;
    }

    public long getInvoiceNr() {
        return invoiceNr;
    }

    public Date getDate() {
        return date;
    }

    public ArrayList<InvoicePosition> getPositions() {
        return positions;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setInvoiceNr(long invoiceNr) {
        this.invoiceNr = invoiceNr;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getTableName() {
        // A null table name reads as an empty string.
        return tableName == null ? "" : tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public void setCustomerAccount(CustomerAccount ca) {
        this.customerAccount = ca;
    }

    public CustomerAccount getCustomerAccount() {
        return this.customerAccount;
    }

    public BigDecimal getSubtotal() {
        BigDecimal subtotal = new BigDecimal(0);
        for (InvoicePosition pos : getPositions()) {
            subtotal = subtotal.add(pos.getSubtotal());
        }
        // ROUND_FLOOR rounds toward negative infinity, so a sum of 3.009 gives 3.00 and -3.001
        // gives -3.01.
        return subtotal.setScale(2, BigDecimal.ROUND_FLOOR);
    }

    public BigDecimal getTotal() {
        BigDecimal total = new BigDecimal(0);
        for (InvoicePosition pos : getPositions()) {
            total = total.add(pos.getTotal());
        }
        // The floored total feeds the checksum, so changing this rounding changes every recomputed
        // checksum.
        return total.setScale(2, BigDecimal.ROUND_FLOOR);
    }

    public BigDecimal getTax() {
        BigDecimal tax = new BigDecimal(0);
        for (InvoicePosition pos : getPositions()) {
            tax = tax.add(pos.getTax());
        }
        // Tax alone rounds half-up, so 1.005 becomes 1.01 where the floored amounts would give
        // 1.00.
        return tax.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Groups the unscaled tax by tax ident; for example, lines A 0.50, A 0.25 and B 1.00 give
     * A=0.75 and B=1.00. Hashtable rejects null keys, so a position with a null tax ident throws
     * NullPointerException.
     */
    public Dictionary<String, BigDecimal> getTaxSums() {
        Hashtable<String, BigDecimal> taxes = new Hashtable<>();
        for (InvoicePosition pos : getPositions()) {
            BigDecimal tax = taxes.get(pos.getTaxIdent());
            if (tax == null) {
                tax = new BigDecimal(0);
            }
            tax = tax.add(pos.getTax());
            taxes.put(pos.getTaxIdent(), tax);
        }
        return taxes;
    }

    public BigDecimal getDiscount() {
        BigDecimal discount = new BigDecimal(0);
        for (InvoicePosition pos : getPositions()) {
            discount = discount.add(pos.getDiscount());
        }
        // ROUND_DOWN truncates toward zero, so -1.239 gives -1.23, while the floored subtotal and
        // total would give -1.24.
        return discount.setScale(2, BigDecimal.ROUND_DOWN);
    }

    public BigDecimal getCostPrice() {
        BigDecimal costPrice = new BigDecimal(0);
        for (InvoicePosition pos : getPositions()) {
            costPrice = costPrice.add(pos.getCostPrice());
        }
        return costPrice.setScale(2, BigDecimal.ROUND_DOWN);
    }

    public int getCheckoutType() {
        return checkoutType;
    }

    public void setCheckoutType(int checkoutType) {
        this.checkoutType = checkoutType;
    }

    public int getCheckoutStatus() {
        return checkoutStatus;
    }

    public void setCheckoutStatus(int checkoutStatus) {
        this.checkoutStatus = checkoutStatus;
    }

    public BigDecimal getGivenCash() {
        return givenCash;
    }

    public void setGivenCash(BigDecimal givenCash) {
        this.givenCash = givenCash;
    }

    public BigDecimal getReturnedCash() {
        return returnedCash;
    }

    public void setReturnedCash(BigDecimal returnedCash) {
        this.returnedCash = returnedCash;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public String getPersistedChecksumHash() {
        return persistedChecksumHash;
    }

    public void setPersistedChecksumHash(String persistedChecksumHash) {
        this.persistedChecksumHash = persistedChecksumHash;
    }

    public boolean wasManipulated() {
        // Becomes true when the number, date, total or position count has changed since the hash
        // was stored, or when no hash was stored.
        return !Checksum.calcChecksum(this).equals(getPersistedChecksumHash());
    }
}
