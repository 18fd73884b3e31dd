/*
 * A sellable product with prices, tax, discount, stock quantity, category path and attribute bit
 * flags. It also caches two derived strings. `toString` shows the display text, and `searchString`
 * gives a lowercased text used for searching. Every setter that changes id, title or description
 * recomputes both strings. The getters never return a null price, cost price, stock quantity, tax
 * or discount: each substitutes a zero value.
 */
package at.garlavia.tshop.model;

import java.math.BigDecimal;

public class Product implements StockItem
{
	// attribute bitmasks
	public final static int ATTR_SALE_PRODUCT = 1; // bit 0
	public final static int ATTR_DISCONTINUED_PRODUCT = 2; // bit 1
	public static final int ATTR_BACKORDER_PRODUCT = 4; // bit 2
	public static final int ATTR_PRINT_PRODUCT_DESCR = 8; // bit 3
	public static final int ATTR_GIFTCARD_PRODUCT = 16;

	// maximum product.image length
	public static final int PRODUCT_IMAGE_MAX = 512;

	/**
	 * Reserved ids are the decimal text of `Long.MAX_VALUE` and the value one below it, so they
	 * sort after ordinary numeric ids.
	 */
	public static final String CUSTOM_PRODUCT_ID = Long.toString(Long.MAX_VALUE);
	public static final String ACCOUNT_DEPOSIT_PRODUCT_ID = Long.toString(Long.MAX_VALUE-1);


	private String id, title, descr, imageFileName;
	private BigDecimal price, cost_price;
	private Tax tax = new Tax("-", new BigDecimal(0));
	private BigDecimal stockQty = BigDecimal.ZERO;
	private Discount discount = new Discount("-", new BigDecimal(0));
	private String category="/";
	private int attribute=0;

	/**
	 * These are derived from id, title and descr, and `updateStrings` rebuilds them. Any new
	 * setter for those three fields must call it too.
	 */
	private String displayText="", searchString="";

	public Product() {}
	/**
	 * The copy shares the same `Tax` and `Discount` objects with the source. Price, cost price and
	 * stock quantity arrive already rescaled by their getters, so the copy holds rounded values.
	 */
	public Product(Product p)
	{
		this.id = p.getId();
		this.title = p.getTitle();
		this.descr = p.getDescr();
		this.imageFileName = p.getImageFileName();
		this.price = p.getPrice();
		this.cost_price = p.getCost_price();
		this.tax = p.getTax();
		this.stockQty = p.getStockQty();
		this.discount = p.getDiscount();
		this.category = p.getCategory();
		this.attribute = p.getAttribute();
		updateStrings();
	}
	/**
	 * For example, title "Tea", descr "Green" and id "42" give display text "Tea [ 42 ]" and
	 * search string "teagreen [ 42 ]". A null field is written as the text "null" by string
	 * concatenation.
	 */
	private void updateStrings() {
		this.displayText = getTitle() + " [ " + getId() + " ]";
		this.searchString = (getTitle() + getDescr() + " [ " + getId() + " ]").toLowerCase();
	}


	@Override
	public String toString() {
		return displayText;
	}
	public String searchString() {
		return searchString;
	}

	/**
	 * An id is accepted only if it is non-null, non-blank after trimming, and contains no single
	 * or double quote. So "  " and "A'1" are both rejected, while " 42 " is accepted.
	 */
	public static boolean checkValidProductID(String s)
	{
		boolean valid = false;
		if (s != null) {
			s = s.trim();
			valid = s.length() > 0 && !s.contains("'") && !s.contains("\"");
		}

		return valid;
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
		updateStrings();
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
		updateStrings();
	}
	public String getImageFileName() {
		return imageFileName == null ? "" : imageFileName;
	}
	public void setImageFileName(String imageFileName) {
		this.imageFileName = imageFileName;
	}
	/**
	 * The product must carry every bit of the mask. With attribute 5 (sale plus backorder),
	 * `hasAttribute(ATTR_SALE_PRODUCT)` is true but `hasAttribute(3)` is false, because bit 1 is
	 * not set.
	 */
	public boolean hasAttribute(int attr) {
		return (getAttribute() & attr) == attr;
	}
	public int getAttribute() {
		return attribute;
	}
	public void setAttribute(int attribute) {
		this.attribute = attribute;
	}
	public String getDescr() {
		return descr;
	}
	public void setDescr(String descr) {
		this.descr = descr;
		updateStrings();
	}
	public BigDecimal getPrice() {
		// The price is cut, not rounded, to three decimals: 1.23456 becomes 1.234. A null price
		// reads as 0.
		return price != null ? price.setScale(3, BigDecimal.ROUND_DOWN) : new BigDecimal(0);
	}
	public void setPrice(BigDecimal price)
	{
		this.price = price;
	}

	/**
	 * The getter replaces a null tax with a zero-rate one and keeps it, so later calls return that
	 * same object.
	 */
	public Tax getTax() {
		if(tax == null)
			tax = new Tax("", new BigDecimal(0));
		return tax;
	}
	public void setTax(Tax tax) {
		this.tax = tax;
	}
	public BigDecimal getStockQty() {
		// The quantity is truncated to two decimals: 2.999 reads as 2.99. The field itself keeps
		// full precision, which `incStockQty` and `decStockQty` work on.
		return stockQty != null ? stockQty.setScale(2, BigDecimal.ROUND_DOWN) : new BigDecimal(0);
	}

	public void incStockQty(BigDecimal qty)
	{
		// The guard skips the update when the field is null. The update does not check `qty`, so a
		// null argument throws.
		if (stockQty != null) {
			this.stockQty = stockQty.add(qty);
		}
	}

	public void decStockQty(BigDecimal qty)
	{
		if (stockQty != null) {
			this.stockQty = stockQty.subtract(qty);
		}
	}

	public Discount getDiscount() {
		if(discount == null)
			discount = new Discount("", new BigDecimal(0));
		return discount;
	}
	public void setDiscount(Discount discount) {
		this.discount = discount;
	}
	public BigDecimal getCost_price() {
		// The cost price is truncated to two decimals, while the sale price keeps three.
		return cost_price != null ? cost_price.setScale(2, BigDecimal.ROUND_DOWN) : new BigDecimal(0);
	}
	public void setCost_price(BigDecimal cost_price) {
		this.cost_price = cost_price;
	}

	public void setStockQty(BigDecimal stockQty)
	{
		// Null is stored as zero, so the quantity field stays non-null whenever it is set through
		// here.
		if (stockQty == null)
			this.stockQty = BigDecimal.ZERO;
		else
			this.stockQty = stockQty;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}

}
