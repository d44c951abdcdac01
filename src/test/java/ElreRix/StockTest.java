/*
 * Exercises the database layer's stock features against a test database from DbTest, whose helpers
 * (newID, item, sql, cart and the db field) do the setup, with two local helpers added. Each test
 * makes fresh store, warehouse or company ids and builds items and lots inside them. A lot is a
 * stock_movement row plus an items_moved row tied to the movement's id. The tests then check
 * lookups, editing, filtered and cached searches, low and expiring stock reports, totals, count
 * reconciliation, warehouse stock, categories and lot deduction.
 */
package ElreRix;

import static org.junit.jupiter.api.Assertions.*;

import DataClass.ItemData;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Every test builds its own data under new ids, so counts such as "2 items updated" assume the
 * store holds only what that test created.
 */
class StockTest extends DbTest {

    // a lot of an item: a stock movement of the given source with the quantity still deductible
    int lot(int itemID, int source, int qty, double cost, double sell, String expiry) throws Exception {
        sql("INSERT INTO stock_movement(mvt_source) VALUES(?)", source);
        // The new movement's id is read back before the items_moved insert so the lot row points
        // at it; tests compare lot mvtID values with this return value.
        int mvt = db.getLastID_from_no_src("stock_movement", "mvt_id");
        sql("INSERT INTO items_moved(mvt_id, item_id, qty_deductible, item_cost_price, item_sell_price, expiry_date) VALUES(?,?,?,?,?,?)", mvt, itemID, qty, cost, sell, expiry);
        return mvt;
    }

    List<Integer> ids(List<ItemData> items) {
        // Keeps the list's order, so the ordering assertions below compare ids directly.
        return items.stream().map(i -> i.id).toList();
    }

    @Test
    void itemsAreAddedFoundEditedAndDeleted() {
        int store = newID();
        int id = item(store, "5601", "Milk", 40, 60, 12, 0);

        ItemData found = db.getStockItemByBarcode(store, "5601");
        assertEquals(id, found.id);
        assertEquals(12, found.inStock);
        assertEquals(60, found.sellingPrice);
        found.desc = "Whole milk";
        found.sellingPrice = 65;
        found.minQty = 3;
        // updateItem returns the number of changed rows, so 1 confirms the edited item was found
        // by its id.
        assertEquals(1, db.updateItem(found));
        ItemData byID = db.getStockItemByID(id);
        assertEquals("Whole milk", byID.desc);
        assertEquals(3, byID.minQty);

        item(store, "5602", "Bread", 5, 8, 1, 0);
        // Both items of this store are updated, Milk and Bread, hence 2.
        assertEquals(2, db.updateVatAllItems(true, store));
        assertTrue(db.getStockItemByID(id).hasVat);

        assertEquals(12, db.existInStore(store, "5601", "").curQty);
        // A barcode that matches nothing still yields an item, with id 0, rather than null.
        assertEquals(0, db.existInStore(store, "none", "").id);
        assertTrue(db.existSuchItemInSource("stock_items", "item_id", id, "item_barcode", "5601"));
        // The id and barcode must match the same row: Milk's id with Bread's barcode gives false.
        assertFalse(db.existSuchItemInSource("stock_items", "item_id", id, "item_barcode", "5602"));
        assertEquals(12, db.inStock(id));
        assertEquals(12, db.getQty(id));

        assertEquals(2, db.deleteAllItems(store));
        assertEquals(0, db.getQty(id));
    }

    @Test
    void stockListsFilterLimitAndValueItems() throws Exception {
        int store = newID();
        int goods = item(store, "100", "Rice", 40, 50, 4, 0);
        int service = item(store, "200", "Delivery", 0, 30, 0, 1);
        lot(goods, 1, 3, 41, 55, "2030-01-01");
        lot(goods, 1, 2, 42, 56, "2031-01-01");

        // Type 0 returns only the goods item, type 1 only the service created with a last argument
        // of 1, and type 2 both.
        assertEquals(List.of(goods), ids(db.getStockItems(store, 0, 0, 0, false, 0)));
        assertEquals(List.of(service), ids(db.getStockItems(store, 1, 0, 0, false, 0)));
        assertEquals(2, db.getStockItems(store, 2, 0, 0, false, 0).size());
        // The extra pair 1, 1 cuts the two-item list down to one.
        assertEquals(1, db.getStockItems(store, 2, 1, 1, false, 0).size());
        // With the last flag set, rev is sell price times stock: 50 * 4 = 200.
        assertEquals(200, db.getStockItems(store, 0, 0, 0, false, 1).get(0).rev);

        // In lots mode the quantity is the lots' sum, 3 + 2 = 5, and the prices are those of the
        // earliest-expiring lot (41 and 55). rev sums each lot at its own price: 165 + 112 = 277.
        ItemData byLots = db.getStockItems(store, 0, 0, 0, true, 1).get(0);
        assertEquals(5, byLots.curQty);
        assertEquals(41, byLots.costPrice);
        assertEquals(55, byLots.sellingPrice);
        assertEquals(3 * 55 + 2 * 56, byLots.rev);
    }

    @Test
    void searchRanksExactBarcodeFirstAndIsCachedUntilCleared() {
        int store = newID();
        int exact = item(store, "77", "Zebra soap", 1, 2, 1, 0);
        int partial = item(store, "770", "Apple soap", 1, 2, 1, 0);
        ItemData first = db.getStockItemByID(partial);
        first.category = "A";
        db.updateItem(first);

        assertEquals(List.of(exact, partial), ids(db.getStockItems_search(store, 2, 0, 0, "77", false, 0)));
        // Sorted because this search checks only which items match, not their order.
        assertEquals(List.of(exact, partial), ids(db.getStockItems_search(store, 2, 0, 0, "soap", true, 0)).stream().sorted().toList());
        assertEquals(2, db.getStockItemsByDesc(store, "soap").size());

        int late = item(store, "771", "Late soap", 1, 2, 1, 0);
        // The earlier "77" search was cached, so an item added afterwards stays hidden until
        // clearCaches runs.
        assertFalse(ids(db.getStockItems_search(store, 2, 0, 0, "77", false, 0)).contains(late));
        db.clearCaches();
        assertTrue(ids(db.getStockItems_search(store, 2, 0, 0, "77", false, 0)).contains(late));
    }

    @Test
    void lowAndExpiringStockAreReportedPlainAndByLots() throws Exception {
        int store = newID();
        int low = item(store, "300", "Oil", 1, 2, 2, 0);
        item(store, "301", "Salt", 1, 2, 9, 0);
        ItemData oil = db.getStockItemByID(low);
        oil.minQty = 5;
        db.updateItem(oil);
        lot(low, 1, 1, 1, 2, LocalDate.now().plusDays(10).toString());
        lot(low, 1, 3, 1, 2, LocalDate.now().plusDays(90).toString());

        // Oil has 2 in stock against a minimum of 5; in lots mode its quantity is the lots' 1 + 3
        // = 4. Salt, at 9, is not listed.
        assertEquals(List.of("2, 300 Oil"), List.of(db.getLowStock(store, false).toArray()));
        assertEquals(List.of("4, 300 Oil"), List.of(db.getLowStock(store, true).toArray()));

        String today = LocalDate.now().toString();
        // Within 30 days only the lot expiring in 10 days counts. A 100-day window also takes in
        // the 90-day lot, giving 2.
        assertEquals(1, db.getExpiringStock(30, today, store, false).size());
        assertTrue(db.getExpiringStock(30, today, store, true).get(0).contains("Qtd: 4"));
        assertEquals(2, db.getExpiringStock(100, today, store, false).size());
    }

    @Test
    void stockTotalsGiveRevenueCostAndProfit() throws Exception {
        int store = newID(), wh = newID(), lots = newID();
        item(store, "1", "A", 5, 8, 10, 0);
        item(store, "2", "B", 2, 3, 4, 0);
        // Array is revenue, cost, profit, item count and units: revenue 10*8 + 4*3 = 92, cost 10*5
        // + 4*2 = 58, profit 34, 2 items, 14 units.
        assertArrayEquals(new Object[]{92.0, 58.0, 34.0, 2, 14}, db.getStockTotals(0, store, false));

        db.insertWHItem("9", "C", "General", 4, 10, 3, false, "", 1, wh, newID());
        // Type 1 totals warehouse stock: 3 units at sell 10 and cost 4 give 30, 12 and 18.
        assertArrayEquals(new Object[]{30.0, 12.0, 18.0, 1, 3}, db.getStockTotals(1, wh, false));

        int lotted = item(lots, "3", "D", 0, 0, 0, 0);
        lot(lotted, 1, 2, 5, 9, "2030-01-01");
        lot(lotted, 1, 1, 6, 10, "2031-01-01");
        lot(item(lots, "4", "E", 0, 0, 0, 0), 1, 4, 20, 30, "2030-01-01");
        item(lots, "5", "Service", 0, 50, 0, 1);
        // From lots: D gives 2*9 + 1*10 = 28 revenue and 2*5 + 1*6 = 16 cost. E gives 4*30 = 120
        // and 4*20 = 80. The service adds nothing to the sums but counts as the third item; units
        // are 2 + 1 + 4 = 7.
        assertArrayEquals(new Object[]{148.0, 96.0, 52.0, 3, 7}, db.getStockTotals(0, lots, true));

        int whLots = newID();
        lot(db.insertWHItem("6", "F", "General", 0, 0, 0, false, "", 1, whLots, 1), 2, 6, 3, 5, "2030-01-01");
        lot(db.insertWHItem("7", "G", "General", 0, 0, 0, false, "", 1, whLots, 1), 2, 2, 7, 12, "2030-01-01");
        // Warehouse lots use movement source 2: F gives 6*5 = 30 and 6*3 = 18, G gives 2*12 = 24
        // and 2*7 = 14, for 54, 32, 22, 2 items and 8 units.
        assertArrayEquals(new Object[]{54.0, 32.0, 22.0, 2, 8}, db.getStockTotals(1, whLots, true));
    }

    @Test
    void countsReconcileStoreAndWarehouseStock() throws Exception {
        int store = newID(), wh = newID();
        int a = item(store, "10", "A", 1, 2, 5, 0);
        int b = item(store, "11", "B", 1, 2, 5, 0);
        db.insertWHItem("12", "C", "General", 1, 2, 5, false, "", 1, wh, 1);

        // Going by the assertions below, the second constructor argument is the counted quantity
        // and the third the selling price; a count of 0 empties B and sets its price to 4.
        ItemData countA = new ItemData(0, 7, 3), countB = new ItemData(0, 0, 4), countC = new ItemData(0, 9, 5);
        countA.barcode = "10";
        countB.barcode = "11";
        countC.barcode = "12";
        assertTrue(db.reconcileStockInStore(List.of(countA, countB), store));
        assertEquals(7, db.getQty(a));
        assertEquals(0, db.getQty(b));
        assertEquals(4, db.getStockItemByID(b).sellingPrice);

        assertTrue(db.reconcileWHStockInStore(List.of(countC), wh));
        assertEquals(List.of(9), sql("SELECT quantity FROM warehouse_stock WHERE warehouse_id=?", wh).stream().map(r -> r[0]).toList());
    }

    @Test
    void warehousesHoldTheirOwnStock() throws Exception {
        int cmp = newID();
        sql("INSERT INTO warehouse(name, address, company_id) VALUES('North', 'Av 1', ?)", cmp);
        // Each row holds the warehouse id at index 0 and its name at index 1.
        Object[] wh = db.getWarhouseIDs(cmp).get(0);
        assertEquals("North", wh[1]);
        int whID = (int) wh[0];

        assertTrue(db.insertWHItem("20", "Flour sack", "General", 1, 2, 5, false, "", 1, whID, cmp) > 0);
        assertEquals("Flour sack", db.getStockItemsByDescWH(whID, "flour").get(0).desc);
        // A company id that does not own the warehouse deletes nothing; the owner's id removes the
        // single item.
        assertEquals(0, db.deleteAllWHItems(newID(), whID));
        assertEquals(1, db.deleteAllWHItems(cmp, whID));
        // An empty search text matches any description, so an empty result means the warehouse has
        // no items left.
        assertTrue(db.getStockItemsByDescWH(whID, "").isEmpty());
    }

    @Test
    void categoriesAreListedByName() {
        int cmp = newID();
        assertEquals(1, db.insertCategory("Drinks", 1, cmp));
        db.insertCategory("Bakery", 2, cmp);
        // Categories come back sorted by name, not in insertion order.
        assertEquals(List.of("Bakery", "Drinks"), db.getCategories(cmp));
    }

    @Test
    void soldQuantitiesLeaveTheFirstExpiringLotsFirst() throws Exception {
        int id = item(newID(), "40", "Pills", 1, 2, 0, 0);
        int late = lot(id, 1, 5, 1, 2, "2031-01-01");
        int early = lot(id, 1, 5, 1, 2, "2030-01-01");
        int warehouse = lot(id, 2, 5, 1, 2, "2029-01-01");
        int last = lot(id, 1, 5, 1, 2, "2032-01-01");

        // Selling 7 units from source 1 empties the 2030 lot (5 units) and then takes 2 from the
        // 2031 lot, leaving 3. The 2029 lot is untouched despite expiring first, because it
        // belongs to source 2. Emptied lots drop out of the list.
        db.deduct_soldItems_inLotes(cart(new Object[]{id, "40", "Pills", 2.0, 7, 14.0, 0}), 1, 1);
        List<ItemData> lots = db.getItemLoteData(id, 1);
        assertEquals(List.of(late, last), lots.stream().map(l -> l.mvtID).toList());
        assertEquals(3, lots.get(0).deductableQty);
        assertEquals(5, db.getItemLoteData(id, 2).get(0).deductableQty);

        // Afterwards the source-1 list holds only the 2031 lot, and the source-2 lot is still
        // reported.
        db.deduct_itemFrom_lote_inMvt(id, 6, 0, late, 1);
        assertEquals(List.of(late), db.getItemLoteData(id, 1).stream().map(l -> l.mvtID).toList());
        assertEquals(List.of(), db.getItemLoteData(id, late, 1));
        assertEquals(warehouse, db.getItemLoteData(id, 2).get(0).mvtID);
        // late was inserted before early, so ordering by mvt_id gives late's remaining 3 first,
        // then early's 0.
        assertEquals(List.of(3, 0), sql("SELECT qty_deductible FROM items_moved WHERE mvt_id IN (?,?) ORDER BY mvt_id", late, early).stream().map(r -> r[0]).toList());
    }
}
