/*
 * Drives the ink color dialog under Robolectric. Each test shows a dialog preset to the red swatch
 * at brush size 5, then clicks swatches, moves the size bar or presses back. It then checks the
 * labels, the preview and what reached the callback. The callback records each result in chosen,
 * so an empty list means nothing was reported.
 */
package com.cydara.mmi.ink.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydara.mmi.ink.res.R;
import com.cydara.mmi.log.CuemeLogger;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorDialogTest {

  /**
   * Holds each callback result as hex color, a space and the size, e.g. "ff0099cc 12".
   * Integer.toHexString keeps the alpha byte, hence the leading ff.
   */
  private final List<String> chosen = new ArrayList<>();
  private ColorDialog dialog;

  @Before
  public void show() {

    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    dialog = new ColorDialog(activity, new ColorPickerCallback() {

      @Override
      public void onColorSelected(int color, int size) {

        chosen.add(Integer.toHexString(color) + " " + size);
      }
    }, Color.parseColor("#CC0000"), 5, CuemeLogger.getLogger("test"));
    dialog.show();
    // Runs the work queued on the main looper by show, so the views and their listeners are in
    // place before any test looks them up.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String text(int id) {

    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  private int previewColor() {

    // Casts the preview background to ColorDrawable, so this only works while the preview is
    // painted with a plain color.
    return ((ColorDrawable) dialog.findViewById(R.id.preview_view).getBackground()).getColor();
  }

  @Test
  public void swatchAndSizeThenOkReachTheCallback() {

    assertEquals("Red", text(R.id.preview_label));
    assertEquals("Brush Size : 5", text(R.id.size_label));
    assertEquals(Color.parseColor("#CC0000"), previewColor());

    assertTrue(dialog.findViewById(R.id.blue).performClick());
    assertEquals("Blue", text(R.id.preview_label));
    assertEquals(Color.parseColor("#0099CC"), previewColor());

    SeekBar bar = (SeekBar) dialog.findViewById(R.id.seekbar);
    assertEquals(30, bar.getMax());
    bar.setProgress(12);
    assertEquals("Brush Size : 12", text(R.id.size_label));
    // The preview's layout height follows the brush size, here 12.
    assertEquals(12, dialog.findViewById(R.id.preview_view).getLayoutParams().height);

    assertTrue(dialog.findViewById(R.id.ok).performClick());
    // Idles again so any work queued by the OK click has run before the dialog state and the
    // callback list are checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(dialog.isShowing());
    assertEquals("[ff0099cc 12]", chosen.toString());
  }

  @Test
  public void backCancelsWithNoResult() {

    dialog.findViewById(R.id.yellow).performClick();
    // Back after picking yellow must dismiss the dialog without calling the callback, so the
    // yellow pick never shows up in chosen.
    dialog.onBackPressed();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(dialog.isShowing());
    assertTrue(chosen.isEmpty());
  }
}
