/*
 * Keeps an AES key on disk in encrypted form, with an RSA key pair held by the Android Keystore
 * doing the wrapping. generateKey creates the Keystore pair under keyAlias, makes a fresh AES key,
 * wraps it with the public key and writes a length-prefixed blob to secretKeyFile. getSecretKey
 * reads that blob back and unwraps it with the private key looked up by the same alias, so
 * generateKey must run first and the file and Keystore entry must stay paired. Encrypt ciphers get
 * a new 12-byte IV that is written ahead of the ciphertext as a length plus bytes and read back to
 * build the decrypt cipher.
 */
package com.veldenia.encryptor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyInfo;

import com.veldenia.util.StreamUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores secret AES keys
 * API >= 18
 *
 * Implementation Details:
 *      Save secret AES key to persistent storage, wrapped in a Keystore RSA key. The RSA key gets managed by Android.
 */
@SuppressLint("GetInstance")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class KeystoreWrappedAesEncryptor extends AesEncryptor {
    /**
     * Provider name used for generating the RSA pair, inspecting it and loading it back by alias.
     */
    static final String PROVIDER = "AndroidKeyStore";

    /**
     * Transformation shared by wrap and unwrap; the two must match or a stored blob cannot be
     * unwrapped.
     */
    static final String CIPHER_TRANS_RSA = "RSA/ECB/PKCS1Padding";

    protected Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Wrapped-key file: workingDirectory plus keyAlias + ".key", or the path restored from a
     * Parcel.
     */
    protected File secretKeyFile;

    /**
     * Rebuilds instances through the Parcel constructor, which reads fields in the order
     * writeToParcel wrote them.
     */
    public static final Parcelable.Creator<KeystoreWrappedAesEncryptor> CREATOR = new Parcelable.Creator<KeystoreWrappedAesEncryptor>() {
        @Override
        public KeystoreWrappedAesEncryptor createFromParcel(Parcel in) {
            return new KeystoreWrappedAesEncryptor(in);
        }

        @Override
        public KeystoreWrappedAesEncryptor[] newArray(int size) {
            return new KeystoreWrappedAesEncryptor[size];
        }
    };

    /**
     * Generating RSA keys through KeyPairGeneratorSpec needs API 18 (JELLY_BEAN_MR2), matching the
     * class's TargetApi.
     */
    public static boolean isEncryptorSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * Superclass fields are read first, then the key file path, mirroring writeToParcel.
     */
    public KeystoreWrappedAesEncryptor(Parcel in) {
        super(in);
        secretKeyFile = new File(in.readString());
    }

    /**
     * For example, alias "main" with directory /data/x gives /data/x/main.key.
     */
    public KeystoreWrappedAesEncryptor(String keyAlias, File workingDirectory) {
        super(keyAlias);
        secretKeyFile = new File(workingDirectory, keyAlias + ".key");
    }

    @Override
    public boolean isSupported() {
        return isEncryptorSupported();
    }

    /**
     * Each call replaces the alias's key pair and overwrites the key file, so data encrypted under
     * the previous AES key can no longer be decrypted afterwards.
     */
    @Override
    public void generateKey(Context ctx) throws GeneralSecurityException, IOException {
        KeyPair keys = makeKeyPair(ctx);
        SecretKey secretKey = makeSecretKey();
        byte[] wrapped = wrapSecretKey(keys.getPublic(), secretKey);
        saveWrappedKey(ctx, wrapped);
    }

    /**
     * Fails with an IOException if the key file is missing, or a KeyStoreException if the alias is
     * gone.
     */
    @Override
    protected SecretKey getSecretKey() throws GeneralSecurityException, IOException {
        byte[] wrapped = loadWrappedKey();
        return unwrapSecretKey(wrapped);
    }

    /**
     * A new IV is made for every cipher, so it has to travel with the ciphertext through
     * writeCipherHeader.
     */
    @Override
    protected Cipher makeEncryptCipher(String cipherTransform, SecretKey secret) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(cipherTransform);
        IvParameterSpec ivSpec = new IvParameterSpec(genBytes(12));
        cipher.init(Cipher.ENCRYPT_MODE, secret, ivSpec);
        return cipher;
    }

    /**
     * Header layout is a 4-byte big-endian length then the IV bytes; a 12-byte IV gives a 16-byte
     * header, and readCipherHeader expects the same layout.
     */
    @Override
    protected void writeCipherHeader(Cipher cypher, DataOutputStream headerOut) throws GeneralSecurityException, IOException {
        Class<? extends AlgorithmParameterSpec> specClass = getParameterSpecClass();
        AlgorithmParameterSpec parameterSpec = cypher.getParameters().getParameterSpec(specClass);
        byte[] ivBytes = getSpecIV(parameterSpec);
        headerOut.writeInt(ivBytes.length);
        headerOut.write(ivBytes);
    }

    /**
     * The transformation passed in must be the one used to encrypt, since only the IV is stored in
     * the header.
     */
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
     * Make an RSA key pair that will be stored in the Android Keystore
     *
     * @throws java.security.GeneralSecurityException
     */
    protected KeyPair makeKeyPair(Context ctx) throws GeneralSecurityException {
        KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance("RSA", PROVIDER);
        // The alias set here is what getPrivateKey later looks up; the self-signed certificate is
        // valid from getCertStartDate to getCertEndDate.
        KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(ctx)
                .setAlias(keyAlias)
                .setStartDate(getCertStartDate())
                .setEndDate(getCertEndDate())
                .setSubject(new X500Principal("CN=Sensory"))
                .setSerialNumber(BigInteger.ONE);
        keyGenerator.initialize(builder.build());
        KeyPair keyPair = keyGenerator.generateKeyPair();
        logKeyInfo(keyPair);
        return keyPair;
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected void logKeyInfo(KeyPair keyPair){
        Boolean insideSecureHardware = null;
        try {
            KeyFactory factory = KeyFactory.getInstance(keyPair.getPrivate().getAlgorithm(), PROVIDER);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                KeyInfo keyInfo = factory.getKeySpec(keyPair.getPrivate(), KeyInfo.class);
                logger.debug("KeyInfo {}", keyInfo);
                insideSecureHardware = keyInfo.isInsideSecureHardware();
            } else {
                logger.debug("Can't get KeyInfo on this OS");
            }
        } catch (Exception e){
            logger.debug("Can't make KeyFactory ({})", e.getMessage());
        }
        logger.debug("isInsideSecureHardware: {}", insideSecureHardware);
    }

    /**
     * Make a random AES key
     * Protect this key with the Keystore
     *
     * @throws java.security.GeneralSecurityException
     */
    protected SecretKey makeSecretKey() throws GeneralSecurityException {
        // No init call, so the provider's default AES key size is used.
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        return generator.generateKey();
    }

    /**
     * Get the RSA private key from the Keystore
     * @throws java.io.IOException
     * @throws java.security.KeyStoreException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.cert.CertificateException
     * @throws java.security.UnrecoverableEntryException
     */
    protected KeyStore.PrivateKeyEntry getPrivateKey() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableEntryException {
        KeyStore api18Keystore = KeyStore.getInstance(PROVIDER);
        // The Keystore must be loaded before it can be queried; AndroidKeyStore takes no stream or
        // password, hence null.
        api18Keystore.load(null);

        if (api18Keystore.containsAlias(keyAlias)) {
            // Entries are read without a password, so a null protection parameter is passed.
            KeyStore.ProtectionParameter protParam = null;
            return (KeyStore.PrivateKeyEntry) api18Keystore.getEntry(keyAlias, protParam);
        }

        // Reached when the alias is absent, for example if generateKey never ran.
        throw new KeyStoreException("No such key '" + keyAlias + "'");
    }

    /**
     * Persist wrappedKey to a file
     *
     * @throws java.io.IOException
     */
    protected void saveWrappedKey(Context ctx, byte[] wrappedKey) throws IOException {
        DataOutputStream dataOut = null;
        // ioEx holds the failure so the finally block can pass it to closeStream along with the
        // stream.
        Exception ioEx = null;
        try {
            // File layout is a 4-byte length then the wrapped bytes; loadWrappedKey reads the same
            // layout.
            dataOut = new DataOutputStream(new FileOutputStream(secretKeyFile));
            dataOut.writeInt(wrappedKey.length);
            dataOut.write(wrappedKey);
        } catch (Exception e) {
            ioEx = e;
            throw e;
        } finally {
            StreamUtils.closeStream(dataOut, ioEx);
        }
    }

    /**
     * @return wrapped secret key bytes from file
     * @throws java.io.IOException
     */
    byte[] loadWrappedKey() throws IOException {
        DataInputStream dataIn = null;
        Exception ioEx = null;
        try {
            dataIn = new DataInputStream(new FileInputStream(secretKeyFile));
            byte[] wrappedKey = new byte[dataIn.readInt()];
            // readFully throws EOFException if the file is shorter than its length prefix.
            dataIn.readFully(wrappedKey);
            return wrappedKey;
        } catch (Exception e) {
            ioEx = e;
            throw e;
        } finally {
            StreamUtils.closeStream(dataIn, ioEx);
        }
    }

    /**
     * Wrap our secret AES key with our public key
     *
     * @throws java.security.GeneralSecurityException
     * @throws java.io.IOException
     */
    protected byte[] wrapSecretKey(PublicKey publicKey, SecretKey secretKey) throws GeneralSecurityException, IOException {
        // Only the public key is needed here, so wrapping needs no Keystore lookup.
        Cipher cipher = Cipher.getInstance(CIPHER_TRANS_RSA);
        cipher.init(Cipher.WRAP_MODE, publicKey);
        return cipher.wrap(secretKey);
    }

    /**
     * Unwrap our secret AES key using the private key from the Keystore
     *
     * @throws java.security.GeneralSecurityException
     * @throws java.io.IOException
     */
    protected SecretKey unwrapSecretKey(byte[] wrappedKey) throws GeneralSecurityException, IOException {
        final KeyStore.PrivateKeyEntry keyEntry = getPrivateKey();
        Cipher cipher = Cipher.getInstance(CIPHER_TRANS_RSA);
        cipher.init(Cipher.UNWRAP_MODE, keyEntry.getPrivateKey());
        // Fails if the Keystore pair was regenerated after this blob was written.
        return (SecretKey) cipher.unwrap(wrappedKey, "AES", Cipher.SECRET_KEY);
    }

    /**
     * Used for starting where the keypair generation should start
     */
    protected Date getCertStartDate() {
        return Calendar.getInstance().getTime();
    }

    /**
     * Used for setting the end date for when the private key should become invalid
     */
    protected Date getCertEndDate() {
        Calendar endDate = Calendar.getInstance();
        // Validity ends 100 years after the current time.
        endDate.add(Calendar.YEAR, 100);
        return endDate.getTime();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Path is written after the superclass fields, the order the Parcel constructor reads
        // them.
        super.writeToParcel(parcel, flags);
        parcel.writeString(secretKeyFile.toString());
    }
}
