/*
 * Tests the document manager against a local HttpServer on a free port. The server records each
 * request in seen as method, path and X-Agent header, delays paths under /slow by a second,
 * answers paths under /missing with 404, and otherwise serves one of two small PDF bodies with a
 * report.pdf file name. The tests cover download-and-save into the document store with replace
 * rules, HEAD requests, cancelling one or all queued downloads, the download listener used
 * directly, file-type helpers, and the file store's encryption with a given or device key. The
 * host and server are created in start and stopped in stop.
 */
package com.cydara.mmi.docmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.launcher.ApplicationContext;
import com.cydara.cueme.launcher.ContainerHost;
import com.cydara.cueme.workbench.ResourceFileStore;
import com.cydara.cueme.workbench.servicecore.EncryptionKeys;
import com.cydara.mmi.docmanager.support.DocumentHelper;
import com.cydara.mmi.docmanager.support.DownloadManager;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.FileUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocumentManagerComponentTest {

  /**
   * Two different bodies let a test tell which file a location holds; the word "quote" lets it
   * check that the stored file is not plaintext.
   */
  private static final byte[] BODY = "%PDF-1.4 quote".getBytes(StandardCharsets.UTF_8);
  private static final byte[] OTHER = "%PDF-1.4 other".getBytes(StandardCharsets.UTF_8);

  private final Logger logger = CuemeLogger.getLogger("test");
  /**
   * A copy-on-write list because server threads append while the test thread reads.
   */
  private final List<String> seen = new CopyOnWriteArrayList<>();
  private HttpServer server;
  private String base;
  private ContainerHost host;

  @Before
  public void start() throws Exception {

    // Port 0 picks a free port; base is built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {

      String path = exchange.getRequestURI().getPath();
      // getFirst gives null for a missing header, so a request without X-Agent is logged as
      // "null". getPath drops the query, so "/doc?n=1" is logged as "/doc".
      seen.add(exchange.getRequestMethod() + " " + path + " "
          + exchange.getRequestHeaders().getFirst("X-Agent"));

      if (path.startsWith("/slow")) {

        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }

      if (path.startsWith("/missing")) {

        exchange.sendResponseHeaders(404, -1);

      } else {

        byte[] body = path.equals("/other") ? OTHER : BODY;
        exchange.getResponseHeaders().set("Content-Type", "application/pdf");
        exchange.getResponseHeaders().set("Content-Disposition",
            "attachment; filename=\"report.pdf\"; size=" + body.length);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        // For HEAD, length -1 means no body, and the empty write keeps one code path for both
        // methods.
        exchange.sendResponseHeaders(200, head ? -1 : body.length);
        exchange.getResponseBody().write(head ? new byte[0] : body);
      }

      exchange.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    host = new ContainerHost();
  }

  @After
  public void stop() {

    host.finish();
    server.stop(0);
  }

  private IMEvent ask(String type, String data, String reply) throws Exception {

    assertTrue(host.send("x-docmanager", type, "t", data));
    // A null reply means nothing is awaited; the test later reads the events with host.next.
    return reply == null ? null : host.next(reply);
  }

  private static String save(String url, String docId, boolean replace) throws Exception {

    // org.json's put with a null value removes the key, so a null docId sends no metaData at all.
    // The httpheaders entry makes the download send X-Agent 42, which the server records.
    return new JSONObject().put("url", url).put("isReplaceIfExist", replace)
        .put("metaData", docId == null ? null : new JSONObject().put("docId", docId)
            .put("appMetadata", new JSONObject("{\"httpheaders\":[{\"X-Agent\":\"42\"}]}")))
        .toString();
  }

  private byte[] read(IMEvent event) throws Exception {

    // Resolves the stored location through the application context with a null key, which returns
    // the decoded bytes of the stored document.
    String location = ((JSONObject) event.getData()).getString("originalFileLocation");
    return FileUtils.readBytes(
        new ApplicationContext(host.launcher.get()).readFile(location, null, logger), logger);
  }

  @Test
  public void downloadsIntoTheDocStoreRecordsAndReplacesOnlyWhenAsked() throws Exception {

    IMEvent done = ask("downloadAndSave", save(base + "/doc", "D1", false), "downloadComplete");
    assertEquals("D1", done.getTarget());
    JSONObject doc = (JSONObject) done.getData();
    assertEquals("report.pdf", doc.getString("fileName"));
    assertEquals("application/pdf", doc.getString("mimeType"));
    assertEquals(base + "/doc", doc.getString("fileLocation"));
    assertTrue(seen.contains("GET /doc 42"));
    assertArrayEquals(BODY, read(done));
    // Stripping the scheme prefix gives the path under the files directory. The raw file must not
    // contain "quote", while read above still returns the original bytes.
    File stored = new File(host.launcher.get().getFilesDir(),
        doc.getString("originalFileLocation").substring("cuemedata://".length()));
    assertFalse(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8)
        .contains("quote"));

    // The same docId without replace fails, addressed to the URL; with replace it succeeds,
    // addressed to the docId.
    IMEvent refused = ask("downloadAndSave", save(base + "/doc", "D1", false), "downloadFailed");
    assertEquals(base + "/doc", refused.getTarget());
    assertTrue(refused.getData().toString().contains("already exists"));
    assertEquals("D1", ask("downloadAndSave", save(base + "/doc", "D1", true), "replaceSuccess")
        .getTarget());

    // no metaData: the URL is the docId; the same file name keeps its own file
    IMEvent other = ask("downloadAndSave", save(base + "/other", null, false), "downloadComplete");
    assertEquals(base + "/other", other.getTarget());
    assertArrayEquals(OTHER, read(other));
    assertArrayEquals(BODY, read(done));

    // A 404 fails with this fixed message, or with replaceFail when replace was asked.
    assertEquals("Failed to download document, Failed to download",
        ask("downloadAndSave", save(base + "/missing", "D3", false), "downloadFailed").getData());
    ask("downloadAndSave", save(base + "/missing", "D4", true), "replaceFail");
  }

  @Test
  public void asksHeadersAndCancelsOneOrAllDownloads() throws Exception {

    JSONObject headers = (JSONObject) ask("makeHeadRequest", "{\"url\":\"" + base + "/doc\"}",
        "makeHeadRequestResponse").getData();
    assertEquals("report.pdf", headers.getString("remoteFileName"));
    assertTrue(seen.contains("HEAD /doc null"));
    assertNull(ask("makeHeadRequest", "{\"url\":\"" + base + "/missing\"}",
        "makeHeadRequestResponse").getData());

    // while a slow download runs, the ones queued behind it are canceled
    ask("downloadAndSave", save(base + "/slow", "S1", false), null);
    ask("downloadAndSave", save(base + "/doc?n=1", "N1", false), null);
    ask("cancelDownload", "{\"url\":\"" + base + "/doc?n=1\"}", null);
    // The slow download completes while the queued one is canceled, addressed to its URL.
    assertEquals("S1", host.next("downloadComplete").getTarget());
    IMEvent canceled = host.next("downloadCanceled");
    assertEquals(base + "/doc?n=1", canceled.getTarget());
    assertEquals("Download canceled", canceled.getData());

    ask("downloadAndSave", save(base + "/slow", "S2", false), null);
    ask("downloadAndSave", save(base + "/doc?n=2", "N2", false), null);

    // Waits up to 500 steps of 10 until the server has seen the second slow GET, so S2 is already
    // in flight when cancellAll runs. Only the queued download is canceled, and S2 still
    // completes.
    for (int i = 0; i < 500 && seen.stream().filter("GET /slow 42"::equals).count() < 2; i++) {
      Thread.sleep(10);
    }

    ask("cancellAll", null, null);
    canceled = host.next("downloadCanceled");
    assertEquals(base + "/doc?n=2", canceled.getTarget());
    assertEquals("All downloads were canceled", canceled.getData());
    assertEquals("S2", host.next("downloadComplete").getTarget());
    // Neither canceled download reached the server, since its GET would be logged as "/doc" with
    // X-Agent 42.
    assertFalse(seen.contains("GET /doc 42"));
  }

  @Test
  public void downloadHandsTheStreamToTheListener() throws Exception {

    CompletableFuture<Object[]> got = new CompletableFuture<>();
    // Each callback completes the future with an array of a different shape, so a 200 at index 0
    // shows that the complete callback fired.
    new DownloadManager("AgentMobile", null, null, null, logger).download(base + "/doc", null,
        new DownloadManager.IDocumentDownloadListener() {

          @Override
          public void onDownloadComplete(int status, InputStream in, DownloadManager.Download d) {
            try {
              got.complete(new Object[] {status, FileUtils.readBytes(in, logger), d});
            } catch (Exception e) {
              got.completeExceptionally(e);
            }
          }

          @Override
          public void onDownloadCancel(String message) {
            got.complete(new Object[] {message});
          }

          @Override
          public void onDownloadError(int status, String message) {
            got.complete(new Object[] {status, message});
          }

          @Override
          public void onSaveComplete(String url, JSONObject document) {
            got.complete(new Object[] {url});
          }
        });
    // Fails if no callback arrives within 5 seconds.
    Object[] result = got.get(5, TimeUnit.SECONDS);
    assertEquals(200, result[0]);
    assertArrayEquals(BODY, (byte[]) result[1]);
    assertEquals("report.pdf", ((DownloadManager.Download) result[2]).getRemoteFileName());
    assertEquals("application/pdf", ((DownloadManager.Download) result[2]).getContentType());
  }

  @Test
  public void classifiesDocumentsFromTheConfiguredTypes() throws Exception {

    assertEquals("application/pdf", DocumentHelper.getMimeType("a/quote.pdf", logger));
    // The mime type alone makes the .doc name count as a PDF; the Excel check is case-insensitive
    // on the extension. isDocFile is expected false even though its third argument ends in .docx.
    assertTrue(DocumentHelper.isPdfFile("application/pdf", "x.doc", null, logger));
    assertTrue(DocumentHelper.isExcelFile(null, "rates.XLSX", null, logger));
    assertTrue(DocumentHelper.isPPTFile(null, null, "deck.pptx", logger));
    assertFalse(DocumentHelper.isDocFile(null, "a.pdf", "b.docx", logger));
    assertTrue(DocumentHelper.isImage(null, "photo.jpg", null, logger));
    assertEquals("image/jpeg", DocumentHelper.getImageContentTypeForFileExtension("jpg"));
    assertEquals("y.pdf", DocumentHelper.getFileNameFromUrl("http://h/x/y.pdf?q=1", "d", logger));
    // A URL with no path falls back to the given name and to ".html"; a path with no extension
    // falls back to the given ".tmp".
    assertEquals("d", DocumentHelper.getFileNameFromUrl("http://example.com", "d", logger));
    assertEquals(".html",
        DocumentHelper.getFileExtensionForUrl("http://example.com", ".tmp", logger));
    assertEquals(".tmp", DocumentHelper.getFileExtensionForUrl("http://h/file", ".tmp", logger));
    assertTrue(DocumentHelper.readForceDownload(new JSONObject("{\"forceDownload\":true}"), false));
    // Two IDs taken back to back must differ.
    assertNotEquals(DocumentHelper.getTimestampID(), DocumentHelper.getTimestampID());
  }

  @Test
  public void fileStoreEncryptsWithTheGivenOrTheDeviceKey() throws Exception {

    ResourceFileStore store = new ResourceFileStore();
    String path = new File(host.launcher.get().getFilesDir(), "a/b.txt").getPath();
    byte[] key = new byte[16];

    assertFalse(store.saveFile(new ByteArrayInputStream(BODY), path, key, true, false, logger));
    assertTrue(store.saveFile(new ByteArrayInputStream(BODY), path, key, true, true, logger));
    assertArrayEquals(BODY, FileUtils.readBytes(store.readFile(path, key, logger), logger));
    // Reading with a different key must give either null or bytes that differ from the original.
    InputStream wrongKey = store.readFile(path, EncryptionKeys.getOfflineKey(), logger);
    assertTrue(wrongKey == null || !Arrays.equals(BODY, FileUtils.readBytes(wrongKey, logger)));

    // A null key with the scheme prefix writes the same file as the plain path, and the offline
    // device key reads it back.
    assertTrue(store.saveFile(new ByteArrayInputStream(BODY), "cuemedata://a/b.txt", null, true,
        false, logger));
    assertArrayEquals(BODY, FileUtils.readBytes(
        store.readFile(path, EncryptionKeys.getOfflineKey(), logger), logger));
    // The offline key is stable between calls and different from the online key.
    assertArrayEquals(EncryptionKeys.getOfflineKey(), EncryptionKeys.getOfflineKey());
    assertFalse(Arrays.equals(EncryptionKeys.getOfflineKey(),
        EncryptionKeys.getOnlineKey()));

    // The fourth flag is false here, and reading through the prefixed path with a null key still
    // returns the original bytes.
    assertTrue(store.saveFile(new ByteArrayInputStream(BODY), path, null, false, false, logger));
    assertArrayEquals(BODY, FileUtils.readBytes(store.readFile("cuemedata://a/b.txt", null,
        logger), logger));
  }
}
