// Stand-in for com.stripe.android.model.Card (Stripe Android SDK): card data and its local checks.
package com.stripe.android.model;

import java.util.Calendar;

public class Card {

	private final String number;
	private final Integer expMonth;
	private final Integer expYear;
	private final String cvc;

	public Card(String number, Integer expMonth, Integer expYear, String cvc) {
		this.number = number;
		this.expMonth = expMonth;
		this.expYear = expYear;
		this.cvc = cvc;
	}

	/** True if the number passes the Luhn check, the expiry is not past and the CVC has 3 or 4 digits. */
	public boolean validateCard() {
		return validateNumber() && validateExpiryDate() && cvc != null && cvc.matches("\\d{3,4}");
	}

	private boolean validateNumber() {
		if (number == null) {
			return false;
		}
		String digits = number.replaceAll("[\\s-]", "");
		if (!digits.matches("\\d{12,19}")) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < digits.length(); i++) {
			int d = digits.charAt(digits.length() - 1 - i) - '0';
			if (i % 2 == 1) {
				d *= 2;
				if (d > 9) {
					d -= 9;
				}
			}
			sum += d;
		}
		return sum % 10 == 0;
	}

	/** The card is valid through the end of its expiry month. */
	private boolean validateExpiryDate() {
		if (expMonth == null || expYear == null || expMonth < 1 || expMonth > 12) {
			return false;
		}
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		return expYear > year || (expYear == year && expMonth >= now.get(Calendar.MONTH) + 1);
	}

	public String getNumber() {
		return number;
	}

	public Integer getExpMonth() {
		return expMonth;
	}

	public Integer getExpYear() {
		return expYear;
	}

	public String getCVC() {
		return cvc;
	}
}
