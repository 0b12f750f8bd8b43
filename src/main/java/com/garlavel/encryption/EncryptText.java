package com.garlavel.encryption;

import com.appiancorp.services.ServiceContext;
import com.appiancorp.suiteapi.common.exceptions.AppianException;
import com.appiancorp.suiteapi.common.exceptions.ErrorCode;
import com.appiancorp.suiteapi.expression.annotations.Function;
import com.appiancorp.suiteapi.expression.annotations.Parameter;
import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;
import com.appiancorp.suiteapi.type.TypeService;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Class for AES encryption. This class contains the expression-exposed methods for encryption and
 * internal methods to encrypt with the specified key.
 *
 */
@EncryptionCategory
public class EncryptText {
  final SecureRandom sr;
  static final int IV_LENGTH = 16;  // 16-byte Initialization Vector

  private static final Logger LOG = Logger.getLogger(EncryptText.class);

  public EncryptText() {
    sr = new SecureRandom();
  }

  /**
   * Exposed method for encrypting passed-in values.
   * This method retrieves the encryption key from the Secure Credentials Store, using
   * externalSystemKey and fieldKey to look up the External System and Key of the credentials
   * entry. These two parameters optional. If not passed in values, the function will default
   * to looking up the credentials entry with external system key of "encryptdecryptkey" and
   * key of "key". This key will be used to encrypt the inputted value.
   *
   * @param ts Service passed by Appian.
   * @param scs the Secure Credentials Store passed by Appian
   * @param valueToEncrypt the string to be encrypted
   * @param externalSystemKey optional parameter for the external system key associated with lookup in SCS.
   * If not passed in, the function will default to "encryptdecryptkey"
   * @param scsFieldKey optional parameter for the key of the credentials under the externalSystemKey entry within the SCS.
   * If not passed in, the function will default to "key"
   * @return a single base 64 String of the encrypted string
   * @throws AppianException
   */
  @Function
  public String encryptValue(TypeService ts, SecureCredentialsStore scs, ServiceContext sc,
      @Parameter String valueToEncrypt,
      @Parameter(required = false) String externalSystemKey,
      @Parameter(required = false) String scsFieldKey)
      throws AppianException {

    String encryptionKey = EncryptionHelper.getEncryptionKeyFromSCS(scs, externalSystemKey, scsFieldKey);

    try {
      String encryptedValue = getEncryptedValue(encryptionKey, valueToEncrypt);
      LOG.debug("Data successfully encrypted");
      return encryptedValue;
    } catch (Exception e) {
      LOG.error("Error occurred during encryption of the value. Unable to proceed with encryption.");
      throw new AppianException(ErrorCode.CRYPTOGRAPHER_INVALID_ENCRYPTION, e);
    }

  }

  /**
   * Helper method to encrypt the value with the inputted encryption key
   *
   * @param encryptionKey the private encryption key used to encrypt the value.
   * @param valueToEncrypt the string to be encrypted
   * @return a single base 64 String of the encrypted string
   * @throws AppianException
   */
  public String getEncryptedValue(String encryptionKey, String valueToEncrypt) throws AppianException {
    LOG.debug("Starting encryption");
    Cipher cipher = EncryptionHelper.initializeCipher();

    // Converts value to bytes
    byte[] textByte;
    try {
      textByte = valueToEncrypt.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      LOG.error("Cannot retrieve UTF-8 encoded bytes from value to encrypt", e);
      throw new AppianException(ErrorCode.GENERIC_ERROR, e);
    }

    // Generates initialization vector
    LOG.debug("Generating initialization vector");
    byte[] iv = new byte[IV_LENGTH];
    sr.nextBytes(iv);
    IvParameterSpec ivspec = new IvParameterSpec(iv);

    LOG.debug("Transforming encryption key");
    byte[] key = EncryptionHelper.getByteValueOfEncryptionKey(encryptionKey);

    // Encrypt the value
    LOG.debug("Performing encryption");
    try {
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), ivspec);
    } catch (InvalidKeyException e) {
      LOG.error("Invalid encryption key. Please use a valid 128/196/256-bit AES key.", e);
      throw new AppianException(ErrorCode.CRYPTOGRAPHER_INVALID_DECRYPTION_KEY);
    } catch (InvalidAlgorithmParameterException e) {
      LOG.error("Invalid algorithm parameters initializing Cipher instance", e);
      throw new AppianException(ErrorCode.GENERIC_ERROR, e);
    }
    byte[] encryptedByte;
    try {
      encryptedByte = cipher.doFinal(textByte);
    } catch (IllegalBlockSizeException | BadPaddingException e) {
      LOG.error("Invalid data to encrypt.", e);
      throw new AppianException(ErrorCode.CRYPTOGRAPHER_INVALID_ENCRYPTION, e);
    }

    // Clear references to key and text
    Arrays.fill(key, (byte) 0);
    Arrays.fill(textByte, (byte) 0);

    // Build a byte buffer of initialization vector length, iv, and encrypted byte array
    // Initialization vector is a fixed size and encrypted value will be variable size
    // Buffer structure: (encoded, 4 bytes) (size n, n bytes) (encrypted value, rest of buffer)
    LOG.debug("Constructing encrypted value buffer");
    ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES + iv.length + encryptedByte.length);
    buffer.putInt(iv.length);
    buffer.put(iv);
    buffer.put(encryptedByte);
    byte[] encryptedArray = buffer.array();

    // Convert buffer to string before returning
    Base64.Encoder encoder = Base64.getEncoder();
    String encryptedString = encoder.encodeToString(encryptedArray);

    LOG.debug("Data successfully encrypted");
    return encryptedString;
  }

}
