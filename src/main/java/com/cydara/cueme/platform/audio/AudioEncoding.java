package com.cydara.cueme.platform.audio;

import android.media.MediaRecorder;

/**
 * The file format and audio codec of a recording: AMR narrow band in a 3GP file. Another encoding
 * is a subclass that returns other values.
 */
public class AudioEncoding {

  /**
   * @return a MediaRecorder.OutputFormat
   */
  public int getOutputFormat() {

    return MediaRecorder.OutputFormat.THREE_GPP;
  }

  /**
   * @return a MediaRecorder.AudioEncoder
   */
  public int getEncodingFormat() {

    return MediaRecorder.AudioEncoder.AMR_NB;
  }

  /**
   * @return the recording file's extension, without the dot
   */
  public String getExtention() {

    return "3gp";
  }
}
