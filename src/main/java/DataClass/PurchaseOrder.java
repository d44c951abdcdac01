/*
 * Holds one purchase order. id is not a constructor parameter, so it stays zero unless set
 * afterwards, as getPOs does when listing.
 */
package DataClass;

public class PurchaseOrder {

    public int id, client_id, user_id, by_prescription, store_id;
    /**
     * total is a float, while cart totals are doubles.
     */
    public float total;
    public String time, client_name, user_name, comment;

    public PurchaseOrder(String time, float total, int client_id, String client_name, int user_id, String user_name,
            String comment, int by_prescription, int store_id) {
        this.time = time;
        this.total = total;
        this.client_id = client_id;
        this.client_name = client_name;
        this.user_id = user_id;
        this.user_name = user_name;
        this.comment = comment;
        this.by_prescription = by_prescription;
        this.store_id = store_id;
    }
}
