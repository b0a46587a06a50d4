// Stand-in for the Play Core library's com.google.android.play.core.review.ReviewManager (the
// library is not served on Maven Central). There is no store here: a review flow is granted to the
// app and completes without showing anything, as the store's does when it shows no dialog.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.tasks.Task;

public class ReviewManager {

  private final Context context;

  ReviewManager(Context context) {

    this.context = context;
  }

  public Task<ReviewInfo> requestReviewFlow() {

    return Task.forResult(new ReviewInfo(context.getPackageName()));
  }

  public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {

    return Task.forResult(null);
  }
}
