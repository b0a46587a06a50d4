// Stand-in for the Play Core library's com.google.android.play.core.tasks.Task (the library is not
// served on Maven Central): a task that has already completed with its result, and that hands
// itself to each listener on the main thread.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {

  private final T result;

  private Task(T result) {

    this.result = result;
  }

  public static <T> Task<T> forResult(T result) {

    return new Task<>(result);
  }

  public boolean isSuccessful() {

    return true;
  }

  public T getResult() {

    return result;
  }

  public Exception getException() {

    return null;
  }

  public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {

    new Handler(Looper.getMainLooper()).post(new Runnable() {

      @Override
      public void run() {

        listener.onComplete(Task.this);
      }
    });
    return this;
  }
}
