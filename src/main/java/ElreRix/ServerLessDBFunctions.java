/*
 * Keeps sales made while the server cannot be reached in a local SQLite file: carts, their sold
 * items and per-store stock counts. The constructor creates the three tables if absent. Each
 * method opens its own connection through getConnection, and each catches its errors and prints
 * them, so reads return the rows gathered so far, possibly an empty list. Carts are read per store
 * in id order, their items are fetched by cart id, and clearTable removes one cart's rows from a
 * named table.
 */
package ElreRix;

import DataClass.CartData;
import DataClass.SoldItem;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableModel;

public class ServerLessDBFunctions {

    /**
     * The file comes from localdb.path, defaulting to local.db in the working directory, and is
     * fixed when the object is built.
     */
    private final String url = "jdbc:sqlite:" + System.getProperty("localdb.path", "local.db");

    public ServerLessDBFunctions() {
        // lc_stock_items has no key, so several rows for one item and store would all be changed
        // by one deduction.
        String[] tables = {
            "CREATE TABLE IF NOT EXISTS lc_cart(cart_id INTEGER PRIMARY KEY AUTOINCREMENT, cart_saleDate TEXT, cart_receipt TEXT, cart_totalPrice REAL, cart_payment_method INTEGER, vendor_id INTEGER, receipt_id_integer INTEGER, cart_discount REAL, client_id INTEGER, cart_totalPaid REAL, cart_vat REAL, doc_type INTEGER, cache_machine_id INTEGER, vendor_shift_id INTEGER, cart_status INTEGER, store_id INTEGER, cart_vat_percent REAL, prescrita INTEGER, comment TEXT)",
            "CREATE TABLE IF NOT EXISTS lc_sold_items(item_id INTEGER, item_price REAL, qty_sold INTEGER, cart_id INTEGER, item_type INTEGER)",
            "CREATE TABLE IF NOT EXISTS lc_stock_items(item_id INTEGER, item_quantity INTEGER, store_id INTEGER)"
        };
        // A failure here is only printed; later calls on a missing table then fail inside their
        // own handlers.
        try (Connection conn = getConnection();
                Statement stat = conn.createStatement()) {
            for (String sql : tables) {
                stat.executeUpdate(sql);
            }
        } catch (SQLException e) {
            System.err.println("Create local tables error: " + e);
        }
    }

    private Connection getConnection() throws SQLException {
        // A new connection per call; the SQLite driver creates the file if it is absent.
        return DriverManager.getConnection(url);
    }

    /**
     * Expects the cart table model layout: item id in column 0, quantity in column 4 and item type
     * in column 6, each a boxed Integer.
     */
    public void deduct_soldItems(DefaultTableModel cartList, int storeID) {
        String sql = "UPDATE lc_stock_items SET item_quantity = item_quantity - ? WHERE item_id=? AND store_id=?";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            // Each row is a separate update under JDBC's default auto-commit, so a failure midway
            // keeps the rows already deducted.
            for (int row = 0; row < cartList.getRowCount(); row++) {
                // Only type 0 rows are deducted; the service line (type 1) in the sales test keeps
                // no count. Example: 10 in stock and 2 sold leaves 8.
                if ((int) cartList.getValueAt(row, 6) == 0) {
                    stat.setInt(1, (int) cartList.getValueAt(row, 4));
                    stat.setInt(2, (int) cartList.getValueAt(row, 0));
                    stat.setInt(3, storeID);
                    stat.executeUpdate();
                }
            }
        } catch (Exception e) {
            System.err.println("Deduct local sold items error: " + e);
        }
    }

    public List<CartData> getLocalCarts(int storeID) {
        List<CartData> list = new ArrayList<>();
        // Oldest first, so carts can be handled in the order they were sold.
        String sql = "SELECT * FROM lc_cart WHERE store_id=? ORDER BY cart_id ASC";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setInt(1, storeID);
            try (ResultSet r = stat.executeQuery()) {
                while (r.next()) {
                    CartData c = new CartData();
                    c.cart_id = r.getInt("cart_id");
                    c.cart_saleDate = r.getString("cart_saleDate");
                    c.cart_receipt = r.getString("cart_receipt");
                    c.cart_totalPrice = r.getDouble("cart_totalPrice");
                    c.cart_payment_method = r.getInt("cart_payment_method");
                    c.vendor_id = r.getInt("vendor_id");
                    c.receipt_id_integer = r.getInt("receipt_id_integer");
                    c.cart_discount = r.getDouble("cart_discount");
                    c.client_id = r.getInt("client_id");
                    c.cart_totalPaid = r.getDouble("cart_totalPaid");
                    c.cart_vat = r.getDouble("cart_vat");
                    c.doc_type = r.getInt("doc_type");
                    c.cache_machine_id = r.getInt("cache_machine_id");
                    c.vendor_shift_id = r.getInt("vendor_shift_id");
                    c.cart_status = r.getInt("cart_status");
                    c.store_id = r.getInt("store_id");
                    c.cart_vat_percent = r.getDouble("cart_vat_percent");
                    // prescrita is stored as INTEGER; getBoolean reads any nonzero value as true.
                    c.prescrita = r.getBoolean("prescrita");
                    c.comment = r.getString("comment");
                    list.add(c);
                }
            }
        } catch (SQLException e) {
            System.err.println("Get local carts error: " + e);
        }
        return list;
    }

    public List<SoldItem> getCartSoldItems(int cartID) {
        List<SoldItem> list = new ArrayList<>();
        // Not filtered by store; local cart ids are unique because of AUTOINCREMENT.
        String sql = "SELECT item_id, item_price, qty_sold, item_type FROM lc_sold_items WHERE cart_id=?";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setInt(1, cartID);
            try (ResultSet r = stat.executeQuery()) {
                while (r.next()) {
                    // Reads by position, so the SELECT list order must match the constructor's
                    // order: id, price, qty, type.
                    list.add(new SoldItem(r.getInt(1), r.getDouble(2), r.getInt(3), r.getInt(4)));
                }
            }
        } catch (SQLException e) {
            System.err.println("Get local sold items error: " + e);
        }
        return list;
    }

    public void clearTable(String table, int cartID) {
        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement("DELETE FROM " + table + " WHERE cart_id=?")) {
            stat.setInt(1, cartID);
            stat.executeUpdate();
        } catch (SQLException e) {
            System.err.println("Clear local table error: " + e);
        }
    }
}
