/*
 * Handles all of the program's SQL work: companies, stores, subscriptions, suppliers, clients,
 * users and login sessions, stock in stores and warehouses, carts and sold items, purchase orders
 * and vendor shifts. The database methods each open their own connection through getConnection,
 * run one prepared statement or batch, and map rows into DataClass objects, Swing list models or
 * plain arrays. They report failure with a sentinel such as -1, 0, false, null or an empty list
 * after printing the error. Table names come from the Constants-based fields at the end of the
 * class. Two static maps shared by all instances cache built stock queries and recent search
 * results. A sale goes through insertCart, register_soldItems and the lot deduction methods, and
 * sendLocalSalesToServer replays carts kept by the serverless store.
 */
package ElreRix;

import DataClass.CartData;
import DataClass.ClientData;
import DataClass.ItemData;
import DataClass.PurchaseOrder;
import DataClass.SoldItem;
import DataClass.SubData;
import DataClass.SupplierData;
import DataClass.UserData;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableModel;

import utilities.LoadingFrame;

public class DBFunctions {

    /**
     * Used only by encryptSubscription to turn subscription dates into encrypted text; created
     * once per instance in the constructor.
     */
    private final Encrypter encrypter;
    /**
     * Holds the polling thread most recently started by autoCloseInvalidSession; each call
     * replaces the reference, and earlier threads keep running on their own until their own exit
     * condition is met.
     */
    private Thread threadAutoClose;

    // Cache de queries para reutilização
    private static final Map<String, String> queryCache = new ConcurrentHashMap<>();
    /**
     * Static, so search results are shared by every DBFunctions instance; the key joins all search
     * arguments, including storeID and the raw search text, with underscores.
     */
    private static final Map<String, List<ItemData>> searchCache = new ConcurrentHashMap<>();
    /**
     * Millisecond timestamp of when each searchCache entry was stored, read to decide whether that
     * entry is still fresh enough to return.
     */
    private static final Map<String, Long> searchCacheTime = new ConcurrentHashMap<>();
    /**
     * Age limit for searchCache hits: an entry stored 9,999 ms ago is returned, one stored 10,000
     * ms ago triggers a new query. Stale entries are not removed here, only overwritten by the
     * next successful search with the same key.
     */
    private static final long SEARCH_CACHE_DURATION = 10000; // 10 segundos

    public DBFunctions() {
        // Only the encrypter is set here; the table-name fields declared at the end of the class
        // are already initialised when this body runs, because Java runs all instance field
        // initialisers first.
        encrypter = new Encrypter();
    }

    /**
     * Obtém uma nova conexão a partir do Connector.
     */
    public Connection getConnection() throws SQLException {
        // Each database method below calls this for its own connection, so a method that calls
        // another one (a check followed by an insert, for example) runs them on separate
        // connections and outside any shared transaction.
        return Connector.connect();
    }

    /**
     * Helper para fechar recursos (ResultSet, Statement, Connection) de forma
     * segura
     */
    public static void closeResources(Connection conn, Statement stmt, ResultSet rs) {
        // Closes in dependency order: result set, then statement, then the connection through
        // Connector. SQLExceptions from the first two are swallowed so that the connection step is
        // still reached.
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (SQLException e) {
            /* ignorar */ }
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
            /* ignorar */ }
        Connector.closeConnection(conn);
    }

    /**
     * Helper para fechar recursos (ResultSet, Statement, Connection) de forma
     * segura
     */
    public void closeResourcesEx(Connection conn, Statement stmt, ResultSet rs) {
        // Runs the same three steps as the static closeResources, as an instance method; the
        // methods of this class call the static form.
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (SQLException e) {
            /* ignorar */ }
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
            /* ignorar */ }
        Connector.closeConnection(conn);
    }

    /**
     * Prepares text for a LIKE pattern: backslashes are doubled first, then % and _ get a
     * backslash prefix, so with backslash as the LIKE escape character they match literally. The
     * order matters, since doubling afterwards would also double the escapes just added. Example:
     * 50%_off becomes 50\%\_off.
     */
    private String escapeSql(String value) {
        if (value == null) {
            return "";
        }
        // Whitespace-only input is treated like null, so a caller wrapping the result in % signs
        // gets the pattern %% and matches every non-null value.
        if (value.trim().isEmpty()) {
            return "";
        }
        return value.replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("_", "\\_");
    }

    // Método para limpar caches quando necessário
    public void clearCaches() {
        // All three maps are static, so this drops cached query texts and search results for every
        // instance, not only this one.
        queryCache.clear();
        searchCache.clear();
        searchCacheTime.clear();
    }

    // <editor-fold defaultstate="collapsed" desc="COMPANY SETTINGS">
    public int createCompany(String companyName, String imgLoc, int logoType, String companyType, String nuit, boolean invoicing, Language lan) {
        // Inserts the company row and returns its generated id, or -1 when the insert affects no
        // row or fails. After the insert it makes sure a shared supplier exists and uploads the
        // logo, each through other methods on their own connections. A duplicate-key failure is
        // recognised by the error text and shown to the user in a dialog.
        boolean offlineMode = false;
        ServerBasedImaging serverBasedImaging = new ServerBasedImaging(constants, offlineMode);

        String sql = "INSERT INTO " + TableCompany.table_name + "(company_name, logo_type, company_type, company_nuit, finance_dep) VALUES(?,?,?,?,?)";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            stat.setString(1, companyName);
            stat.setInt(2, logoType);
            stat.setString(3, companyType);
            stat.setString(4, nuit);
            stat.setBoolean(5, invoicing);

            int res = stat.executeUpdate();
            if (res == 1) {
                int id = -1;
                // If the driver returns no generated key, id stays -1, and that value is then both
                // used for the logo upload and returned as if the insert had succeeded.
                try (ResultSet rs = stat.getGeneratedKeys()) {
                    if (rs.next()) {
                        id = rs.getInt(1);
                    }
                    rs.close();
                }

                // Insert a default supplier
                List<SupplierData> list = getSuppliers(false, "", 0);
                // getSuppliers with company 0 and no search returns only rows whose company_id is
                // 0, which getSuppliers adds to every company's list; the supplier named N is
                // created only when none of these exist yet, so repeated company creation adds it
                // once. The id insertSupplier returns is not checked.
                if (list.isEmpty()) {
                    SupplierData supD = new SupplierData();
                    supD.name = "N";
                    supD.companyID = 0; // Flag for default supplier
                    insertSupplier(supD);
                }

                // Upload image
                if (!imgLoc.isEmpty()) {
                    // The upload is skipped for an empty imgLoc and runs only when fileValidation
                    // returns 1; any other result leaves the company without a logo but still
                    // returns its id. The id list passed to uploadToServer holds just the new
                    // company id.
                    File imgFile = new File(imgLoc);
                    List<Integer> LIDs = new ArrayList<>();
                    LIDs.add(id);
                    if (serverBasedImaging.fileValidation(imgFile) == 1) {
                        serverBasedImaging.uploadToServer(serverBasedImaging.TableIndex_Cmp_Logo, LIDs, id, imgFile);
                    }
                }
                closeResources(conn, stat, null);
                return id;
            }
            closeResources(conn, stat, null);
        } catch (Exception e) {
            e.printStackTrace();
            // The duplicate-key case is found by the text of the database error; every other
            // failure is only printed, and both paths end by returning -1.
            if (e.toString().contains("Duplicate entry")) {
                JOptionPane.showMessageDialog(null, lan.CmpExists, lan.software, JOptionPane.ERROR_MESSAGE);
            }
        }
        return -1;
    }

    public int createStore(String str_address, double pWidth, String receiptSize, String macAddr, int companyID, boolean newInstalation, int receiptLang, int combo_id_type, int combo_col_num, boolean registeringFranchise, String storeEmail, String storeCountry, Language lan) {
        // Inserts a store with fixed values for the settings the caller does not pass (min_stock
        // 20, baud rate 9600, port type USBCommunicator, one receipt copy and several flags set to
        // true) and returns the generated id or -1. store_a4_address starts as SQL NULL.
        String sql = "INSERT INTO " + TableStore.table_name + "(store_address, store_a4_address, min_stock, page_width, receipt_size, mac_address, baud_rate, port_type, receipt_lang, vendor_movement, id_as, re_cols, vendor_see_qty, company_id, store_type, store_email, store_country, receipt_add_vendor_name, receipt_copy_num) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            stat.setString(1, str_address);
            stat.setString(2, null);
            stat.setInt(3, 20);
            // pWidth is narrowed to float before being bound as a double, so any digits beyond
            // float precision are lost in the stored width.
            stat.setDouble(4, (float) pWidth);
            stat.setString(5, receiptSize);
            stat.setString(6, macAddr);
            stat.setInt(7, 9600);
            stat.setString(8, "USBCommunicator");
            stat.setInt(9, receiptLang);
            stat.setBoolean(10, true);
            stat.setInt(11, combo_id_type);
            stat.setInt(12, combo_col_num);
            stat.setBoolean(13, true);
            stat.setInt(14, companyID);

            // A franchise registration gets store type FRC and the enterprise package; any other
            // store gets HQ and the plus package. The package is used only if a trial subscription
            // is created below.
            String storeType = registeringFranchise ? "FRC" : "HQ";
            String pkg = registeringFranchise ? constants.enterprisePkg : constants.plusPkg;

            stat.setString(15, storeType);
            stat.setString(16, storeEmail);
            stat.setString(17, storeCountry);
            stat.setBoolean(18, true);
            stat.setInt(19, 1);

            int res = stat.executeUpdate();
            if (res == 1) {
                int id = -1;
                try (ResultSet rs = stat.getGeneratedKeys()) {
                    if (rs.next()) {
                        id = rs.getInt(1);
                    }
                    rs.close();
                }

                // On a new installation the store gets a trial: isSubscriber false makes subscribe
                // use the free-trial length from today, so interval 0 and method 0 do not shape
                // the dates. The boolean result of subscribe is not checked, so the store id is
                // returned either way.
                if (newInstalation) {
                    List<Integer> storeIDList = new ArrayList<>();
                    storeIDList.add(id);
                    subscribe("", "", false, pkg, companyID, false, storeIDList, 0, 0);
                }
                closeResources(conn, stat, null);
                return id;
            }
            closeResources(conn, stat, null);
        } catch (Exception e) {
            e.printStackTrace();
            // A duplicate key on the store insert is reported with the userExists text from
            // Language.
            if (e.toString().contains("Duplicate entry")) {
                JOptionPane.showMessageDialog(null, lan.userExists, lan.software, JOptionPane.ERROR_MESSAGE);
            }
        }
        return -1;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="THE SUBSCRIPTION CORNER">
    public boolean subscribe(String subStartDate, String subEndDate, boolean isSubscriber, String pkg, int company_id, boolean extending, List<Integer> storeIDList, int interval, int method) {
        // Inserts one subscription row for the company, encrypts its dates when constants enables
        // that, and links every store in storeIDList to it. Date expressions are written into the
        // SQL text, so the number of ? placeholders depends on the flags, and the binding below
        // must follow the same branches.
        final String[] subIntervals = {"1", "3", "12"};
        // interval picks the length from subIntervals: 0 gives 1 month, 1 gives 3 and 2 gives 12.
        // Any other index throws ArrayIndexOutOfBoundsException here, outside the try, so it
        // reaches the caller. By default the period starts today.
        String duration = "date_add(curdate(), interval " + subIntervals[interval] + " month)";
        String startDate = "curdate()";

        // Extending starts the new period at a bound date instead of today, so both the start and
        // the date_add base become placeholders.
        if (extending) {
            duration = "date_add(?, interval " + subIntervals[interval] + " month)";
            startDate = "?";
        }

        // A non-subscriber gets the free-trial length in days from today, whatever interval says.
        // Combined with extending, this removes the date_add placeholder, leaving only the start
        // date to bind.
        if (!isSubscriber) {
            duration = "date_add(curdate(), interval " + constants.freeTrialPeriod + " day)";
        }

        String sql = "INSERT INTO " + TableSubscriptionCompany.table_name
                + "(start_date, end_date, subscriber, package, method, company_id) VALUES(" + startDate + ", " + duration + ", ?, ?, ?, ?)";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            // Placeholder order follows the SQL text. Extending a paid subscription binds
            // subEndDate twice, as the start and as the date_add base: with interval 1 the new row
            // runs from the old end date to three months after it. Extending a trial binds it
            // once, and the four fixed values follow in both cases.
            int paramIndex = 1;
            if (extending) {
                stat.setString(paramIndex++, subEndDate);
                if (isSubscriber) {
                    stat.setString(paramIndex++, subEndDate);
                }
            }
            stat.setBoolean(paramIndex++, isSubscriber);
            stat.setString(paramIndex++, pkg);
            stat.setInt(paramIndex++, method);
            stat.setInt(paramIndex, company_id);

            int res = stat.executeUpdate();
            if (res == 1) {
                int subId = -1;
                try (ResultSet rs = stat.getGeneratedKeys()) {
                    if (rs.next()) {
                        subId = rs.getInt(1);
                    }
                    rs.close();
                }

                // Encrypt if needed
                SubData subData = getSubscriptionData(company_id);
                // getSubscriptionData reads the company's row with the highest sub_id, which is
                // the row just inserted unless another insert for the same company came in
                // between. Its dates are replaced by encrypted strings only when constants enables
                // that.
                if (subData != null && constants.enableSubscriptionDateEncryption) {
                    encryptSubscription(subData);
                }

                // Subscribe stores
                subscribeStores(subId, company_id, storeIDList);

                closeResources(conn, stat, null);
                return true;
            }
            closeResources(conn, stat, null);
        } catch (Exception e) {
            System.err.println("Insert date error: " + e);
            e.printStackTrace();
        }
        return false;
    }

    public boolean encryptSubscription(SubData subData) {
        // Overwrites start_date and end_date of one subscription with the encrypter's output for
        // the dates in subData; returns true only when exactly one row changed.
        String sql = "UPDATE " + TableSubscriptionCompany.table_name + " SET start_date=?, end_date=? WHERE sub_id=?";
        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setString(1, encrypter.encrypt(subData.start_date));
            stat.setString(2, encrypter.encrypt(subData.end_date));
            stat.setInt(3, subData.sub_id);
            boolean flag = stat.executeUpdate() == 1;
            closeResources(conn, stat, null);
            return flag;
        } catch (Exception e) {
            System.err.println("Encrypt subscription error: " + e);
        }
        return false;
    }

    public boolean subscribeStores(int subID, int companyID, List<Integer> storeIDList) {
        // A null or empty list returns false without touching the database, so a false result
        // alone does not mean a database error.
        if (storeIDList == null || storeIDList.isEmpty()) {
            return false;
        }

        String sql = "INSERT INTO " + TableSubscriptionStore.table_name + "(sub_id, company_id, store_id) VALUES(?,?,?)";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {
            // Auto-commit is off so that all store links are committed together by the commit
            // below. results.length equals the number of stores batched, so any list that reaches
            // executeBatch gives true.
            conn.setAutoCommit(false);//start transaction

            for (int storeID : storeIDList) {
                stat.setInt(1, subID);
                stat.setInt(2, companyID);
                stat.setInt(3, storeID);
                stat.addBatch();
            }
            int[] results = stat.executeBatch();
            conn.commit();
            closeResources(conn, stat, null);
            return results.length > 0;
        } catch (SQLException e) {
            System.err.println("Subscribe stores failed: " + e);
        }
        return false;
    }

    public SubData getSubscriptionData(int companyID) {
        SubData subData = null;

        // Reads only the newest subscription of the company, by highest sub_id. The dates come
        // back as stored, which is encrypted text once encryptSubscription has run on that row.
        // Returns null when the company has none or the query fails.
        String sql = "SELECT sub_id, start_date, end_date, subscriber, package FROM "
                + TableSubscriptionCompany.table_name + " WHERE company_id=? ORDER BY sub_id DESC LIMIT 1";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setInt(1, companyID);
            try (ResultSet r = stat.executeQuery()) {
                if (r.next()) {
                    subData = new SubData();
                    subData.sub_id = r.getInt(1);
                    subData.start_date = r.getString(2);
                    subData.end_date = r.getString(3);
                    subData.subscriber = r.getBoolean(4);
                    subData.pkg = r.getString(5);
                    subData.company_id = companyID;
                }
            }
        } catch (Exception e) {
            System.err.println("Get subscription error: " + e);
        }
        return subData;
    }

    public boolean nullifySubs(List<Integer> subIDs) {
        if (subIDs == null || subIDs.isEmpty()) {
            return false;
        }

        // Marks each listed subscription with valid=0 in one committed batch; the rows are kept,
        // not deleted. A null or empty list returns false with no query.
        String sql = "UPDATE " + TableSubscriptionCompany.table_name + " SET valid=? WHERE sub_id=?";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {
            conn.setAutoCommit(false);//start transaction

            for (int subID : subIDs) {
                stat.setInt(1, 0);
                stat.setInt(2, subID);
                stat.addBatch();
            }
            int[] results = stat.executeBatch();
            conn.commit();
            closeResources(conn, stat, null);
            return results.length > 0;
        } catch (SQLException e) {
            System.err.println("nullifySubs failed: " + e);
        }
        return false;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="THE SUPPLIER CORNER">
    public int insertSupplier(SupplierData supD) {
        // Returns the generated supplier_id, or -1 when the insert affects no row or fails. A
        // companyID of 0 makes the supplier appear in every company's getSuppliers result.
        String sql = "INSERT INTO " + TableSupplier.table_name
                + "(supplier_name, supplier_category, supplier_address, supplier_country, supplier_email, supplier_contact, company_id) VALUES(?,?,?,?,?,?,?)";

        try (Connection conn = getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            stmt.setString(1, supD.name);
            stmt.setString(2, supD.cat);
            stmt.setString(3, supD.address);
            stmt.setString(4, supD.country);
            stmt.setString(5, supD.email);
            stmt.setString(6, supD.contact);
            stmt.setInt(7, supD.companyID);

            int id = -1;
            int res = stmt.executeUpdate();
            if (res == 1) {
                try (ResultSet rs = stmt.getGeneratedKeys()) {
                    if (rs.next()) {
                        id = rs.getInt(1);
                    }
                    rs.close();
                }
            }
            closeResources(conn, stmt, null);
            return id;
        } catch (Exception e) {
            System.err.println("Insert supplier error: " + e);
        }
        return -1;
    }

    public List<SupplierData> getSuppliers(boolean alfaNumericSearch, String value, int cmpID) {
        List<SupplierData> list = new ArrayList<>();

        StringBuilder sql = new StringBuilder(200);
        // Rows of cmpID and rows with company_id 0 are both returned, so passing 0 as cmpID
        // returns only the company-0 rows.
        sql.append("SELECT supplier_id, supplier_name, supplier_category, supplier_address, ")
                .append("supplier_country, supplier_email, supplier_contact ")
                .append("FROM ").append(TableSupplier.table_name)
                .append(" WHERE (company_id = ? OR company_id = 0)");

        // The search filter is added only when alfaNumericSearch is on and value is non-empty. The
        // raw value is used, so % or _ typed by the user act as wildcards.
        if (alfaNumericSearch && !value.isEmpty()) {
            sql.append(" AND (supplier_name LIKE ? OR supplier_category LIKE ? ")
                    .append("OR supplier_address LIKE ? OR supplier_country LIKE ? ")
                    .append("OR supplier_email LIKE ? OR supplier_contact LIKE ?)");
        }

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql.toString())) {

            int paramIndex = 1;
            stat.setInt(paramIndex++, cmpID);

            if (alfaNumericSearch && !value.isEmpty()) {
                String searchPattern = "%" + value + "%";
                // Six bindings for the six LIKE columns appended above; the count here and the
                // columns there must change together.
                for (int i = 0; i < 6; i++) {
                    stat.setString(paramIndex++, searchPattern);
                }
            }

            try (ResultSet r = stat.executeQuery()) {
                while (r.next()) {
                    SupplierData supD = new SupplierData();
                    supD.id = r.getInt(1);
                    supD.name = r.getString(2);
                    supD.cat = r.getString(3);
                    supD.address = r.getString(4);
                    supD.country = r.getString(5);
                    supD.email = r.getString(6);
                    supD.contact = r.getString(7);

                    list.add(supD);
                }
                r.close();
            }
            closeResources(conn, stat, null);
        } catch (Exception e) {
            System.err.println("Get suppliers error: " + e);
        }
        return list;
    }

    public boolean updateSupplier(SupplierData supD) {
        // Rewrites every editable column of the supplier with the given id, leaving company_id as
        // it was. Returns true when at least one row was changed.
        String sql = "UPDATE " + TableSupplier.table_name
                + " SET supplier_name = ?, supplier_category = ?, supplier_address = ?, supplier_country = ?, supplier_email = ?, supplier_contact = ? WHERE supplier_id = ?";
        try (Connection conn = getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, supD.name);
            stmt.setString(2, supD.cat);
            stmt.setString(3, supD.address);
            stmt.setString(4, supD.country);
            stmt.setString(5, supD.email);
            stmt.setString(6, supD.contact);
            stmt.setInt(7, supD.id);
            int res = stmt.executeUpdate();
            closeResources(conn, stmt, null);
            return res > 0;
        } catch (Exception e) {
            System.err.println("Update supplier error: " + e);
            return false;
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="THE CLIENT CORNER">
    public int insertClient(ClientData client) {
        // Returns the new client_id, or -1 when nothing was inserted or the insert failed.
        String sql = "INSERT INTO " + TableClient.table_name
                + "(name, email, address, contact, nuit, store_id, company_id, client_company_id, client_seguradora_id, client_seguradora_num) VALUES(?,?,?,?,?,?,?,?,?,?)";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            stat.setString(1, client.name);
            stat.setString(2, client.email);
            stat.setString(3, client.address);
            stat.setString(4, client.contact);
            stat.setString(5, client.nuit);
            stat.setInt(6, client.storeID);
            stat.setInt(7, client.companyID);
            stat.setInt(8, client.clientCompanyID);
            stat.setInt(9, client.clientSeguradoraID);
            stat.setString(10, client.seguradoraNum);

            int id = -1;
            int res = stat.executeUpdate();
            if (res == 1) {
                try (ResultSet rs = stat.getGeneratedKeys()) {
                    if (rs.next()) {
                        id = rs.getInt(1);
                    }
                    rs.close();
                }
            }
            closeResources(conn, stat, null);
            return id;
        } catch (Exception e) {
            System.err.println("Insert client error: " + e);
        }
        return -1;
    }

    public List<ClientData> getClients(boolean alfaNumericSearch, String whatWeWant, boolean getByCompany, int souceID) {
        List<ClientData> list = new ArrayList<>();

        // The two correlated subqueries turn client_company_id and client_seguradora_id into
        // names; a client whose id has no matching row gets a null name.
        String cols = "client_id, name, address, contact, email, nuit, client_seguradora_num";
        String cltCmp = "(SELECT clt_cmp_name FROM client_company WHERE clt_cmp_id=client.client_company_id) clt_cmp_name";
        String cltSeg = "(SELECT clt_seg_name FROM client_seguradora WHERE clt_seg_id=client.client_seguradora_id) clt_seg_name";
        // getByCompany chooses the column souceID is compared with, so the same number means a
        // company id or a store id depending on the flag.
        String source = getByCompany ? "company_id" : "store_id";

        StringBuilder sql = new StringBuilder(300);
        sql.append("SELECT ").append(cols).append(", ")
                .append(cltCmp).append(", ")
                .append(cltSeg).append(" FROM ")
                .append(TableClient.table_name)
                .append(" WHERE ").append(source).append(" = ?");

        // Six LIKE conditions, bound below in order with the same %whatWeWant% pattern. The text
        // is not escaped, so % and _ keep their wildcard meaning.
        if (alfaNumericSearch && !whatWeWant.isEmpty()) {
            sql.append(" AND (client_seguradora_num LIKE ? OR name LIKE ? OR nuit LIKE ? ")
                    .append("OR email LIKE ? OR address LIKE ? OR contact LIKE ?)");
        }

        sql.append(" ORDER BY name ASC");

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql.toString())) {

            int paramIndex = 1;
            stat.setInt(paramIndex++, souceID);

            if (alfaNumericSearch && !whatWeWant.isEmpty()) {
                String searchPattern = "%" + whatWeWant + "%";
                for (int i = 0; i < 6; i++) {
                    stat.setString(paramIndex++, searchPattern);
                }
            }

            try (ResultSet r = stat.executeQuery()) {
                while (r.next()) {
                    // Constructor arguments follow the select order: columns 1 to 6, then two
                    // literal zeros, then column 7 and the two subquery names.
                    list.add(new ClientData(
                            r.getInt(1), r.getString(2), r.getString(3),
                            r.getString(4), r.getString(5), r.getString(6),
                            0, 0, r.getString(7), r.getString(8), r.getString(9)
                    ));
                }
                r.close();
            }
            closeResources(conn, stat, null);
        } catch (Exception e) {
            System.err.println("Get clients error: " + e.getMessage());
        }
        return list;
    }

    public int getClientID(String name, int storeID) {
        // Looks up a client by exact name within one store and returns the first match's id, or 0
        // when none matches or the query fails. With duplicate names the database decides which
        // row comes first, as there is no ORDER BY.
        String sql = "SELECT client_id FROM " + TableClient.table_name + " WHERE store_id=? AND name=?";
        int clientId = 0;

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setInt(1, storeID);
            stat.setString(2, name);
            try (ResultSet r = stat.executeQuery()) {
                if (r.next()) {
                    clientId = r.getInt(1);
                }
            }
        } catch (Exception e) {
            System.err.println("Get client ID error: " + e);
        }
        return clientId;
    }

    public int updateClient(ClientData c) {
        // Returns the number of rows changed, 0 when the id does not exist, or -1 on failure;
        // store_id and company_id are left as they were.
        String sql = "UPDATE " + TableClient.table_name
                + " SET name=?, address=?, contact=?, email=?, nuit=?, client_company_id=?, client_seguradora_id=?, client_seguradora_num=? WHERE client_id=?";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setString(1, c.name);
            stat.setString(2, c.address);
            stat.setString(3, c.contact);
            stat.setString(4, c.email);
            stat.setString(5, c.nuit);
            stat.setInt(6, c.clientCompanyID);
            stat.setInt(7, c.clientSeguradoraID);
            stat.setString(8, c.seguradoraNum);
            stat.setInt(9, c.id);

            int state = stat.executeUpdate();
            closeResources(conn, stat, null);
            return state;
        } catch (Exception e) {
            System.err.println("Update client error: " + e);
            return -1;
        }
    }

    public int insertClientCompany(String name, int companyID) {
        // Return codes: -2 when a row with the same name already exists for the company, -1 when
        // the insert fails, otherwise the new clt_cmp_id.
        if (existsSuchClientCompany(name, companyID)) {
            return -2;
        }

        String sql = "INSERT INTO client_company(clt_cmp_name, company_id) VALUES(?,?)";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            stat.setString(1, name);
            stat.setInt(2, companyID);

            int id = -1;
            int res = stat.executeUpdate();
            if (res == 1) {
                try (ResultSet rs = stat.getGeneratedKeys()) {
                    if (rs.next()) {
                        id = rs.getInt(1);
                    }
                    rs.close();
                }
            }
            closeResources(conn, stat, null);
            return id;
        } catch (Exception e) {
            System.err.println("Insert client company error: " + e);
        }
        return -1;
    }

    public List<ItemData> getClientCompanies(int companyID) {
        List<ItemData> items = new ArrayList<>();
        // Each client company comes back as an ItemData with only id and desc set, sorted by name.
        String sql = "SELECT clt_cmp_id, clt_cmp_name FROM client_company WHERE company_id=? ORDER BY clt_cmp_name ASC";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setInt(1, companyID);

            try (ResultSet r = stat.executeQuery()) {
                while (r.next()) {
                    ItemData item = new ItemData();
                    item.id = r.getInt(1);
                    item.desc = r.getString(2);
                    items.add(item);
                }
                r.close();
            }
            closeResources(conn, stat, null);
        } catch (SQLException e) {
            System.err.println("Get client companies error: " + e);
        }
        return items;
    }

    public boolean existsSuchClientCompany(String clt_cmp_name, int companyID) {
        // True when at least one row has this exact name for the company; false when none does or
        // the query fails.
        String sql = "SELECT clt_cmp_id FROM client_company WHERE company_id=? AND clt_cmp_name=?";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setInt(1, companyID);
            stat.setString(2, clt_cmp_name);

            try (ResultSet r = stat.executeQuery()) {
                if (r.next()) {
                    r.close();
                    return true;
                }
            }

            closeResources(conn, stat, null);
        } catch (SQLException e) {
            System.err.println("Check client company error: " + e);
        }
        return false;
    }

    public int insertClientSeguradora(String name, int companyID) {
        // Same return codes as insertClientCompany: -2 for an existing name, -1 on failure,
        // otherwise the generated id.
        if (existsSuchClientSeguradora(name, companyID)) {
            return -2;
        }
        String sql = "INSERT INTO client_seguradora(clt_seg_name, company_id) VALUES(?,?)";
        int id = -1;
        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            stat.setString(1, name);
            stat.setInt(2, companyID);

            int res = stat.executeUpdate();
            if (res == 1) {
                try (ResultSet rs = stat.getGeneratedKeys()) {
                    if (rs.next()) {
                        id = rs.getInt(1);
                    }
                }
            }
            closeResources(conn, stat, null);
        } catch (Exception e) {
            System.err.println("Insert client seguradora error: " + e);
        }
        return id;
    }

    public List<ItemData> getClientSeguradoras(int companyID) {
        List<ItemData> items = new ArrayList<>();
        // Each row comes back as an ItemData with only id and desc set, sorted by name; an empty
        // list means none or a failed query.
        String sql = "SELECT clt_seg_id, clt_seg_name FROM client_seguradora WHERE company_id=? ORDER BY clt_seg_name ASC";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setInt(1, companyID);

            try (ResultSet r = stat.executeQuery()) {
                while (r.next()) {
                    ItemData item = new ItemData();
                    item.id = r.getInt(1);
                    item.desc = r.getString(2);
                    items.add(item);
                }
                r.close();
            }
            closeResources(conn, stat, null);
        } catch (SQLException e) {
            System.err.println("Get client seguradoras error: " + e);
        }
        return items;
    }

    public boolean existsSuchClientSeguradora(String clt_seg_name, int companyID) {
        // True when at least one row has this exact name for the company; false when none does or
        // the query fails.
        String sql = "SELECT clt_seg_id FROM client_seguradora WHERE company_id=? AND clt_seg_name=?";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setInt(1, companyID);
            stat.setString(2, clt_seg_name);

            try (ResultSet r = stat.executeQuery()) {
                if (r.next()) {
                    r.close();
                    return true;
                }
            }

            closeResources(conn, stat, null);
        } catch (SQLException e) {
            System.err.println("Check client seguradora error: " + e);
        }
        return false;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="THE USER MATTER">
    public int createUser(UserData userData) {
        // Returns the new user_id, -2 when the error text contains Duplicate entry, or -1 for any
        // other failure.
        String sql = "INSERT INTO " + TableUser.table_name
                + "(user_email, user_password, user_lang, is_super_admin, font_size, company_id, store_id, user_name, user_contact, user_type) VALUES(?,?,?,?,?,?,?,?,?,?)";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            stat.setString(1, userData.email);
            stat.setString(2, userData.pass);
            stat.setInt(3, userData.lang);
            stat.setBoolean(4, userData.isSuperAdmin);
            stat.setInt(5, userData.fontSize);
            stat.setInt(6, userData.companyId);
            stat.setInt(7, userData.storeId);
            stat.setString(8, userData.name);
            stat.setString(9, userData.contact);
            stat.setInt(10, userData.type);

            int id = -1;
            int res = stat.executeUpdate();
            if (res == 1) {
                try (ResultSet rs = stat.getGeneratedKeys()) {
                    if (rs.next()) {
                        id = rs.getInt(1);
                        rs.close();
                    }
                }
            }
            closeResources(conn, stat, null);
            return id;
        } catch (Exception e) {
            e.printStackTrace();
            if (e.toString().contains("Duplicate entry")) {
                return -2;
            }
            return -1;
        }
    }

    public int updateUserData(String email, String password, String name, String contact, boolean superAdmin, String imgLocation, int userID) {
        // Returns the number of rows changed, -2 when the error text contains Duplicate entry, or
        // -1 for any other failure.
        String sql = "UPDATE " + TableUser.table_name
                + " SET user_email=?, user_password=?, user_contact=?, is_super_admin=?, user_name=? WHERE user_id=?";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setString(1, email);
            stat.setString(2, password);
            stat.setString(3, contact);
            stat.setBoolean(4, superAdmin);
            stat.setString(5, name);
            stat.setInt(6, userID);
            int state = stat.executeUpdate();
            closeResources(conn, stat, null);
            return state;
        } catch (Exception e) {
            if (e.getMessage().contains("Duplicate entry")) {
                return -2;
            }
            return -1;
        }
    }

    public boolean updatePassword(String pass, int userID) {
        // Stores pass exactly as passed in and returns true only when one row changed.
        String sql = "UPDATE " + TableUser.table_name + " SET user_password=? WHERE user_id=?";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setString(1, pass);
            stat.setInt(2, userID);
            boolean flag = stat.executeUpdate() == 1;
            closeResources(conn, stat, null);
            return flag;
        } catch (Exception e) {
            System.err.println("Update password error: " + e);
        }
        return false;
    }

    public UserData login(String email, String pass) {
        // Email and password are both matched in the query, so a row comes back only for a
        // matching pair, with the password compared as the caller supplies it. Only id, type and
        // storeId are set in the returned UserData; null means no match or a failed query.
        String sql = "SELECT user_id, user_type, store_id FROM " + TableUser.table_name
                + " WHERE user_email = ? AND user_password = ?";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setString(1, email);
            stat.setString(2, pass);
            // A fetch size of 1 is only a hint to the driver; at most the first matching row is
            // read either way.
            stat.setFetchSize(1);

            try (ResultSet r = stat.executeQuery()) {
                if (r.next()) {
                    UserData user = new UserData();
                    user.id = r.getInt(1);
                    user.type = r.getInt(2);
                    user.storeId = r.getInt(3);
                    return user;
                }
                r.close();
            }

            closeResources(conn, stat, null);
        } catch (SQLException e) {
            System.err.println("Login error: " + e);
        }
        return null;
    }

    public int startSession(int userID) {
        // Opens a session row with auto_close 0, the value autoCloseSession treats as not flagged,
        // and returns its session_id or -1.
        String sql = "INSERT INTO " + TableLoginSession.table_name + "(user_id, auto_close) VALUES(?,?)";

        try (Connection conn = getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            stmt.setInt(1, userID);
            stmt.setInt(2, 0);

            int id = -1;
            int res = stmt.executeUpdate();
            if (res == 1) {
                try (ResultSet rs = stmt.getGeneratedKeys()) {
                    if (rs.next()) {
                        id = rs.getInt(1);
                    }
                    rs.close();
                }
            }
            closeResources(conn, stmt, null);
            return id;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public boolean endSession(int sessionID) {
        // The session ends by deleting its row, and the call counts as successful only when
        // exactly one row was deleted. The absence of that row is also what the auto-close poller
        // checks for.
        return deleteById_From(TableLoginSession.table_name, "session_id", sessionID) == 1;
    }

    public boolean setSessionToAutoClose(int userID) {
        // Flags every session row of the user with auto_close 1, which the poller in
        // autoCloseInvalidSession picks up within about three seconds. Returns true only when
        // exactly one row changed, so a user with two open sessions gets false although both rows
        // were flagged.
        String sql = "UPDATE " + TableLoginSession.table_name + " SET auto_close=? WHERE user_id=?";

        try (Connection conn = getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setInt(1, 1);
            stmt.setInt(2, userID);
            boolean flag = stmt.executeUpdate() == 1;
            closeResources(conn, stmt, null);
            return flag;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean autoCloseSession(int sessionID) {
        // True only when the session row exists and its auto_close is 1; a missing row or a failed
        // query gives false.
        String sql = "SELECT auto_close FROM " + TableLoginSession.table_name + " WHERE session_id=?";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setInt(1, sessionID);

            boolean flag = false;
            try (ResultSet r = stat.executeQuery()) {
                if (r.next()) {
                    flag = r.getInt(1) == 1;
                }
            }
            closeResources(conn, stat, null);
            return flag;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean hasActiveSessions(int userID) {
        // Only the existence of a row matters; the selected auto_close value is not read, so a
        // session already flagged for closing still counts until its row is deleted.
        String sql = "SELECT auto_close FROM " + TableLoginSession.table_name + " WHERE user_id=? LIMIT 1";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setInt(1, userID);

            boolean flag = false;
            try (ResultSet r = stat.executeQuery()) {
                flag = r.next();
            }

            closeResources(conn, stat, null);
            return flag;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void autoCloseInvalidSession(int sessionID) {
        // Starts a daemon thread that checks the session every three seconds. When
        // autoCloseSession reports the flag, endSession deletes the row and the thread ends. When
        // the row has already gone, the existence lookup returns -1 instead of sessionID and the
        // thread ends without deleting anything. As a daemon it does not keep the JVM alive.
        threadAutoClose = new Thread(() -> {
            try {
                while (!autoCloseSession(sessionID)) {
                    // With session_id as both the returned and the filtered column, this lookup
                    // yields sessionID while the row exists and -1 once it is deleted or the query
                    // fails.
                    if (getLastID_fromTableCol_WhereControlCol_EqualValue(TableLoginSession.table_name, "session_id", "session_id", sessionID) != sessionID) {
                        return;
                    }
                    // Each round costs two queries; an interrupt during the sleep ends the thread
                    // without closing the session.
                    Thread.sleep(3000);
                }
                endSession(sessionID);
            } catch (InterruptedException e) {
                System.err.println("Auto close session interrupted: " + e);
            }
        });
        threadAutoClose.setDaemon(true);
        threadAutoClose.start();
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="THE ITEM MATTER">
    public int insertItem(ItemData i) {
        // Inserts one stock item for i.storeID and returns the generated item_id, or -1 when the
        // insert affects no row or fails.
        String sql = "INSERT INTO " + TableStockItems.table_name
                + "(item_reference, item_barcode, item_description, item_category, item_costPrice, item_sellPrice, item_quantity, item_has_vat, item_supplier, in_box, item_type, item_expires, item_expiry_date, store_id, item_box_price) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            stat.setString(1, i.barcode); // using barcode as reference number
            stat.setString(2, i.barcode);
            stat.setString(3, i.desc);
            stat.setString(4, i.category);
            stat.setDouble(5, i.costPrice);
            stat.setDouble(6, i.sellingPrice);
            stat.setInt(7, i.curQty);
            stat.setBoolean(8, i.hasVat);
            stat.setString(9, i.supplier);
            stat.setInt(10, i.inBox);
            stat.setInt(11, i.itemType);
            stat.setBoolean(12, i.canExpire);
            stat.setString(13, i.expiryDate);
            stat.setInt(14, i.storeID);
            stat.setDouble(15, i.boxPrice);

            int res = stat.executeUpdate();
            int id = -1;

            if (res == 1) {
                try (ResultSet rs = stat.getGeneratedKeys()) {
                    if (rs.next()) {
                        id = rs.getInt(1);
                    }
                    rs.close();
                }
            }
            closeResources(conn, stat, null);
            return id;
        } catch (Exception e) {
            System.err.println("Insert item error: " + e);
        }
        return -1;
    }

    public int updateItem(ItemData i) {
        // Updates the descriptive, price, VAT, expiry, minimum-quantity and box fields of one item
        // by id; item_quantity, item_type and store_id are not touched. Returns the row count, or
        // -1 on failure.
        String sql = "UPDATE " + TableStockItems.table_name
                + " SET item_barcode=?, item_reference=?, item_description=?, item_category=?, item_costPrice=?, item_sellPrice=?, item_has_vat=?, item_supplier=?, in_box=?, item_expires=?, item_expiry_date=?, item_min_qty=?, item_box_price=? WHERE item_id=?";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setString(1, i.barcode);
            stat.setString(2, i.barcode); // using barcode as reference number
            stat.setString(3, i.desc);
            stat.setString(4, i.category);
            stat.setDouble(5, i.costPrice);
            stat.setDouble(6, i.sellingPrice);
            stat.setBoolean(7, i.hasVat);
            stat.setString(8, i.supplier);
            stat.setInt(9, i.inBox);
            stat.setBoolean(10, i.canExpire);
            stat.setString(11, i.expiryDate);
            stat.setInt(12, i.minQty);
            stat.setDouble(13, i.boxPrice);
            stat.setInt(14, i.id);

            int res = stat.executeUpdate();
            closeResources(conn, stat, null);
            return res;
        } catch (Exception e) {
            System.err.println("Update item error: " + e);
            return -1;
        }
    }

    public int updateVatAllItems(boolean state, int storeID) {
        // Sets the VAT flag on every item of the store at once and returns how many rows the
        // database reports as changed, or -1 on failure.
        String sql = "UPDATE " + TableStockItems.table_name + " SET item_has_vat=? WHERE store_id=?";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setBoolean(1, state);
            stat.setInt(2, storeID);
            int res = stat.executeUpdate();
            closeResources(conn, stat, null);
            return res;
        } catch (Exception e) {
            System.err.println("Update item error: " + e);
            return -1;
        }
    }

    public int deleteAllItems(int storeID) {
        // Deletes every stock item of the store and returns the number removed, or -1 on failure.
        String sql = "DELETE FROM " + TableStockItems.table_name + " WHERE store_id=?";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setInt(1, storeID);
            int res = stat.executeUpdate();
            closeResources(conn, stat, null);
            return res;
        } catch (Exception e) {
            System.err.println("Delete all items error: " + e);
            return -1;
        }
    }

    public DefaultListModel<String> getLowStock(int storeID, boolean gestaoPorLotes) {
        // Lists items of type 0 whose item_quantity is at or below item_min_qty, one text line per
        // item: quantity, comma, barcode and description, for example 3, 789 Soap. An empty model
        // means none or a failed query.
        DefaultListModel<String> stockList = new DefaultListModel<>();

        try (Connection conn = getConnection()) {
            String query;

            // With gestaoPorLotes the displayed quantity is the sum of nonzero qty_deductible over
            // items_moved rows whose movement has mvt_source 1, or 0 when there are none. The
            // low-stock test itself still compares item_quantity with item_min_qty.
            if (gestaoPorLotes) {
                query = "SELECT si.item_barcode, si.item_description, COALESCE(SUM(im.qty_deductible), 0) as qty "
                        + "FROM " + TableStockItems.table_name + " si "
                        + "LEFT JOIN (items_moved im JOIN stock_movement sm ON sm.mvt_id = im.mvt_id AND sm.mvt_source = 1 AND im.qty_deductible != 0) "
                        + "ON im.item_id = si.item_id "
                        + "WHERE si.store_id = ? AND si.item_type = 0 "
                        + "AND si.item_quantity <= si.item_min_qty "
                        + "GROUP BY si.item_id, si.item_barcode, si.item_description "
                        + "ORDER BY si.item_description DESC";
            } else {
                query = "SELECT item_barcode, item_description, item_quantity as qty "
                        + "FROM " + TableStockItems.table_name + " "
                        + "WHERE store_id = ? AND item_type = 0 AND item_quantity <= item_min_qty "
                        + "ORDER BY item_description DESC";
            }

            try (PreparedStatement stat = conn.prepareStatement(query)) {
                stat.setInt(1, storeID);
                stat.setFetchSize(100);

                try (ResultSet r = stat.executeQuery()) {
                    List<String> results = new ArrayList<>();

                    while (r.next()) {
                        String barCode = r.getString(1);
                        String name = r.getString(2);
                        int quantity = r.getInt(3);

                        // Use StringBuilder for string concatenation
                        results.add(new StringBuilder(50)
                                .append(quantity).append(", ")
                                .append(barCode).append(" ")
                                .append(name).toString());
                    }

                    results.forEach(stockList::addElement);
                    r.close();
                }

                closeResources(conn, stat, null);
            }
        } catch (Exception e) {
            System.err.println("Stock notification error: " + e);
        }

        return stockList;
    }

    public DefaultListModel<String> getExpiringStock(int numDays, String today, int storeID, boolean gestaoPorLotes) {
        // Lists type-0 items of the store that have an items_moved row with stock left
        // (qty_deductible > 0) and an expiry_date up to numDays after today. The join yields one
        // line per such row, so an item with two qualifying rows appears twice.
        DefaultListModel<String> stockList = new DefaultListModel<>();

        try (Connection conn = getConnection()) {

            String mvtQty = TableStockItems.table_name + ".item_quantity";
            // In gestaoPorLotes mode the quantity shown is summed over items_moved rows of
            // movements with mvt_source 1; otherwise it is the item's own item_quantity.
            if (gestaoPorLotes) {
                mvtQty = "(SELECT SUM(items_moved.qty_deductible) FROM items_moved, stock_movement "
                        + "WHERE items_moved.item_id=" + TableStockItems.table_name + ".item_id "
                        + "AND items_moved.mvt_id=stock_movement.mvt_id "
                        + "AND stock_movement.mvt_source=1 "
                        + "AND items_moved.qty_deductible!=0)";
            }

            String sql = "SELECT " + TableStockItems.table_name + ".item_barcode, " + TableStockItems.table_name
                    + ".item_description, " + TableStockItems.table_name + ".item_category, "
                    + mvtQty + " as qty, " + TableStockItems.table_name + ".item_expiry_date "
                    + "FROM " + TableStockItems.table_name + ", items_moved "
                    + "WHERE " + TableStockItems.table_name + ".store_id=? AND "
                    + TableStockItems.table_name + ".item_type=0 AND "
                    + TableStockItems.table_name + ".item_id = items_moved.item_id AND "
                    + "items_moved.qty_deductible > 0 AND "
                    + "items_moved.expiry_date <= date_add(?, interval ? day) "
                    + "ORDER BY " + TableStockItems.table_name + ".item_description DESC";

            // today is bound as text and fed to date_add, so it must be in a form the database
            // reads as a date; numDays 0 keeps rows expiring up to and including today.
            try (PreparedStatement stat = conn.prepareStatement(sql)) {
                stat.setInt(1, storeID);
                stat.setString(2, today);
                stat.setInt(3, numDays);
                stat.setFetchSize(100);

                try (ResultSet r = stat.executeQuery()) {
                    List<String> results = new ArrayList<>();

                    while (r.next()) {
                        String name = r.getString(2);
                        String barCode = r.getString(1);
                        int quantity = r.getInt(4);
                        String expiryDate = r.getString(5);

                        // The expiry shown is the item's own item_expiry_date column, not the
                        // expiry_date of the items_moved row that matched.
                        results.add(new StringBuilder(80)
                                .append(name).append(" (").append(barCode).append(")  ")
                                .append("Qtd: ").append(quantity).append("   ")
                                .append("Exp: '").append(expiryDate).append("'")
                                .toString());
                    }

                    results.forEach(stockList::addElement);
                    r.close();
                }

                closeResources(conn, stat, null);
            }
        } catch (Exception e) {
            System.err.println("Expiring stock error: " + e);
        }

        return stockList;
    }

    public List<ItemData> getStockItems(int storeID, int itemTypeToShow, int addRowLimit, int rowLimit, boolean gestLotes, int getStkTotal) {
        // Loads a store's stock items as fully filled ItemData. The SQL text depends only on the
        // five shape parameters, not on storeID, which is bound as the one placeholder, so a built
        // query is cached under those five and reused for any store.
        List<ItemData> items = new ArrayList<>();

        // Use query cache baseada em parâmetros
        String cacheKey = itemTypeToShow + "_" + addRowLimit + "_" + rowLimit + "_" + gestLotes + "_" + getStkTotal;
        // Example key: type 0, no limit, row limit 50, no lots, no totals gives 0_0_50_false_0.
        // Two threads missing the same key at once both build the same text, and the later put
        // just replaces an equal string.
        String query = queryCache.get(cacheKey);

        if (query == null) {
            query = buildOptimizedQuery(itemTypeToShow, addRowLimit, rowLimit, gestLotes, getStkTotal);
            queryCache.put(cacheKey, query);
        }

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(query)) {

            stat.setInt(1, storeID);
            stat.setFetchSize(100);

            try (ResultSet r = stat.executeQuery()) {
                while (r.next()) {
                    ItemData item = new ItemData();
                    item.id = r.getInt(1);
                    item.barcode = r.getString(2);
                    item.ref = r.getString(3);
                    item.desc = r.getString(4);
                    item.category = r.getString(5);
                    item.curQty = r.getInt(6);
                    item.costPrice = r.getDouble(7);
                    item.sellingPrice = r.getDouble(8);
                    item.hasVat = r.getBoolean(9);
                    item.inBox = r.getInt(10);
                    item.serverImgName = r.getString(11);
                    item.itemType = r.getInt(12);
                    item.canExpire = r.getBoolean(13);
                    item.expiryDate = r.getString(14);
                    item.minQty = r.getInt(15);
                    item.boxPrice = r.getDouble(16);
                    // Column 17 exists only when the query was built with getStkTotal 1; reading
                    // it otherwise would fail with an invalid column index.
                    if (getStkTotal == 1) {
                        item.rev = r.getDouble(17);
                    }
                    // storeID is not selected, so it is copied from the argument.
                    item.storeID = storeID;

                    items.add(item);
                }
                r.close();
            }
            closeResources(conn, stat, null);
        } catch (SQLException e) {
            System.err.println("Get stock items error: " + e);
        }
        return items;
    }

    private String buildOptimizedQuery(int itemTypeToShow, int addRowLimit, int rowLimit, boolean gestLotes, int getStkTotal) {
        // Builds the SELECT used by getStockItems, with exactly one placeholder, for store_id. The
        // column order is fixed because rows are read by index, 1 to 16 plus 17 for rev.
        StringBuilder query = new StringBuilder(500);
        // Without gestLotes, quantity and prices come straight from the stock table, and rev is
        // sell price times quantity.
        if (!gestLotes) {
            // Query sem subqueries quando não necessário
            String cols = "item_id, item_barcode, item_reference, item_description, item_category, (item_quantity) qty, (item_costPrice) cost_price, (item_sellPrice) sale_price, item_has_vat, in_box, item_image_loc, item_type, item_expires, item_expiry_date, item_min_qty, item_box_price";
            if (getStkTotal == 1) {
                cols += ", (item_sellPrice * item_quantity) rev";
            }
            query.append("SELECT ").append(cols).append(" FROM ").append(TableStockItems.table_name).append(" WHERE store_id=? ");

            // Adiciona filtro de tipo
            if (itemTypeToShow == 0) {
                // itemTypeToShow 0 or 1 filters to that type; any other value adds no filter, so
                // all item types are returned.
                query.append(" AND item_type=0 ");
            } else if (itemTypeToShow == 1) {
                query.append(" AND item_type=1 ");
            }

            query.append(" ORDER BY item_category ASC");

            // The limit is appended only when addRowLimit is 1; rowLimit is an int, so only digits
            // can reach the SQL text.
            if (addRowLimit == 1) {
                query.append(" LIMIT ").append(rowLimit);
            }

        } else {
            // Query para lotes
            String mvtQty = "SELECT COALESCE(SUM(qty_deductible), 0) FROM items_moved "
                    + "WHERE item_id=" + TableStockItems.table_name + ".item_id "
                    + "AND qty_deductible!=0";

            // In lot mode quantity is the sum of nonzero qty_deductible over all the item's
            // items_moved rows, without the mvt_source filter used by getLowStock. Cost and sale
            // prices come from the earliest-expiring row that still has stock, ties broken by
            // lowest mvt_id; with no such row they are NULL, which getDouble reads as 0.
            String mvtCost = "SELECT item_cost_price FROM items_moved "
                    + "WHERE item_id=" + TableStockItems.table_name + ".item_id "
                    + "AND qty_deductible>0 ORDER BY expiry_date ASC, mvt_id ASC LIMIT 1";

            String mvtSale = "SELECT item_sell_price FROM items_moved "
                    + "WHERE item_id=" + TableStockItems.table_name + ".item_id "
                    + "AND qty_deductible>0 ORDER BY expiry_date ASC, mvt_id ASC LIMIT 1";

            String revCol = "";

            // rev sums sell price times remaining quantity over the item's rows with stock left,
            // e.g. 5 units at 10 and 3 units at 12 give 86.
            if (getStkTotal == 1) {
                revCol = ", (SELECT COALESCE(SUM(items_moved.item_sell_price * items_moved.qty_deductible), 0) "
                        + "FROM items_moved WHERE items_moved.item_id = " + TableStockItems.table_name + ".item_id "
                        + "AND items_moved.qty_deductible>0) rev";
            }

            // The correlated subqueries refer to the outer table by its full name, so the outer
            // FROM must keep that name without an alias.
            String cols = "item_id, item_barcode, item_reference, item_description, item_category, "
                    + "(" + mvtQty + ") qty, "
                    + "(" + mvtCost + ") cost_price, "
                    + "(" + mvtSale + ") sale_price, "
                    + "item_has_vat, in_box, item_image_loc, item_type, item_expires, item_expiry_date, item_min_qty, item_box_price "
                    + revCol;

            query.append("SELECT ").append(cols).append(" FROM ").append(TableStockItems.table_name)
                    .append(" WHERE store_id=? ");

            if (itemTypeToShow == 0) {
                query.append(" AND item_type=0 ");
            } else if (itemTypeToShow == 1) {
                query.append(" AND item_type=1 ");
            }

            query.append(" ORDER BY item_category ASC");

            if (addRowLimit == 1) {
                query.append(" LIMIT ").append(rowLimit);
            }
        }
        return query.toString();
    }

    public List<ItemData> getStockItems_search(int storeID, int itemTypeToShow, int addRowLimit, int rowLimit, String value, boolean gestLotes, int getStkTotal) {
        // Cache de search com TTL
        String cacheKey = storeID + "_" + itemTypeToShow + "_" + addRowLimit + "_" + rowLimit + "_" + value + "_" + gestLotes + "_" + getStkTotal;

        // Verifica cache
        if (searchCache.containsKey(cacheKey)) {
            // A hit is used only while younger than SEARCH_CACHE_DURATION, and the cached list
            // object itself is returned, so every caller within the window shares one list. Older
            // entries fall through to a new query.
            Long time = searchCacheTime.get(cacheKey);
            if (time != null && (System.currentTimeMillis() - time) < SEARCH_CACHE_DURATION) {
                return searchCache.get(cacheKey);
            }
        }

        // On a miss the query runs with the escaped text inside % signs for five LIKE
        // placeholders, and the result is cached with the current time.
        List<ItemData> items = new ArrayList<>();
        // escapeSql makes % and _ typed by the user match literally, so searching 10% uses the
        // pattern %10\%%.
        final String searchValue = escapeSql(value);
        final String searchPattern = "%" + searchValue + "%";

        // The raw value, not the escaped one, goes to the builder, which escapes it itself for the
        // ORDER BY text. Because that text varies with the value, these queries are not put in
        // queryCache.
        String query = buildOptimizedSearchQuery(itemTypeToShow, addRowLimit, rowLimit, gestLotes, getStkTotal, value);

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(query)) {

            stat.setInt(1, storeID);

            // Bind parameters para campos de pesquisa
            for (int i = 0; i < 5; i++) {
                // Placeholders 2 to 6 are the five LIKE columns in builder order: barcode, id,
                // description, category and sell price as text.
                stat.setString(i + 2, searchPattern);
            }

            stat.setFetchSize(100);

            try (ResultSet r = stat.executeQuery()) {
                while (r.next()) {
                    items.add(mapResultSetToItem(r, storeID, getStkTotal));
                }
                r.close();
            }
            closeResources(conn, stat, null);

            // Armazena em cache
            searchCache.put(cacheKey, items);
            // Only a successful query reaches this point, so a failed search runs again on the
            // next call, while an empty result is cached like any other.
            searchCacheTime.put(cacheKey, System.currentTimeMillis());

        } catch (SQLException e) {
            System.err.println("Search stock items error: " + e);
        }

        return items;
    }

    private String buildOptimizedSearchQuery(int itemTypeToShow, int addRowLimit, int rowLimit, boolean gestLotes, int getStkTotal, String value) {
        // Builds the search SELECT with one store_id placeholder followed by five LIKE
        // placeholders. In the non-lot branch a non-blank value also adds relevance ordering
        // written straight into the SQL text.
        StringBuilder query = new StringBuilder(600);

        if (!gestLotes) {
            String cols = "item_id, item_barcode, item_reference, item_description, item_category, (item_quantity) qty, "
                    + "(item_costPrice) cost_price, (item_sellPrice) sale_price, item_has_vat, in_box, "
                    + "item_image_loc, item_type, item_expires, item_expiry_date, item_min_qty, item_box_price";

            if (getStkTotal == 1) {
                cols += ", (item_sellPrice * item_quantity) rev";
            }

            query.append("SELECT ").append(cols).append(" FROM ").append(TableStockItems.table_name)
                    .append(" WHERE store_id=? ");

            if (itemTypeToShow == 0) {
                query.append(" AND item_type=0 ");
            } else if (itemTypeToShow == 1) {
                query.append(" AND item_type=1 ");
            }

            // item_id and the sell price are compared as text, so searching 12 also matches id 112
            // or a price of 12.5.
            query.append(" AND (item_barcode LIKE ? OR item_id LIKE ? OR item_description LIKE ? ")
                    .append("OR item_category LIKE ? OR CAST(item_sellPrice AS CHAR) LIKE ?)");

            query.append(" ORDER BY ");

            // Se tiver valor, adiciona ordenação por relevância
            if (value != null && !value.trim().isEmpty()) {
                // Both forms go inside quoted SQL literals, so single quotes are doubled in each.
                // escapedValue also carries the LIKE escapes from escapeSql for the prefix test,
                // while exactValue only doubles backslashes for the equality tests.
                String escapedValue = escapeSql(value).replace("'", "''");
                String exactValue = value.replace("\\", "\\\\").replace("'", "''");

                // Rows rank 1 for an exact barcode match, 2 for an exact id, 3 for a description
                // starting with the text and 4 otherwise, then by category; searching 789 puts
                // barcode 789 ahead of barcode 17890.
                query.append("CASE ")
                        .append("WHEN item_barcode = '").append(exactValue).append("' THEN 1 ")
                        .append("WHEN item_id = '").append(exactValue).append("' THEN 2 ")
                        .append("WHEN item_description LIKE '").append(escapedValue).append("%' THEN 3 ")
                        .append("ELSE 4 END, ");
            }

            query.append("item_category ASC");

            if (addRowLimit == 1) {
                query.append(" LIMIT ").append(rowLimit);
            }

        } else {
            // Query para lotes
            String mvtQty = "SELECT COALESCE(SUM(qty_deductible), 0) FROM items_moved "
                    + "WHERE item_id=" + TableStockItems.table_name + ".item_id "
                    + "AND qty_deductible!=0";

            // The lot branch computes quantity and prices as buildOptimizedQuery does, and orders
            // by category only, with no relevance ranking.
            String mvtCost = "SELECT item_cost_price FROM items_moved "
                    + "WHERE item_id=" + TableStockItems.table_name + ".item_id "
                    + "AND qty_deductible>0 ORDER BY expiry_date ASC, mvt_id ASC LIMIT 1";

            String mvtSale = "SELECT item_sell_price FROM items_moved "
                    + "WHERE item_id=" + TableStockItems.table_name + ".item_id "
                    + "AND qty_deductible>0 ORDER BY expiry_date ASC, mvt_id ASC LIMIT 1";

            String revCol = "";
            if (getStkTotal == 1) {
                revCol = ", (SELECT COALESCE(SUM(items_moved.item_sell_price * items_moved.qty_deductible), 0) "
                        + "FROM items_moved WHERE items_moved.item_id = " + TableStockItems.table_name + ".item_id "
                        + "AND items_moved.qty_deductible>0) rev";
            }

            String cols = "item_id, item_barcode, item_reference, item_description, item_category, "
                    + "(" + mvtQty + ") qty, (" + mvtCost + ") cost_price, (" + mvtSale + ") sale_price, "
                    + "item_has_vat, in_box, item_image_loc, item_type, item_expires, item_expiry_date, item_min_qty, item_box_price "
                    + revCol;

            query.append("SELECT ").append(cols).append(" FROM ").append(TableStockItems.table_name)
                    .append(" WHERE store_id=? ");

            if (itemTypeToShow == 0) {
                query.append(" AND item_type=0 ");
            } else if (itemTypeToShow == 1) {
                query.append(" AND item_type=1 ");
            }

            query.append(" AND (item_barcode LIKE ? OR item_id LIKE ? OR item_description LIKE ? ")
                    .append("OR item_category LIKE ? OR CAST(item_sellPrice AS CHAR) LIKE ?)");

            query.append(" ORDER BY item_category ASC");

            if (addRowLimit == 1) {
                query.append(" LIMIT ").append(rowLimit);
            }
        }

        return query.toString();
    }

    private ItemData mapResultSetToItem(ResultSet r, int storeID, int getStkTotal) throws SQLException {
        // Maps the column order shared by both query builders. Column 17 is read only with
        // getStkTotal 1, and storeID comes from the argument because it is not selected.
        ItemData item = new ItemData();
        item.id = r.getInt(1);
        item.barcode = r.getString(2);
        item.ref = r.getString(3);
        item.desc = r.getString(4);
        item.category = r.getString(5);
        item.curQty = r.getInt(6);
        item.costPrice = r.getDouble(7);
        item.sellingPrice = r.getDouble(8);
        item.hasVat = r.getBoolean(9);
        item.inBox = r.getInt(10);
        item.serverImgName = r.getString(11);
        item.itemType = r.getInt(12);
        item.canExpire = r.getBoolean(13);
        item.expiryDate = r.getString(14);
        item.minQty = r.getInt(15);
        item.boxPrice = r.getDouble(16);
        if (getStkTotal == 1) {
            item.rev = r.getDouble(17);
        }
        item.storeID = storeID;
        return item;
    }

    public List<ItemData> getStockItemsByDesc(int storeID, String desc) {
        List<ItemData> items = new ArrayList<>();
        // Returns up to 15 type-0 items whose description contains desc, with only desc and
        // storeID set. desc is not escaped, so % and _ in it act as wildcards.
        String sql = "SELECT item_description FROM " + TableStockItems.table_name
                + " WHERE store_id=? AND item_description LIKE ? AND item_type=0 ORDER BY item_category ASC LIMIT 15";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setInt(1, storeID);
            stat.setString(2, "%" + desc + "%");

            try (ResultSet r = stat.executeQuery()) {
                while (r.next()) {
                    ItemData item = new ItemData();
                    item.desc = r.getString(1);
                    item.storeID = storeID;
                    items.add(item);
                }
                r.close();
            }
            closeResources(conn, stat, null);
        } catch (SQLException e) {
            System.err.println("Get items by description error: " + e);
        }
        return items;

    }

    public List<ItemData> getStockItemsByDescWH(int warehouseID, String desc) {
        List<ItemData> items = new ArrayList<>();
        // Warehouse form: up to 15 descriptions from the warehouse table, with warehouseID stored
        // in the storeID field. There is no type filter and no ORDER BY, so the database decides
        // which 15 come back.
        String sql = "SELECT description FROM " + TableWarehouseStock.table_name
                + " WHERE warehouse_id=? AND description LIKE ? LIMIT 15";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setInt(1, warehouseID);
            stat.setString(2, "%" + desc + "%");

            try (ResultSet r = stat.executeQuery()) {
                while (r.next()) {
                    ItemData item = new ItemData();
                    item.desc = r.getString(1);
                    item.storeID = warehouseID;
                    items.add(item);
                }
                r.close();
            }
            closeResources(conn, stat, null);
        } catch (SQLException e) {
            System.err.println("Get WH items by description error: " + e);
        }
        return items;

    }

    public Object[] getStockTotals(int sourceType, int sourceID, boolean gestLotes) {
        // 0 -> REVENUE, 1 -> COST, 2 -> PROFIT, 3 -> NUMBER OF UNIQUE ITEMS, 4 -> NUMBER OF ITEMS IN STOCK
        Object[] totals = {0, 0, 0, 0, 0};
        // cols holds one select list per source: index 0 for the store table and index 1 for the
        // warehouse table. In lot mode the sums come from items_moved rows of movements with
        // mvt_source 1 for stores and 2 for warehouses.
        String[] cols;

        if (gestLotes) {
            cols = new String[]{
                "SUM((SELECT SUM(items_moved.item_sell_price * items_moved.qty_deductible) "
                + "FROM items_moved, stock_movement WHERE items_moved.item_id = " + TableStockItems.table_name + ".item_id "
                + "AND items_moved.qty_deductible>0 AND items_moved.mvt_id=stock_movement.mvt_id "
                + "AND stock_movement.mvt_source=1)) rev, "
                + "SUM((SELECT SUM(items_moved.item_cost_price * items_moved.qty_deductible) "
                + "FROM items_moved, stock_movement WHERE items_moved.item_id = " + TableStockItems.table_name + ".item_id "
                + "AND items_moved.qty_deductible>0 AND items_moved.mvt_id=stock_movement.mvt_id "
                + "AND stock_movement.mvt_source=1)) cost, "
                + "COUNT(item_id) num_items, "
                + "SUM((SELECT SUM(items_moved.qty_deductible) FROM items_moved, stock_movement "
                + "WHERE items_moved.item_id=" + TableStockItems.table_name + ".item_id "
                + "AND items_moved.mvt_id=stock_movement.mvt_id "
                + "AND stock_movement.mvt_source=1 AND items_moved.qty_deductible!=0)) sum_items",
                // PARA WAREHOUSE
                "SUM((SELECT SUM(items_moved.item_sell_price * items_moved.qty_deductible) "
                + "FROM items_moved, stock_movement WHERE items_moved.item_id = " + TableWarehouseStock.table_name + ".id "
                + "AND items_moved.qty_deductible>0 AND items_moved.mvt_id=stock_movement.mvt_id "
                + "AND stock_movement.mvt_source=2)) rev, "
                + "SUM((SELECT SUM(items_moved.item_cost_price * items_moved.qty_deductible) "
                + "FROM items_moved, stock_movement WHERE items_moved.item_id = " + TableWarehouseStock.table_name + ".id "
                + "AND items_moved.qty_deductible>0 AND items_moved.mvt_id=stock_movement.mvt_id "
                + "AND stock_movement.mvt_source=2)) cost, "
                + "COUNT(id) num_items, "
                + "SUM((SELECT SUM(items_moved.qty_deductible) FROM items_moved, stock_movement "
                + "WHERE items_moved.item_id=" + TableWarehouseStock.table_name + ".id "
                + "AND items_moved.mvt_id=stock_movement.mvt_id "
                + "AND stock_movement.mvt_source=2 AND items_moved.qty_deductible!=0)) sum_items"
            };
        } else {
            cols = new String[]{
                "(SUM(item_sellPrice * item_quantity)) rev, (SUM(item_costPrice * item_quantity)) cost, "
                + "COUNT(item_id) num_items, SUM(item_quantity) sum_items",
                "(SUM(sellPrice * quantity)) rev, (SUM(costPrice * quantity)) cost, "
                + "COUNT(id) num_items, SUM(quantity) sum_items"
            };
        }

        // sourceType 0 selects the store table and any other value the warehouse table.
        // cols[sourceType] is evaluated before the try, so a value other than 0 or 1 throws
        // ArrayIndexOutOfBoundsException to the caller.
        String table = sourceType == 0 ? TableStockItems.table_name : TableWarehouseStock.table_name;
        String idCol = sourceType == 0 ? "store_id" : "warehouse_id";

        // get the revenue and cost of items in stock
        String sql = "SELECT " + cols[sourceType] + " FROM " + table + " WHERE " + idCol + "=?";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {
            stat.setInt(1, sourceID);
            try (ResultSet r = stat.executeQuery()) {
                // An aggregate without GROUP BY returns one row even for an empty store, with SUM
                // giving NULL, which getDouble and getInt read as 0. Profit is rev minus cost,
                // e.g. 1500.0 - 900.0 = 600.0.
                if (r.next()) {
                    // After a successful read entries 0 to 2 hold Double and entries 3 and 4 hold
                    // Integer. If the query fails they stay the Integer zeros from the
                    // initialiser, so callers cannot assume Double.
                    totals[0] = r.getDouble("rev");
                    totals[1] = r.getDouble("cost");
                    totals[2] = (double) totals[0] - (double) totals[1];
                    totals[3] = r.getInt("num_items");
                    totals[4] = r.getInt("sum_items");
                }
                r.close();
            }
            closeResources(conn, stat, null);
        } catch (SQLException e) {
            System.err.println("Get stock totals error: " + e);
        }
        return totals;
    }

    public int inStock(int id) {
        // Returns the item's item_quantity, or 0 when the item does not exist or the query fails,
        // so a missing item looks the same as one with no stock.
        String sql = "SELECT item_quantity FROM " + TableStockItems.table_name + " WHERE item_id=?";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setInt(1, id);
            int qty = 0;
            try (ResultSet r = stat.executeQuery()) {
                if (r.next()) {
                    qty = r.getInt(1);
                }
                r.close();
            }
            closeResources(conn, stat, null);
            return qty;
        } catch (SQLException e) {
            System.err.println("In stock check error: " + e);
            return 0;
        }
    }

    public int getQty(int itemID) {
        // Same query and result as inStock; the only difference is that this method catches every
        // exception, not just SQLException.
        String sql = "SELECT item_quantity FROM " + TableStockItems.table_name + " WHERE item_id=?";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setInt(1, itemID);
            int qty = 0;
            try (ResultSet r = stat.executeQuery()) {
                if (r.next()) {
                    qty = r.getInt(1);
                }
                r.close();
            }
            closeResources(conn, stat, null);
            return qty;
        } catch (Exception e) {
            System.err.println("Get quantity error: " + e);
        }
        return 0;
    }

    public ItemData existInStore(int storeID, String barcode, String desc) {
        // Three outcomes: an ItemData built from id and quantity when the barcode exists in the
        // store, a default ItemData when it does not, and null when the query fails.
        String sql = "SELECT item_id, item_quantity FROM " + TableStockItems.table_name + " WHERE store_id=? AND item_barcode=?";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setInt(1, storeID);
            stat.setString(2, barcode);

            ItemData dt = new ItemData();
            try (ResultSet r = stat.executeQuery()) {
                if (r.next()) {
                    dt = new ItemData(r.getInt(1), r.getInt(2));
                }
                r.close();
            }
            closeResources(conn, stat, null);
            return dt;
        } catch (Exception e) {
            System.err.println("Check item exists error: " + e);
        }
        return null;
    }

    public boolean existSuchItemInSource(String table, String col, int val, String col1, String val1) {
        // table, col and col1 are written into the SQL text and must name an existing table and
        // columns. The result is true when a row has col equal to the int val and col1 equal to
        // the text val1.
        String sql = "SELECT " + col + " FROM " + table + " WHERE " + col + "=? AND " + col1 + "=?";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setInt(1, val);
            stat.setString(2, val1);

            boolean flag = false;
            try (ResultSet r = stat.executeQuery()) {
                flag = r.next();
                r.close();
            }
            closeResources(conn, stat, null);
            return flag;
        } catch (Exception e) {
            System.err.println("Check item source error: " + e);
            return false;
        }
    }

    public ItemData getStockItemByBarcode(int storeID, String barcode) {
        // Returns the first item with this barcode in the store, a blank ItemData when there is
        // none, or null when the query fails. curQty and inStock both get item_quantity, and type_
        // repeats itemType.
        String sql = "SELECT item_id, item_barcode, item_reference, item_description, item_category, item_quantity, item_costPrice, item_sellPrice, item_has_vat, in_box, item_image_loc, item_type, item_expires, item_expiry_date, item_min_qty, item_box_price FROM " + TableStockItems.table_name + " WHERE store_id=? AND item_barcode=? limit 1";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setInt(1, storeID);
            stat.setString(2, barcode);

            ItemData item = new ItemData();

            try (ResultSet r = stat.executeQuery()) {
                if (r.next()) {
                    item.id = r.getInt(1);
                    item.barcode = r.getString(2);
                    item.ref = r.getString(3);
                    item.desc = r.getString(4);
                    item.category = r.getString(5);
                    item.sellingPrice = r.getDouble(8);
                    item.costPrice = r.getDouble(7);
                    item.curQty = r.getInt(6);
                    item.inStock = r.getInt(6);
                    item.hasVat = r.getBoolean(9);
                    item.serverImgName = r.getString(11);
                    item.itemType = r.getInt(12);
                    item.type_ = item.itemType;
                    item.canExpire = r.getBoolean(13);
                    item.expiryDate = r.getString(14);
                    item.minQty = r.getInt(15);
                    item.boxPrice = r.getDouble(16);
                    item.inBox = r.getInt(10);
                }
                r.close();
            }
            closeResources(conn, stat, null);
            return item;
        } catch (SQLException e) {
            e.printStackTrace();
            System.err.println("Get item by barcode error: " + e);
        }
        return null;
    }

    public ItemData getStockItemByID(int id) {
        // Same mapping as getStockItemByBarcode, looked up by item_id alone with no store filter.
        String sql = "SELECT item_id, item_barcode, item_reference, item_description, item_category, item_quantity, item_costPrice, item_sellPrice, item_has_vat, in_box, item_image_loc, item_type, item_expires, item_expiry_date, item_min_qty, item_box_price FROM " + TableStockItems.table_name + " WHERE item_id=?";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setInt(1, id);
            stat.setFetchSize(1);

            ItemData item = new ItemData();

            try (ResultSet r = stat.executeQuery()) {
                if (r.next()) {
                    item.id = r.getInt(1);
                    item.barcode = r.getString(2);
                    item.ref = r.getString(3);
                    item.desc = r.getString(4);
                    item.category = r.getString(5);
                    item.sellingPrice = r.getDouble(8);
                    item.costPrice = r.getDouble(7);
                    item.curQty = r.getInt(6);
                    item.inStock = r.getInt(6);
                    item.hasVat = r.getBoolean(9);
                    item.serverImgName = r.getString(11);
                    item.itemType = r.getInt(12);
                    item.type_ = item.itemType;
                    item.canExpire = r.getBoolean(13);
                    item.expiryDate = r.getString(14);
                    item.minQty = r.getInt(15);
                    item.boxPrice = r.getDouble(16);
                    item.inBox = r.getInt(10);
                }
                r.close();
            }
            closeResources(conn, stat, null);
            return item;
        } catch (SQLException e) {
            System.err.println("Get item by ID error: " + e);
        }
        return null;
    }

    public boolean reconcileStockInStore(List<ItemData> items, int storeID) {
        // Overwrites quantity, cost and sell price of each listed item, matched by barcode within
        // the store, in one committed batch. Every item in the store with that barcode is updated.
        // Returns true when the batch had entries, even if some barcodes matched no row; an empty
        // list gives false.
        String sql = "UPDATE " + TableStockItems.table_name + " SET item_quantity=?, item_costPrice=?, item_sellPrice=? WHERE item_barcode=? AND store_id=?";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {
            conn.setAutoCommit(false);

            for (ItemData dt : items) {
                stat.setInt(1, dt.curQty);
                stat.setDouble(2, dt.costPrice);
                stat.setDouble(3, dt.sellingPrice);
                stat.setString(4, dt.barcode);
                stat.setInt(5, storeID);
                stat.addBatch();
            }

            int[] results = stat.executeBatch();
            conn.commit();
            closeResources(conn, stat, null);
            return results.length > 0;
        } catch (Exception e) {
            System.err.println("Reconcile stock error: " + e);
            return false;
        }
    }

    public boolean reconcileWHStockInStore(List<ItemData> items, int whID) {
        // Warehouse form of reconcileStockInStore: it matches barcode within whID and follows the
        // same return rules.
        String sql = "UPDATE " + TableWarehouseStock.table_name + " SET quantity=?, costPrice=?, sellPrice=? WHERE barcode=? AND warehouse_id=?";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {
            conn.setAutoCommit(false);

            for (ItemData dt : items) {
                stat.setInt(1, dt.curQty);
                stat.setDouble(2, dt.costPrice);
                stat.setDouble(3, dt.sellingPrice);
                stat.setString(4, dt.barcode);
                stat.setInt(5, whID);
                stat.addBatch();
            }

            int[] results = stat.executeBatch();
            conn.commit();
            closeResources(conn, stat, null);
            return results.length > 0;
        } catch (Exception e) {
            System.err.println("Reconcile WH stock error: " + e);
            return false;
        }
    }

    public int insertWHItem(String refBar, String Name, String Cat, double BP, double SP, int Quan, boolean hasVat, String Supplier, int inBox, int warehouseID, int companyID) {
        // refBar fills both the reference and the barcode column; returns the generated id or -1.
        String sql = "INSERT INTO " + TableWarehouseStock.table_name
                + "(reference, barcode, description, category, costPrice, sellPrice, quantity, supplier, warehouse_id, company_id, in_box) VALUES(?,?,?,?,?,?,?,?,?,?,?)";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            stat.setString(1, refBar);
            stat.setString(2, refBar);
            stat.setString(3, Name);
            stat.setString(4, Cat);
            stat.setDouble(5, BP);
            stat.setDouble(6, SP);
            stat.setInt(7, Quan);
            stat.setString(8, Supplier);
            stat.setInt(9, warehouseID);
            stat.setInt(10, companyID);
            stat.setInt(11, inBox);

            int id = -1;
            int res = stat.executeUpdate();
            if (res == 1) {
                try (ResultSet rs = stat.getGeneratedKeys()) {
                    if (rs.next()) {
                        id = rs.getInt(1);
                    }
                    rs.close();
                }
            }
            closeResources(conn, stat, null);
            return id;
        } catch (SQLException e) {
            System.err.println("Insert WH item error: " + e);
        }
        return -1;
    }

    public int deleteAllWHItems(int companyID, int warehouseID) {
        // Deletes the warehouse's items only where company_id also matches. Returns the count
        // removed, or 0 on failure, so a failure looks the same as an empty warehouse.
        String sql = "DELETE FROM " + TableWarehouseStock.table_name + " WHERE company_id=? AND warehouse_id=?";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setInt(1, companyID);
            stat.setInt(2, warehouseID);
            int res = stat.executeUpdate();
            closeResources(conn, stat, null);
            return res;
        } catch (SQLException e) {
            System.err.println("Delete WH items error: " + e);
        }
        return 0;
    }

    public List<Object[]> getWarhouseIDs(int companyID) {
        List<Object[]> list = new ArrayList<>();
        // Each array is ordered id, name, address, which differs from the select order of name,
        // address, id.
        String sql = "SELECT name, address, id FROM " + TableWarehouse.table_name + " WHERE company_id=?";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setInt(1, companyID);

            try (ResultSet r = stat.executeQuery()) {
                while (r.next()) {
                    list.add(new Object[]{r.getInt(3), r.getString(1), r.getString(2)});
                }
                r.close();
            }
            closeResources(conn, stat, null);
        } catch (Exception e) {
            System.err.println("Get warehouse IDs error: " + e);
        }
        return list;
    }

    public int insertCategory(String name, int storeID, int companyID) {
        // Returns the affected row count, 1 on success, not a generated id; -1 on failure.
        String sql = "INSERT INTO " + TableCategory.table_name + "(name, store_id, company_id) VALUES(?,?,?)";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setString(1, name);
            stat.setInt(2, storeID);
            stat.setInt(3, companyID);

            int res = stat.executeUpdate();
            closeResources(conn, stat, null);
            return res;
        } catch (Exception e) {
            System.err.println("Insert category error: " + e);
        }
        return -1;
    }

    public List<String> getCategories(int companyID) {
        List<String> catNames = new ArrayList<>();
        // Categories are read by company only, so names added under any store of the company are
        // all returned, sorted by name.
        String sql = "SELECT name FROM " + TableCategory.table_name + " WHERE company_id=? ORDER BY name ASC";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setInt(1, companyID);

            try (ResultSet r = stat.executeQuery()) {
                while (r.next()) {
                    catNames.add(r.getString(1));
                }
                r.close();
            }
            closeResources(conn, stat, null);
        } catch (Exception e) {
            System.err.println("Get categories error: " + e);
        }
        return catNames;
    }
    // </editor-fold>

    //<editor-fold defaultstate="collapsed" desc="CART AND SOLD ITEMS">
    public int insertCart(CartData cartData) {
        // Returns the new cart_id, or 0 when the insert fails or yields no key. Unlike most
        // inserts here the failure value is 0, which sendLocalSalesToServer tests with > 0.
        String sql = "INSERT INTO " + TableCart.table_name
                + "(cart_saleDate, cart_receipt, cart_totalPrice, cart_payment_method, vendor_id, receipt_id_integer, cart_discount, client_id, cart_totalPaid, cart_vat, doc_type, cache_machine_id, vendor_shift_id, cart_status, store_id, cart_vat_percent, prescrita, comment) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            stat.setString(1, cartData.cart_saleDate);
            stat.setString(2, cartData.cart_receipt);
            stat.setDouble(3, cartData.cart_totalPrice);
            stat.setInt(4, cartData.cart_payment_method);
            stat.setInt(5, cartData.vendor_id);
            stat.setInt(6, cartData.receipt_id_integer);
            stat.setDouble(7, cartData.cart_discount);
            stat.setInt(8, cartData.client_id);
            stat.setDouble(9, cartData.cart_totalPaid);
            stat.setDouble(10, cartData.cart_vat);
            stat.setInt(11, cartData.doc_type);
            stat.setInt(12, cartData.cache_machine_id);
            stat.setInt(13, cartData.vendor_shift_id);
            stat.setInt(14, cartData.cart_status);
            stat.setInt(15, cartData.store_id);
            stat.setDouble(16, cartData.cart_vat_percent);
            stat.setBoolean(17, cartData.prescrita);
            stat.setString(18, cartData.comment);

            int id = 0;
            int res = stat.executeUpdate();
            if (res == 1) {
                try (ResultSet rs = stat.getGeneratedKeys()) {
                    if (rs.next()) {
                        id = rs.getInt(1);
                    }
                }
            }
            closeResources(conn, stat, null);
            return id;
        } catch (Exception e) {
            System.err.println("Insert cart error: " + e);
        }
        return 0;
    }

    public int insertCartPayMethods(int cartID, double[] payTotals) {
        // payTotals needs at least five values, in the column order of the INSERT. A shorter array
        // throws ArrayIndexOutOfBoundsException, which is caught and gives 0. On success the
        // inserted row count is returned.
        String sql = "INSERT INTO cart_payment_method(cart_id, cash, pos, mpesa, emola, simo) VALUES(?,?,?,?,?,?)";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setInt(1, cartID);
            stat.setDouble(2, payTotals[0]);
            stat.setDouble(3, payTotals[1]);
            stat.setDouble(4, payTotals[2]);
            stat.setDouble(5, payTotals[3]);
            stat.setDouble(6, payTotals[4]);

            int res = stat.executeUpdate();
            closeResources(conn, stat, null);
            return res;
        } catch (Exception e) {
            System.err.println("Insert cart payment methods error: " + e);
        }
        return 0;
    }

    public boolean register_soldItems(DefaultTableModel cartList, int cartID, int storeID, ServerLessDBFunctions serverLessDB) {
        // Records each cart row as a sold item and lowers item_quantity for rows of item type 0,
        // then applies the same deduction in the serverless store. An empty cart returns true
        // without any query.
        int itemsInCart = cartList.getRowCount();
        if (itemsInCart == 0) {
            return true;
        }

        String insertSql = "INSERT INTO " + TableSoldItems.table_name + "(item_id, item_price, qty_sold, cart_id, store_id) VALUES(?,?,?,?,?)";
        String updateSql = "UPDATE " + TableStockItems.table_name + " SET item_quantity = item_quantity - ? WHERE item_id=? AND store_id=?";

        try (Connection conn = getConnection();
                PreparedStatement insertStat = conn.prepareStatement(insertSql);
                PreparedStatement updateStat = conn.prepareStatement(updateSql)) {

            conn.setAutoCommit(false);

            for (int row = 0; row < itemsInCart; row++) {
                // The table model must hold boxed values in these columns: Integer id at 0, Double
                // price at 3, Integer quantity at 4 and Integer item type at 6. Any other type
                // throws ClassCastException, which is caught below and gives false.
                int itemID = (int) cartList.getValueAt(row, 0);
                double price = (double) cartList.getValueAt(row, 3);
                int qtySold = (int) cartList.getValueAt(row, 4);
                int itemType = (int) cartList.getValueAt(row, 6);

                insertStat.setInt(1, itemID);
                insertStat.setDouble(2, price);
                insertStat.setInt(3, qtySold);
                insertStat.setInt(4, cartID);
                insertStat.setInt(5, storeID);
                insertStat.addBatch();

                // Only type-0 rows lower stock, so other types are recorded as sold with no
                // quantity change. The update subtracts with no lower bound, so selling 7 of 5 in
                // stock leaves -2 unless the column rejects it.
                if (itemType == 0) {
                    updateStat.setInt(1, qtySold);
                    updateStat.setInt(2, itemID);
                    updateStat.setInt(3, storeID);
                    updateStat.addBatch();
                }
            }

            // Inserts run before the stock updates, and both batches are committed together
            // because auto-commit is off for this connection.
            insertStat.executeBatch();
            updateStat.executeBatch();
            conn.commit();

            // The serverless deduction runs only after the commit; if it throws, the method
            // returns false although the server rows are already committed.
            closeResources(conn, insertStat, null);
            closeResources(conn, updateStat, null);

            // Deduct the sold items in the serverless DB
            serverLessDB.deduct_soldItems(cartList, storeID);
            return true;
        } catch (Exception e) {
            System.err.println("Register sold items error: " + e);
        }
        return false;
    }

    public boolean register_soldItems_toServer(List<SoldItem> soldItems, int cartID, int storeID) {
        // List-based form of register_soldItems, used by sendLocalSalesToServer: the same inserts
        // and type-0 stock decrements in one transaction, but no serverless deduction. A null or
        // empty list counts as success.
        if (soldItems == null || soldItems.isEmpty()) {
            return true;
        }

        String insertSql = "INSERT INTO " + TableSoldItems.table_name + "(item_id, item_price, qty_sold, cart_id, store_id) VALUES(?,?,?,?,?)";
        String updateSql = "UPDATE " + TableStockItems.table_name + " SET item_quantity = item_quantity - ? WHERE item_id=? AND store_id=?";

        try (Connection conn = getConnection();
                PreparedStatement insertStat = conn.prepareStatement(insertSql);
                PreparedStatement updateStat = conn.prepareStatement(updateSql)) {

            conn.setAutoCommit(false);

            for (SoldItem s : soldItems) {
                insertStat.setInt(1, s.item_id);
                insertStat.setDouble(2, s.item_price);
                insertStat.setInt(3, s.qty_sold);
                insertStat.setInt(4, cartID);
                insertStat.setInt(5, storeID);
                insertStat.addBatch();

                if (s.item_type == 0) {
                    updateStat.setInt(1, s.qty_sold);
                    updateStat.setInt(2, s.item_id);
                    updateStat.setInt(3, storeID);
                    updateStat.addBatch();
                }
            }

            insertStat.executeBatch();
            updateStat.executeBatch();
            conn.commit();

            closeResources(conn, insertStat, null);
            closeResources(conn, updateStat, null);
            return true;
        } catch (Exception e) {
            System.err.println("Register sold items to server error: " + e);
        }
        return false;
    }

    public List<ItemData> getItemLoteData(int itemID, int mvtSrc) {
        List<ItemData> list = new ArrayList<>();
        // Lists the item's items_moved rows that still have stock (qty_deductible > 0) and whose
        // movement has the given mvt_source, earliest expiry first, then lowest mvt_id.
        // deduct_itemFrom_lote consumes them in this order.
        String sql = "SELECT items_moved.mvt_id, items_moved.qty_deductible FROM items_moved, stock_movement "
                + "WHERE item_id=? AND qty_deductible>0 AND stock_movement.mvt_id=items_moved.mvt_id "
                + "AND stock_movement.mvt_source=? ORDER BY items_moved.expiry_date, items_moved.mvt_id ASC";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setInt(1, itemID);
            stat.setInt(2, mvtSrc);

            try (ResultSet r = stat.executeQuery()) {
                while (r.next()) {
                    ItemData dt = new ItemData();
                    dt.mvtID = r.getInt(1);
                    dt.deductableQty = r.getInt(2);
                    list.add(dt);
                }
                r.close();
            }
            closeResources(conn, stat, null);
        } catch (Exception e) {
            System.err.println("Get item lote data error: " + e);
        }
        return list;
    }

    public List<ItemData> getItemLoteData(int itemID, int mvtID, int mvtSrc) {
        List<ItemData> list = new ArrayList<>();
        // Same as the two-argument form, but rows of movement mvtID are left out.
        String sql = "SELECT items_moved.mvt_id, items_moved.qty_deductible FROM items_moved, stock_movement "
                + "WHERE item_id=? AND qty_deductible>0 AND stock_movement.mvt_id=items_moved.mvt_id "
                + "AND stock_movement.mvt_source=? AND stock_movement.mvt_id!=? ORDER BY items_moved.expiry_date, items_moved.mvt_id ASC";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setInt(1, itemID);
            stat.setInt(2, mvtSrc);
            stat.setInt(3, mvtID);

            try (ResultSet r = stat.executeQuery()) {
                while (r.next()) {
                    ItemData dt = new ItemData();
                    dt.mvtID = r.getInt(1);
                    dt.deductableQty = r.getInt(2);
                    list.add(dt);
                }
                r.close();
            }
            closeResources(conn, stat, null);
        } catch (Exception e) {
            System.err.println("Get item lote data (with mvt) error: " + e);
        }
        return list;
    }

    private void deduct_soldItems_fromLote(int loteID, int itemID, int deductableQty, int itemType) {
        // Subtracts deductableQty from one item's row in one movement, on its own connection and
        // outside any transaction. Failures are only printed, so callers are not told about them.
        String sql = "UPDATE items_moved SET qty_deductible = qty_deductible - ? WHERE item_id=? AND mvt_id=?";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setInt(1, deductableQty);
            stat.setInt(2, itemID);
            stat.setInt(3, loteID);
            stat.executeUpdate();
            closeResources(conn, stat, null);
        } catch (Exception e) {
            System.err.println("Deduct from lote error: " + e);
        }
    }

    public void deduct_soldItems_inLotes(DefaultTableModel cartList, int cartID, int storeID) {
        try {
            // Copies id, quantity and type from columns 0, 4 and 6 of each cart row, then deducts
            // every item from its rows one item at a time. A cast failure on any row stops the
            // method before any deduction, because the list is built first.
            int itemsInCart = cartList.getRowCount();
            List<SoldItem> soldItems = new ArrayList<>();

            for (int row = 0; row < itemsInCart; row++) {
                soldItems.add(new SoldItem(
                        (int) cartList.getValueAt(row, 0),
                        0f, // price not needed
                        (int) cartList.getValueAt(row, 4),
                        (int) cartList.getValueAt(row, 6)
                ));
            }

            for (SoldItem s : soldItems) {
                deduct_itemFrom_lote(s.item_id, s.qty_sold, s.item_type);
            }
        } catch (Exception e) {
            System.err.println("Deduct sold items in lotes error: " + e);
        }
    }

    public void deduct_itemFrom_lote(int item_id, int qty_sold, int item_type) {
        // Source 1 limits the walk to rows of movements with mvt_source 1.
        int source = 1; // mvt_source
        List<ItemData> lotLists = getItemLoteData(item_id, source);
        int remainingQty = qty_sold;

        // Consumes rows earliest-expiring first: selling 7 against rows holding 5 and 4 takes all
        // 5 from the first and 2 from the second. If the rows hold less than qty_sold in total,
        // each one is emptied and the remainder is not deducted anywhere.
        for (ItemData lotData : lotLists) {
            if (remainingQty <= lotData.deductableQty) {
                deduct_soldItems_fromLote(lotData.mvtID, item_id, remainingQty, item_type);
                break;
            }
            remainingQty -= lotData.deductableQty;
            deduct_soldItems_fromLote(lotData.mvtID, item_id, lotData.deductableQty, item_type);
        }
    }

    public void deduct_itemFrom_lote_inMvt(int item_id, int qty_sold, int item_type, int mvtID, int mvtSrc) {
        // Same walk, but over rows of the given mvtSrc, leaving out movement mvtID.
        List<ItemData> lotLists = getItemLoteData(item_id, mvtID, mvtSrc);
        int remainingQty = qty_sold;

        for (ItemData lotData : lotLists) {
            if (remainingQty <= lotData.deductableQty) {
                deduct_soldItems_fromLote(lotData.mvtID, item_id, remainingQty, item_type);
                break;
            }
            remainingQty -= lotData.deductableQty;
            deduct_soldItems_fromLote(lotData.mvtID, item_id, lotData.deductableQty, item_type);
        }
    }

    public int insertDeliveryNote(int cartID, String timeStamp) {
        // Returns the inserted row count, 1 on success and 0 on failure.
        String sql = "INSERT INTO " + TableDeliveryNote.table_name + "(cart_id, time_stamp) VALUES(?,?)";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setInt(1, cartID);
            stat.setString(2, timeStamp);
            int res = stat.executeUpdate();
            closeResources(conn, stat, null);
            return res;
        } catch (Exception e) {
            System.err.println("Insert delivery note error: " + e);
        }
        return 0;
    }

    public String[] getNewID_Int_and_String(int storeID, int docType, String timeStamp, String[] docTypes) {
        // Slot 0 receives the next number as text and slot 1 the document id; both stay empty
        // strings when the query or the string building fails.
        String[] data = {"", ""}; // newCartID_Integer, newCartID_String
        String sql = "SELECT receipt_id_integer FROM " + TableCart.table_name
                + " WHERE store_id=? AND doc_type=? ORDER BY cart_id DESC LIMIT 1";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setInt(1, storeID);
            stat.setInt(2, docType);

            try (ResultSet r = stat.executeQuery()) {
                // The next number is the last receipt_id_integer of this store and document type,
                // by highest cart_id, plus one, or 1 when none exists. If the last one is 41, the
                // id is the first four characters of timeStamp, then docTypes[docType], a slash
                // and 42. timeStamp needs at least four characters and docType must index
                // docTypes.
                int rID = r.next() ? r.getInt(1) : 0;
                rID++;
                String newId = timeStamp.substring(0, 4) + docTypes[docType] + "/" + rID;

                data[0] = Integer.toString(rID);
                data[1] = newId;
                r.close();
            }
            closeResources(conn, stat, null);
        } catch (Exception e) {
            System.err.println("Get new ID error: " + e);
        }
        return data;
    }

    public boolean sendLocalSalesToServer(ServerLessDBFunctions serverLessDB, Language lan, int storeID) {
        // Replays carts stored by serverLessDB onto the server, one cart at a time with its sold
        // items. Returns false when there is nothing to send or any cart failed, and true when all
        // carts went through.
        LoadingFrame loading = new LoadingFrame(lan.SynchronizingDBs);
        List<CartData> carts = serverLessDB.getLocalCarts(storeID);

        if (carts.isEmpty()) {
            return false;
        }

        try {
            loading.setAlwaysOnTop(true);
            loading.setVisible(true);

            boolean sent = true;
            for (CartData cart : carts) {
                List<SoldItem> soldItems = serverLessDB.getCartSoldItems(cart.cart_id);

                // The cart row is inserted first to obtain the server cart_id that the sold items
                // must reference. Local rows are cleared only after both steps succeed, so a
                // failed cart stays local for a later attempt.
                int serverCartID = insertCart(cart);
                if (serverCartID > 0 && register_soldItems_toServer(soldItems, serverCartID, storeID)) {
                    serverLessDB.clearTable("lc_cart", cart.cart_id);
                    serverLessDB.clearTable("lc_sold_items", cart.cart_id);
                } else {
                    // After a failure the server cart row is deleted so that the next attempt does
                    // not find it already there; when insertCart itself failed, serverCartID is 0
                    // and the delete targets cart_id 0.
                    deleteById_From(TableCart.table_name, "cart_id", serverCartID);
                    sent = false;
                }
            }
            return sent;
        } finally {
            // The progress window is disposed even when a step throws.
            loading.dispose();
        }
    }

    // <editor-fold defaultstate="collapsed" desc="PURCHASE ORDER">
    public int insertPO(PurchaseOrder po) {
        // Returns the new purchase order id or -1; total is bound as a float.
        String sql = "INSERT INTO purchase_order(time, client_id, user_id, comment, by_prescription, store_id, total) VALUES(?,?,?,?,?,?,?)";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            stat.setString(1, po.time);
            stat.setInt(2, po.client_id);
            stat.setInt(3, po.user_id);
            stat.setString(4, po.comment);
            stat.setInt(5, po.by_prescription);
            stat.setInt(6, po.store_id);
            stat.setFloat(7, po.total);

            int id = -1;
            int res = stat.executeUpdate();
            if (res == 1) {
                try (ResultSet rs = stat.getGeneratedKeys()) {
                    if (rs.next()) {
                        id = rs.getInt(1);
                    }
                    rs.close();
                }
            }
            closeResources(conn, stat, null);
            return id;
        } catch (Exception e) {
            System.err.println("Insert PO error: " + e);
        }
        return -1;
    }

    public void register_poItems(DefaultTableModel cartList, int poID) {
        // Inserts one po_item per table row in a single committed batch, reading Integer id at
        // column 0, Double price at 3 and Integer quantity at 4. An empty table does nothing, and
        // errors are only printed.
        int itemsInCart = cartList.getRowCount();
        if (itemsInCart == 0) {
            return;
        }

        String sql = "INSERT INTO po_item(id, price, qty, po_id) VALUES(?,?,?,?)";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            conn.setAutoCommit(false);

            for (int row = 0; row < itemsInCart; row++) {
                int itemID = (int) cartList.getValueAt(row, 0);
                double price = (double) cartList.getValueAt(row, 3);
                int qty = (int) cartList.getValueAt(row, 4);

                stat.setInt(1, itemID);
                stat.setDouble(2, price);
                stat.setInt(3, qty);
                stat.setInt(4, poID);
                stat.addBatch();
            }

            stat.executeBatch();
            conn.commit();
            closeResources(conn, stat, null);
        } catch (Exception e) {
            System.err.println("Register PO items error: " + e);
        }
    }

    public List<PurchaseOrder> getPOs(int storeID, int state, String date1, String date2) {
        List<PurchaseOrder> list = new ArrayList<>();
        // Filters by store, by state and by a date range widened to whole days, from date1 at
        // 00:00:00 to date2 at 23:59:59 inclusive, compared as text against po.time. The join with
        // user drops orders whose user row is missing, and a missing client gives a null
        // client_name.
        String sql = "SELECT po.id, po.user_id, po.by_prescription, po.comment, po.client_id, "
                + "po.total, po.time, u.user_name, "
                + "(SELECT name FROM client WHERE client_id=po.client_id) client_name "
                + "FROM purchase_order po, user u "
                + "WHERE po.store_id=? AND po.state=? AND po.user_id=u.user_id "
                + "AND po.time >= ? AND po.time <= ? ORDER BY po.id DESC";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setInt(1, storeID);
            stat.setInt(2, state);
            stat.setString(3, date1 + " 00:00:00");
            stat.setString(4, date2 + " 23:59:59");

            try (ResultSet r = stat.executeQuery()) {
                while (r.next()) {
                    PurchaseOrder po = new PurchaseOrder(
                            r.getString("po.time"), r.getFloat("po.total"),
                            r.getInt("po.client_id"), r.getString("client_name"),
                            r.getInt("po.user_id"), r.getString("user_name"),
                            r.getString("po.comment"), r.getInt("po.by_prescription"),
                            storeID
                    );
                    po.id = r.getInt("po.id");
                    list.add(po);
                }
                r.close();
            }
            closeResources(conn, stat, null);
        } catch (Exception e) {
            System.err.println("Get POs error: " + e);
        }
        return list;
    }

    public List<PurchaseOrder> getPOs(int storeID, int state, String date1, String date2, String val) {
        List<PurchaseOrder> list = new ArrayList<>();
        // Adds a search with the same %val% pattern over user name, time, total and client name,
        // bound to placeholders 5 to 8; val is not escaped, so % and _ act as wildcards.
        String sql = "SELECT po.id, po.user_id, po.by_prescription, po.comment, po.client_id, "
                + "po.total, po.time, u.user_name, "
                + "(SELECT name FROM client WHERE client_id=po.client_id) client_name "
                + "FROM purchase_order po, user u "
                + "WHERE po.store_id=? AND po.state=? AND po.user_id=u.user_id "
                + "AND po.time >= ? AND po.time <= ? "
                + "AND (u.user_name LIKE ? OR po.time LIKE ? OR po.total LIKE ? "
                + "OR (SELECT name FROM client WHERE client_id=po.client_id) LIKE ?) "
                + "ORDER BY po.id DESC";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            String searchPattern = "%" + val + "%";
            stat.setInt(1, storeID);
            stat.setInt(2, state);
            stat.setString(3, date1 + " 00:00:00");
            stat.setString(4, date2 + " 23:59:59");
            for (int i = 0; i < 4; i++) {
                stat.setString(5 + i, searchPattern);
            }

            try (ResultSet r = stat.executeQuery()) {
                while (r.next()) {
                    PurchaseOrder po = new PurchaseOrder(
                            r.getString("po.time"), r.getFloat("po.total"),
                            r.getInt("po.client_id"), r.getString("client_name"),
                            r.getInt("po.user_id"), r.getString("user_name"),
                            r.getString("po.comment"), r.getInt("po.by_prescription"),
                            storeID
                    );
                    po.id = r.getInt("po.id");
                    list.add(po);
                }
                r.close();
            }
            closeResources(conn, stat, null);
        } catch (Exception e) {
            System.err.println("Get POs with search error: " + e);
        }
        return list;
    }

    public List<ItemData> getPOItems(int poID) {
        List<ItemData> list = new ArrayList<>();
        // Each row becomes an ItemData built from id, qty and price, in that argument order, with
        // the price read as float.
        String sql = "SELECT id, price, qty FROM po_item WHERE po_id=?";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setInt(1, poID);

            try (ResultSet r = stat.executeQuery()) {
                while (r.next()) {
                    list.add(new ItemData(r.getInt(1), r.getInt(3), r.getFloat(2)));
                }
                r.close();
            }
            closeResources(conn, stat, null);
        } catch (Exception e) {
            System.err.println("Get PO items error: " + e);
        }
        return list;
    }

    public boolean updatePOstate(int id, int state) {
        // True only when exactly one order changed.
        String sql = "UPDATE purchase_order SET state=? WHERE id=?";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setInt(1, state);
            stat.setInt(2, id);
            boolean flag = stat.executeUpdate() == 1;
            closeResources(conn, stat, null);
            return flag;
        } catch (Exception e) {
            System.err.println("Update PO state error: " + e);
        }
        return false;
    }

    public boolean updatePOcartID(int id, int cartID) {
        // Links the order to a cart; true only when exactly one row changed.
        String sql = "UPDATE purchase_order SET cart_id=? WHERE id=?";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setInt(1, cartID);
            stat.setInt(2, id);
            boolean flag = stat.executeUpdate() == 1;
            closeResources(conn, stat, null);
            return flag;
        } catch (Exception e) {
            System.err.println("Update PO cart ID error: " + e);
        }
        return false;
    }
    // </editor-fold>

    public int getLastID_from_no_src(String table, String colName) {
        // Returns the largest value of colName in the whole table, or -1 when the table is empty
        // or the query fails; table and column names are written into the SQL text.
        String sql = "SELECT " + colName + " FROM " + table + " ORDER BY " + colName + " DESC LIMIT 1";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql);
                ResultSet r = stat.executeQuery()) {

            int id = -1;
            if (r.next()) {
                id = r.getInt(1);
            }
            closeResources(conn, stat, r);
            return id;
        } catch (Exception e) {
            System.err.println("Get last ID error: " + e);
        }
        return -1;
    }

    public int getLastID_fromTableCol_WhereControlCol_EqualValue(String table, String colName, String controlCol, int val) {
        // Returns the largest colName among rows where controlCol equals val, or -1 when none
        // match or the query fails. autoCloseInvalidSession uses it with session_id for both
        // columns as an existence test.
        String sql = "SELECT " + colName + " FROM " + table + " WHERE " + controlCol + "=? ORDER BY " + colName + " DESC LIMIT 1";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setInt(1, val);

            int id = -1;
            try (ResultSet r = stat.executeQuery()) {
                if (r.next()) {
                    id = r.getInt(1);
                }
            }
            closeResources(conn, stat, null);
            return id;
        } catch (Exception e) {
            System.err.println("Get last ID with condition error: " + e);
        }
        return -1;
    }

    public int deleteById_From(String table, String colName, int id) {
        // Deletes every row whose colName equals id and returns the count, or -1 on failure;
        // endSession and sendLocalSalesToServer rely on it.
        String sql = "DELETE FROM " + table + " WHERE " + colName + "=?";

        try (Connection conn = getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setInt(1, id);
            int res = stmt.executeUpdate();
            closeResources(conn, stmt, null);
            return res;
        } catch (Exception e) {
            System.err.println("Delete by ID error: " + e);
        }
        return -1;
    }

    public List<String> getSingleColFrom(String table, String colName) {
        List<String> list = new ArrayList<>();
        // Returns every value of one column as text, in the order the database returns them; SQL
        // NULL values become null entries.
        String sql = "SELECT " + colName + " FROM " + table;

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql);
                ResultSet r = stat.executeQuery()) {

            while (r.next()) {
                list.add(r.getString(1));
            }
            closeResources(conn, stat, r);
        } catch (Exception e) {
            System.err.println("Get single column error: " + e);
        }
        return list;
    }

    public int getlastDay_ofMonth(String year, String month) {
        // Builds the first day of the month as year-month-01 and asks the database for that
        // month's last day.
        String date = year + "-" + month + "-01";
        return getlastDay_ofMonth(date);
    }

    public int getlastDay_ofMonth(String date) {
        // LAST_DAY returns the month's final date, and the day is the text from index 8 on, so a
        // result ending in -30 gives 30. Returns -1 when the result is null or shorter than 8
        // characters and 1 when the query or parsing throws, so the two failures give different
        // values.
        String sql = "SELECT LAST_DAY(?)";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setString(1, date);

            int day = -1;
            try (ResultSet r = stat.executeQuery()) {
                if (r.next()) {
                    String lastDay = r.getString(1);
                    if (lastDay != null && lastDay.length() >= 8) {
                        day = Integer.parseInt(lastDay.substring(8));
                    }
                }
            }
            closeResources(conn, stat, null);
            return day;
        } catch (Exception e) {
            System.err.println("Get last day of month error: " + e);
        }
        return 1; // Fallback
    }

    //<editor-fold defaultstate="collapsed" desc="VENDOR SHIFTS METHOD">
    public int openShift(int userID, int storeID, String dateStart) {
        // Opens a shift with an empty shift_end, which closeShift later fills, and returns its
        // shift_id or -1.
        String sql = "INSERT INTO " + TableVendorShift.table_name + "(vendor_id, store_id, shift_start, shift_end) VALUES(?,?,?,?)";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            stat.setInt(1, userID);
            stat.setInt(2, storeID);
            stat.setString(3, dateStart);
            stat.setString(4, "");

            int id = -1;
            int res = stat.executeUpdate();
            if (res == 1) {
                try (ResultSet rs = stat.getGeneratedKeys()) {
                    if (rs.next()) {
                        id = rs.getInt(1);
                    }
                }
            }
            closeResources(conn, stat, null);
            return id;
        } catch (Exception e) {
            System.err.println("Open shift error: " + e.getMessage());
            return -1;
        }
    }

    public Object[] getLastShiftData(int userID) {
        // Returns the vendor's newest shift as {shift_id, shift_start, shift_end}, where an empty
        // shift_end means closeShift has not run on it; null when the vendor has no shifts or the
        // query fails.
        String sql = "SELECT shift_id, shift_start, shift_end FROM " + TableVendorShift.table_name + " WHERE vendor_id=? ORDER BY shift_id DESC LIMIT 1";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setInt(1, userID);

            Object[] obj = null;
            try (ResultSet r = stat.executeQuery()) {
                if (r.next()) {
                    obj = new Object[]{r.getInt(1), r.getString(2), r.getString(3)};
                }
            }
            closeResources(conn, stat, null);
            return obj;
        } catch (Exception e) {
            System.err.println("Get last shift data error: " + e);
        }
        return null;
    }

    public boolean closeShift(int shiftID, String dateClose) {
        // Writes the closing time into shift_end; true when at least one row changed.
        String sql = "UPDATE " + TableVendorShift.table_name + " SET shift_end=? WHERE shift_id=?";

        try (Connection conn = getConnection();
                PreparedStatement stat = conn.prepareStatement(sql)) {

            stat.setString(1, dateClose);
            stat.setInt(2, shiftID);

            boolean flag = stat.executeUpdate() > 0;
            closeResources(conn, stat, null);
            return flag;
        } catch (Exception e) {
            System.err.println("Close shift error: " + e.getMessage());
            return false;
        }
    }// </editor-fold>
    // </editor-fold>

    Constants constants = new Constants();
    /**
     * Field initialisers run before the constructor body, so these table-name holders exist for
     * every method even though they are declared last. Each is an inner-class instance that needs
     * dbConstants, which in turn needs constants, so this declaration order must be kept.
     */
    Constants.DBConstants dbConstants = constants.new DBConstants();
    Constants.DBConstants.TableCategory TableCategory = dbConstants.new TableCategory();
    Constants.DBConstants.TableClient TableClient = dbConstants.new TableClient();
    Constants.DBConstants.TableUser TableUser = dbConstants.new TableUser();
    Constants.DBConstants.TableStockItems TableStockItems = dbConstants.new TableStockItems();
    Constants.DBConstants.TableSubscriptionCompany TableSubscriptionCompany = dbConstants.new TableSubscriptionCompany();
    Constants.DBConstants.TableSubscriptionStore TableSubscriptionStore = dbConstants.new TableSubscriptionStore();
    Constants.DBConstants.TableSupplier TableSupplier = dbConstants.new TableSupplier();
    Constants.DBConstants.TableLoginSession TableLoginSession = dbConstants.new TableLoginSession();
    Constants.DBConstants.TableDeliveryNote TableDeliveryNote = dbConstants.new TableDeliveryNote();
    Constants.DBConstants.TableCart TableCart = dbConstants.new TableCart();
    Constants.DBConstants.TableSoldItems TableSoldItems = dbConstants.new TableSoldItems();
    Constants.DBConstants.TableCompany TableCompany = dbConstants.new TableCompany();
    Constants.DBConstants.TableStore TableStore = dbConstants.new TableStore();
    Constants.DBConstants.TableVendorShift TableVendorShift = dbConstants.new TableVendorShift();
    Constants.DBConstants.TableWarehouseStock TableWarehouseStock = dbConstants.new TableWarehouseStock();
    Constants.DBConstants.TableWarehouse TableWarehouse = dbConstants.new TableWarehouse();
}
