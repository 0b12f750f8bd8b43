package com.garlavel.encryption;

import com.appiancorp.exceptions.ObjectNotFoundException;
import com.appiancorp.suiteapi.common.exceptions.AppianException;
import com.appiancorp.suiteapi.common.exceptions.ErrorCode;
import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import net.jodah.expiringmap.ExpiringMap;

import org.apache.log4j.Logger;

/**
 * Helper class for both encrypt/decrypt functions. Contains various helper methods for
 * retrieving the encryption key and initializing the Cipher object. Also has a BYTES_IN_128_BIT_KEY
 * and BYTES_IN_256_BIT_KEY member variables.
 *
 */
public class EncryptionHelper {
  static final int BYTES_IN_128_BIT_KEY = 16;
  static final int BYTES_IN_256_BIT_KEY = 32;

  private static final Logger LOG = Logger.getLogger(EncryptionHelper.class);

  // Simple cache for the key for one minute before refresh
  private static Map<List<String>, String> KEY_CACHE = ExpiringMap.builder().expiration(1, TimeUnit.MINUTES).build();

  /**
   * Helper method to retrieve the encryption key from the Secure Credentials Store, using
   * externalSystemKey and fieldKey to look up the External System and Key of the credentials
   * entry. These two parameters optional. If not passed in values, the function will default
   * to looking up the credentials entry with external system key of "encryptdecryptkey" and
   * key of "key".
   *
   * @param scs the Secure Credentials Store passed by Appian
   * @param externalSystemKey optional parameter for the external system key associated with the SCS.
   * If not passed in, the function will default to "encryptdecryptkey"
   * @param fieldKey optional parameter for the key of the credentials under the externalSystemKey entry within the SCS.
   * If not passed in, the function will default to "key"
   * @return the encryption key, from which a Secret key will later be generated
   * @throws AppianException
   */
  public static String getEncryptionKeyFromSCS(SecureCredentialsStore scs, String externalSystemKey, String fieldKey)
      throws AppianException {
    try {
      return KEY_CACHE.computeIfAbsent(Arrays.asList(externalSystemKey, fieldKey), k -> {
        try {
          return getUncachedEncryptionKeyFromSCS(scs, externalSystemKey, fieldKey);
        } catch (AppianException e) {
          throw new RuntimeException(e);
        }
      });
    } catch (RuntimeException e) {
      if (e.getCause() instanceof AppianException) {
        throw (AppianException) e.getCause();
      }
      throw e;
    }
  }

  public static String getUncachedEncryptionKeyFromSCS(SecureCredentialsStore scs, String externalSystemKey, String fieldKey)
      throws AppianException {
    String externalKeyToUse = externalSystemKey == null ?
        "encryptdecryptkey" : externalSystemKey;
    String fieldKeyToUse = fieldKey == null ? "key" : fieldKey;

    // Throws exception if external system key does not exist
    Map<String, String> credentials;
    try {
      credentials = scs.getSystemSecuredValues(externalKeyToUse);
    } catch (ObjectNotFoundException e) {
      if (externalSystemKey != null) {
        LOG.error("No SCS entry found for external system key '" + externalSystemKey
            + "'. Please configure the encryption key in the Secure Credentials Store.");
      } else {
        LOG.error("No SCS entry found for the default external system key 'encryptdecryptkey'."
            + "Please configure the encryption key in the Secure Credentials Store or pass"
            + " in valid values for externalSystemKey and fieldKey.");
      }
      throw new AppianException(ErrorCode.EXTERNAL_SYSTEM_CONFIGURATION_INVALID_EXT_SYS, e);
    }

    // Throws exception if key does not exist under external system key
    String encryptionKey = credentials.get(fieldKeyToUse);
    if (encryptionKey == null) {
      if (fieldKey == null) {
        LOG.error("The external system key '" + externalKeyToUse + "' does not contain default field '"
            + fieldKeyToUse + "'. Please configure the encryption key in the Secure Credentials Store.");
      } else {
        LOG.error("The external system key '" + externalKeyToUse + "' does not contain field '"
            + fieldKeyToUse + "'. Please configure the encryption key in the Secure Credentials Store.");
      }
      throw new AppianException(ErrorCode.EXTERNAL_SYSTEM_CONFIGURATION_INVALID_ATTR_NAME);
    }
    return encryptionKey;
  }

  /**
   * Helper method to transform the key into a byte array
   *
   * @param encryptionKey the private encryption key used to encrypt the value.
   * @return an byte array of the key
   * @throws AppianException
   */
  public static byte[] getByteValueOfEncryptionKey(String encryptionKey) throws AppianException {
    byte[] key = null;
    try {
      key = encryptionKey.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      LOG.error("Invalid encoding getting byte value of key", e);
      throw new AppianException(ErrorCode.GENERIC_ERROR, e);
    }
    // Any length can be used with SHA-256, in order to reliably get 16 or 32 bytes
    MessageDigest sha = null;
    try {
      sha = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      LOG.error("Invalid algorithm for MessageDigest", e);
      throw new AppianException(ErrorCode.GENERIC_ERROR, e);
    }
    key = sha.digest(key);
    // Fall back to 16 bytes unless the JCE allows unlimited AES key lengths
    LOG.debug("Checking JCE settings and copying key");
    try {
      if (Cipher.getMaxAllowedKeyLength("AES") == Integer.MAX_VALUE) {
        key = Arrays.copyOf(key, BYTES_IN_256_BIT_KEY);
      } else {
        key = Arrays.copyOf(key, BYTES_IN_128_BIT_KEY);
      }
    } catch (NoSuchAlgorithmException e) {
      LOG.error("Invalid algorithm AES for retrieving max key length", e);
      throw new AppianException(ErrorCode.INVALID_ENCRYPTION_ALGORITHM, e);
    }

    return key;
  }

  /**
   * Helper method to get the Cipher instance
   *
   * @return a Cipher instance for AES/CBC/PKCS5Padding
   * @throws AppianException
   */
  public static Cipher initializeCipher() throws AppianException {
    Cipher cipher = null;
    try {
      cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
      LOG.error("Invalid algorithm or padding for retrieving Cipher instance", e);
      throw new AppianException(ErrorCode.INVALID_ENCRYPTION_ALGORITHM, e);
    }
    return cipher;
  }

}
