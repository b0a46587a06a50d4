/*
 * A lighter audio and video feedback view that listens to recognizer state. Each face or voice
 * callback reveals the matching light or noise icons and sets the status icon to the drawable of
 * the FeedbackInfo looked up for the reported status code. Voice callbacks also set a 0 to 100
 * energy meter. It keeps the last applied entry per source, starting at each map's entry for key
 * 0, and the unavailable callbacks do nothing.
 */
package com.veldenia.smma.view.avfeedback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veldenia.smma.FaceRecognizerState;
import com.veldenia.smma.VoiceRecognizerState;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.smma.view.FeedbackInfo;
import com.veldenia.smma.view.FeedbackInfoFactory;
import com.veldenia.vvutils.R;

import java.util.Map;

public class AVFeedbackSimple extends LinearLayout implements RecognizerSession.RecognitionStateListener {

	protected static final int VUI_MAX = 100;

	TextView feedbackErrorMessage;
	ImageView feedbackErrorIcon;
	ImageView noiseIcon;
	ImageView lightIcon;
	ImageView noiseStatusIcon;
	ImageView lightStatusIcon;
	ProgressBar vuiMeter;

	Map<Integer, FeedbackInfo> noiseFeedbackInfoMap;
	Map<Integer, FeedbackInfo> lightFeedbackInfoMap;
	Map<Integer, FeedbackInfo> faceFeedbackInfoMap;

	/**
	 * updateStatus compares against these by reference, so a repeated status, which yields the
	 * same map object, skips setting the image again.
	 */
	FeedbackInfo lastNoiseFeedback;
	FeedbackInfo lastLightFeedback;

	public AVFeedbackSimple(Context context) {
		this(context, null);
	}

	public AVFeedbackSimple(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AVFeedbackSimple(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// Inflating into this view first is required, since the lookups below search the inflated
		// children by id.
		LayoutInflater.from(context).inflate(R.layout.view_feedback_simple, this, true);

		feedbackErrorMessage = findViewById(R.id.feedback_error_msg);
		feedbackErrorIcon = findViewById(R.id.feedback_error_icon);
		noiseIcon = findViewById(R.id.noise_icon);
		lightIcon = findViewById(R.id.light_icon);
		noiseStatusIcon = findViewById(R.id.noise_status_icon);
		lightStatusIcon = findViewById(R.id.light_status_icon);

		vuiMeter = findViewById(R.id.vui_meter);
		vuiMeter.setMax(VUI_MAX);

		FeedbackInfoFactory feedbackFactory = new FeedbackInfoFactory();

		noiseFeedbackInfoMap = feedbackFactory.makeNoiseFeedbackInfo();
		lightFeedbackInfoMap = feedbackFactory.makeLightFeedbackInfo();

		lastNoiseFeedback = noiseFeedbackInfoMap.get(0);
		lastLightFeedback = lightFeedbackInfoMap.get(0);
	}

	/**
	 * Returns the new entry whether or not the image changed, so the caller always stores the
	 * latest one.
	 */
	protected FeedbackInfo updateStatus(FeedbackInfo newFeedback, FeedbackInfo oldFeedback,
										ImageView statusImage) {

		if (newFeedback != oldFeedback) {
			statusImage.setImageResource(newFeedback.drawableId);
		}

		return newFeedback;
	}

	@Override
	public void onFaceStateUpdated(FaceRecognizerState faceRecognizerState) {
		// The icons become visible on the first face update and stay so, since nothing here hides
		// them again.
		lightIcon.setVisibility(VISIBLE);
		lightStatusIcon.setVisibility(VISIBLE);
		FeedbackInfo newState = lightFeedbackInfoMap.get(faceRecognizerState.getLightStatus());
		lastLightFeedback = updateStatus(newState, lastLightFeedback, lightStatusIcon);
	}

	@Override
	public void onVoiceStateUpdated(VoiceRecognizerState voiceRecognizerState) {
		noiseIcon.setVisibility(VISIBLE);
		noiseStatusIcon.setVisibility(VISIBLE);
		FeedbackInfo newState = noiseFeedbackInfoMap.get(voiceRecognizerState.getNoiseStatus());
		lastNoiseFeedback = updateStatus(newState, lastNoiseFeedback, noiseStatusIcon);

		float frameQuality = voiceRecognizerState.getEnergy();
		// Energy is scaled by VUI_MAX and truncated toward zero, e.g. 0.456 gives 45 and 0.999
		// gives 99.
		vuiMeter.setProgress((int) (frameQuality * VUI_MAX));
	}

	@Override
	public void onFaceUnavailable() {
	}

	@Override
	public void onVoiceUnavailable() {
	}
}
