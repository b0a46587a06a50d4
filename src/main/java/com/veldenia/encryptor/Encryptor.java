package com.veldenia.encryptor;

import android.content.Context;
import android.os.Parcelable;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Encrypts and decrypts data with a key kept under an alias.
 */
public interface Encryptor extends Parcelable {

  String getKeyAlias();

  boolean hasKey();

  /**
   * @return the bytes every encrypted result starts with
   */
  byte[] getEncryptHeader();

  /**
   * @return whether this platform can use this encryptor
   */
  boolean isSupported();

  /**
   * Makes a new key under the alias, replacing any earlier one.
   */
  void generateKey(Context ctx) throws GeneralSecurityException, IOException;

  byte[] encrypt(byte[] data) throws GeneralSecurityException, IOException;

  byte[] decrypt(byte[] data) throws GeneralSecurityException, IOException;
}
