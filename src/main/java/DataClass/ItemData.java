/*
 * Mutable holder for a stock item. Its id and desc are also used for client company and insurer
 * lists, and curQty and sellingPrice for purchase-order lines.
 */
package DataClass;

public class ItemData {

    public int id, curQty, inStock, minQty, inBox, itemType, type_, storeID, mvtID, deductableQty;
    public double costPrice, sellingPrice, boxPrice, rev;
    public String barcode, ref, desc, category, supplier, expiryDate, serverImgName;
    public boolean hasVat, canExpire;

    public ItemData() {
    }

    public ItemData(int id, int curQty) {
        this.id = id;
        this.curQty = curQty;
    }

    /**
     * Delegates id and quantity to the two-argument constructor, then sets the price.
     */
    public ItemData(int id, int curQty, double sellingPrice) {
        this(id, curQty);
        this.sellingPrice = sellingPrice;
    }
}
