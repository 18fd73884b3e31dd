// Stand-in for net.authorize.data.creditcard.CreditCard (Authorize.Net SDK): the card to charge.
package net.authorize.data.creditcard;

/**
 * Setters store the card strings as given; Merchant never reads them.
 */
public class CreditCard {

	private String mNumber;
	private String mExpirationMonth;
	private String mExpirationYear;
	private String mCardCode;

	public static CreditCard createCreditCard() {
		return new CreditCard();
	}

	public void setCreditCardNumber(String number) {
		mNumber = number;
	}

	public void setExpirationMonth(String month) {
		mExpirationMonth = month;
	}

	public void setExpirationYear(String year) {
		mExpirationYear = year;
	}

	public void setCardCode(String cardCode) {
		mCardCode = cardCode;
	}
}
