/*
 * Tests the text encryptor and decryptor: one test checks that encrypting a sentence with a fixed
 * key returns a non-null result, and the other encrypts and then decrypts with the same key,
 * expecting the original text back. Each test builds new helper objects and turns any thrown
 * exception into a test failure.
 */
package com.garlavel.encryption.test;

import com.garlavel.encryption.DecryptText;
import com.garlavel.encryption.EncryptText;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class EncryptTextTest {

    /**
     * Shared by both tests, so the round trip uses the identical key for encryption and
     * decryption.
     */
    final String key = "$B&E)H@McQfTjWnZr4t7w!z%C*F-JaNd";

    @Test
    void testEncryptValueWithValidKey() {

        String value = "This is a piece of sensitive data that needs to be protected.";

        String encryptedValue = null;

        EncryptText encryptor = new EncryptText();

        try {
            encryptedValue = encryptor.getEncryptedValue(key, value);
        } catch (Exception e) {
            e.printStackTrace();
            // Failing here gives a message that names the step that broke.
            Assertions.fail("Encryption method threw an exception");
        }

        Assertions.assertNotNull(encryptedValue, "Encrypted value came back null");
    }

    @Test
    void testEncryptedValueCanBeDecrypted() {
        String value = "This is a piece of sensitive data that needs to be protected.";
        String encryptedValue = null;
        String decryptedValue = null;

        EncryptText encryptor = new EncryptText();
        DecryptText decryptor = new DecryptText();

        try {
            encryptedValue = encryptor.getEncryptedValue(key, value);
        } catch (Exception e) {
            e.printStackTrace();
            Assertions.fail("Encryption method threw an exception");
        }

        // If encryption threw, fail() has already ended the test, so decryption never runs on a
        // null value.
        try {
            decryptedValue = decryptor.getDecryptedValue(key, encryptedValue);
        } catch (Exception e) {
            e.printStackTrace();
            Assertions.fail("Decryption method threw an exception");
        }

        Assertions.assertEquals(value, decryptedValue);
    }
}
