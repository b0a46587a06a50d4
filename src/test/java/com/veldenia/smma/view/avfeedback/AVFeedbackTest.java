/*
 * Checks how the two feedback views turn face and voice states into icons, progress bars and an
 * error message. face and voice build state objects whose getters return fixed numbers, so each
 * view receives exact light, face, noise and energy values. The complex view shows one error at a
 * time, in the order light, noise, face. It clears the message and hides the error icon once all
 * three are good.
 */
package com.veldenia.smma.view.avfeedback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veldenia.smma.FaceRecognizerState;
import com.veldenia.smma.VoiceRecognizerState;
import com.veldenia.vvutils.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AVFeedbackTest {

  private final Application app = RuntimeEnvironment.getApplication();

  private static FaceRecognizerState face(final int light, final int face) {

    // Only the getters the views read are overridden; every state is built with the same
    // constructor arguments.
    return new FaceRecognizerState(0, false) {
      @Override
      public int getLightStatus() {

        return light;
      }

      @Override
      public int getFaceStatus() {

        return face;
      }
    };
  }

  private static VoiceRecognizerState voice(final int noise, final float energy) {

    return new VoiceRecognizerState(0, false) {
      @Override
      public int getNoiseStatus() {

        return noise;
      }

      @Override
      public float getEnergy() {

        return energy;
      }
    };
  }

  private static int drawableOf(View view, int id) {

    // The shadow tells which drawable resource the image was created from, so icons can be
    // compared with R.drawable ids.
    return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
  }

  private static int progressOf(View view, int id) {

    return ((ProgressBar) view.findViewById(id)).getProgress();
  }

  private static String errorOf(View view) {

    return ((TextView) view.findViewById(R.id.feedback_error_msg)).getText().toString();
  }

  @Test
  public void complexViewShowsStatusesAndTheFirstErrorOfLightNoiseAndFace() {

    AVFeedbackComplex view = new AVFeedbackComplex(app);
    // Before any state has arrived the light icon is hidden.
    assertEquals(View.INVISIBLE, view.findViewById(R.id.light_status_icon).getVisibility());

    view.onFaceStateUpdated(face(1, 1));
    view.onVoiceStateUpdated(voice(1, 0.37f));
    assertEquals(View.VISIBLE, view.findViewById(R.id.light_status_icon).getVisibility());
    assertEquals(R.drawable.feedback_bad, drawableOf(view, R.id.light_status_icon));
    // Light status 1 fills the light bar to 10 and status 0 fills it to 50 (below); noise status 1
    // fills the noise bar to 90.
    assertEquals(10, progressOf(view, R.id.light_indicator_pb));
    assertEquals(R.drawable.feedback_bad, drawableOf(view, R.id.noise_status_icon));
    assertEquals(90, progressOf(view, R.id.noise_indicator_pb));
    // Energy 0.37 shows as 37 on the meter, and 0.5 as 50 below: the meter shows energy times 100.
    assertEquals(37, progressOf(view, R.id.vui_meter));
    // Light and noise are both bad here, and the light message is the one shown.
    assertEquals(app.getString(R.string.feedback_too_dark), errorOf(view));
    assertEquals(View.VISIBLE, view.findViewById(R.id.feedback_error_icon).getVisibility());

    // light good: the noise, then the face is the error shown
    view.onFaceStateUpdated(face(0, 1));
    assertEquals(R.drawable.feedback_good, drawableOf(view, R.id.light_status_icon));
    assertEquals(50, progressOf(view, R.id.light_indicator_pb));
    // Light is now good but noise is still bad, so the noise message replaces the light one.
    assertEquals(app.getString(R.string.feedback_too_noisy), errorOf(view));
    view.onVoiceStateUpdated(voice(0, 0.5f));
    // With noise good too, face status 1 is the only problem left, so its message shows.
    assertEquals(app.getString(R.string.feedback_no_face), errorOf(view));

    // all good: no error
    view.onFaceStateUpdated(face(0, 0));
    // Face status 0 leaves no problem, so the message is empty and its icon hidden.
    assertEquals("", errorOf(view));
    assertEquals(View.INVISIBLE, view.findViewById(R.id.feedback_error_icon).getVisibility());
  }

  @Test
  public void simpleViewShowsStatusIconsAndTheVoiceMeter() {

    AVFeedbackSimple view = new AVFeedbackSimple(app);
    // Light status 2 also shows the bad icon, like status 1 in the complex view.
    view.onFaceStateUpdated(face(2, 1));
    view.onVoiceStateUpdated(voice(0, 0.5f));

    assertEquals(View.VISIBLE, view.findViewById(R.id.light_icon).getVisibility());
    assertEquals(R.drawable.feedback_bad, drawableOf(view, R.id.light_status_icon));
    assertEquals(View.VISIBLE, view.findViewById(R.id.noise_status_icon).getVisibility());
    assertEquals(R.drawable.feedback_good, drawableOf(view, R.id.noise_status_icon));
    assertEquals(50, progressOf(view, R.id.vui_meter));
    // The simple view leaves the error message empty even though its light status is bad.
    assertEquals("", errorOf(view));
  }
}
