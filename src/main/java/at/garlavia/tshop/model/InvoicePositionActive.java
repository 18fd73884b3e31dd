/*
 * Computes a line's amounts live from the product price, the quantity, the selected tax and the
 * selected discount. Tax and discount default to the product's own and can be replaced. usTaxMode
 * chooses the pricing rule. When it is on, tax is added on top of the price before the discount.
 * When it is off, the price already includes tax, and the tax is extracted from the discounted
 * total.
 */
package at.garlavia.tshop.model;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class InvoicePositionActive implements InvoicePosition {
    private long id;
    private Product product;
    private BigDecimal qty;
    private Tax selTax;
    private Discount selDiscount;
    /**
     * Neither this flag nor alreadyOrdered enters any calculation here.
     */
    private boolean selected;
    private boolean usTaxMode;
    private String orderComment = "";
    private boolean alreadyOrdered = false;

    public InvoicePositionActive(Product product, BigDecimal qty, boolean usTaxMode) {
        this.product = product;
        this.qty = qty;
        this.usTaxMode = usTaxMode;
        // A null product leaves selTax and selDiscount null. The amount getters then cannot run,
        // while getPosTitle and getProductAttributes fall back to an empty string and 0.
        if (product != null) {
            selTax = product.getTax();
            selDiscount = product.getDiscount();
        }
    }

    public String getPosTitle() {
        return getProduct() != null ? getProduct().getTitle() : "";
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isAlreadyOrdered() {
        return alreadyOrdered;
    }

    public void setAlreadyOrdered(boolean alreadyOrdered) {
        this.alreadyOrdered = alreadyOrdered;
    }

    public String getOrderComment() {
        return orderComment;
    }

    public void setOrderComment(String orderComment) {
        this.orderComment = orderComment;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public Tax getSelTax() {
        return selTax;
    }

    public String getTaxName() {
        return selTax.getName();
    }

    public Discount getSelDiscount() {
        return selDiscount;
    }

    public void setSelDiscount(Discount selDiscount) {
        this.selDiscount = selDiscount;
    }

    public void setSelTax(Tax selTax) {
        this.selTax = selTax;
    }

    public Product getProduct() {
        return product;
    }

    public BigDecimal getQty() {
        // Only this getter truncates the quantity, and the amount methods use the raw field. With
        // qty 1.239 and price and cost both 10.00, the subtotal is 12.39 but the cost price is
        // 12.30.
        return qty != null ? qty.setScale(2, BigDecimal.ROUND_DOWN) : new BigDecimal(0);
    }

    public BigDecimal getSubtotal() {
        // Both branches compute qty times price, truncated to two places.
        if (usTaxMode) {
            BigDecimal singlePiece = product.getPrice();
            BigDecimal subtotal = qty.multiply(singlePiece);
            return subtotal.setScale(2, BigDecimal.ROUND_DOWN);
        } else {
            return qty.multiply(product.getPrice()).setScale(2, BigDecimal.ROUND_DOWN);
        }
    }

    public BigDecimal getTotal() {
        if (usTaxMode) {
            // Tax from calcTax is added per piece. The discount then applies to the taxed,
            // unrounded subtotal, and only the final total is rounded half-up.
            BigDecimal tax = selTax.calcTax(product.getPrice());
            BigDecimal singlePiece = product.getPrice().add(tax);
            BigDecimal subtotal = qty.multiply(singlePiece);
            BigDecimal discount = selDiscount.calcDiscount(subtotal);
            BigDecimal total = subtotal.subtract(discount);
            return total.setScale(2, BigDecimal.ROUND_HALF_UP);
        } else {
            // The price already includes tax here, and the discount applies to the truncated
            // subtotal. For example, qty 2 at 6.00 with a discount of 1.00 gives 12.00 - 1.00 =
            // 11.00.
            BigDecimal discount = selDiscount.calcDiscount(getSubtotal());
            BigDecimal total = getSubtotal().subtract(discount);
            return total.setScale(2, BigDecimal.ROUND_HALF_UP);
        }
    }

    public BigDecimal getTax() {
        if (usTaxMode) {
            BigDecimal tp = selTax.getPercent();
            BigDecimal d = tp.add(new BigDecimal(1)).multiply(new BigDecimal(100));
            // Backs the tax out of the total. With a percent of 0.20, d is 120, so a total of
            // 12.00 gives 12.00 - 10.00 = 2.00. The result keeps ten decimal places.
            return getTotal().subtract(getTotal().divide(d, 10, RoundingMode.HALF_DOWN).multiply(new BigDecimal(100)));
        } else {
            BigDecimal tp = selTax.getPercent();
            tp = tp.multiply(new BigDecimal(100));
            BigDecimal tpD = tp.add(new BigDecimal(100));
            // With a percent of 0.20, tp is 20 and tpD is 120, so 12.00 / 120 * 20 gives a tax of
            // 2.00, left unscaled.
            return getTotal().divide(tpD, 10, RoundingMode.HALF_DOWN).multiply(tp);
        }
    }

    @Override
    public BigDecimal getDiscount() {
        if (usTaxMode) {
            BigDecimal tax = selTax.calcTax(product.getPrice());
            BigDecimal singlePiece = product.getPrice().add(tax);
            BigDecimal subtotal = qty.multiply(singlePiece);
            BigDecimal discount = selDiscount.calcDiscount(subtotal);
            // The discount is recomputed exactly as getTotal does, but truncated instead of
            // rounded half-up, so the discount and the total can be rounded in different
            // directions.
            return discount.setScale(2, BigDecimal.ROUND_DOWN);
        } else {
            return selDiscount.calcDiscount(getSubtotal()).setScale(2, BigDecimal.ROUND_DOWN);
        }
    }

    public BigDecimal getCostPrice() {
        // Uses the truncated getQty, unlike the other amounts, which use the raw qty.
        return getQty().multiply(product.getCost_price()).setScale(2, BigDecimal.ROUND_DOWN);
    }

    public long getId() {
        return id;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTaxIdent() {
        // Reads through the selected tax, so it needs selTax to be set.
        return this.getSelTax().getTaxIdent();
    }

    @Override
    public int getProductAttributes() {
        return product != null ? product.getAttribute() : 0;
    }
}
