/*
 * Tests company creation with logos and the shared default supplier, trial subscriptions for new
 * installations, paid and extended subscriptions, linking stores, cancellation and the encrypter's
 * output form. Dates are stored encrypted, so each expected date is encrypted with the same
 * Encrypter before comparing.
 */
package ElreRix;

import static org.junit.jupiter.api.Assertions.*;

import DataClass.SubData;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class CompanySubscriptionTest extends DbTest {

    final Encrypter encrypter = new Encrypter();

    @Test
    void createCompanyStoresAValidLogoAndTheSharedSupplierOnce() throws Exception {
        // A real 4x4 PNG passes image validation and the text file does not, so only the first
        // company's logo is copied.
        File png = File.createTempFile("logo", ".png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        File txt = File.createTempFile("logo", ".txt");
        Files.writeString(txt.toPath(), "not an image");

        int withLogo = db.createCompany("Logo Cmp", png.getPath(), 1, "retail", "1", false, new Language());
        int withText = db.createCompany("Text Cmp", txt.getPath(), 1, "retail", "2", false, new Language());
        int noLogo = db.createCompany("Plain Cmp", "", 0, "retail", "3", true, new Language());

        // Ids grow in creation order.
        assertTrue(withLogo > 0 && withText > withLogo && noLogo > withText);
        File store = new File(new Constants().imageStoreDir);
        // The copy is named after table index 0, an underscore and the company id, keeping the
        // .png extension.
        assertArrayEquals(Files.readAllBytes(png.toPath()), Files.readAllBytes(new File(store, "0_" + withLogo + ".png").toPath()));
        assertFalse(new File(store, "0_" + withText + ".txt").exists());
        // The supplier named N must exist exactly once, however many companies have been created.
        assertEquals(1, db.getSuppliers(false, "", 0).stream().filter(s -> s.name.equals("N")).count());
    }

    @Test
    void newInstallationGetsAnEncryptedTrialLinkedToTheStore() throws Exception {
        int cmp = db.createCompany("Trial Cmp", "", 0, "retail", "", false, new Language());
        int store = db.createStore("Addr", 80, "80mm", "", cmp, true, 0, 0, 4, false, "s@x.com", "MZ", new Language());

        // A store created with the tenth argument false starts a plus trial that is not a paid
        // subscription.
        SubData sub = db.getSubscriptionData(cmp);
        assertEquals("plus", sub.pkg);
        assertFalse(sub.subscriber);
        assertEquals(encrypter.encrypt(LocalDate.now().toString()), sub.start_date);
        // The trial ends freeTrialPeriod days after today.
        assertEquals(encrypter.encrypt(LocalDate.now().plusDays(new Constants().freeTrialPeriod).toString()), sub.end_date);
        // The trial is tied to the new store through one subscription_store row.
        assertEquals(1, sql("SELECT * FROM subscription_store WHERE sub_id=? AND store_id=?", sub.sub_id, store).size());

        // A second store created with the tenth argument true switches the company's package to
        // enterprise.
        int franchise = db.createStore("Addr 2", 80, "80mm", "", cmp, true, 0, 0, 4, true, "f@x.com", "MZ", new Language());
        assertTrue(franchise > store);
        assertEquals("enterprise", db.getSubscriptionData(cmp).pkg);
    }

    @Test
    void paidAndExtendedSubscriptionsEndOnTheRightDate() throws Exception {
        // A company id never used before, so no earlier subscription rows affect
        // getSubscriptionData.
        int cmp = newID();
        // Interval 0, 1 and 2 map to 1, 3 and 12 months from today.
        int[] months = {1, 3, 12};
        for (int interval = 0; interval < 3; interval++) {
            assertTrue(db.subscribe("", "", true, "plus", cmp, false, List.of(newID()), interval, 1));
            SubData sub = db.getSubscriptionData(cmp);
            assertTrue(sub.subscriber);
            assertEquals(encrypter.encrypt(LocalDate.now().plusMonths(months[interval]).toString()), sub.end_date);
        }

        // With the extend flag and an explicit start on the 31st of a month followed by a shorter
        // month, one month later is clamped to that month's last day.
        assertTrue(db.subscribe("2027-01-31", "2027-01-31", true, "plus", cmp, true, List.of(newID()), 0, 1));
        SubData extended = db.getSubscriptionData(cmp);
        assertEquals(encrypter.encrypt("2027-01-31"), extended.start_date);
        assertEquals(encrypter.encrypt("2027-02-28"), extended.end_date);

        // Links two more stores to the subscription, three in total with the one from the last
        // call; an empty list returns false.
        assertTrue(db.subscribeStores(extended.sub_id, cmp, List.of(newID(), newID())));
        assertEquals(3, sql("SELECT * FROM subscription_store WHERE sub_id=?", extended.sub_id).size());
        assertFalse(db.subscribeStores(extended.sub_id, cmp, List.of()));

        // Marks two subscriptions invalid, after which exactly two of this company's rows have
        // valid=0.
        assertTrue(db.nullifySubs(List.of(extended.sub_id, extended.sub_id - 1)));
        assertEquals(2, sql("SELECT * FROM subscription_company WHERE company_id=? AND valid=0", cmp).size());
    }

    @Test
    void encryptionIsDeterministicBase64CipherText() throws Exception {
        // The same input gives the same text and a different input gives different text; the
        // output is one 16-byte block and does not contain the plaintext year.
        String once = encrypter.encrypt("2027-02-28");
        assertEquals(once, encrypter.encrypt("2027-02-28"));
        assertNotEquals(once, encrypter.encrypt("2027-03-01"));
        assertEquals(16, Base64.getDecoder().decode(once).length);
        assertFalse(once.contains("2027"));
    }
}
