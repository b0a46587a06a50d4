/*
 * Serves every request with HTTP 200, and a failed or unknown event comes back as an error event
 * in the body. updateNotificationStatus changes the JSONObject passed to the constructor in place,
 * so later queries and the code holding it see the new status. A log upload gets an empty reply
 * body.
 */
package com.cydara.stubs;

import com.cydara.cueme.workbench.servicecore.EventNode;
import com.cydara.cueme.workbench.servicecore.EventParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the device-management (DM) server, on 127.0.0.1. It holds the apps'
 * notifications ({"appName":[{"id":..,"status":..,..},..],..}) and answers the DM events that
 * DMService posts (getNotifications, getNotificationsById, updateNotificationStatus) with one
 * event whose "notifications" parameter is a JSON array, or an "error" event. A post whose
 * dmEventName header is "DeviceLog" is a log upload: its body and headers are kept in uploads.
 */
public class DMServer {

  /**
   * One log upload: the EventData and TSR headers and the file.
   */
  public static class Upload {

    public String eventData;
    public String tsr;
    public byte[] file;
  }

  public final List<Upload> uploads = new ArrayList<>();
  private final JSONObject store;
  private HttpServer server;

  public DMServer(JSONObject store) {

    this.store = store;
  }

  /**
   * @return the server's URL
   */
  public String start() throws IOException {

    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::handle);
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/dmserver";
  }

  public void stop() {

    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {

    byte[] body;

    try (InputStream in = exchange.getRequestBody()) {

      body = in.readAllBytes();
    }

    String reply = "";

    if ("DeviceLog".equals(exchange.getRequestHeaders().getFirst("dmEventName"))) {

      Upload upload = new Upload();
      upload.eventData = exchange.getRequestHeaders().getFirst("EventData");
      upload.tsr = exchange.getRequestHeaders().getFirst("TSR");
      upload.file = body;

      synchronized (uploads) {

        uploads.add(upload);
      }

    } else {

      EventNode answer;

      try {

        answer = answer(new EventParser().parse(body)[0]);

      } catch (Exception e) {

        answer = new EventNode("error");
        answer.setParam("message", String.valueOf(e));
      }

      reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><events>" + answer.toXml() + "</events>";
    }

    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
    exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);

    try (OutputStream out = exchange.getResponseBody()) {

      out.write(bytes);
    }
  }

  private synchronized EventNode answer(EventNode event) throws JSONException {

    if (!Arrays.asList("getNotifications", "getNotificationsById", "updateNotificationStatus")
        .contains(event.getName())) {

      throw new JSONException("unknown event " + event.getName());
    }

    JSONArray all = store.optJSONArray(event.getParam("appName"));
    all = all == null ? new JSONArray() : all;
    String data = event.getParam("data");
    JSONArray found = new JSONArray();

    for (int i = 0; i < all.length(); i++) {

      JSONObject notification = all.getJSONObject(i);

      switch (event.getName()) {

        case "getNotifications":

          if (matches(notification, data == null ? new JSONObject() : new JSONObject(data))) {

            found.put(notification);
          }
          break;

        case "getNotificationsById":

          if (Arrays.asList(data.split("\\s*,\\s*")).contains(notification.optString("id"))) {

            found.put(notification);
          }
          break;

        case "updateNotificationStatus":

          JSONObject update = new JSONObject(data);

          if (update.getString("id").equals(notification.optString("id"))) {

            notification.put("status", update.getString("status"));
            found.put(notification);
          }
          break;
      }
    }

    if (event.getName().equals("updateNotificationStatus") && found.length() == 0) {

      throw new JSONException("no notification " + data);
    }

    EventNode answer = new EventNode(event.getName() + "Response");
    answer.setParam("notifications", found.toString());
    return answer;
  }

  private static boolean matches(JSONObject notification, JSONObject filter) {

    for (Iterator<String> keys = filter.keys(); keys.hasNext(); ) {

      String key = keys.next();

      if (!filter.optString(key).equals(notification.optString(key))) {

        return false;
      }
    }

    return true;
  }
}
