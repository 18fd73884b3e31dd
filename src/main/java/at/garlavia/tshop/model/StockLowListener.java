/*
 * Callback receiving the product whose stock has run low.
 */
package at.garlavia.tshop.model;

public interface StockLowListener
{
	void notifyItemStockLow(Product prd);
}
