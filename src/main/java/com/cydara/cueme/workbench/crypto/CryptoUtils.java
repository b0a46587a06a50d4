package com.cydara.cueme.workbench.crypto;

import com.cydara.mmi.log.Logger;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS#5 padding) with the given key. What encryptToStream writes is the random IV
 * followed by the cipher text, and decrypt reads that form when it is given no IV.
 */
public final class CryptoUtils {

  private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
  private static final int IV_LENGTH = 16;

  private CryptoUtils() {
  }

  /**
   * @param iv the IV, or null when data starts with it
   * @return the plain text (UTF-8)
   */
  public static String decrypt(byte[] key, byte[] data, byte[] iv)
      throws GeneralSecurityException {

    return new String(decryptBytes(key, data, iv), StandardCharsets.UTF_8);
  }

  /**
   * @param iv the IV, or null when data starts with it
   */
  public static byte[] decryptBytes(byte[] key, byte[] data, byte[] iv)
      throws GeneralSecurityException {

    int offset = iv == null ? IV_LENGTH : 0;

    if (iv == null) {

      iv = Arrays.copyOf(data, IV_LENGTH);
    }

    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    return cipher.doFinal(data, offset, data.length - offset);
  }

  /**
   * Writes a random IV and the encrypted data to the stream, and closes it.
   *
   * @return false when encryption or writing failed
   */
  public static boolean encryptToStream(byte[] key, byte[] data, OutputStream out,
      Logger logger) {

    try (OutputStream os = out) {

      byte[] iv = new byte[IV_LENGTH];
      new SecureRandom().nextBytes(iv);
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
      os.write(iv);
      os.write(cipher.doFinal(data));
      return true;

    } catch (Exception e) {

      logger.error("CryptoUtils : encryptToStream failed", e);
      return false;
    }
  }
}
