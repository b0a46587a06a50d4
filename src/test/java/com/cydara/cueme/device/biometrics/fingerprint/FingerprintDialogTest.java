/*
 * Tests FingerprintDialog under Robolectric. The setup shows the dialog over a bare activity, with
 * a listener that logs each callback into told. The tests move the main looper's clock with idle
 * to check when the status text reverts to the prompt and when the dialog closes. They also check
 * which listener calls the fallback button, the cancel button and the back key make.
 */
package com.cydara.cueme.device.biometrics.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cydara.mmi.ink.res.R;
import com.cydara.mmi.log.CuemeLogger;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FingerprintDialogTest {

  /**
   * Each listener call appends "canceled <flag>" or "fallback <flag>", so a test can check both
   * the order of the calls and the flag each one passed.
   */
  private final List<String> told = new ArrayList<>();
  private FingerprintDialog dialog;

  @Before
  public void show() {

    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    dialog = new FingerprintDialog(activity, "Sign in", "Confirm it is you", "Touch the sensor",
        "USE PIN", new FingerprintDialog.FingerprintDialogListener() {

          @Override
          public void onFingerprintDialogCanceled(boolean userClickedCancel) {

            told.add("canceled " + userClickedCancel);
          }

          @Override
          public void onFingerprintDialogFallback(boolean userClickedFallback) {

            told.add("fallback " + userClickedFallback);
          }
        }, CuemeLogger.getLogger("test"));
    dialog.show();
    // idle(0) runs the tasks already posted to the main looper without moving its clock, so the
    // dialog's views are in place before a test reads them.
    idle(0);
  }

  private static void idle(long ms) {

    // idleFor moves the main looper's clock ahead by ms and runs every task due by then, so the
    // dialog's timed text changes happen only when a test calls this.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private TextView text(int id) {

    return (TextView) dialog.findViewById(id);
  }

  @Test
  public void promptThenMessagesOnTheirTimers() {

    assertEquals("Sign in", text(R.id.purple).getText().toString());
    assertEquals("Confirm it is you", text(R.id.blue).getText().toString());
    assertNotNull(((ImageButton) dialog.findViewById(R.id.white)).getDrawable());
    TextView status = text(R.id.top);
    assertEquals("Touch the sensor", status.getText().toString());

    dialog.showError("Not recognized");
    assertEquals(Color.parseColor("#F4511E"), status.getCurrentTextColor());
    // The error still shows at 1900 ms and the prompt is back by 2100 ms, so the revert falls
    // between those two times.
    idle(1900);
    assertEquals("Not recognized", status.getText().toString());
    idle(200);
    assertEquals("Touch the sensor", status.getText().toString());

    dialog.showErrorMessage("Too many attempts", true);
    idle(2100);
    assertEquals("Touch the sensor", status.getText().toString());
    assertTrue(dialog.isShowing());

    dialog.showSuccess("Recognized", true);
    assertEquals(Color.parseColor("#009688"), status.getCurrentTextColor());
    assertEquals("Recognized", status.getText().toString());
    // The dialog is gone within 1100 ms of showSuccess, and told stays empty, so closing on
    // success calls neither listener method.
    idle(1100);
    assertFalse(dialog.isShowing());
    assertTrue(told.isEmpty());
  }

  @Test
  public void fallbackButtonShowsHidesAndReachesTheListener() {

    View fallback = dialog.findViewById(R.id.orange);
    assertEquals(View.INVISIBLE, fallback.getVisibility());
    dialog.showFallbackButton(true);
    assertEquals(View.VISIBLE, fallback.getVisibility());
    dialog.showFallbackButton(false);
    assertEquals(View.INVISIBLE, fallback.getVisibility());

    dialog.showFallbackButton(true);
    assertTrue(fallback.performClick());
    // This runs whatever the click posted before told and isShowing are checked.
    idle(0);
    assertEquals("[fallback true]", told.toString());
    assertFalse(dialog.isShowing());
  }

  @Test
  public void cancelButtonAndBackKeyReachTheListener() {

    assertTrue(dialog.findViewById(R.id.ok).performClick());
    idle(0);
    assertFalse(dialog.isShowing());

    dialog.show();
    dialog.onBackPressed();
    idle(0);
    assertFalse(dialog.isShowing());
    // The cancel button reports true and the back key reports false, in that order.
    assertEquals("[canceled true, canceled false]", told.toString());
  }
}
