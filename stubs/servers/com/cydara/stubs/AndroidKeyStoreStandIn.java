/*
 * Unlike the device keystore, entries live in one static map shared by every KeyStore instance and
 * vanish when the process ends. Keys can only come from the two generators, since setEntry and
 * setKeyEntry both throw. Nothing records a creation date, so engineGetCreationDate gives null.
 */
package com.cydara.stubs;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

/**
 * STAND-IN for the device's "AndroidKeyStore" security provider, which Robolectric does not have.
 * The run example and the tests install it, as a device has one. Keys are made by the host's own
 * providers and kept in memory for the life of the process, never in secure hardware: AES secret
 * keys from KeyGenParameterSpec, RSA key pairs (with a bare certificate holding the public key)
 * from KeyPairGeneratorSpec, entries looked up by alias, and KeyInfo for secret keys.
 */
public class AndroidKeyStoreStandIn extends Provider {
  public static final String NAME = "AndroidKeyStore";

  static final Map<String, KeyStore.Entry> ENTRIES = new ConcurrentHashMap<>();

  public AndroidKeyStoreStandIn() {
    super(NAME, "1.0", "stand-in for the device keystore");
    put("KeyStore." + NAME, Store.class.getName());
    put("KeyGenerator.AES", AesGenerator.class.getName());
    put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
    put("SecretKeyFactory.AES", AesKeyFactory.class.getName());
  }

  /**
   * Installs the provider unless this one is already there.
   */
  public static void install() {
    Provider installed = Security.getProvider(NAME);
    if (installed == null || installed.getClass() != AndroidKeyStoreStandIn.class) {
      Security.removeProvider(NAME);
      Security.addProvider(new AndroidKeyStoreStandIn());
    }
  }

  public static class Store extends KeyStoreSpi {

    @Override
    public void engineLoad(InputStream stream, char[] password) {
    }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
      return ENTRIES.get(alias);
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return ENTRIES.containsKey(alias);
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
      KeyStore.Entry entry = ENTRIES.get(alias);
      if (entry instanceof KeyStore.SecretKeyEntry) {
        return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
      }
      return entry == null ? null : ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      KeyStore.Entry entry = ENTRIES.get(alias);
      return entry instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) entry).getCertificateChain() : null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      Certificate[] chain = engineGetCertificateChain(alias);
      return chain == null ? null : chain[0];
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      return null;
    }

    @Override
    public void engineDeleteEntry(String alias) {
      ENTRIES.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(ENTRIES.keySet());
    }

    @Override
    public int engineSize() {
      return ENTRIES.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return ENTRIES.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      throw new UnsupportedOperationException("keys are made by the generators");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException("keys are made by the generators");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException("no certificate entries");
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException("the keystore is not exported");
    }
  }

  public static class AesGenerator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) {
        throw new InvalidAlgorithmParameterException("needs a KeyGenParameterSpec");
      }
      spec = (KeyGenParameterSpec) params;
    }

    @Override
    protected void engineInit(SecureRandom random) {
      throw new UnsupportedOperationException("needs a KeyGenParameterSpec");
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
      throw new UnsupportedOperationException("needs a KeyGenParameterSpec");
    }

    @Override
    protected SecretKey engineGenerateKey() {
      try {
        // Unlike the device provider, which makes the key inside the keystore, this asks the host
        // for an AES generator by algorithm name alone. install() appends this provider last, so
        // that lookup finds a host provider before this class.
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(spec.getKeySize() > 0 ? spec.getKeySize() : 128);
        SecretKey key = generator.generateKey();
        ENTRIES.put(spec.getKeystoreAlias(), new KeyStore.SecretKeyEntry(key));
        return key;
      } catch (NoSuchAlgorithmException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public static class RsaGenerator extends KeyPairGeneratorSpi {
    private KeyPairGeneratorSpec spec;

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyPairGeneratorSpec)) {
        throw new InvalidAlgorithmParameterException("needs a KeyPairGeneratorSpec");
      }
      spec = (KeyPairGeneratorSpec) params;
    }

    @Override
    public void initialize(int keySize, SecureRandom random) {
      throw new UnsupportedOperationException("needs a KeyPairGeneratorSpec");
    }

    @Override
    public KeyPair generateKeyPair() {
      try {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
        KeyPair pair = generator.generateKeyPair();
        ENTRIES.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(),
            new Certificate[] { new BareCertificate(pair.getPublic()) }));
        return pair;
      } catch (NoSuchAlgorithmException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public static class AesKeyFactory extends SecretKeyFactorySpi {

    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
      if (keySpec != KeyInfo.class) {
        throw new InvalidKeySpecException("only KeyInfo");
      }
      try {
        // Every argument at its default (not in secure hardware), the alias unknown.
        Constructor<?> constructor = KeyInfo.class.getConstructors()[0];
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
          args[i] = types[i] == boolean.class ? Boolean.FALSE : types[i] == int.class ? Integer.valueOf(0) : null;
        }
        return (KeyInfo) constructor.newInstance(args);
      } catch (ReflectiveOperationException e) {
        throw new InvalidKeySpecException(e);
      }
    }

    @Override
    protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
      throw new InvalidKeySpecException("keys are made by the generator");
    }

    @Override
    protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
      throw new InvalidKeyException("keys are made by the generator");
    }
  }

  /**
   * The certificate of a key pair entry: it holds the public key and nothing else.
   */
  static class BareCertificate extends Certificate {
    private final PublicKey publicKey;

    BareCertificate(PublicKey publicKey) {
      super("X.509");
      this.publicKey = publicKey;
    }

    @Override
    public PublicKey getPublicKey() {
      return publicKey;
    }

    @Override
    public byte[] getEncoded() {
      return publicKey.getEncoded();
    }

    @Override
    public void verify(PublicKey key) throws SignatureException {
      // Unlike the self-signed certificate a device makes for a key pair, this one carries no
      // signature, so every verify fails.
      throw new SignatureException("a bare certificate has no signature");
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws SignatureException {
      verify(key);
    }

    @Override
    public String toString() {
      return "bare certificate of " + publicKey.getAlgorithm() + " key";
    }
  }
}
