/*
 * Chooses an Encryptor by the running Android API level. Every choice is built with the same key
 * alias and working directory, so callers pass the same arguments on any platform.
 */
package com.veldenia.encryptor;

import android.os.Build;

import java.io.File;

public class EncryptorFactory {
    /**
     * API 23 and above get KeystoreAesEncryptor, API 18 to 22 KeystoreWrappedAesEncryptor; older
     * platforms get SimpleAesEncryptor.
     */
    public static Encryptor makeEncryptorForPlatform(String keyAlias, File workingDiretory) {
        if (Build.VERSION.SDK_INT >= 23)
            return new KeystoreAesEncryptor(keyAlias, workingDiretory);
        if (Build.VERSION.SDK_INT >= 18)
            return new KeystoreWrappedAesEncryptor(keyAlias, workingDiretory);
        else
            return new SimpleAesEncryptor(keyAlias, workingDiretory);
    }
}
