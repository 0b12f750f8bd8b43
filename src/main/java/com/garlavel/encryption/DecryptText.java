package com.garlavel.encryption;

import com.appiancorp.services.ServiceContext;
import com.appiancorp.suiteapi.common.exceptions.AppianException;
import com.appiancorp.suiteapi.common.exceptions.ErrorCode;
import com.appiancorp.suiteapi.expression.annotations.Function;
import com.appiancorp.suiteapi.expression.annotations.Parameter;
import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;
import com.appiancorp.suiteapi.type.TypeService;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Class for AES decryption of encrypted values with expressions.
 * This class contains the expression-exposed methods for decryption and internal
 * methods to decrypt with the specified key.
 *
 */
@EncryptionCategory
public class DecryptText {
  static final int MIN_IV_LENGTH = 12;  // Minimum accepted initialization vector length in bytes
  static final int MAX_IV_LENGTH = 16;  // Maximum accepted initialization vector length in bytes

  private static final Logger LOG = Logger.getLogger(DecryptText.class);

  /**
   * Exposed method for decrypting passed-in values.
   * This method retrieves the encryption key from the Secure Credentials Store, using
   * externalSystemKey and fieldKey to look up the External System and Key of the credentials
   * entry. These two parameters optional. If not passed in values, the function will default
   * to looking up the credentials entry with external system key of "encryptdecryptkey" and
   * key of "key". This key will be used to decrypt the inputted value.
   *
   * @param ts Service passed by Appian.
   * @param scs the Secure Credentials Store passed by Appian
   * @param valueToDecrypt the string to be decrypted -- should be encrypted using com.garlavel.encryption.encryptValue
   * @param externalSystemKey optional parameter for the external system key associated with lookup in SCS.
   * If not passed in, the function will default to "encryptdecryptkey"
   * @param scsFieldKey optional parameter for the key of the credentials under the externalSystemKey entry within the SCS.
   * If not passed in, the function will default to "key"
   * @return the decrypted string
   * @throws AppianException
   */
  @Function
  public String decryptValue(TypeService ts, SecureCredentialsStore scs, ServiceContext sc,
      @Parameter String valueToDecrypt,
      @Parameter(required = false) String externalSystemKey,
      @Parameter(required = false) String scsFieldKey)
      throws AppianException {

    String encryptionKey = EncryptionHelper.getEncryptionKeyFromSCS(scs, externalSystemKey, scsFieldKey);

    // Decrypt value using key
    return getDecryptedValue(encryptionKey, valueToDecrypt);
  }

  /**
   * Helper method to decrypt the value with the inputted encryption key
   *
   * @param encryptionKey the private encryption key used to encrypt the value. This function assumes
   * that the inputted value was encrypted with the inputted encryption key.
   * @param valueToDecrypt the string to be decrypted
   * @return the decrypted string
   * @throws AppianException
   */
  public String getDecryptedValue(String encryptionKey, String valueToDecrypt)
      throws AppianException {
    LOG.debug("Starting decryption");

    // Reconstruct byte buffer from encoded string
    LOG.debug("Decoding and deconstructing encrypted value");
    Base64.Decoder decoder = Base64.getDecoder();
    ByteBuffer buffer;
    byte[] iv;
    try {
      byte[] encryptedByteArray = decoder.decode(valueToDecrypt);
      buffer = ByteBuffer.wrap(encryptedByteArray);

      // Get length of initialization vector
      int ivLength = buffer.getInt();
      LOG.debug("Initialization vector length is " + ivLength);
      if (ivLength < MIN_IV_LENGTH || ivLength > MAX_IV_LENGTH) {
        LOG.error("The initialization vector length encoded in the encrypted value is implausible.");
        throw new AppianException(ErrorCode.GENERIC_RUNTIME_ERROR, "The initialization vector length encoded in the encrypted value is implausible.");
      }

      // Get initialization vector
      LOG.debug("Getting initialization vector");
      iv = new byte[ivLength];
      buffer.get(iv);
    } catch (IllegalArgumentException | BufferUnderflowException e) {
      LOG.error("Invalid data to decrypt. Ensure data provided was encrypted using encryptText().", e);
      throw new AppianException(ErrorCode.CRYPTOGRAPHER_INVALID_DECRYPTION_NOT_ENCRYPTED, e);
    }
    IvParameterSpec ivspec = new IvParameterSpec(iv);

    // Get encrypted data
    LOG.debug("Parsing encrypted data");
    byte[] encryptedData = new byte[buffer.remaining()];
    buffer.get(encryptedData);

    LOG.debug("Transforming encryption key");
    byte[] key = EncryptionHelper.getByteValueOfEncryptionKey(encryptionKey);

    // Decrypt the value
    LOG.debug("Decrypting value");
    Cipher cipher = EncryptionHelper.initializeCipher();
    byte[] decryptedData = null;
    try {
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), ivspec);
    } catch (InvalidKeyException e) {
      LOG.error("Invalid decryption key. Please use a valid 128/196/256-bit AES key.", e);
      throw new AppianException(ErrorCode.CRYPTOGRAPHER_INVALID_DECRYPTION_KEY);
    } catch (InvalidAlgorithmParameterException e) {
      LOG.error("Invalid algorithm parameters initializing Cipher instance", e);
      throw new AppianException(ErrorCode.GENERIC_ERROR, e);
    }
    try {
      decryptedData = cipher.doFinal(encryptedData);
    } catch (IllegalBlockSizeException | BadPaddingException e) {
      LOG.error("Invalid data to decrypt. Ensure data provided was encrypted using encryptText().", e);
      throw new AppianException(ErrorCode.CRYPTOGRAPHER_INVALID_DECRYPTION_NOT_ENCRYPTED, e);
    }

    // Clear references to key
    Arrays.fill(key, (byte) 0);
    LOG.debug("Data successfully decrypted");
    return new String(decryptedData, StandardCharsets.UTF_8);
  }
}
