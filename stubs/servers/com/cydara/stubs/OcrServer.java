/*
 * Stand-in for the cloud OCR service that EVARemoteImageProcessor posts to (an images:annotate
 * endpoint): an HTTP server on 127.0.0.1 that takes {"requests":[{"features":[{"type":
 * "TEXT_DETECTION"}],"image":{"content":BASE64}}]} with a ?key= and answers {"responses":[{
 * "textAnnotations":[{"description":TEXT},{"description":WORD},...]}]}, the text read from the
 * image by Debian's tesseract.
 */
package com.cydara.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OcrServer {

  private final HttpServer server;

  /**
   * Starts the service on a free port of 127.0.0.1.
   */
  public OcrServer() throws IOException {

    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /**
   * @return the endpoint, for the property evavisioncomponent.endpoint
   */
  public String url() {

    return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/images:annotate";
  }

  public void stop() {

    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {

    int status;
    String answer;
    String query = exchange.getRequestURI().getRawQuery();

    if (!"POST".equals(exchange.getRequestMethod())) {

      status = 405;
      answer = error(405, "Only POST is served.");

    } else if (query == null || !query.matches("(.*&)?key=[^&]+.*")) {

      // Any key value passes this check, where the hosted service rejects keys it does not know.
      status = 403;
      answer = error(403, "The request is missing a valid API key.");

    } else {

      try {

        JSONArray requests = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
            StandardCharsets.UTF_8)).getJSONArray("requests");
        JSONArray responses = new JSONArray();

        for (int i = 0; i < requests.length(); i++) {

          responses.put(annotate(requests.getJSONObject(i)));
        }

        status = 200;
        answer = new JSONObject().put("responses", responses).toString();

      } catch (JSONException | RuntimeException e) {

        status = 400;
        answer = error(400, "Invalid JSON payload: " + e.getMessage());
      }
    }

    byte[] body = answer.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    exchange.sendResponseHeaders(status, body.length);

    try (OutputStream out = exchange.getResponseBody()) {

      out.write(body);
    }
  }

  private static String error(int code, String message) {

    return "{\"error\":{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}}";
  }

  /**
   * @return one response: the text annotations when TEXT_DETECTION is asked for, else none
   */
  private static JSONObject annotate(JSONObject request) throws JSONException {

    if (!request.optJSONArray("features").toString().contains("\"TEXT_DETECTION\"")) {

      return new JSONObject();
    }

    String text;

    try {

      text = tesseract(Base64.getMimeDecoder().decode(
          request.getJSONObject("image").getString("content")));

    } catch (IOException | IllegalArgumentException e) {

      return new JSONObject().put("error", new JSONObject().put("code", 3)
          .put("message", "Bad image data: " + e.getMessage()));
    }

    JSONArray annotations = new JSONArray();

    // With no text read, this still sends an empty textAnnotations array, where the hosted service
    // leaves the field out of the response.
    if (!text.isEmpty()) {

      annotations.put(new JSONObject().put("description", text));

      for (String word : text.split("\\s+")) {

        // Each entry carries only a description. The hosted service's entries also give a bounding
        // polygon, and its first entry a locale.
        annotations.put(new JSONObject().put("description", word));
      }
    }

    return new JSONObject().put("textAnnotations", annotations);
  }

  private static String tesseract(byte[] image) throws IOException {

    File file = File.createTempFile("ocr", ".img");

    try {

      Files.write(file.toPath(), image);
      Process process = new ProcessBuilder("tesseract", file.getPath(), "stdout")
          .redirectError(ProcessBuilder.Redirect.DISCARD).start();
      String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

      if (process.waitFor() != 0) {

        throw new IOException("tesseract cannot read the image");
      }

      return text.trim();

    } catch (InterruptedException e) {

      Thread.currentThread().interrupt();
      throw new IOException(e);

    } finally {

      file.delete();
    }
  }
}
