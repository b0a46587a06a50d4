// Stand-in for the Play Core library's com.google.android.play.core.tasks.OnCompleteListener (the
// library is not served on Maven Central).
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {

  void onComplete(Task<T> task);
}
