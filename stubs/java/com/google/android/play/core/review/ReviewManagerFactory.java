// Stand-in for the Play Core library's com.google.android.play.core.review.ReviewManagerFactory
// (the library is not served on Maven Central).
package com.google.android.play.core.review;

import android.content.Context;

public final class ReviewManagerFactory {

  private ReviewManagerFactory() {
  }

  public static ReviewManager create(Context context) {

    return new ReviewManager(context);
  }
}
