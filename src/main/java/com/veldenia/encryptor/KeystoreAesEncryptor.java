/*
 * Encrypts and decrypts with an AES key that is generated inside the Android Keystore and loaded
 * from it under keyAlias, and leaves the chunking to the AES base class. generateKey must run once
 * before encrypting, because getSecretKey only reads the entry, and hasKey reports false until it
 * exists. Each chunk starts with the GCM tag length, IV length and IV that the keystore cipher
 * chose, which readCipherHeader reads back to rebuild the decrypting cipher.
 */
package com.veldenia.encryptor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AES Encryptor whose key is generated and kept in the Android Keystore.
 */
@TargetApi(23)
public class KeystoreAesEncryptor extends AesEncryptor {

    static final String PROVIDER = "AndroidKeyStore";

    Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * The working directory is ignored here, because the key lives in the Keystore rather than in
     * a file.
     */
    public KeystoreAesEncryptor(String keyAlias, File workingDiretory) {
        super(keyAlias);
    }

    /**
     * Rebuilds the encryptor from the key alias written by writeToParcel; only the alias crosses
     * the parcel.
     */
    public KeystoreAesEncryptor(Parcel in) { super(in); }

    public static final Parcelable.Creator<KeystoreAesEncryptor> CREATOR = new Parcelable.Creator<KeystoreAesEncryptor>() {
        @Override
        public KeystoreAesEncryptor createFromParcel(Parcel in) {
            return new KeystoreAesEncryptor(in);
        }

        @Override
        public KeystoreAesEncryptor[] newArray(int size) {
            return new KeystoreAesEncryptor[size];
        }
    };

    public static boolean isEncryptorSupported() {
        return Build.VERSION.SDK_INT >= 23;
    }

    @Override
    public boolean isSupported() {
        return isEncryptorSupported();
    }

    @Override
    protected int getConcurrentEncryptChunks() {
        // Encrypts the whole input as a single chunk instead of one chunk per processor.
        return 1;
    }

    @SuppressLint("TrulyRandom")
    @Override
    public void generateKey(Context ctx) throws GeneralSecurityException, IOException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(
                                    KeyProperties.KEY_ALGORITHM_AES,
                                    PROVIDER);
        // The key may only be used with GCM and no padding, which matches the AES/GCM/NoPadding
        // transformation the base class passes in.
        keyGenerator.init(new KeyGenParameterSpec.Builder(
                            keyAlias,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .build());

        SecretKey key = keyGenerator.generateKey();
        SecretKeyFactory factory = SecretKeyFactory.getInstance(key.getAlgorithm(), PROVIDER);
        // KeyInfo is read only to log whether the key is held in secure hardware; the key is not
        // returned, and callers load it later by alias.
        KeyInfo keyInfo = (KeyInfo)factory.getKeySpec(key, KeyInfo.class);

        logger.debug("isInsideSecureHardware: {}", keyInfo.isInsideSecureHardware());
    }

    @Override
    protected SecretKey getSecretKey() throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance(PROVIDER);
        // The AndroidKeyStore provider is opened with load(null), as it takes no stream or
        // password.
        store.load(null);
        return ((KeyStore.SecretKeyEntry)store.getEntry(keyAlias, null)).getSecretKey();
    }

    @Override
    protected Cipher makeEncryptCipher(String algorithm, SecretKey key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(algorithm);
        // No IV is passed, because the keystore key generates a random IV on init, and
        // writeCipherHeader reads that IV back from the cipher's parameters.
        cipher.init(Cipher.ENCRYPT_MODE, key);

        return cipher;
    }

    @Override
    protected void writeCipherHeader(Cipher cipher, DataOutputStream out) throws GeneralSecurityException, IOException {
        GCMParameterSpec spec = cipher.getParameters().getParameterSpec(GCMParameterSpec.class);
        // The header holds an int tag length in bits, an int IV length, then the IV bytes, and
        // readCipherHeader must read them in the same order.
        out.writeInt(spec.getTLen());
        byte[] iv = spec.getIV();
        out.writeInt(iv.length);
        out.write(iv);
    }

    @Override
    protected Cipher readCipherHeader(String algorithm, SecretKey key, DataInputStream in) throws GeneralSecurityException, IOException {
        int tlen = in.readInt();
        byte[] iv = new byte[in.readInt()];
        // Reading the IV right after its length leaves the stream at the ciphertext for the
        // CipherInputStream.
        in.read(iv);

        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(tlen, iv));
        return cipher;
    }
}
