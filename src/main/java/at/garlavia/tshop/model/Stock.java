/*
 * Immutable record of one stock entry: an id, a date, the product, a supplier name, a quantity and
 * a cost price. It is set once in the constructor and then only read.
 */
package at.garlavia.tshop.model;

import java.math.BigDecimal;
import java.util.Date;

public class Stock
{
	private long id;
	private Date date;
	private Product product;
	private String supplier;
	private BigDecimal qty;
	private BigDecimal costPrice;

	public Stock(long id, Date date, Product prd, String supplier, BigDecimal qty, BigDecimal costPrice)
	{
		this.id = id;
		this.date = date;
		this.product = prd;
		this.supplier = supplier;
		this.qty = qty;
		this.costPrice = costPrice;
	}

	public long getId()
	{
		return id;
	}

	public Date getDate()
	{
		return date;
	}

	public Product getProduct()
	{
		return product;
	}

	public String getSupplier()
	{
		return supplier;
	}

	public BigDecimal getQty()
	{
		return qty;
	}

	public BigDecimal getCostPrice()
	{
		return costPrice;
	}
}
