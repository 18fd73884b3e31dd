// Stand-in for net.authorize.Merchant (Authorize.Net SDK): posts transactions, which are declined
// unless a test sets paid.
package net.authorize;

import net.authorize.auth.PasswordAuthentication;
import net.authorize.mobile.Result;
import net.authorize.mobile.Transaction;
import net.authorize.mobile.TransactionType;

/**
 * Both postTransaction overloads answer from the static paid flag alone, without contacting a
 * gateway as the real SDK does, and ignore the credentials and the transaction contents.
 */
public class Merchant {

	/** Set by tests only: transactions answer ok instead of declined. */
	public static boolean paid = false;

	private final Environment mEnvironment;
	private final PasswordAuthentication mAuthentication;
	private int mDuplicateTxnWindowSeconds;

	private Merchant(Environment environment, PasswordAuthentication authentication) {
		mEnvironment = environment;
		mAuthentication = authentication;
	}

	public static Merchant createMerchant(Environment environment, PasswordAuthentication authentication) {
		return new Merchant(environment, authentication);
	}

	public void setDuplicateTxnWindowSeconds(int seconds) {
		mDuplicateTxnWindowSeconds = seconds;
	}

	public Transaction createMobileTransaction(TransactionType type) {
		return new Transaction(type);
	}

	public Result postTransaction(Transaction transaction) {
		return new Result(paid);
	}

	public net.authorize.aim.Transaction createAIMTransaction(net.authorize.TransactionType type, java.math.BigDecimal amount) {
		return new net.authorize.aim.Transaction(type, amount);
	}

	public net.authorize.aim.Result postTransaction(net.authorize.aim.Transaction transaction) {
		return new net.authorize.aim.Result(paid);
	}
}
