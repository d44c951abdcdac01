/*
 * Tests suppliers, clients with their company and insurer links, user accounts and login sessions,
 * including the background watcher that closes a flagged session. Inserts report a duplicate by
 * returning -2, and the tests rely on this for client companies, insurers and user emails.
 */
package ElreRix;

import static org.junit.jupiter.api.Assertions.*;

import DataClass.ClientData;
import DataClass.ItemData;
import DataClass.SupplierData;
import DataClass.UserData;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.Test;

class PartiesTest extends DbTest {

    /**
     * Stores the returned id in the object so the test can later update the same supplier.
     */
    SupplierData supplier(String name, int companyID) {
        SupplierData s = new SupplierData();
        s.name = name;
        s.cat = "Food";
        s.companyID = companyID;
        s.id = db.insertSupplier(s);
        return s;
    }

    UserData user(String email, String pass) {
        UserData u = new UserData();
        u.email = email;
        u.pass = pass;
        u.name = email;
        // Every user gets store 7, which login must return.
        u.storeId = 7;
        u.id = db.createUser(u);
        return u;
    }

    @Test
    void suppliersListOwnAndSharedAndCanBeSearchedAndEdited() {
        int cmp = db.createCompany("Supplier Cmp", "", 0, "retail", "", false, new Language());
        SupplierData own = supplier("Acme Foods", cmp);
        // A supplier of another company must not appear in this company's list.
        supplier("Other Foods", newID());

        // The unfiltered list holds the shared supplier N as well as the company's own.
        List<String> names = db.getSuppliers(false, "", cmp).stream().map(s -> s.name).toList();
        assertTrue(names.containsAll(List.of("N", "Acme Foods")));
        assertFalse(names.contains("Other Foods"));
        // A lowercase search term matches the capitalised name, and only the company's own
        // supplier matches.
        assertEquals(List.of(own.id), db.getSuppliers(true, "acme", cmp).stream().map(s -> s.id).toList());

        own.name = "Acme Drinks";
        assertTrue(db.updateSupplier(own));
        assertEquals("Acme Drinks", db.getSuppliers(true, "Drinks", cmp).get(0).name);
    }

    @Test
    void clientsAreListedWithTheirCompanyAndInsurerNames() {
        int cmp = newID(), store = newID();
        // Company and insurer names are left null; getClients must fill them in from the linked
        // rows.
        ClientData c = new ClientData(0, "Ana Silva", "Rua 1", "84000", "ana@x.com", "123", 0, 0, "SEG-9", null, null);
        c.storeID = store;
        c.companyID = cmp;
        c.clientCompanyID = db.insertClientCompany("Corp", cmp);
        c.clientSeguradoraID = db.insertClientSeguradora("Insurer", cmp);
        c.id = db.insertClient(c);

        // Lists by store, by company (third argument true), and by searching the insurer number;
        // each must return the one client with both names joined.
        for (List<ClientData> list : List.of(db.getClients(false, "", false, store), db.getClients(false, "", true, cmp), db.getClients(true, "SEG-9", false, store))) {
            assertEquals(1, list.size());
            assertEquals("Corp", list.get(0).clientCompanyName);
            assertEquals("Insurer", list.get(0).clientSeguradoraName);
        }
        assertTrue(db.getClients(true, "nobody", false, store).isEmpty());
        // getClientID finds the client by name within the store.
        assertEquals(c.id, db.getClientID("Ana Silva", store));

        c.name = "Ana Costa";
        // updateClient returns the number of affected rows.
        assertEquals(1, db.updateClient(c));
        assertEquals("Ana Costa", db.getClients(false, "", true, cmp).get(0).name);
    }

    @Test
    void clientCompaniesAndInsurersAreAddedOnce() {
        int cmp = newID();
        int corp = db.insertClientCompany("Corp", cmp);
        // A second insert with the same name in the same company returns -2.
        assertEquals(-2, db.insertClientCompany("Corp", cmp));
        assertTrue(db.existsSuchClientCompany("Corp", cmp));
        // Existence checks are scoped to the company.
        assertFalse(db.existsSuchClientCompany("Corp", newID()));
        // Client companies come back as ItemData with the name in desc.
        ItemData listed = db.getClientCompanies(cmp).get(0);
        assertEquals(corp, listed.id);
        assertEquals("Corp", listed.desc);

        int ins = db.insertClientSeguradora("Insurer", cmp);
        assertEquals(-2, db.insertClientSeguradora("Insurer", cmp));
        assertFalse(db.existsSuchClientSeguradora("Other", cmp));
        assertEquals(List.of(ins), db.getClientSeguradoras(cmp).stream().map(i -> i.id).toList());
    }

    @Test
    void usersLogInOnlyWithTheirPasswordAndEmailsStayUnique() {
        UserData u = user("joe@x.com", "pw1");
        assertTrue(u.id > 0);
        // A duplicate email returns -2, which user() stores as the id.
        assertEquals(-2, user("joe@x.com", "other").id);
        assertEquals(7, db.login("joe@x.com", "pw1").storeId);
        // A wrong password gives null instead of a user.
        assertNull(db.login("joe@x.com", "wrong"));

        // After a password change, the old password no longer logs in.
        assertTrue(db.updatePassword("pw2", u.id));
        assertNull(db.login("joe@x.com", "pw1"));
        // Returns 1 on success, and -2 when the new email belongs to another user.
        assertEquals(1, db.updateUserData("joe2@x.com", "pw3", "Joe", "84", true, "", u.id));
        assertEquals(u.id, db.login("joe2@x.com", "pw3").id);

        user("ann@x.com", "pw");
        assertEquals(-2, db.updateUserData("ann@x.com", "pw3", "Joe", "84", true, "", u.id));
    }

    @Test
    void sessionsOpenGetFlaggedAndEnd() {
        int userID = user("session@x.com", "pw").id;
        // A new session is active but not flagged, so autoCloseSession reports false until
        // setSessionToAutoClose flags the user's sessions.
        int session = db.startSession(userID);
        assertTrue(db.hasActiveSessions(userID));
        assertFalse(db.autoCloseSession(session));

        assertTrue(db.setSessionToAutoClose(userID));
        assertTrue(db.autoCloseSession(session));
        // Ending the only session leaves the user with no active session.
        assertTrue(db.endSession(session));
        assertFalse(db.hasActiveSessions(userID));
    }

    @Test
    void watchedSessionClosesOnceFlaggedAndItsWatcherStopsOnceEnded() throws Exception {
        int flagged = user("flagged@x.com", "pw").id, other = user("other@x.com", "pw").id;
        // db watches the flagged user's session, and a second DBFunctions watches the other user's
        // session with its own thread.
        db.autoCloseInvalidSession(db.startSession(flagged));
        int session = db.startSession(other);
        DBFunctions watching = new DBFunctions();
        watching.autoCloseInvalidSession(session);
        // Reads the private watcher thread by reflection so the test can check that it keeps
        // running and then stops.
        Field field = DBFunctions.class.getDeclaredField("threadAutoClose");
        field.setAccessible(true);
        Thread watcher = (Thread) field.get(watching);

        db.setSessionToAutoClose(flagged);
        // Polls up to 40 times at 250 ms, about 10 seconds, for the watcher to close the flagged
        // session.
        for (int i = 0; i < 40 && db.hasActiveSessions(flagged); i++) {
            Thread.sleep(250);
        }
        assertFalse(db.hasActiveSessions(flagged));
        // The unflagged session must survive, and its watcher keeps running.
        assertTrue(db.hasActiveSessions(other));
        assertTrue(watcher.isAlive());

        // Once the watched session ends, its watcher must exit within 7 seconds.
        db.endSession(session);
        watcher.join(7000);
        assertFalse(watcher.isAlive());
    }
}
