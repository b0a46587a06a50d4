package com.veldenia.smma.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.util.FileUtils;

import java.io.File;
import java.util.LinkedList;

/**
 * Outcome of a recognition session: its params, its recognizer and why it ended. A parcel carries
 * the params and the exit reason; the recognizer lives in native memory and stays behind.
 */
public abstract class RecognizerSessionResult<T extends MultiRecognizer, P extends SmmaParams<T>> implements Parcelable {
  public static final String FIELD_NAME = RecognizerSessionResult.class.getSimpleName();

  protected P params;
  protected T recognizer;
  protected ExitReason exitReason = ExitReason.None;

  public RecognizerSessionResult(P params) {
    this.params = params;
  }

  protected RecognizerSessionResult(Parcel in) {
    params = in.readParcelable(getClass().getClassLoader());
    exitReason = ExitReason.valueOf(in.readString());
  }

  public P getParams() {
    return params;
  }

  public T getRecognizer() {
    return recognizer;
  }

  public void setRecognizer(T recognizer) {
    this.recognizer = recognizer;
  }

  public ExitReason getExitReason() {
    return exitReason;
  }

  public void setExitReason(ExitReason exitReason) {
    this.exitReason = exitReason;
  }

  /**
   * @return the newest log the engine wrote in the params' log dir, or null when there is none
   */
  public File getSessionLogPath() {
    LinkedList<File> logs = FileUtils.getSortedFiles(params.getLogDir());
    return logs.isEmpty() ? null : logs.getLast();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(params, flags);
    dest.writeString(exitReason.name());
  }
}
