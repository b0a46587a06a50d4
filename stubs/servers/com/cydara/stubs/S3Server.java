package com.cydara.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Amazon S3, on 127.0.0.1: a store that keeps the objects put to it (path-style
 * PUT /bucket/key, the body plain or in the signed chunks of a STREAMING- payload) and answers
 * each put with the content's MD5 as its ETag, as S3 does. Signatures are not checked.
 */
public class S3Server {

  /**
   * The objects put, by "bucket/key".
   */
  public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
  private final HttpServer server;

  /**
   * Starts the store on a free port of 127.0.0.1.
   */
  public S3Server() throws IOException {

    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /**
   * @return the endpoint, for the property datalogging.endpoint
   */
  public String url() {

    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {

    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {

    String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8").substring(1);

    if (!"PUT".equals(exchange.getRequestMethod()) || path.indexOf('/') <= 0) {

      byte[] error = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NotImplemented</Code>"
          + "<Message>Only putting an object is served.</Message></Error>").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/xml");
      exchange.sendResponseHeaders(501, error.length);
      exchange.getResponseBody().write(error);
      exchange.close();
      return;
    }

    byte[] body = exchange.getRequestBody().readAllBytes();
    String payload = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");

    if (payload != null && payload.startsWith("STREAMING-")) {

      body = unchunk(body);
    }

    objects.put(path, body);
    exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
    exchange.sendResponseHeaders(200, -1);
    exchange.close();
  }

  /**
   * Signed chunks: "HEXSIZE;chunk-signature=SIG\r\n" DATA "\r\n", the last of size 0.
   */
  private static byte[] unchunk(byte[] body) {

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int at = 0;

    while (true) {

      int lineEnd = indexOfCrLf(body, at);
      String header = new String(body, at, lineEnd - at, StandardCharsets.US_ASCII);
      int size = Integer.parseInt(header.split(";")[0].trim(), 16);

      if (size == 0) {

        return out.toByteArray();
      }

      out.write(body, lineEnd + 2, size);
      at = lineEnd + 2 + size + 2;
    }
  }

  private static int indexOfCrLf(byte[] data, int from) {

    for (int i = from; i + 1 < data.length; i++) {

      if (data[i] == '\r' && data[i + 1] == '\n') {

        return i;
      }
    }

    throw new IllegalArgumentException("bad chunked body");
  }

  private static String md5(byte[] data) {

    try {

      StringBuilder hex = new StringBuilder();

      for (byte b : MessageDigest.getInstance("MD5").digest(data)) {

        hex.append(String.format("%02x", b));
      }

      return hex.toString();

    } catch (NoSuchAlgorithmException e) {

      throw new IllegalStateException(e);
    }
  }
}
