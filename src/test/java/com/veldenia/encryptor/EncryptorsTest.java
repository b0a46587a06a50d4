/*
 * Runs each Encryptor implementation through the same round trip: no key, then generateKey, then
 * sealing and opening a large, a short and an empty payload, then refusing bytes that were never
 * sealed. Every sealed payload must begin with the encryptor's 4-byte header. Further tests check
 * which encryptor the factory picks under Robolectric. They also check that the EncryptedMulti
 * wrappers run a file through the encryptor before their engine, so a plain file fails with an
 * IllegalArgumentException as its cause.
 */
package com.veldenia.encryptor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.cydara.stubs.AndroidKeyStoreStandIn;
import com.veldenia.smma.encrypt.EncryptedMultiAuthenticator;
import com.veldenia.smma.encrypt.EncryptedMultiEnroller;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncryptorsTest {

  private final Context app = RuntimeEnvironment.getApplication();
  private File dir;

  @Before
  public void setUp() {

    // Called in every test before any encryptor is built.
    AndroidKeyStoreStandIn.install();
    // Every test keeps its key files in this private app directory; the wrapped test reads one
    // back by name.
    dir = app.getDir("trulysecure", Context.MODE_PRIVATE);
  }

  private void roundTrip(Encryptor encryptor) throws Exception {

    // Each test builds its encryptor under its own alias, so no key may exist yet.
    assertFalse(encryptor.hasKey());
    encryptor.generateKey(app);
    assertTrue(encryptor.hasKey());

    // more bytes than chunks, fewer bytes than chunks, and none
    byte[] data = new byte[100003];
    // Seed 7 makes the 100003-byte payload the same in every run, so a failure can be repeated.
    new Random(7).nextBytes(data);
    for (byte[] plain : new byte[][] { data, "ab".getBytes(StandardCharsets.UTF_8), new byte[0] }) {

      byte[] sealed = encryptor.encrypt(plain);
      // Only the first 4 bytes are compared. They must equal getEncryptHeader() for every payload,
      // the empty one included, so even empty plaintext seals to at least 4 bytes.
      assertArrayEquals(encryptor.getEncryptHeader(), Arrays.copyOf(sealed, 4));
      assertArrayEquals(plain, encryptor.decrypt(sealed));
    }

    try {

      // Bytes without the header must throw IllegalArgumentException with exactly this message
      // rather than be decrypted.
      encryptor.decrypt("not sealed".getBytes(StandardCharsets.UTF_8));
      fail();

    } catch (IllegalArgumentException expected) {

      assertEquals("data not encrypted", expected.getMessage());
    }
  }

  @Test
  public void simpleAesRoundTrip() throws Exception {

    roundTrip(new SimpleAesEncryptor("simple", dir));
  }

  @Test
  public void keystoreAesRoundTrip() throws Exception {

    roundTrip(new KeystoreAesEncryptor("keystore", dir));
  }

  @Test
  public void keystoreWrappedAesRoundTrip() throws Exception {

    KeystoreWrappedAesEncryptor encryptor = new KeystoreWrappedAesEncryptor("wrapped", dir);
    roundTrip(encryptor);
    // the AES key is kept wrapped in its file, not in plain
    assertTrue(new File(dir, "wrapped.key").length() > 200);
  }

  @Test
  public void factoryPicksTheKeystoreEncryptorOnThisPlatform() throws Exception {

    Encryptor encryptor = EncryptorFactory.makeEncryptorForPlatform("enrollments", dir);
    // getClass is compared, so the factory must return KeystoreAesEncryptor itself and not a
    // subclass.
    assertEquals(KeystoreAesEncryptor.class, encryptor.getClass());
    encryptor.generateKey(app);
    assertEquals("x", new String(encryptor.decrypt(encryptor.encrypt(new byte[] { 'x' })), StandardCharsets.UTF_8));
  }

  @Test
  public void filePathOverloadsDecryptBeforeTheEngine() throws Exception {

    // a file that was never encrypted is refused by the encryptor, before the engine sees it
    File plain = new File(dir, "plain.enroll");
    FileUtils.writeStringToFile(plain, "plain", StandardCharsets.UTF_8);
    SimpleAesEncryptor encryptor = new SimpleAesEncryptor("paths", dir);
    encryptor.generateKey(app);
    // The model list is empty: each call must already have failed on the file before the models
    // matter.
    String[] models = new String[0];

    // Each of the four entry points takes a file path. Each must throw a RuntimeException whose
    // cause is the encryptor's IllegalArgumentException.
    for (Runnable load : new Runnable[] {
        () -> new EncryptedMultiAuthenticator(encryptor).load(models, plain.getPath()),
        () -> new EncryptedMultiAuthenticator(encryptor).canLoad(models, plain.getPath()),
        () -> new EncryptedMultiEnroller(encryptor).load(models, plain.getPath()),
        () -> new EncryptedMultiEnroller(encryptor).loadMedia(plain.getPath()) }) {

      try {

        load.run();
        fail();

      } catch (RuntimeException expected) {

        assertTrue(expected.toString(), expected.getCause() instanceof IllegalArgumentException);
      }
    }
  }
}
