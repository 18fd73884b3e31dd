/*
 * A line whose amounts were fixed at sale time. Every amount getter returns the value given to the
 * constructor instead of recomputing it. The product is optional: the title and tax name fall back
 * to the stored title or an empty string, and a blank tax ident is filled from the product's tax.
 */
package at.garlavia.tshop.model;

import java.math.BigDecimal;

public class InvoicePositionFinished implements InvoicePosition {

    private long id;
    private Product p;
    private BigDecimal qty;
    private BigDecimal subtotal;
    private BigDecimal total;
    private BigDecimal tax;
    private BigDecimal discount;
    private BigDecimal cost;
    private String posTitle;
    private int productAttributes;
    private String orderComment;
    private String taxIdent;
    /**
     * Tax comes before discount and cost, while the text arguments come before attr, which is the
     * last argument.
     */
    public InvoicePositionFinished(long id, Product p, BigDecimal qty, BigDecimal subtotal, BigDecimal total, BigDecimal tax, BigDecimal discount, BigDecimal cost, String posTitle, String orderComment, String taxIdent, int attr) {
        this.id = id;
        this.p = p;
        this.qty = qty;
        this.subtotal = subtotal;
        this.total = total;
        this.discount = discount;
        this.tax = tax;
        this.cost = cost;
        this.posTitle = posTitle;
        this.setOrderComment(orderComment);
        // A null or empty taxIdent is replaced by the product tax's ident when there is one;
        // otherwise the given value is kept, even if it is empty.
        if ((taxIdent == null || taxIdent.equals("")) && p != null && p.getTax() != null)
        {
            this.taxIdent = p.getTax().getTaxIdent();
        }
        else
        {
            this.taxIdent = taxIdent;
        }
        this.productAttributes = attr;
    }

    public String getPosTitle() {
        // The live product's title wins over the stored posTitle, so renaming the product changes
        // the title shown on finished lines.
        return getProduct() != null ? getProduct().getTitle() : posTitle;
    }

    public Product getProduct() {
        return p;
    }

    public int getProductAttributes() {
        return productAttributes;
    }

    public BigDecimal getQty() {
        // Only the quantity is truncated when read. The amounts come back at whatever scale they
        // were stored with.
        return qty.setScale(2, BigDecimal.ROUND_DOWN);
    }

    public BigDecimal getSubtotal() {
        return subtotal;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public BigDecimal getTax() {
        return tax;
    }

    @Override
    public String getTaxName() {
        return p != null && p.getTax() != null ? p.getTax().getName() : "";
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public BigDecimal getCostPrice() {
        return cost;
    }

    public long getId() {
        return id;
    }

    @Override
    public String getOrderComment() {
        return orderComment;
    }

    public void setOrderComment(String orderComment) {
        // Null is stored as an empty string, so getOrderComment never returns null.
        if (orderComment != null)
            this.orderComment = orderComment;
        else
            this.orderComment = "";
    }

    @Override
    public String getTaxIdent() {
        return taxIdent;
    }
}
