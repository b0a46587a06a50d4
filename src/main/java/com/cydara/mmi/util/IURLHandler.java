package com.cydara.mmi.util;

import java.io.InputStream;

/**
 * One request to a URL: execute it, then read the status and the response.
 */
public interface IURLHandler {

  /**
   * @param processOutput true reads the whole response at execute; false leaves the stream to
   *     {@link #getResponseStream()}
   */
  void setProcessOutput(boolean processOutput);

  /**
   * Sends the request; a failure shows as a status that is not 2xx.
   */
  void execute();

  int getStatus();

  InputStream getResponseStream();

  /**
   * @return the length of the response, or -1 when unknown
   */
  int getContentLength();

  String getContentType();
}
