// Stands in for the app store's in-app billing service, which is not rebuilt here.
// It answers unpaid: nothing is bought unless a test sets StoreClient.paid to true.
package standin.billing;

import java.util.HashSet;
import java.util.Set;

public class StoreClient {
	/** Only tests set this; while false every purchase is declined. */
	public static boolean paid = false;

	private static final Set<String> purchased = new HashSet<String>();

	/** Buys the item; true only when the purchase was paid. */
	public static boolean purchase(String sku) {
		if (paid) {
			purchased.add(sku);
		}
		return paid;
	}

	/** True when the item was bought and paid before. */
	public static boolean isPurchased(String sku) {
		return paid && purchased.contains(sku);
	}
}
