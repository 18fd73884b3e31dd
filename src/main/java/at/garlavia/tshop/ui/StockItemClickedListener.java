/*
 * Callback for a tap on a stock grid button, receiving the tapped category or product.
 */
package at.garlavia.tshop.ui;

import at.garlavia.tshop.model.StockItem;

public interface StockItemClickedListener {
    void clicked(StockItem item);
}
