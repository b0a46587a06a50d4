/*
 * Checks how ResourceEncryptionHandler keeps component files under two keys, status "1" for the
 * online key and "0" for the offline key. It covers sorting components by the apps that list them,
 * unzipping an archive while encrypting only the entries named in its cueme_encrypt.txt, and
 * re-keying a component that moves offline. It also covers encrypting listed workbench files in
 * place and applying patches that keep the replaced file as a backup. ComponentRegistry records
 * each resource's status and version. Files are read back and decrypted through
 * ResourceFileStore.readFile with a chosen key. Each test gets a fresh host, handler and registry.
 */
package com.cydara.cueme.workbench.resources;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cydara.cueme.launcher.ContainerHost;
import com.cydara.cueme.workbench.ResourceFileStore;
import com.cydara.cueme.workbench.registry.ComponentRegistry;
import com.cydara.cueme.workbench.servicecore.EncryptionKeys;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.FileUtils;
import com.cydara.mmi.util.PathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceEncryptionHandlerTest {

  private static final String APP_JS = "resource://compA/js/app.js";

  private final Logger logger = CuemeLogger.getLogger("test");
  private final ResourceFileStore store = new ResourceFileStore();
  private ContainerHost host;
  private ResourceEncryptionHandler handler;
  private ComponentRegistry registry;

  @Before
  public void start() {

    host = new ContainerHost();
    handler = new ResourceEncryptionHandler();
    registry = new ComponentRegistry(RuntimeEnvironment.getApplication());
  }

  @After
  public void stop() {

    host.finish();
  }

  @Test
  public void componentsSplitIntoOnlineAndOffline() throws Exception {

    // This component is already recorded online, which should keep it online whatever the app
    // config says.
    registry.setResourceStatus("stored", "resource://stored/a.js", "1");
    handler.initializeOnlineOfflineResources(new JSONArray("[{\"offline_app\":\"N\","
        + "\"components\":[\"online\",\"both\"]},{\"offline_app\":\"Y\",\"components\":[\"both\","
        + "\"offline\"]},{\"components\":[\"unflagged\"]}]"));

    // Only a component listed solely under "N" apps, or one already stored online, gets "1".
    assertEquals("1", handler.getResourceStatus("online"));
    assertEquals("1", handler.getResourceStatus("stored"));
    // "both" is listed offline in one app, and that outweighs its online listing. A missing flag
    // and an unknown component fall back to "0".
    assertEquals("0", handler.getResourceStatus("both"));
    assertEquals("0", handler.getResourceStatus("offline"));
    assertEquals("0", handler.getResourceStatus("unflagged"));
    assertEquals("0", handler.getResourceStatus("unknown"));
  }

  @Test
  public void unzipEncryptsTheListedEntriesAndSwitchKeyMovesThemToTheOfflineKey()
      throws Exception {

    File dest = new File(PathUtils.getResourcePath(), "compA");
    // Status "1" selects the online key; the null second argument is passed as shown.
    byte[] online = ResourceEncryptionHandler.keyForStatus("1", null);
    // The list " js/app.js ," shows that names are trimmed and empty items skipped. The return
    // value lists the URIs that were encrypted.
    List<?> encrypted = handler.unzipAndEncrypt2(zip("js/app.js", "alert(1)", "index.html",
        "<html/>", "cueme_encrypt.txt", " js/app.js ,"), dest, online);

    assertEquals(Arrays.asList(APP_JS), encrypted);
    assertEquals("<html/>", text(new File(dest, "index.html")));
    // The stored file no longer holds the plain text, while index.html, absent from the list,
    // stays readable.
    assertFalse(text(new File(dest, "js/app.js")).contains("alert"));
    assertEquals("alert(1)", read(APP_JS, online));

    // installed online, then an app config places the component offline
    registry.setResourceStatus("compA", APP_JS, "1");
    handler.initializeOnlineOfflineResources(
        new JSONArray("[{\"offline_app\":\"Y\",\"components\":[\"compA\"]}]"));
    // A component recorded online that an offline app now lists is queued for a key switch.
    assertEquals(new HashSet<>(Arrays.asList("compA")), handler.getSwitchKeyResources());

    handler.switchKeyForResource("compA", null);

    // Status "0" maps to the offline key.
    assertArrayEquals(EncryptionKeys.getOfflineKey(), ResourceEncryptionHandler.keyForStatus("0",
        null));
    // a null key is the offline key, as ApplicationContext.readFile(uri, null) reads it
    assertEquals("alert(1)", read(APP_JS, null));
    // After the switch the registry records the resource as offline-keyed, and the pending set
    // empties.
    assertEquals("0", registry.getEncryptedResource(APP_JS));
    assertTrue(handler.getSwitchKeyResources().isEmpty());
  }

  @Test
  public void workbenchResourcesInTheEncryptListAreEncrypted() throws Exception {

    File wb = new File(PathUtils.getWBResourcePath());
    write(new File(wb, "cueme_encrypt.txt"), "js/wb.js,");
    write(new File(wb, "js/wb.js"), "wb()");
    write(new File(wb, "index.html"), "<html/>");
    byte[] key = EncryptionKeys.getOfflineKey();

    // Only files named in the workbench's own cueme_encrypt.txt are encrypted in place and
    // recorded with status "0".
    handler.initWbResEncryption(key);

    assertEquals("wb()", read("resource://workbench/js/wb.js", key));
    assertFalse(text(new File(wb, "js/wb.js")).contains("wb()"));
    assertEquals("<html/>", text(new File(wb, "index.html")));
    assertEquals("0", registry.getEncryptedResource("resource://workbench/js/wb.js"));
    // Unlisted workbench files are left untouched and get no registry entry at all.
    assertNull(registry.getEncryptedResource("resource://workbench/index.html"));
  }

  @Test
  public void patchesKeepBackupsNamedByTheVersionTheyReplace() throws Exception {

    byte[] key = EncryptionKeys.getOfflineKey();
    File dest = new File(PathUtils.getResourcePath(), "compA");
    handler.unzipAndEncrypt2(zip("js/app.js", "v0", "cueme_encrypt.txt", "js/app.js"), dest, key);
    registry.setResourceStatus("compA", APP_JS, "0");

    // The arguments are the archive, the component folder, the patch version, the component, its
    // status and the key. The returned array lists changed URIs in archive order.
    JSONArray changed = handler.unzipPatch(zip("js/app.js", "v1", "new.txt", "n"),
        dest.getPath(), "1", "compA", "0", key);
    handler.unzipPatch(zip("js/app.js", "v2"), dest.getPath(), "2", "compA", "0", key);

    // Each patch keeps the file it replaces as uri.PATCH<version replaced>, with the install
    // counting as version 0. Two patches therefore leave v0 in .PATCH0, v1 in .PATCH1 and v2
    // current.
    assertEquals(APP_JS, changed.get(0));
    assertEquals("resource://compA/new.txt", changed.get(1));
    // new.txt is not in the encrypt list from the install, so it is written as plain text.
    assertEquals("n", text(new File(dest, "new.txt")));
    assertEquals("v2", read(APP_JS, key));
    // Backups are read with the same key, so they stay encrypted.
    assertEquals("v1", read(APP_JS + ".PATCH1", key));
    assertEquals("v0", read(APP_JS + ".PATCH0", key));
    // The recorded version is that of the latest patch, 2.
    assertEquals("2", registry.getResourceVersion(APP_JS, "3"));
    Set<String> resources = registry.getComponentResources("compA");
    // Backups are registered as resources of the component.
    assertTrue(resources.toString(), resources.contains(APP_JS + ".PATCH1"));
  }

  /**
   * Takes alternating entry names and contents; an odd count fails when reading the missing
   * content at i + 1.
   */
  private File zip(String... namesAndTexts) throws Exception {

    File zip = File.createTempFile("component", ".zip");

    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {

      for (int i = 0; i < namesAndTexts.length; i += 2) {

        out.putNextEntry(new ZipEntry(namesAndTexts[i]));
        out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }

    return zip;
  }

  private String read(String uri, byte[] key) throws Exception {

    // Decryption happens inside store.readFile with the given key; the stream is then read whole
    // as UTF-8.
    return new String(FileUtils.readBytes(store.readFile(uri, key, logger), logger),
        StandardCharsets.UTF_8);
  }

  private static String text(File file) throws Exception {

    // ISO-8859-1 maps every byte to one character, so decoding ciphertext never fails and
    // contains() checks work on raw bytes.
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
  }

  private static void write(File file, String text) throws Exception {

    // Creates folders such as js/ before the file is written.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }
}
