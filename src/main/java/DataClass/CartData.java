/*
 * Holds one sale (cart) record; its fields match the columns of the local lc_cart table, which
 * getLocalCarts reads field by field.
 */
package DataClass;

public class CartData {

    public int cart_id, cart_payment_method, vendor_id, receipt_id_integer, client_id, doc_type, cache_machine_id, vendor_shift_id, cart_status, store_id;
    public double cart_totalPrice, cart_discount, cart_totalPaid, cart_vat, cart_vat_percent;
    public String cart_saleDate, cart_receipt, comment;
    public boolean prescrita;
}
