package com.cydara.cueme.workbench.servicecore;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.cydara.mmi.gui.Application;

import java.security.SecureRandom;

/**
 * The device's AES keys (256 bit) for resources and files: an online and an offline key and
 * secret. Each is made once on this device, at its first use, and kept in the app's private
 * preferences; nothing else makes a key.
 */
public final class EncryptionKeys {

  private static final String PREFERENCES = "com.cydara.cueme.workbench.EncryptionKeys";
  private static final int KEY_LENGTH = 32;

  private EncryptionKeys() {
  }

  public static byte[] getOnlineKey() {

    return get("onlineKey");
  }

  public static byte[] getOfflineKey() {

    return get("offlineKey");
  }

  public static byte[] getOnlineSecret() {

    return get("onlineSecret");
  }

  public static byte[] getOfflineSecret() {

    return get("offlineSecret");
  }

  private static synchronized byte[] get(String name) {

    SharedPreferences keys =
        Application.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    String stored = keys.getString(name, null);

    if (stored == null) {

      byte[] key = new byte[KEY_LENGTH];
      new SecureRandom().nextBytes(key);
      stored = Base64.encodeToString(key, Base64.NO_WRAP);
      keys.edit().putString(name, stored).commit();
    }

    return Base64.decode(stored, Base64.NO_WRAP);
  }
}
