// Stand-in for com.google.android.gms.auth.GoogleAuthUtil (Google Play services auth): a sign-in
// service that hands a token derived from the chosen account's name.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

	private GoogleAuthUtil() {
	}

	/** Returns "token-" followed by the account name. */
	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		if (accountName == null || accountName.length() == 0) {
			throw new GoogleAuthException("No account chosen");
		}
		return "token-" + accountName;
	}

	/** Tokens are not cached here, so there is nothing to clear. */
	public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
	}
}
