/*
 * Holds a named discount rate and its database id. Equality and hash use only the id, so two
 * unstored discounts (both -1) are equal whatever their name or rate.
 */
package at.garlavia.tshop.model;

import java.math.BigDecimal;

/**
 * A discount rate. percent is a fraction: 0.2 means 20 %. The id -1 means the discount is not stored.
 */
public class Discount
{
	private long id = -1;
	private String name;
	private BigDecimal percent;

	public Discount()
	{
	}

	public Discount(String name, BigDecimal percent)
	{
		this.name = name;
		this.percent = percent;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public BigDecimal getPercent()
	{
		return percent;
	}

	public void setPercent(BigDecimal percent)
	{
		this.percent = percent;
	}

	/**
	 * Unrounded; the callers round.
	 */
	public BigDecimal calcDiscount(BigDecimal amount)
	{
		// Scale is the sum of both scales, e.g. 50.00 × 0.2 gives 10.000. A percent never set
		// (no-arg constructor) throws NullPointerException.
		return amount.multiply(percent);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof Discount && ((Discount) o).id == id;
	}

	@Override
	public int hashCode()
	{
		// Folds the 64-bit id into an int, as Long.hashCode does, matching equals.
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public String toString()
	{
		// Returns null when no name was set.
		return name;
	}
}
