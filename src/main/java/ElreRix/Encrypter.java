/*
 * Encrypts UTF-8 text with AES under a fixed key and returns the result as Base64. The same input
 * always gives the same output, so the tests compare stored values by encrypting the expected
 * text.
 */
package ElreRix;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Encrypter {

    private final SecretKeySpec key = new SecretKeySpec("s7Zy5qYv7QaD8mLv".getBytes(StandardCharsets.UTF_8), "AES");

    public String encrypt(String text) throws Exception {
        // With PKCS5 padding, a 10-character date fills one 16-byte block, which is the length the
        // encryption test decodes.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
