// Stand-in for the Play Core library's com.google.android.play.core.review.ReviewInfo (the
// library is not served on Maven Central): the grant to show one review flow.
package com.google.android.play.core.review;

public final class ReviewInfo {

  private final String packageName;

  ReviewInfo(String packageName) {

    this.packageName = packageName;
  }

  @Override
  public String toString() {

    return "ReviewInfo{" + packageName + "}";
  }
}
