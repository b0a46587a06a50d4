/*
 * Sends one HTTP request and keeps its outcome for later reads. The caller sets headers, body,
 * timeout and output mode, then calls execute once. Execute opens the connection, writes the body,
 * and records the status, the response headers, and either the whole body or the live stream. The
 * getters read what execute left behind. Cleanup closes the response stream and the connection.
 */
package com.cydara.mmi.util;

import com.cydara.mmi.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An HTTP request over HttpURLConnection. Methods: 1 GET, 2 POST, 3 PUT, 4 DELETE, 5 HEAD. A
 * connection failure gives the status -1 and is logged, so callers see it as a failed request.
 */
public class HttpAgent implements IURLHandler {

  /**
   * Indexed by the method number, so slot 0 is padding and a stray 0 still means GET.
   */
  private static final String[] METHODS = {"GET", "GET", "POST", "PUT", "DELETE", "HEAD"};

  private final String url;
  private final String method;
  private final boolean followRedirects;
  private final Logger logger;
  /**
   * Case-insensitive keys mean "cookie" and "Cookie" name one header, so a later put replaces the
   * earlier value instead of sending both.
   */
  private final Map<String, String> requestHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  private final Map<String, String> responseHeaders =
      new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  private byte[] binaryData;
  private InputStream[] binaryStreams;
  private int timeout;
  private boolean processOutput = true;

  private HttpURLConnection connection;
  private int status = -1;
  private byte[] response;
  private InputStream responseStream;

  public HttpAgent(String url, int method, Logger logger) {

    this(null, url, method, true, logger);
  }

  /**
   * @param headers request headers to start with, may be null
   */
  public HttpAgent(Map<String, String> headers, String url, int method, boolean followRedirects,
      Logger logger) {

    this.url = url;
    // Any number outside 0..5 falls back to index 1, so for example method 7 sends GET.
    this.method = METHODS[method >= 0 && method < METHODS.length ? method : 1];
    this.followRedirects = followRedirects;
    this.logger = logger;

    if (headers != null) {

      requestHeaders.putAll(headers);
    }
  }

  public void addHeader(String name, String value) {

    requestHeaders.put(name, value);
  }

  public void setCookie(String cookie) {

    addHeader("Cookie", cookie);
  }

  /**
   * Sets the request body.
   */
  public void setBinaryData(byte[] data) {

    binaryData = data;
  }

  /**
   * Sets the request body to the streams' contents, one after the other.
   */
  public void setBinaryStream(InputStream[] streams) {

    binaryStreams = streams;
  }

  /**
   * @param timeout connect and read timeout in ms, 0 for none
   */
  public void setTimeout(int timeout) {

    this.timeout = timeout;
  }

  @Override
  public void setProcessOutput(boolean processOutput) {

    this.processOutput = processOutput;
  }

  @Override
  public void execute() {

    try {

      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setRequestMethod(method);
      connection.setInstanceFollowRedirects(followRedirects);
      // Passed straight to HttpURLConnection, where 0 means wait without limit; both connect and
      // read share the value.
      connection.setConnectTimeout(timeout);
      connection.setReadTimeout(timeout);

      for (Map.Entry<String, String> header : requestHeaders.entrySet()) {

        connection.setRequestProperty(header.getKey(), header.getValue());
      }

      // Output is enabled only when a body was set, so a request without a body sends none.
      if (binaryData != null || binaryStreams != null) {

        connection.setDoOutput(true);

        try (OutputStream out = connection.getOutputStream()) {

          if (binaryData != null) {

            out.write(binaryData);
          }

          // The streams follow binaryData in array order, forming one body; each is read to its
          // end.
          for (InputStream in : binaryStreams == null ? new InputStream[0] : binaryStreams) {

            byte[] buffer = new byte[16384];

            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {

              out.write(buffer, 0, read);
            }
          }
        }
      }

      status = connection.getResponseCode();

      // Only the first value of each header is kept, and the null key (the status line) is
      // skipped.
      for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {

        if (header.getKey() != null && !header.getValue().isEmpty()) {

          responseHeaders.put(header.getKey(), header.getValue().get(0));
        }
      }

      // From 400 up the body comes from the error stream; a missing stream becomes an empty one so
      // later reads still work.
      InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();

      if (in == null) {

        in = new ByteArrayInputStream(new byte[0]);
      }

      // When true, the body is read fully and its stream closed here, and responseStream replays
      // the bytes. When false, the caller receives the live connection stream and must call
      // cleanup.
      if (processOutput) {

        response = FileUtils.readBytes(in, logger);
        responseStream = new ByteArrayInputStream(response);

      } else {

        responseStream = in;
      }

      logger.debug("HttpAgent : %s %s : %d", method, url, status);

    } catch (IOException | RuntimeException e) {

      // Response fields set before the failure keep their values; only the status is forced to -1.
      status = -1;
      logger.error("HttpAgent : %s %s failed", method, url, e);
    }
  }

  @Override
  public int getStatus() {

    return status;
  }

  /**
   * @return the whole response when output is processed, else null
   */
  public byte[] getResponse() {

    return response;
  }

  public String getResponseAsString() {

    return response == null ? null : new String(response, StandardCharsets.UTF_8);
  }

  @Override
  public InputStream getResponseStream() {

    return responseStream;
  }

  /**
   * @return the response headers (first value of each), keys in any case; the map may be changed
   */
  public Map<String, String> getResponseHeaders() {

    return responseHeaders;
  }

  @Override
  public int getContentLength() {

    // Gives -1 until execute has opened a connection.
    return connection == null ? -1 : connection.getContentLength();
  }

  @Override
  public String getContentType() {

    return connection == null ? null : connection.getContentType();
  }

  public void disconnect() {

    if (connection != null) {

      connection.disconnect();
    }
  }

  /**
   * Closes the response and the connection.
   */
  public void cleanup() {

    FileUtils.closeQuitely(responseStream, logger);
    disconnect();
  }
}
