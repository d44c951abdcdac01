/*
 * Tests the sale path: document numbering, cart and payment records, sold items with server and
 * local stock deduction, and delivery notes. It also tests resending offline sales, purchase
 * orders, vendor shifts and generic table lookups. localRows runs raw SQL on the local SQLite
 * file. serverDown runs a call while db.url points at a closed port, so Connector fails and the
 * offline branches run.
 */
package ElreRix;

import static org.junit.jupiter.api.Assertions.*;

import DataClass.CartData;
import DataClass.ItemData;
import DataClass.PurchaseOrder;
import DataClass.UserData;

import java.awt.Frame;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import utilities.LoadingFrame;

class SalesTest extends DbTest {

    /**
     * Building it creates the local tables in the file that DbTest deleted.
     */
    final ServerLessDBFunctions local = new ServerLessDBFunctions();

    /**
     * Returns the first column of every row, or null for statements without a result set, such as
     * inserts.
     */
    static List<Object> localRows(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + System.getProperty("localdb.path"));
                Statement s = c.createStatement()) {
            if (!s.execute(sql)) {
                return null;
            }
            ResultSet r = s.getResultSet();
            List<Object> values = new ArrayList<>();
            while (r.next()) {
                values.add(r.getObject(1));
            }
            return values;
        }
    }

    /**
     * Points db.url at a port nothing listens on, and restores the old URL in finally even if the
     * call throws; Connector reads the property on every connect.
     */
    static <T> T serverDown(Supplier<T> call) {
        String url = System.getProperty("db.url");
        System.setProperty("db.url", "jdbc:mariadb://127.0.0.1:1/shop_pos");
        try {
            return call.get();
        } finally {
            System.setProperty("db.url", url);
        }
    }

    @Test
    void aSaleNumbersTheDocumentRecordsTheCartAndDeductsStock() throws Exception {
        int store = newID();
        int goods = item(store, "1", "Rice", 40, 50, 10, 0);
        int service = item(store, "2", "Delivery", 0, 30, 0, 1);
        // Seeds a local stock count so the local deduction can be checked as well.
        localRows("INSERT INTO lc_stock_items VALUES(" + goods + ", 10, " + store + ")");
        String[] docTypes = {"FR", "FT"};

        // The first type 0 document of a new store is number 1, and the display string joins the
        // year, the first prefix and the number.
        String[] number = db.getNewID_Int_and_String(store, 0, "2026-12-17 10:00:00", docTypes);
        assertArrayEquals(new String[]{"1", "2026FR/1"}, number);
        CartData c = new CartData();
        c.cart_saleDate = "2026-12-17 10:00:00";
        c.cart_receipt = number[1];
        c.receipt_id_integer = 1;
        c.store_id = store;
        int cartID = db.insertCart(c);
        assertTrue(cartID > 0);
        // Numbering counts per doc type: type 0 moves to 2 after one stored cart, while type 1
        // starts at 1 with the second prefix.
        assertArrayEquals(new String[]{"2", "2026FR/2"}, db.getNewID_Int_and_String(store, 0, "2026-12-17 10:05:00", docTypes));
        assertArrayEquals(new String[]{"1", "2026FT/1"}, db.getNewID_Int_and_String(store, 1, "2026-12-17 10:05:00", docTypes));

        // Payment amounts go in five slots; the call returns 1.
        assertEquals(1, db.insertCartPayMethods(cartID, new double[]{50, 60, 0, 0, 0}));
        // With the server down, nothing is registered and false comes back; the quantities checked
        // below show that no deduction happened then.
        assertFalse(serverDown(() -> db.register_soldItems(cart(new Object[]{goods, "1", "Rice", 50.0, 2, 100.0, 0}), cartID, store, local)));
        // Goods go from 10 to 8, both on the server and locally; the service row has type 1 and
        // stays at 0.
        assertTrue(db.register_soldItems(cart(new Object[]{goods, "1", "Rice", 50.0, 2, 100.0, 0}, new Object[]{service, "2", "Delivery", 30.0, 1, 30.0, 1}), cartID, store, local));
        assertEquals(2, sql("SELECT * FROM sold_items WHERE cart_id=?", cartID).size());
        assertEquals(8, db.getQty(goods));
        assertEquals(0, db.getQty(service));
        assertEquals(List.of(8), localRows("SELECT item_quantity FROM lc_stock_items WHERE item_id=" + goods));
        // A delivery note for the cart returns 1.
        assertEquals(1, db.insertDeliveryNote(cartID, "2026-12-17 10:01:00"));
    }

    @Test
    void offlineSalesReachTheServerWithTheirOwnItems() throws Exception {
        int store = newID();
        // With no local carts there is nothing to send, which is reported as false.
        assertFalse(db.sendLocalSalesToServer(local, new Language(), store));

        int a = item(store, "1", "A", 1, 5, 20, 0), b = item(store, "2", "B", 1, 7, 20, 0);
        for (int localCart = 1; localCart <= 2; localCart++) {
            // Two local carts: item A sold in a quantity equal to the cart number, and item B sold
            // once in each.
            localRows("INSERT INTO lc_cart(cart_saleDate, cart_receipt, store_id) VALUES('2026-12-17 09:00:00', 'R" + localCart + "', " + store + ")");
            int id = (int) localRows("SELECT max(cart_id) FROM lc_cart").get(0);
            localRows("INSERT INTO lc_sold_items VALUES(" + a + ", 5, " + localCart + ", " + id + ", 0), (" + b + ", 7, 1, " + id + ", 0)");
        }

        // With the server down, the local carts stay in place.
        assertFalse(serverDown(() -> db.sendLocalSalesToServer(local, new Language(), store)));
        assertEquals(List.of(2), localRows("SELECT count(*) FROM lc_cart"));
        assertTrue(db.sendLocalSalesToServer(local, new Language(), store));
        // Sending displays a LoadingFrame.
        assertTrue(Arrays.stream(Frame.getFrames()).anyMatch(f -> f instanceof LoadingFrame));
        List<Object[]> carts = sql("SELECT cart_id, cart_receipt FROM cart WHERE store_id=? ORDER BY cart_id", store);
        // Carts arrive in local id order with their receipts, and each keeps its own two items.
        assertEquals(List.of("R1", "R2"), carts.stream().map(r -> r[1]).toList());
        for (Object[] cart : carts) {
            assertEquals(2, sql("SELECT * FROM sold_items WHERE cart_id=?", cart[0]).size());
        }
        // A sells 1 plus 2 from 20, leaving 17; B sells 1 twice, leaving 18.
        assertEquals(17, db.getQty(a));
        assertEquals(18, db.getQty(b));
        // After a successful send, both local cart tables are empty.
        assertEquals(List.of(0), localRows("SELECT count(*) FROM lc_cart"));
        assertEquals(List.of(0), localRows("SELECT count(*) FROM lc_sold_items"));
    }

    @Test
    void purchaseOrdersAreListedSearchedAndMoved() throws Exception {
        int store = newID();
        UserData u = new UserData();
        u.email = "po@x.com";
        u.name = "Maria";
        int userID = db.createUser(u);
        // Client id 0 and null names; listing must fill user_name from the user row.
        PurchaseOrder po = new PurchaseOrder("2026-12-10 12:00:00", 90f, 0, null, userID, null, "urgent", 1, store);
        int poID = db.insertPO(po);
        // Two lines for the same item id 11 are both kept.
        db.register_poItems(cart(new Object[]{11, "", "", 20.0, 3, 60.0, 0}, new Object[]{11, "", "", 30.0, 1, 30.0, 0}), poID);

        // The second argument is the order state, and the date range covers whole days, so an
        // order on the range's single day is listed.
        PurchaseOrder listed = db.getPOs(store, 0, "2026-12-10", "2026-12-10").get(0);
        assertEquals(poID, listed.id);
        assertEquals("Maria", listed.user_name);
        assertEquals("2026-12-10 12:00:00", listed.time);
        assertTrue(db.getPOs(store, 0, "2026-12-11", "2026-12-31").isEmpty());
        // An extra search term matches part of the user's name.
        assertEquals(1, db.getPOs(store, 0, "2026-12-01", "2026-12-31", "Mar").size());
        assertTrue(db.getPOs(store, 0, "2026-12-01", "2026-12-31", "nobody").isEmpty());

        List<ItemData> items = db.getPOItems(poID);
        // Items come back in insert order, with quantity in curQty and price in sellingPrice.
        assertEquals(List.of(3, 1), items.stream().map(i -> i.curQty).toList());
        assertEquals(20.0, items.get(0).sellingPrice);

        // Moving the order to state 1 removes it from the state 0 list.
        assertTrue(db.updatePOstate(poID, 1));
        assertTrue(db.getPOs(store, 0, "2026-12-01", "2026-12-31").isEmpty());
        assertEquals(1, db.getPOs(store, 1, "2026-12-01", "2026-12-31").size());
        assertTrue(db.updatePOcartID(poID, 55));
        // An unknown id updates nothing and returns false.
        assertFalse(db.updatePOcartID(-1, 55));
    }

    @Test
    void shiftsOpenAndClose() {
        int vendor = newID();
        int shift = db.openShift(vendor, 1, "2026-12-17 08:00");
        // The array holds id, start and end; an open shift has an empty end.
        assertArrayEquals(new Object[]{shift, "2026-12-17 08:00", ""}, db.getLastShiftData(vendor));
        assertTrue(db.closeShift(shift, "2026-12-17 17:00"));
        assertEquals("2026-12-17 17:00", db.getLastShiftData(vendor)[2]);
        // A vendor with no shift gets null.
        assertNull(db.getLastShiftData(newID()));
    }

    @Test
    void genericLookUps() {
        int vendor = newID();
        // The start values are arbitrary strings; only the insert order matters here.
        int first = db.openShift(vendor, 1, "a"), second = db.openShift(vendor, 1, "b");
        assertEquals(second, db.getLastID_from_no_src("vendor_shift", "shift_id"));
        assertEquals(second, db.getLastID_fromTableCol_WhereControlCol_EqualValue("vendor_shift", "shift_id", "vendor_id", vendor));
        // Returns -1 when no row matches.
        assertEquals(-1, db.getLastID_fromTableCol_WhereControlCol_EqualValue("vendor_shift", "shift_id", "vendor_id", newID()));
        // After the newer shift is deleted, the lookup falls back to the first one.
        assertEquals(1, db.deleteById_From("vendor_shift", "shift_id", second));
        assertEquals(first, db.getLastID_fromTableCol_WhereControlCol_EqualValue("vendor_shift", "shift_id", "vendor_id", vendor));
        assertTrue(db.getSingleColFrom("vendor_shift", "shift_start").contains("a"));
        // Year and month can be passed as separate strings; February of a leap year gives 29.
        assertEquals(29, db.getlastDay_ofMonth("2028", "02"));
        // A single date string also works, with year and month read from it.
        assertEquals(31, db.getlastDay_ofMonth("2027-12-05"));
    }
}
