// Stand-in for net.authorize.auth.PasswordAuthentication (Authorize.Net SDK): merchant login data.
package net.authorize.auth;

/**
 * Keeps login, password and device id; Merchant never reads them.
 */
public class PasswordAuthentication {

	private final String mLogin;
	private final String mPassword;
	private final String mDeviceId;

	private PasswordAuthentication(String login, String password, String deviceId) {
		mLogin = login;
		mPassword = password;
		mDeviceId = deviceId;
	}

	public static PasswordAuthentication createMerchantAuthentication(String login, String password, String deviceId) {
		return new PasswordAuthentication(login, password, deviceId);
	}
}
