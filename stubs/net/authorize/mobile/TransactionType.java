// Stand-in for net.authorize.mobile.TransactionType (Authorize.Net SDK): kinds of mobile transactions.
package net.authorize.mobile;

public enum TransactionType {
	MOBILE_DEVICE_REGISTRATION,
	MOBILE_DEVICE_LOGIN
}
