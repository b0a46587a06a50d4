/*
 * Covers ServiceUtils helpers used when talking to the device management server. It checks AES/CBC
 * decryption of replies, XML event building and parsing, and a startup cookie taken from system
 * properties. It also checks device information, the workbench version from either a prepackaged
 * value or an installed Felix bundle, log upload to a local DMServer, and carrier details from
 * TelephonyManager. Teardown clears the properties and the static Launcher.context because both
 * are shared across tests.
 */
package com.cydara.cueme.workbench.servicecore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;

import com.cydara.cueme.launcher.ContainerHost;
import com.cydara.cueme.workbench.crypto.CryptoUtils;
import com.cydara.cueme.workbench.felix.Launcher;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.stubs.DMServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.felix.framework.Felix;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Constants;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceUtilsTest {

  /**
   * Sixteen bytes each: an AES-128 key and an IV matching the AES block size.
   */
  private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
  private static final byte[] IV = "fedcba9876543210".getBytes(StandardCharsets.UTF_8);

  @After
  public void clear() {

    for (String key : new String[] {"app.cookie.name", "app.cookie.value", "app.cookie.url",
        "disable.component.updates"}) {

      System.clearProperty(key);
    }

    // Launcher.context is static; a bundle context left here would change getWorkbenchVersion in
    // later tests.
    Launcher.context = null;
  }

  @Test
  public void dmResponsesAreDecryptedOrAcceptedPlainOnlyAsErrors() throws Exception {

    String reply = "<events><event name=\"getNotificationsResponse\"/></events>";
    // The reply is encrypted with the same transformation, key and IV that decryptResponse is
    // expected to use.
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
    byte[] encrypted = cipher.doFinal(reply.getBytes(StandardCharsets.UTF_8));

    assertEquals(reply, ServiceUtils.decryptResponse(encrypted, KEY, IV));
    // With no key and IV the bytes are returned as text without decryption.
    assertEquals(reply, ServiceUtils.decryptResponse(reply.getBytes(), null, null));
    // Unencrypted bytes are rejected with null when a key is given, unless they are an error
    // event, which is accepted as-is.
    assertNull(ServiceUtils.decryptResponse(reply.getBytes(), KEY, IV));
    String error = "<events><event name=\"error\"/></events>";
    assertEquals(error, ServiceUtils.decryptResponse(error.getBytes(), KEY, IV));

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // encryptToStream writes output that decrypt, given the same key and a null third argument,
    // restores exactly.
    assertTrue(CryptoUtils.encryptToStream(KEY, reply.getBytes(), out, CuemeLogger.getLogger("t")));
    assertEquals(reply, CryptoUtils.decrypt(KEY, out.toByteArray(), null));
  }

  @Test
  public void eventXmlRoundTrips() {

    EventNode event = new EventNode("updateNotificationStatus");
    event.setParam("appName", "AgentMobile");
    // The data holds <, & and quotes, so buildEventXml must escape them and parseEvents must
    // restore them unchanged.
    event.setParam("data", "{\"id\":\"<n1> & \\\"n2\\\"\"}");

    EventNode[] parsed = ServiceUtils.parseEvents(ServiceUtils.buildEventXml(event));

    assertEquals(1, parsed.length);
    assertEquals("updateNotificationStatus", parsed[0].getName());
    assertEquals("AgentMobile", parsed[0].getParam("appName"));
    assertEquals("{\"id\":\"<n1> & \\\"n2\\\"\"}", parsed[0].getParam("data"));
    // Truncated XML yields null rather than an exception.
    assertNull(ServiceUtils.parseEvents("<events><event"));
  }

  @Test
  public void startupCookieIsSetForTheConfiguredUrlOnceTheLauncherHasStarted() {

    System.setProperty("app.cookie.name", "SESSION");
    System.setProperty("app.cookie.value", "abc");
    System.setProperty("app.cookie.url", "https://www.example.com/app");
    // The host is built after the properties are set, so the launcher has started when the cookie
    // is loaded.
    ContainerHost host = new ContainerHost();

    ServiceUtils.loadStartupCookies();

    // The cookie is stored as name=value for the configured URL.
    assertEquals("SESSION=abc",
        CookieManager.getInstance().getCookie("https://www.example.com/app"));
    host.finish();
  }

  @Test
  public void deviceInfoDescribesTheDeviceAndTheApp() {

    ContainerHost host = new ContainerHost();

    DeviceInfo info = ServiceUtils.getDeviceInfo();

    assertEquals("Android", info.os);
    // The container id and the app id are separate values.
    assertEquals("com.acme.na.agentmobile", info.containerId);
    assertEquals("com.chubb.na.agentmobile", info.appId);
    assertEquals("AgentMobile", info.appName);
    // The resolution is reported as width x height in pixels, for example 1080x1920.
    assertTrue(info.resolution, info.resolution.matches("\\d+x\\d+"));
    assertTrue(info.userAgent, info.userAgent.startsWith(
        "Cue-me-3.50/AgentMobile/com.chubb.na.agentmobile/"));
    host.finish();
  }

  @Test
  public void workbenchVersionIsThePrepackagedOneOrTheInstalledBundles() throws Exception {

    // With no Felix context and updates not enabled, the prepackaged value is returned.
    ServiceUtils.setPrepackageWorkbenchComponentVersion("3.1");
    assertEquals("3.1", ServiceUtils.getWorkbenchVersion());

    // Once updates are not disabled and Launcher.context points at a framework, the version comes
    // from the installed WorkbenchComponent bundle.
    System.setProperty("disable.component.updates", "false");
    File storage = Files.createTempDirectory("felix").toFile();
    // A temporary storage folder, cleaned on first init, keeps bundles from earlier runs out.
    Felix felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, storage.getPath(),
        Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
    felix.init();
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
    manifest.getMainAttributes().putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
    manifest.getMainAttributes().putValue(Constants.BUNDLE_SYMBOLICNAME, "WorkbenchComponent");
    manifest.getMainAttributes().putValue(Constants.BUNDLE_VERSION, "2.1.0");
    ByteArrayOutputStream jar = new ByteArrayOutputStream();
    // A jar holding only the manifest is enough for installBundle to read the symbolic name and
    // version.
    new JarOutputStream(jar, manifest).close();
    felix.getBundleContext().installBundle("workbench", new ByteArrayInputStream(jar.toByteArray()));
    Launcher.context = felix.getBundleContext();

    assertEquals("2.1.0", ServiceUtils.getWorkbenchVersion());
    felix.stop();
  }

  @Test
  public void logFileIsUploadedToTheDmServer() throws Exception {

    DMServer dm = new DMServer(new JSONObject());
    String url = dm.start();
    File log = File.createTempFile("cueme", ".log");
    Files.write(log.toPath(), "line 1\n".getBytes());

    // The server records the file bytes, the event data and the final flag, which arrives as tsr
    // "true".
    assertTrue(ServiceUtils.uploadLogFile("<events/>", log.getPath(), url, "c=1", true));
    assertArrayEquals("line 1\n".getBytes(), dm.uploads.get(0).file);
    assertEquals("<events/>", dm.uploads.get(0).eventData);
    assertEquals("true", dm.uploads.get(0).tsr);
    dm.stop();
    // Once the server is stopped, the upload reports false rather than throwing.
    assertFalse(ServiceUtils.uploadLogFile("<events/>", log.getPath(), url, null, false));
  }

  @Test
  public void carrierInfoNamesTheOperatorAndItsCountry() throws Exception {

    Context app = RuntimeEnvironment.getApplication();
    TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    // With no operator data the carrier JSON is empty.
    assertEquals(0, ServiceUtils.getCarrierInfo(app).length());

    shadowOf(telephony).setNetworkOperatorName("Acme Tel");
    shadowOf(telephony).setSimOperator("310260");
    shadowOf(telephony).setNetworkCountryIso("us");

    // The id joins the SIM operator and the lower-case country code with a hyphen.
    assertEquals("{\"name\":\"Acme Tel\",\"id\":\"310260-us\"}",
        ServiceUtils.getCarrierInfo(app).toString());
  }
}
