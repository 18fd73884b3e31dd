/*
 * Callback receiving the customer account picked in the selector fragment.
 */
package at.garlavia.tshop.ui;

import at.garlavia.tshop.model.CustomerAccount;

public interface CustomerAccountSelectedListener {
	public void selected(CustomerAccount ca);
}
