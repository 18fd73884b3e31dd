package at.garlavia.tshop.bitcoin;

import java.math.BigDecimal;

/**
 * Units of the target currency per unit of the source currency.
 */
public class ExchangeRate {

	private final String from;
	private final String to;
	private final BigDecimal rate;

	public ExchangeRate(String from, String to, BigDecimal rate) {
		this.from = from;
		this.to = to;
		this.rate = rate;
	}

	public BigDecimal getRate() {
		return rate;
	}
}
