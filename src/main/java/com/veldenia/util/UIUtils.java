/*
 * Tints a progress bar's progress with one colour, the same for every state of the bar.
 */
package com.veldenia.util;

import android.content.res.ColorStateList;
import android.widget.ProgressBar;

public class UIUtils {

  /**
   * Colours the bar's progress.
   */
  public static void setProgressBarColor(ProgressBar progressBar, int color) {
    progressBar.setProgressTintList(ColorStateList.valueOf(color));
  }
}
