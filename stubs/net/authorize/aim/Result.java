// Stand-in for net.authorize.aim.Result (Authorize.Net SDK): the answer to a card charge.
package net.authorize.aim;

public class Result {

	private final boolean mApproved;

	public Result(boolean approved) {
		mApproved = approved;
	}

	public boolean isApproved() {
		return mApproved;
	}
}
