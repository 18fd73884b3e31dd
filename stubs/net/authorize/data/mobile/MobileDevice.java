// Stand-in for net.authorize.data.mobile.MobileDevice (Authorize.Net SDK): the device to register.
package net.authorize.data.mobile;

/**
 * Keeps id, description and phone number, unread by Merchant.
 */
public class MobileDevice {

	private final String mId;
	private final String mDescription;
	private final String mPhoneNumber;

	private MobileDevice(String id, String description, String phoneNumber) {
		mId = id;
		mDescription = description;
		mPhoneNumber = phoneNumber;
	}

	public static MobileDevice createMobileDevice(String id, String description, String phoneNumber) {
		return new MobileDevice(id, description, phoneNumber);
	}
}
