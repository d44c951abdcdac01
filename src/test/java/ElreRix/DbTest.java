/*
 * Base class for the database tests. It gives each test class a DBFunctions instance and helpers
 * that hand out unused ids, run raw SQL, build cart table models and insert stock items. The
 * static flag limits the schema load to the first test class in a run. The synchronized methods
 * keep the loading and the id counter consistent if classes run in parallel.
 */
package ElreRix;

import DataClass.ItemData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.BeforeAll;

// Loads the schema into a fresh test database (db.url, set by the build) and empties the local database once per run.
abstract class DbTest {

    /**
     * Static, so it persists across test classes in the same JVM.
     */
    private static boolean loaded;
    /**
     * Counter behind newID; each call returns the current value and then increments it.
     */
    private static int nextID = 1000;
    final DBFunctions db = new DBFunctions();

    @BeforeAll
    static synchronized void loadSchema() throws Exception {
        if (loaded) {
            return;
        }
        try (Connection c = Connector.connect(); Statement s = c.createStatement()) {
            // The catalog is the database named in db.url; it is dropped and recreated, so
            // everything in it is lost.
            String name = c.getCatalog();
            s.execute("DROP DATABASE " + name + "; CREATE DATABASE " + name + "; USE " + name + ";\n"
                    + new String(DbTest.class.getResourceAsStream("/schema.sql").readAllBytes()));
        }
        // Deletes the SQLite file so local tables start empty; each new ServerLessDBFunctions
        // recreates them.
        new java.io.File(System.getProperty("localdb.path")).delete();
        loaded = true;
    }

    // a store or company id that no other test uses
    static synchronized int newID() {
        return nextID++;
    }

    /**
     * Binds args in order and returns each row as an Object array. Statements without a result
     * set, such as updates, give an empty list.
     */
    static List<Object[]> sql(String sql, Object... args) throws Exception {
        List<Object[]> rows = new ArrayList<>();
        try (Connection c = Connector.connect(); PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                s.setObject(i + 1, args[i]);
            }
            if (s.execute()) {
                ResultSet r = s.getResultSet();
                while (r.next()) {
                    Object[] row = new Object[r.getMetaData().getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = r.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    // a cart or purchase-order table model as the program fills it
    static DefaultTableModel cart(Object[]... rows) {
        // Same seven columns as the real cart model: id in column 0, quantity in 4 and type in 6.
        DefaultTableModel model = new DefaultTableModel(new Object[]{"id", "barcode", "desc", "price", "qty", "total", "type"}, 0);
        for (Object[] row : rows) {
            model.addRow(row);
        }
        return model;
    }

    /**
     * Inserts an item with category General and returns the id from insertItem.
     */
    int item(int storeID, String barcode, String desc, double cost, double sell, int qty, int type) {
        ItemData i = new ItemData();
        i.barcode = barcode;
        i.desc = desc;
        i.category = "General";
        i.costPrice = cost;
        i.sellingPrice = sell;
        i.curQty = qty;
        i.itemType = type;
        i.storeID = storeID;
        return db.insertItem(i);
    }
}
