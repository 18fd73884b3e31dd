/*
 * Common view of products and categories, allowing one title comparator to sort both.
 */
package at.garlavia.tshop.model;

public interface StockItem
{
	String getTitle();
	String getId();
}
