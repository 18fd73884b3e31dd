// Stand-in for net.authorize.mobile.Transaction (Authorize.Net SDK): a mobile transaction to post.
package net.authorize.mobile;

import net.authorize.data.mobile.MobileDevice;

public class Transaction {

	private final TransactionType mType;
	private MobileDevice mMobileDevice;

	public Transaction(TransactionType type) {
		mType = type;
	}

	public void setMobileDevice(MobileDevice mobileDevice) {
		mMobileDevice = mobileDevice;
	}
}
