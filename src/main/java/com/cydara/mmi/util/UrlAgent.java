/*
 * Chooses a handler by the URL's scheme, so callers can treat web and local resources alike
 * through IURLHandler. Local handlers report only whether the resource opened: 200 or 404.
 */
package com.cydara.mmi.util;

import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;

/**
 * Picks the handler for a URL: HTTP(S) goes to {@link HttpAgent}; cuemedata:// is read through
 * the app context and file:// from the file system, with 200 when the file opens and 404 when it
 * does not.
 */
public final class UrlAgent {

  private UrlAgent() {
  }

  public static IURLHandler getUrlHandler(String url, IApplicationContext appContext,
      Logger logger) {

    // Method 1 is GET in HttpAgent's numbering.
    return getUrlHandler(url, 1, appContext, logger);
  }

  public static IURLHandler getUrlHandler(String url, int method, IApplicationContext appContext,
      Logger logger) {

    if (url.toLowerCase().startsWith("http")) {

      return new HttpAgent(url, method, logger);
    }

    return new LocalHandler(url, appContext, logger);
  }

  private static final class LocalHandler implements IURLHandler {

    private final String url;
    private final IApplicationContext appContext;
    private final Logger logger;
    private InputStream stream;
    private int length = -1;

    LocalHandler(String url, IApplicationContext appContext, Logger logger) {

      this.url = url;
      this.appContext = appContext;
      this.logger = logger;
    }

    /**
     * Local data is always handed over as a live stream, so the mode is ignored.
     */
    @Override
    public void setProcessOutput(boolean processOutput) {
    }

    @Override
    public void execute() {

      try {

        if (url.toLowerCase().startsWith("file:")) {

          // File(URI) rejects URIs that are not plain file paths with IllegalArgumentException,
          // which the catch below turns into status 404.
          File file = new File(URI.create(url));
          // Length is set before the open, so a missing file leaves it at 0 while the status reads
          // 404.
          length = (int) file.length();
          stream = new FileInputStream(file);

        } else {

          stream = appContext.readFile(url, null, logger);
        }

      } catch (IOException | IllegalArgumentException e) {

        logger.error("UrlAgent : cannot open %s", url, e);
      }
    }

    @Override
    public int getStatus() {

      return stream == null ? 404 : 200;
    }

    @Override
    public InputStream getResponseStream() {

      return stream;
    }

    @Override
    public int getContentLength() {

      return length;
    }

    @Override
    public String getContentType() {

      // Guessed from the file name's extension alone; the content is never inspected.
      return URLConnection.guessContentTypeFromName(url);
    }
  }
}
