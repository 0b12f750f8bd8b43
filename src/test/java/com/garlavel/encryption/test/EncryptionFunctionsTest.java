/*
 * Drives EncryptText and DecryptText through a PropertiesSecureCredentialsStore whose Properties
 * each test fills first, with names of the form system.field. The tests cover round trips with the
 * default and a named entry, the error codes for an unknown system or field key, a key that stays
 * in use after its stored value changes, and altered ciphertexts that decryption must refuse.
 */
package com.garlavel.encryption.test;

import com.appiancorp.suiteapi.common.exceptions.AppianException;
import com.appiancorp.suiteapi.common.exceptions.ErrorCode;
import com.garlavel.encryption.DecryptText;
import com.garlavel.encryption.EncryptText;

import host.PropertiesSecureCredentialsStore;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Calls encryptValue and decryptValue as the host does, with a Secure Credentials Store.
 * EncryptionHelper caches keys by external system and field key, so each test that stores its
 * own key value uses its own external system key.
 */
class EncryptionFunctionsTest {

  /**
   * The store reads these entries on every lookup, so a setProperty made later in a test is
   * visible to it.
   */
  final Properties entries = new Properties();
  final PropertiesSecureCredentialsStore scs = new PropertiesSecureCredentialsStore(entries);
  final EncryptText encryptor = new EncryptText();
  final DecryptText decryptor = new DecryptText();

  /**
   * Fails the test unless the call throws an AppianException, then returns that exception's code.
   */
  static ErrorCode errorCodeOf(Executable call) {
    return Assertions.assertThrows(AppianException.class, call).getErrorCode();
  }

  @Test
  void roundTripWithDefaultAndNamedEntries() throws Exception {
    entries.setProperty("encryptdecryptkey.key", "default key");
    entries.setProperty("roundTrip.named", "named key");
    // Non-ASCII text checks that characters survive the round trip.
    String value = "Grüße, 世界";

    // Null system and field keys are expected to select the encryptdecryptkey.key entry set above.
    String encrypted = encryptor.encryptValue(null, scs, null, value, null, null);
    Assertions.assertNotEquals(value, encrypted);
    Assertions.assertEquals(value, decryptor.decryptValue(null, scs, null, encrypted, null, null));

    String named = encryptor.encryptValue(null, scs, null, value, "roundTrip", "named");
    Assertions.assertEquals(value, decryptor.decryptValue(null, scs, null, named, "roundTrip", "named"));
    // Decrypting with the literal "named key" shows that the roundTrip.named field was the key
    // used.
    Assertions.assertEquals(value, decryptor.getDecryptedValue("named key", named));
  }

  @Test
  void keyLookupErrors() {
    // The lookupErrors system exists but has only the field "other", so a null field key cannot
    // match.
    entries.setProperty("lookupErrors.other", "some key");
    Assertions.assertEquals(ErrorCode.EXTERNAL_SYSTEM_CONFIGURATION_INVALID_EXT_SYS,
        errorCodeOf(() -> encryptor.encryptValue(null, scs, null, "text", "noSuchSystem", "key")));
    Assertions.assertEquals(ErrorCode.EXTERNAL_SYSTEM_CONFIGURATION_INVALID_ATTR_NAME,
        errorCodeOf(() -> decryptor.decryptValue(null, scs, null, "AAAA", "lookupErrors", null)));
  }

  @Test
  void keyIsCachedWithinTheMinute() throws Exception {
    entries.setProperty("cached.key", "first key");
    String encrypted = encryptor.encryptValue(null, scs, null, "text", "cached", "key");
    // Because the store rereads entries, decrypting to "text" below can only come from the cached
    // first key.
    entries.setProperty("cached.key", "second key");
    Assertions.assertEquals("text", decryptor.decryptValue(null, scs, null, encrypted, "cached", "key"));
  }

  @Test
  void decryptRefusesWhatEncryptCannotHaveMade() throws Exception {
    entries.setProperty("refused.key", "some key");
    byte[] made = Base64.getDecoder().decode(encryptor.encryptValue(null, scs, null, "text", "refused", "key"));

    // Cloning keeps made intact for the truncation case below.
    byte[] longIv = made.clone();
    // ByteBuffer writes big-endian at index 0, so the first four bytes become 00 00 00 11.
    ByteBuffer.wrap(longIv).putInt(17);
    Assertions.assertEquals(ErrorCode.GENERIC_RUNTIME_ERROR, errorCodeOf(() -> decryptor.decryptValue(
        null, scs, null, Base64.getEncoder().encodeToString(longIv), "refused", "key")));

    // Drops only the final byte of an otherwise valid result.
    String cutShort = Base64.getEncoder().encodeToString(Arrays.copyOf(made, made.length - 1));
    Assertions.assertEquals(ErrorCode.CRYPTOGRAPHER_INVALID_DECRYPTION_NOT_ENCRYPTED,
        errorCodeOf(() -> decryptor.decryptValue(null, scs, null, cutShort, "refused", "key")));
  }
}
