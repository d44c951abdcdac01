/*
 * Opens JDBC connections to the main database, with URL, user and password read from system
 * properties and local defaults. It also closes connections, printing close errors instead of
 * throwing them.
 */
package ElreRix;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class Connector {

    public static Connection connect() throws SQLException {
        Properties props = new Properties();
        // Properties are read on every call, so a changed db.url applies to the next connect; the
        // sales tests rely on this to simulate a server that is down.
        props.setProperty("user", System.getProperty("db.user", "root"));
        props.setProperty("password", System.getProperty("db.password", ""));
        // a bulk-inserted statement fails its second close once the connection is closed
        props.setProperty("useBulkStmtsForInserts", "false");
        return DriverManager.getConnection(System.getProperty("db.url", "jdbc:mariadb://localhost:3306/shop_pos"), props);
    }

    /**
     * Accepts null, and prints close errors instead of throwing, so callers need no extra try.
     */
    public static void closeConnection(Connection conn) {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e) {
            System.err.println("Close connection error: " + e);
        }
    }
}
