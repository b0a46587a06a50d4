/*
 * Checks the configurator under Robolectric: that settings and error codes load, and that the
 * socket factory it builds for a pinned host completes a TLS handshake only with the pinned key.
 * Each pinning run makes two self-signed EC keys with keytool in a temporary directory, installs a
 * TrustKit configured from an XML policy and replaces TrustKit's baseline trust manager; reset
 * puts SDK_INT back and nulls both static fields, so no test sees another's pins.
 */
package com.cydara.cueme.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Build;
import android.util.Xml;

import com.cydara.mmi.util.PropertyReader;
import com.datatheorem.android.trustkit.TrustKit;
import com.datatheorem.android.trustkit.config.PublicKeyPin;
import com.datatheorem.android.trustkit.config.TrustKitConfiguration;
import com.datatheorem.android.trustkit.pinning.TrustManagerBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class CuemeConfiguratorTest {

  /**
   * The test's pinned domain: TrustKit refuses to pin the reserved .example TLD of the DM host.
   */
  private static final String HOST = "dmserver.example.com";
  private static final char[] PASSWORD = "secret".toCharArray();

  /**
   * Field initializers run once per test instance, so each test gets its own key directory.
   */
  private final File dir = Files.createTempDirectory("pinning").toFile();
  private final int sdk = Build.VERSION.SDK_INT;

  /**
   * Exists only to declare the checked exception that the createTempDirectory initializer may
   * throw.
   */
  public CuemeConfiguratorTest() throws Exception {
  }

  @After
  public void reset() {

    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    ReflectionHelpers.setStaticField(TrustKit.class, "trustKitInstance", null);
    ReflectionHelpers.setStaticField(TrustManagerBuilder.class, "baselineTrustManager", null);
  }

  @Test
  public void settingsComeFromTheBundlesAndErrorCodesFromAFreshTable() {

    assertTrue(PropertyReader.getBooleanProperty("container.security.enableSSLPinning", false));
    assertEquals("com.acme.na.agentmobile", PropertyReader.getProperty("ContainerId"));
    // After the returned map is cleared, code 115 is still found, so the next call does not hand
    // back the emptied table.
    CuemeConfigurator.getErrorCodes().clear();
    assertEquals("Protocol version not supported.", CuemeConfigurator.getErrorCodes().get("115"));
    assertNull(CuemeConfigurator.getErrorCodes().get("116"));
  }

  /**
   * From Android 7 TrustKit leaves the pins to the platform's network security config, which
   * Robolectric does not apply: the test runs as on Android 6 (the app's minSdkVersion), where
   * TrustKit checks them itself.
   */
  @Test
  public void pinnedFactoryAcceptsOnlyThePinnedKey() throws Exception {

    KeyStore pinned = keyStore("pinned");
    KeyStore other = keyStore("other");
    // The pin is taken from the pinned certificate's public key and listed in the policy beside a
    // second pin; includeSubdomains false limits it to HOST itself.
    String pin = new PublicKeyPin(pinned.getCertificate("pinned")).toString();
    XmlPullParser policy = Xml.newPullParser();
    policy.setInput(new StringReader("<network-security-config><domain-config>"
        + "<domain includeSubdomains=\"false\">" + HOST + "</domain><pin-set>"
        + "<pin digest=\"SHA-256\">" + pin + "</pin>"
        + "<pin digest=\"SHA-256\">AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=</pin></pin-set>"
        + "<trustkit-config enforcePinning=\"true\" disableDefaultReportUri=\"true\"/>"
        + "</domain-config></network-security-config>"));
    Context context = RuntimeEnvironment.getApplication();
    // Set before the TrustKit is built from the policy, so that it is built as on Android 6.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
    new TestTrustKit(context, TrustKitConfiguration.fromXmlPolicy(context, policy));
    // the device trusts both certificates; the pin alone tells them apart
    KeyStore trusted = KeyStore.getInstance("PKCS12");
    trusted.load(null, null);
    trusted.setCertificateEntry("pinned", pinned.getCertificate("pinned"));
    trusted.setCertificateEntry("other", other.getCertificate("other"));
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(
        TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(trusted);
    // Replaces the static baseline with a trust manager from this store; reset sets it back to
    // null.
    ReflectionHelpers.setStaticField(TrustManagerBuilder.class, "baselineTrustManager",
        tmf.getTrustManagers()[0]);

    // The server writes a single byte 1, so reading 1 back means the handshake with the pinned key
    // went through.
    assertEquals(1, handshake(pinned));

    try {

      handshake(other);
      fail("a key that is not pinned was accepted");

    } catch (SSLException refused) {

      // The refusal must come from the pin check, whose message mentions Pin, and not from some
      // other TLS error.
      assertTrue(refused.toString(), String.valueOf(refused.getCause()).contains("Pin"));
    }
  }

  /**
   * A TLS server on 127.0.0.1 with that key; the client, the pinned factory for HOST, reads one
   * byte.
   */
  private int handshake(KeyStore keys) throws Exception {

    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, PASSWORD);
    SSLContext server = SSLContext.getInstance("TLSv1.2");
    server.init(kmf.getKeyManagers(), null, null);

    // Port 0 lets the system choose a free port, with a backlog of 1, on the loopback address
    // only.
    try (SSLServerSocket listener = (SSLServerSocket) server.getServerSocketFactory()
        .createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {

      Thread serving = new Thread(() -> {

        // accept blocks until the client connects; when the client rejects the key, the write
        // fails and the exception is dropped.
        try (SSLSocket accepted = (SSLSocket) listener.accept()) {

          accepted.getOutputStream().write(1);
          accepted.getOutputStream().flush();

        } catch (Exception ignored) {
          // the client refused the handshake
        }
      });
      serving.start();

      try (SSLSocket client = (SSLSocket) CuemeConfigurator.getSSLSocketFactoryWithSSLPinning(HOST)
          .createSocket("127.0.0.1", listener.getLocalPort())) {

        client.startHandshake();
        return client.getInputStream().read();

      } finally {

        // Waits up to 10 s for the server thread before the outer try closes the listener.
        serving.join(10000);
      }
    }
  }

  /**
   * A self-signed key of HOST, made with the JDK's keytool.
   */
  private KeyStore keyStore(String alias) throws Exception {

    File file = new File(dir, alias + ".p12");
    // Runs the JDK's own keytool to make a PKCS12 store holding one EC secp256r1 key, valid two
    // days, whose name and DNS SAN are HOST; its output is discarded.
    Process keytool = new ProcessBuilder(
        new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
        "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", "secret",
        "-alias", alias, "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2",
        "-dname", "CN=" + HOST, "-ext", "san=dns:" + HOST).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    assertEquals(0, keytool.waitFor());
    KeyStore keys = KeyStore.getInstance("PKCS12");

    try (FileInputStream in = new FileInputStream(file)) {

      keys.load(in, PASSWORD);
    }

    return keys;
  }

  private static class TestTrustKit extends TrustKit {

    TestTrustKit(Context context, TrustKitConfiguration configuration) {

      super(context, configuration);
      // Stores this object in TrustKit's static instance field, which reset clears after each
      // test.
      trustKitInstance = this;
    }
  }
}
