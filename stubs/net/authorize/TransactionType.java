// Stand-in for net.authorize.TransactionType (Authorize.Net SDK): kinds of card transactions.
package net.authorize;

public enum TransactionType {
	AUTH_CAPTURE
}
