/*
 * One sold line of a cart: item id, unit price, quantity sold and item type.
 */
package DataClass;

public class SoldItem {

    public int item_id, qty_sold, item_type;
    public double item_price;

    /**
     * Price comes before quantity, matching the column order that getCartSoldItems selects.
     */
    public SoldItem(int item_id, double item_price, int qty_sold, int item_type) {
        this.item_id = item_id;
        this.item_price = item_price;
        this.qty_sold = qty_sold;
        this.item_type = item_type;
    }
}
