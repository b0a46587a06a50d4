/*
 * Keeps an AES key on disk as its raw encoded bytes with no wrapping, so it works on any API
 * level. generateKey makes the key and saveSecretKey writes it to keyAlias.key in the working
 * directory as a 4-byte length followed by the bytes; getSecretKey reads the same layout back into
 * a SecretKeySpec. Encrypt ciphers get a new 12-byte IV that writeCipherHeader stores as length
 * plus bytes and readCipherHeader uses to rebuild the decrypt cipher. Parcel support appends the
 * key file path after the superclass fields.
 */
package com.veldenia.encryptor;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.veldenia.util.StreamUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stores secret AES keys
 * API >= 1
 */
public class SimpleAesEncryptor extends AesEncryptor {

    public static final Parcelable.Creator<SimpleAesEncryptor> CREATOR = new Parcelable.Creator<SimpleAesEncryptor>() {
        @Override
        public SimpleAesEncryptor createFromParcel(Parcel in) {
            return new SimpleAesEncryptor(in);
        }

        @Override
        public SimpleAesEncryptor[] newArray(int size) {
            return new SimpleAesEncryptor[size];
        }
    };

    /**
     * Relies only on the standard AES provider, so it reports true on every API level.
     */
    public static boolean isEncryptorSupported() {
        return true;
    }

    /**
     * workingDirectory plus keyAlias + ".key", or the path restored from a Parcel.
     */
    protected File secretKeyFile;

    public SimpleAesEncryptor(String keyAlias, File workingDirectory) {
        super(keyAlias);
        secretKeyFile = new File(workingDirectory, keyAlias + ".key");
    }

    @Override
    public boolean isSupported() {
        return isEncryptorSupported();
    }

    @Override
    public void generateKey(Context ctx) throws GeneralSecurityException, IOException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        SecretKey secretKey = generator.generateKey();
        saveSecretKey(ctx, secretKey);
    }

    @Override
    protected SecretKey getSecretKey() throws GeneralSecurityException, IOException {
        DataInputStream dataIn = null;
        Exception ioEx = null;
        try {
            dataIn = new DataInputStream(new FileInputStream(secretKeyFile));
            byte[] secretKeyBytes = new byte[dataIn.readInt()];
            dataIn.read(secretKeyBytes);
            // The bytes are tagged as AES so the cipher accepts them as a key.
            return new SecretKeySpec(secretKeyBytes, 0, secretKeyBytes.length, "AES");
        } catch (Exception e) {
            ioEx = e;
            throw e;
        } finally {
            StreamUtils.closeStream(dataIn, ioEx);
        }
    }

    @Override
    protected Cipher makeEncryptCipher(String cipherTransform, SecretKey secret) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(cipherTransform);
        IvParameterSpec ivSpec = new IvParameterSpec(genBytes(12));
        cipher.init(Cipher.ENCRYPT_MODE, secret, ivSpec);
        return cipher;
    }

    @Override
    protected void writeCipherHeader(Cipher cypher, DataOutputStream headerOut) throws GeneralSecurityException, IOException {
        Class<? extends AlgorithmParameterSpec> specClass = getParameterSpecClass();
        AlgorithmParameterSpec parameterSpec = cypher.getParameters().getParameterSpec(specClass);
        byte[] ivBytes = getSpecIV(parameterSpec);
        headerOut.writeInt(ivBytes.length);
        headerOut.write(ivBytes);
    }

    @Override
    protected Cipher readCipherHeader(String cipherTransform, SecretKey secretKey, DataInputStream headerIn) throws GeneralSecurityException, IOException {
        int ivLength = headerIn.readInt();
        byte[] ivBuffer = new byte[ivLength];
        headerIn.read(ivBuffer);
        Cipher cipher = Cipher.getInstance(cipherTransform);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(ivBuffer));
        return cipher;
    }

    /**
     * persist secretKey to a file
     *
     * @throws java.io.IOException
     */
    protected void saveSecretKey(Context ctx, SecretKey secretKey) throws IOException {
        DataOutputStream dataOut = null;
        Exception ioEx = null;
        try {
            dataOut = new DataOutputStream(new FileOutputStream(secretKeyFile));
            byte[] secretKeyBytes = secretKey.getEncoded();
            dataOut.writeInt(secretKeyBytes.length);
            dataOut.write(secretKeyBytes);
        } catch (Exception e) {
            ioEx = e;
            throw e;
        } finally {
            StreamUtils.closeStream(dataOut, ioEx);
        }
    }

    /**
     * Superclass fields first, then the key file path, mirroring writeToParcel.
     */
    public SimpleAesEncryptor(Parcel in) {
        super(in);
        secretKeyFile = new File(in.readString());
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(secretKeyFile.toString());
    }
}
