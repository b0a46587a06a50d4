/*
 * Drives the x-launchapp component through a ContainerHost under Robolectric. Two host-provided
 * shadows, for the print spooler and the PDF printer, record print jobs as JSON in host.printJobs.
 * Each test sends requests, waits with ask for the answer event of a named type, and takes the
 * intents that the component handed to other apps from host.intents with handedOn. resolve
 * registers an activity with the shadow package manager so that a given intent finds an app. The
 * tests cover launching URLs, intent URIs and JSON requests, downloads, sharing, contacts, alarms,
 * email, SMS, printing, settings screens, custom tabs, launch-support queries and review requests.
 */
package com.cydara.mmi.launchapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.provider.AlarmClock;
import android.support.v4.content.FileProvider;
import android.util.Base64;

import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.launcher.ContainerHost;
import com.cydara.mmi.gui.CustomTabManagementActivity;
import com.cydara.mmi.launchapp.support.PrintPdfAdapter;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ContainerHost.PrintSpooler.class, ContainerHost.PdfPrinter.class})
public class LaunchAppComponentTest {

  // A minimal PDF text: it is printed and compared byte for byte with the written print file, and
  // the adapter test uses its length.
  private static final String PDF = "%PDF-1.1\ntrailer<<>>\n%%EOF\n";
  // Base64 PNG image data used for sharing, for email attachments and for printing.
  private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAGCAIAAABxZ0isAAAAEUlEQVR4nGM4"
      + "ISeHFTEMpAQAaYgwwWSFouIAAAAASUVORK5CYII=";

  private final Context app = RuntimeEnvironment.getApplication();
  private ContainerHost host;

  @Before
  public void start() {

    // FileProvider keeps the roots of the first app data folder it saw, one per test here.
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    host = new ContainerHost();
    host.events.clear();
  }

  @After
  public void stop() {

    host.finish();
  }

  // Asserts the host accepted the message, then waits for the next event of the type named by
  // answer; if none comes, the test fails with "type -> answer".
  private IMEvent ask(String type, String target, Object data, String answer) {

    assertTrue(host.send("x-launchapp", type, target, data));
    IMEvent event = host.next(answer);
    assertNotNull(type + " -> " + answer, event);
    return event;
  }

  /**
   * @return the next intent handed to another app
   */
  private Intent handedOn() {

    // Polls every 50 ms for up to 3 s; if no intent arrived, remove(0) on the empty list throws
    // IndexOutOfBoundsException and the test fails.
    for (long end = System.currentTimeMillis() + 3000;
        host.intents.isEmpty() && System.currentTimeMillis() < end; ) {

      host.settle(50);
    }

    return host.intents.remove(0);
  }

  // Builds a ResolveInfo whose activity is packageName + ".Main" with the given label, so that
  // package-manager queries for an intent equal to this one return it.
  private static void resolve(Intent intent, String packageName, String label) {

    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = packageName;
    info.activityInfo.name = packageName + ".Main";
    info.nonLocalizedLabel = label;
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .addResolveInfoForIntent(intent, info);
  }

  @Test
  public void launchesUrlsIntentUrisAndJsonRequests() throws Exception {

    // A plain URL becomes an ACTION_VIEW intent with the URL as its data, and the success event is
    // targeted at the URL, not at l1.
    IMEvent done = ask("launch", "l1", "tel:5551234", "didLaunchSuccess");
    assertEquals("tel:5551234", done.getTarget());
    Intent view = handedOn();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("tel:5551234", view.getDataString());

    ask("launch", "l2", "intent://scan/#Intent;scheme=zxing;package=com.zx;end", "didLaunchSuccess");
    Intent parsed = handedOn();
    assertEquals("zxing://scan/", parsed.getDataString());
    assertEquals("com.zx", parsed.getPackage());

    // JSON data as an object, as a web layer may hand it on
    JSONObject request = new JSONObject("{\"action\":\"android.intent.action.DIAL\","
        + "\"url\":\"tel:1\",\"category\":[\"c1\"],\"extras\":{\"n\":5}}");
    // For a JSON request, the success target is the JSON's string form.
    assertEquals(request.toString(),
        ask("launch", "l3", request, "didLaunchSuccess").getTarget());
    Intent dial = handedOn();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    assertTrue(dial.hasCategory("c1"));
    // Extras arrive as strings, so the number 5 is read back as "5".
    assertEquals("5", dial.getStringExtra("n"));

    // A request naming only a missing package fails, and the failure text contains
    // NullPointerException.
    assertTrue(ask("launch", "l4", "{\"package\":\"com.missing\"}", "didLaunchFail").getData()
        .toString().contains("NullPointerException"));
  }

  @Test
  public void launchDownloadsASheetAndHandsItOverThroughTheFileProvider() throws Exception {

    byte[] sheet = "PK sheet".getBytes(StandardCharsets.UTF_8);
    // A loopback server on a free port serves the sheet with a Content-Disposition filename at
    // /get/rates.xlsx and answers 404 with no body (length -1) on any other path.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {

      boolean found = exchange.getRequestURI().getPath().equals("/get/rates.xlsx");
      exchange.getResponseHeaders().add("Content-Disposition",
          "attachment; filename=\"q3 rates.xlsx\"");
      exchange.sendResponseHeaders(found ? 200 : 404, found ? sheet.length : -1);
      exchange.getResponseBody().write(found ? sheet : new byte[0]);
      exchange.close();
    });
    server.start();

    try {

      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      // The download is saved under files/sharefolder with the header's filename and handed over
      // as a content URI with the space encoded as %20. It also carries the xlsx MIME type and a
      // read grant.
      ask("launch", "x1", base + "/get/rates.xlsx", "didLaunchSuccess");
      Intent open = handedOn();
      assertEquals("content://com.acme.na.agentmobile.fileprovider/share/q3%20rates.xlsx",
          open.getDataString());
      assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
          open.getType());
      assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
      assertArrayEquals(sheet, Files.readAllBytes(
          new File(app.getFilesDir(), "sharefolder/q3 rates.xlsx").toPath()));

      // The 404 path fails with "Failed to launch url.".
      assertEquals("Failed to launch url.",
          ask("launch", "x2", base + "/gone.xls", "didLaunchFail").getData());

    } finally {

      // Stops the server even when an assertion above fails.
      server.stop(0);
    }
  }

  @Test
  public void sharesLinksAndFilesThroughTheChooser() throws Exception {

    // With a chat app registered for text/plain, a link share naming it yields a chooser. The
    // chooser wraps a SEND intent carrying the URL, and its first initial intent targets that
    // package.
    resolve(new Intent(Intent.ACTION_SEND).setType("text/plain"), "com.chat", "Chat");
    assertEquals("true", ask("share", "s1", "{\"type\":\"link\",\"url\":\"https://q.example\","
        + "\"target\":[\"com.chat\"]}", "shareSuccess").getData());
    Intent chooser = handedOn();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("https://q.example", send.getStringExtra(Intent.EXTRA_TEXT));
    Intent chat = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
    assertEquals("com.chat", chat.getPackage());

    // A data-URI image is written out and shared as a content URI under share/ with its file name.
    ask("share", "s2", new JSONObject("{\"type\":\"images\",\"files\":[{\"data\":\"data:image/png;"
        + "base64," + PNG + "\",\"fileName\":\"a.png\"}]}"), "shareSuccess");
    List<Uri> streams = ((Intent) handedOn().getParcelableExtra(Intent.EXTRA_INTENT))
        .getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    assertEquals(List.of(Uri.parse("content://com.acme.na.agentmobile.fileprovider/share/a.png")),
        streams);

    // A request without a type fails and the failure is targeted at s3.
    assertEquals("s3", ask("share", "s3", "{\"url\":\"x\"}", "shareFail").getTarget());
    // a type that nothing shares fails, to the event's target
    assertEquals("s5", ask("share", "s5", "{\"type\":\"video\",\"url\":\"x\"}", "shareFail")
        .getTarget());
    // A file name containing ../ is refused with "Invalid file name".
    assertTrue(ask("share", "s4", "{\"type\":\"files\",\"files\":[{\"data\":\"AA==\","
        + "\"fileName\":\"../out.txt\"}]}", "shareFail").getData().toString()
        .contains("Invalid file name"));
  }

  @Test
  public void addsContactsAndSetsShowsAndDeletesAlarms() throws Exception {

    // No answer is awaited here; only the INSERT_OR_EDIT intent with the name extra is checked.
    host.send("x-launchapp", "addContact", "c1", "{\"name\":\"Ann\",\"phone\":\"555\"}");
    Intent contact = handedOn();
    assertEquals(Intent.ACTION_INSERT_OR_EDIT, contact.getAction());
    assertEquals("Ann", contact.getStringExtra("name"));

    Files.write(new File(app.getFilesDir(), "tone.ogg").toPath(), new byte[] {1, 2});
    // " PM" with a leading space still sets IS_PM. "monday" and " Friday" map to the Calendar day
    // numbers 2 and 6, and "x" is dropped. The ringtone goes out as a content URI, both as an
    // extra and as clip data, with a read grant.
    ask("setAlarm", "a1", "{\"title\":\"Renew\",\"hour\":7,\"minute\":30,\"am_pm\":\" PM\","
        + "\"repeatOn\":[\"monday\",\" Friday\",\"x\"],\"ringtone\":\"cuemedata://tone.ogg\"}",
        "setAlarmSuccess");
    Intent alarm = handedOn();
    assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.getAction());
    assertTrue(alarm.getBooleanExtra(AlarmClock.EXTRA_IS_PM, false));
    assertEquals(List.of(2, 6), alarm.getIntegerArrayListExtra(AlarmClock.EXTRA_DAYS));
    Uri tone = Uri.parse("content://com.acme.na.agentmobile.fileprovider/share/tone.ogg");
    assertEquals(tone.toString(), alarm.getStringExtra(AlarmClock.EXTRA_RINGTONE));
    assertEquals(tone, alarm.getClipData().getItemAt(0).getUri());
    assertTrue((alarm.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

    // showAlarm passes the title as EXTRA_MESSAGE, and deleteAlarm sends DISMISS_ALARM.
    ask("showAlarm", "a2", "{\"title\":\"Renew\"}", "showAlarmSuccess");
    assertEquals("Renew", handedOn().getStringExtra(AlarmClock.EXTRA_MESSAGE));
    ask("deleteAlarm", "a3", null, "deleteAlarmSuccess");
    assertEquals(AlarmClock.ACTION_DISMISS_ALARM, handedOn().getAction());
  }

  @Test
  public void composesEmailWithAttachmentsAndSms() throws Exception {

    // The email goes out wrapped in a chooser around SEND_MULTIPLE; the inline PNG yields one
    // stream, while the cuemedata source names a file that was never written and adds none.
    host.send("x-launchapp", "email", "e1", "{\"to\":[\"a@b.c\"],\"subject\":\"Q\",\"body\":\"Hi\","
        + "\"attachments\":[{\"data\":\"" + PNG + "\",\"fileName\":\"q.png\"},{\"src\":"
        + "\"cuemedata://none.pdf\"}]}");
    Intent mail = handedOn().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
    assertArrayEquals(new String[] {"a@b.c"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    assertEquals(1, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

    // No messaging app resolves smsto: the fallback keeps its sms: URI beside the type
    ask("sms", "m1", "{\"to\":\"555\",\"message\":\"Hi\"}", "smsSuccess");
    Intent fallback = handedOn();
    assertEquals("sms:", fallback.getDataString());
    assertEquals("vnd.android-dir/mms-sms", fallback.getType());
    assertEquals("555", fallback.getStringExtra("address"));

    // Once an app resolves smsto:555, SENDTO with that URI and an sms_body extra is used instead
    // of the fallback.
    resolve(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:555")), "com.sms", "Sms");
    ask("sms", "m2", "{\"to\":\"555\",\"message\":\"Hi\"}", "smsSuccess");
    Intent sendTo = handedOn();
    assertEquals("smsto:555", sendTo.getDataString());
    assertEquals("Hi", sendTo.getStringExtra("sms_body"));

    // A blank "to" such as " " counts as missing.
    assertEquals("Invalid data, sms 'to' phone number is missing.",
        ask("sms", "m3", "{\"to\":\" \",\"message\":\"Hi\"}", "smsFail").getData());
  }

  @Test
  public void printsPdfsAndImages() throws Exception {

    // p1 is sent as a string of base64 PDF, p2 as a JSONObject image; the 2 s settle lets both
    // jobs run.
    String pdf = Base64.encodeToString(PDF.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    host.send("x-launchapp", "print", "p1", "{\"data\":\"" + pdf + "\",\"fileName\":\"q.pdf\"}");
    // An image, with no activity of the app on top
    host.send("x-launchapp", "print", "p2", new JSONObject("{\"data\":\"" + PNG
        + "\",\"fileName\":\"a.png\",\"scale\":2,\"monochrome\":true}"));
    host.settle(2000);

    // Jobs are recorded in send order: the PDF job is named after its file and writes the PDF
    // unchanged.
    JSONObject job = host.printJobs.get(0);
    assertEquals("q.pdf", job.getString("job"));
    assertEquals("written", job.getString("result"));
    assertEquals(PDF, new String(Files.readAllBytes(new File(job.getString("file")).toPath()),
        StandardCharsets.UTF_8));
    JSONObject image = host.printJobs.get(1);
    // The image job gets a "Printing <name>..." title and the monochrome colour mode, and it is
    // rendered into a PDF with a single page.
    assertEquals("Printing a.png...", image.getString("job"));
    assertEquals("monochrome", image.getString("colorMode"));
    assertEquals("written", image.getString("result"));
    assertTrue(new String(Files.readAllBytes(new File(image.getString("file")).toPath()),
        StandardCharsets.ISO_8859_1).contains("/Type/Pages/Kids[3 0 R ]/Count 1"));
    // Exactly two jobs, one printSuccess per request in send order, and no other events.
    assertEquals(2, host.printJobs.size());
    assertEquals("p1", host.next("printSuccess").getTarget());
    assertEquals("p2", host.next("printSuccess").getTarget());
    assertTrue(host.events.isEmpty());

    // A .txt file is refused because only images and PDFs print.
    assertEquals("Invalid file contentType, printing is supported for images/pdf documents for now.",
        ask("print", "p3", "{\"data\":\"AA==\",\"fileName\":\"a.txt\"}", "printFail").getData());
  }

  @Test
  public void pdfAdapterWritesTheWholeDocumentAtEveryWrite() throws Exception {

    // Two writes from one adapter must each produce the whole PDF, so the stream's content has to
    // stay available after the first write; ASCII text makes the character count equal the byte
    // count.
    PrintPdfAdapter adapter = new PrintPdfAdapter("q",
        new ByteArrayInputStream(PDF.getBytes(StandardCharsets.UTF_8)));

    for (int i = 0; i < 2; i++) {

      File file = File.createTempFile("print", ".pdf");
      CompletableFuture<Boolean> done = new CompletableFuture<>();
      adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES},
          ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE),
          new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {

            @Override
            public void onWriteFinished(PageRange[] pages) {

              done.complete(true);
            }
          });
      assertTrue(done.get(5, TimeUnit.SECONDS));
      assertEquals(PDF.length(), file.length());
    }
  }

  @Test
  public void opensAppAndDeviceSettingsAndReportsTheirResults() throws Exception {

    // openAppSettings answers with an empty JSON object and opens a package: URI for the app
    // itself.
    assertEquals("{}", ask("openAppSettings", "o1", null, "openAppSettingsSuccess").getData()
        .toString());
    assertEquals("package:com.chubb.na.agentmobile", handedOn().getDataString());

    // openDeviceSettings takes its action and extras from the android object; the extras arrive as
    // strings.
    ask("openDeviceSettings", "o2", "{\"android\":{\"action\":\"android.settings.WIFI_SETTINGS\","
        + "\"extras\":{\"k\":1}}}", "openDeviceSettingsSuccess");
    Intent wifi = handedOn();
    assertEquals("android.settings.WIFI_SETTINGS", wifi.getAction());
    assertEquals("1", wifi.getStringExtra("k"));

    // An empty request fails with error code 1006.
    JSONObject error = (JSONObject) ask("openDeviceSettings", "o3", new JSONObject(),
        "openDeviceSettingsFail").getData();
    assertEquals(1006, error.getInt("errorCode"));
  }

  @Test
  public void opensAndClosesTheBrowserThroughCustomTabs() throws Exception {

    // The URL is handed as a custom-tab intent to the browser package checked below.
    ask("openBrowser", "b1", "{\"url\":\"https://q.example\",\"toolbar\":{\"showTitle\":true}}",
        "openBrowserSuccess");
    Intent tab = handedOn();
    assertEquals("com.android.chrome", tab.getPackage());
    assertEquals("https://q.example", tab.getDataString());

    // Closing reports browserClosed with "Canceled." to b1, the target of the open request, and
    // then closeBrowserSuccess to b2; after 500 ms nothing else is queued.
    host.send("x-launchapp", "closeBrowser", "b2", null);
    IMEvent closed = host.next("browserClosed");
    assertEquals("b1", closed.getTarget());
    assertEquals("Canceled.", closed.getData());
    assertEquals("b2", host.next("closeBrowserSuccess").getTarget());
    host.settle(500);
    assertTrue(host.events.isEmpty());

    // The user closes the tab: the management activity shows again
    ask("openBrowser", "b3", "{\"url\":\"http://q.example\"}", "openBrowserSuccess");
    handedOn();
    // The management activity is the first started activity; pausing and resuming it is read as
    // the user leaving the tab.
    ActivityController<? extends Activity> management = host.started.get(0);
    assertTrue(management.get() instanceof CustomTabManagementActivity);
    management.pause().resume();
    assertEquals("User closed the browser", host.next("browserClosed").getData());

    // With no tab open, closing only answers
    assertEquals("b4", ask("closeBrowser", "b4", null, "closeBrowserSuccess").getTarget());
    // Only HTTP(S) URLs open, so ftp is refused.
    assertEquals("Invalid url. Url must be a valid HTTP(S) url.",
        ask("openBrowser", "b5", "{\"url\":\"ftp://q\"}", "openBrowserFail").getData());
  }

  @Test
  public void reportsLaunchSupportAndRequestsAReview() throws Exception {

    // With a dialer registered for tel:1, three entries come back for the four requests. The first
    // lists that dialer, the second carries an error, and the third reports no support.
    resolve(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:1")), "com.dialer", "Phone");
    JSONArray support = (JSONArray) ask("getLaunchSupport", "g1",
        "[{\"url\":\"tel:1\"},5,{\"url\":\"intent:#Intent;bad\"},{\"url\":\"geo:0,0\"}]",
        "getLaunchSupportResponse").getData();
    assertEquals(3, support.length());
    assertEquals("com.dialer",
        support.getJSONObject(0).getJSONArray("supportedApps").getJSONObject(0).get("package"));
    assertTrue(support.getJSONObject(1).has("error"));
    assertEquals(false, support.getJSONObject(2).get("support"));

    // requestReview answers with an empty string, and no further event follows within 300 ms.
    assertEquals("", ask("requestReview", "r1", null, "requestReviewSuccess").getData());
    assertNull(host.next(300));
  }
}
