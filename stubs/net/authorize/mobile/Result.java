// Stand-in for net.authorize.mobile.Result (Authorize.Net SDK): the answer to a mobile transaction.
package net.authorize.mobile;

public class Result {

	private final boolean mResponseOk;

	public Result(boolean responseOk) {
		mResponseOk = responseOk;
	}

	public boolean isResponseOk() {
		return mResponseOk;
	}
}
