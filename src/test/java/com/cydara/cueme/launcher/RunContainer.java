package com.cydara.cueme.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Environment;

import com.cydara.cueme.im.IMEvent;
import com.cydara.stubs.DMServer;
import com.cydara.stubs.OcrServer;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The run example: starts the container and plays the web app from an events file, printing
 * every event the components raise as a line "EVENT {json}", each intent handed to another app
 * as "INTENT {json}" and each print job as "PRINT {json}" (its PDF under target/run/).
 *
 * <pre>mvn -q test -Dtest=RunContainer -Devents=FILE [-Dwait=MS] [-Ddeny=PERM,...]
 *     [-Dbattery.level=N -Dbattery.scale=N] [-Ddm.notifications=FILE] [-Dcamera.scene=IMAGE]
 *     [-Ddocs=DIR [-Ddocs.port=N]]</pre>
 *
 * The DM server stand-in runs on 127.0.0.1 with the notifications of dm.notifications, and
 * dm.server.url points at it. With docs, the files of DIR are served on 127.0.0.1 at docs.port
 * (default 8765); "?delay=MS" after a file's path answers MS later.
 *
 * Each line of FILE is one JSON object:
 * {"source":..,"type":..,"target":..,"data":..} sends an event (JSON data as its text),
 * {"wait":MS} lets MS pass, {"broadcast":ACTION,"extras":{..}} sends a system broadcast,
 * {"accelerometer":[x,y,z]} feeds one accelerometer reading, and {"click":NAME} clicks a view of
 * the shown activity (see ContainerHost.click). Graphics are native, so the app's images keep
 * their pixels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ContainerHost.PrintSpooler.class, ContainerHost.PdfPrinter.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunContainer {

  private final AtomicInteger files = new AtomicInteger();

  @Test
  public void run() throws Exception {

    long wait = Long.getLong("wait", 5000);
    Set<String> deny = new HashSet<>(Arrays.asList(System.getProperty("deny", "").split(",")));

    RuntimeEnvironment.getApplication().sendStickyBroadcast(
        new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, Integer.getInteger("battery.level", 80))
            .putExtra(BatteryManager.EXTRA_SCALE, Integer.getInteger("battery.scale", 100)));
    supplyStorageAndMemory();
    OcrServer ocr = new OcrServer();
    System.setProperty("evavisioncomponent.endpoint", ocr.url());
    String store = System.getProperty("dm.notifications");
    DMServer dmServer = new DMServer(new JSONObject(
        store == null ? "{}" : new String(Files.readAllBytes(Paths.get(store)), "UTF-8")));
    System.setProperty("dm.server.url", dmServer.start());
    String docs = System.getProperty("docs");
    HttpServer docServer =
        docs == null ? null : serveDocs(new File(docs), Integer.getInteger("docs.port", 8765));

    ContainerHost host = new ContainerHost(deny) {

      @Override
      public void onEvent(IMEvent event) {

        super.onEvent(event);
        print(event);
      }

      @Override
      protected void onIntent(Intent intent) {

        super.onIntent(intent);
        System.out.println("INTENT " + json(intent));
      }

      @Override
      protected void onPrint(JSONObject job) {

        super.onPrint(job);
        System.out.println("PRINT " + job);
      }
    };

    try (BufferedReader in = new BufferedReader(new FileReader(System.getProperty("events")))) {

      for (String line = in.readLine(); line != null; line = in.readLine()) {

        if (line.trim().isEmpty()) {

          continue;
        }

        JSONObject step = new JSONObject(line);

        if (step.has("wait")) {

          long end = System.currentTimeMillis() + step.getLong("wait");

          while (System.currentTimeMillis() < end) {

            host.settle(end - System.currentTimeMillis());
          }

        } else if (step.has("broadcast")) {

          broadcast(step);

        } else if (step.has("accelerometer")) {

          JSONArray xyz = step.getJSONArray("accelerometer");
          host.tilt((float) xyz.getDouble(0), (float) xyz.getDouble(1), (float) xyz.getDouble(2));

        } else if (step.has("click")) {

          if (!host.click(step.getString("click"))) {

            System.out.println("NO VIEW " + step.getString("click"));
          }

        } else {

          Object data = step.opt("data");
          host.send(step.getString("source"), step.getString("type"),
              step.isNull("target") ? null : step.getString("target"),
              data == null || data == JSONObject.NULL ? null : data.toString());
        }

        host.settle(wait);
      }
    }

    host.finish();
    ocr.stop();
    dmServer.stop();

    if (docServer != null) {

      docServer.stop(0);
    }
  }

  /**
   * Serves the folder's files on 127.0.0.1 (GET and HEAD), each with its content type and a
   * Content-Disposition that names it; another path gets 404. A query "delay=MS" answers MS
   * later, one request at a time, so that downloads can be canceled while they wait.
   */
  private static HttpServer serveDocs(File folder, int port) throws Exception {

    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {

      File file = new File(folder, exchange.getRequestURI().getPath());
      String query = exchange.getRequestURI().getQuery();

      try {

        Thread.sleep(query != null && query.startsWith("delay=")
            ? Long.parseLong(query.substring("delay=".length())) : 0);

      } catch (InterruptedException e) {

        Thread.currentThread().interrupt();
      }

      if (file.isFile()) {

        String type = Files.probeContentType(file.toPath());
        exchange.getResponseHeaders().set("Content-Type",
            type == null ? "application/octet-stream" : type);
        exchange.getResponseHeaders().set("Content-Disposition",
            "attachment; filename=\"" + file.getName() + "\"");
        boolean head = "HEAD".equals(exchange.getRequestMethod());

        if (head) {

          exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
        }

        exchange.sendResponseHeaders(200, head ? -1 : file.length());

        if (!head) {

          Files.copy(file.toPath(), exchange.getResponseBody());
        }

      } else {

        exchange.sendResponseHeaders(404, -1);
      }

      exchange.close();
    });
    server.start();
    return server;
  }

  /**
   * Gives the device this machine's disk and memory figures: the app's folders as its internal
   * and mounted external storage, /proc/meminfo as its memory.
   */
  private static void supplyStorageAndMemory() throws Exception {

    Context app = RuntimeEnvironment.getApplication();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    registerStats(Environment.getDataDirectory().getPath(), app.getFilesDir());
    File external = app.getExternalFilesDir(null);
    registerStats(external.getPath(), external);

    ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();

    for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {

      String[] field = line.split("\\s+");

      if (field[0].equals("MemTotal:")) {

        memory.totalMem = Long.parseLong(field[1]) * 1024;

      } else if (field[0].equals("MemAvailable:")) {

        memory.availMem = Long.parseLong(field[1]) * 1024;
      }
    }

    memory.threshold = memory.totalMem / 20;
    memory.lowMemory = memory.availMem < memory.threshold;
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
        .setMemoryInfo(memory);
  }

  private static void registerStats(String path, File measured) {

    measured.mkdirs();
    long block = ShadowStatFs.BLOCK_SIZE;
    ShadowStatFs.registerStats(path, (int) (measured.getTotalSpace() / block),
        (int) (measured.getFreeSpace() / block), (int) (measured.getUsableSpace() / block));
  }

  private static void broadcast(JSONObject step) throws Exception {

    Intent intent = new Intent(step.getString("broadcast"));
    JSONObject extras = step.optJSONObject("extras");

    for (Iterator<String> keys = extras == null ? null : extras.keys();
        keys != null && keys.hasNext(); ) {

      String key = keys.next();
      Object value = extras.get(key);

      if (value instanceof Integer) {

        intent.putExtra(key, (Integer) value);

      } else if (value instanceof Boolean) {

        intent.putExtra(key, (Boolean) value);

      } else {

        intent.putExtra(key, String.valueOf(value));
      }
    }

    if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {

      RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);

    } else {

      RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
  }

  private void print(IMEvent event) {

    try {

      JSONObject out = new JSONObject();
      out.put("source", event.getSource());
      out.put("type", event.getTypeStr());
      out.put("target", event.getTarget() == null ? JSONObject.NULL : event.getTarget());
      out.put("data", printable(event.getData()));
      System.out.println("EVENT " + out);

    } catch (Exception e) {

      System.out.println("EVENT (unprintable) " + event + ": " + e);
    }
  }

  /**
   * @return the intent's action, data, type, package, component, categories, flags and extras
   *     (an intent among them, such as a chooser's target, in the same form)
   */
  private static JSONObject json(Intent intent) {

    JSONObject out = new JSONObject();

    try {

      out.put("action", intent.getAction()).put("data", intent.getDataString())
          .put("type", intent.getType()).put("package", intent.getPackage())
          .put("component", intent.getComponent() == null ? null
              : intent.getComponent().flattenToShortString())
          .put("categories", intent.getCategories() == null ? null
              : new JSONArray(intent.getCategories()));

      if (intent.getFlags() != 0) {

        out.put("flags", "0x" + Integer.toHexString(intent.getFlags()));
      }

      JSONObject extras = new JSONObject();

      for (String key : intent.getExtras() == null ? Set.<String>of()
          : intent.getExtras().keySet()) {

        extras.put(key, jsonValue(intent.getExtras().get(key)));
      }

      out.put("extras", extras);

    } catch (Exception e) {

      System.out.println("INTENT (unprintable) " + intent + ": " + e);
    }

    return out;
  }

  private static Object jsonValue(Object value) {

    if (value instanceof Intent) {

      return json((Intent) value);
    }

    if (value != null && value.getClass().isArray()) {

      JSONArray array = new JSONArray();

      for (int i = 0; i < Array.getLength(value); i++) {

        array.put(jsonValue(Array.get(value, i)));
      }

      return array;
    }

    if (value instanceof Iterable) {

      JSONArray array = new JSONArray();

      for (Object each : (Iterable<?>) value) {

        array.put(jsonValue(each));
      }

      return array;
    }

    return value instanceof Number || value instanceof Boolean ? value : String.valueOf(value);
  }

  private Object printable(Object data) throws Exception {

    if (data == null) {

      return JSONObject.NULL;
    }

    if (data instanceof byte[] || data instanceof Bitmap) {

      File dir = new File("target/run");
      dir.mkdirs();
      File file = new File(dir, "data-" + files.incrementAndGet()
          + (data instanceof Bitmap ? ".png" : ".bin"));

      try (OutputStream out = new FileOutputStream(file)) {

        if (data instanceof Bitmap) {

          ((Bitmap) data).compress(Bitmap.CompressFormat.PNG, 100, out);

        } else {

          out.write((byte[]) data);
        }
      }

      return new JSONObject().put("bytes", file.length()).put("file", file.getPath());
    }

    if (data instanceof JSONObject || data instanceof JSONArray || data instanceof Number
        || data instanceof Boolean) {

      return data;
    }

    return data.toString();
  }
}
