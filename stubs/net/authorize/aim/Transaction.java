// Stand-in for net.authorize.aim.Transaction (Authorize.Net SDK): a card charge to post.
package net.authorize.aim;

import java.math.BigDecimal;

import net.authorize.TransactionType;
import net.authorize.data.Order;
import net.authorize.data.creditcard.CreditCard;

/**
 * Only stores type, amount, card and order; Merchant.postTransaction ignores them.
 */
public class Transaction {

	private final TransactionType mType;
	private final BigDecimal mAmount;
	private CreditCard mCreditCard;
	private Order mOrder;

	public Transaction(TransactionType type, BigDecimal amount) {
		mType = type;
		mAmount = amount;
	}

	public void setCreditCard(CreditCard creditCard) {
		mCreditCard = creditCard;
	}

	public void setOrder(Order order) {
		mOrder = order;
	}
}
