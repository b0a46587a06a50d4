package com.veldenia.smma.view;

import com.veldenia.vvutils.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The feedback for each status the recognizer reports; status 0 is the good one.
 */
public class FeedbackInfoFactory {

  /**
   * VoiceRecognizerState.getNoiseStatus(): 0 quiet enough, 1 too noisy.
   */
  public Map<Integer, FeedbackInfo> makeNoiseFeedbackInfo() {
    Map<Integer, FeedbackInfo> map = new HashMap<>();
    map.put(0, new FeedbackInfo(R.drawable.feedback_good, 20, R.color.feedback_good, 0));
    map.put(1, new FeedbackInfo(R.drawable.feedback_bad, 90, R.color.feedback_bad, R.string.feedback_too_noisy));
    return map;
  }

  /**
   * FaceRecognizerState.getLightStatus(): 0 good, 1 too dark, 2 too bright.
   */
  public Map<Integer, FeedbackInfo> makeLightFeedbackInfo() {
    Map<Integer, FeedbackInfo> map = new HashMap<>();
    map.put(0, new FeedbackInfo(R.drawable.feedback_good, 50, R.color.feedback_good, 0));
    map.put(1, new FeedbackInfo(R.drawable.feedback_bad, 10, R.color.feedback_bad, R.string.feedback_too_dark));
    map.put(2, new FeedbackInfo(R.drawable.feedback_bad, 90, R.color.feedback_bad, R.string.feedback_too_bright));
    return map;
  }

  /**
   * FaceRecognizerState.getFaceStatus(): 0 a face in view, 1 none.
   */
  public Map<Integer, FeedbackInfo> makeFaceFeedbackInfo() {
    Map<Integer, FeedbackInfo> map = new HashMap<>();
    map.put(0, new FeedbackInfo(R.drawable.feedback_good, 100, R.color.feedback_good, 0));
    map.put(1, new FeedbackInfo(R.drawable.feedback_bad, 0, R.color.feedback_bad, R.string.feedback_no_face));
    return map;
  }
}
