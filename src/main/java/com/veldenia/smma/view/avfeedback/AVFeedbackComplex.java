/*
 * Shows live audio and video quality feedback as a recognition state listener. Each callback looks
 * up the FeedbackInfo entry for the reported light, face or noise status code in maps built by the
 * factory. Light and noise entries update a status icon and a colored progress indicator, and
 * voice energy also drives a 0 to 100 meter. The three last-feedback fields start at each map's
 * entry for key 0 and are shared by the callbacks and updateErrorMessage, so every callback
 * refreshes the single error message from the latest state of all three sources. The unavailable
 * callbacks change nothing.
 */
package com.veldenia.smma.view.avfeedback;

import static com.veldenia.smma.view.TransparentFrameView.EMPTY_INT_VALUE;

import android.content.Context;
import android.support.v4.content.ContextCompat;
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
import com.veldenia.util.UIUtils;
import com.veldenia.vvutils.R;

import java.util.Map;

public class AVFeedbackComplex extends LinearLayout implements RecognizerSession.RecognitionStateListener {

	protected static final int VUI_MAX = 100;

	TextView feedbackErrorMessage;
	ImageView feedbackErrorIcon;
	ImageView noiseIndicatorIcon;
	ImageView lightIndicatorIcon;
	ImageView noiseStatusIcon;
	ImageView lightStatusIcon;
	ProgressBar noiseIndicator;
	ProgressBar lightIndicator;
	ProgressBar vuiMeter;

	Map<Integer, FeedbackInfo> noiseFeedbackInfoMap;
	Map<Integer, FeedbackInfo> lightFeedbackInfoMap;
	Map<Integer, FeedbackInfo> faceFeedbackInfoMap;

	/**
	 * Last entry applied per source; updateStatus compares against it by reference to skip
	 * redundant view updates.
	 */
	FeedbackInfo lastNoiseFeedback;
	FeedbackInfo lastLightFeedback;
	FeedbackInfo lastFaceFeedback;

	public AVFeedbackComplex(Context context) {
		this(context, null);
	}

	public AVFeedbackComplex(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AVFeedbackComplex(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// Children must be inflated into this view before the lookups below, which depend on the
		// ids in that layout.
		LayoutInflater.from(context).inflate(R.layout.view_feedback_complex, this, true);

		feedbackErrorMessage = findViewById(R.id.feedback_error_msg);
		feedbackErrorIcon = findViewById(R.id.feedback_error_icon);
		noiseIndicatorIcon = findViewById(R.id.noise_indicator_icon);
		lightIndicatorIcon = findViewById(R.id.light_indicator_icon);
		noiseStatusIcon = findViewById(R.id.noise_status_icon);
		lightStatusIcon = findViewById(R.id.light_status_icon);

		noiseIndicator = findViewById(R.id.noise_indicator_pb);
		lightIndicator = findViewById(R.id.light_indicator_pb);

		vuiMeter = findViewById(R.id.vui_meter);
		// A fixed scale, so energy multiplied by VUI_MAX maps straight onto the bar.
		vuiMeter.setMax(VUI_MAX);

		FeedbackInfoFactory feedbackFactory = new FeedbackInfoFactory();

		noiseFeedbackInfoMap = feedbackFactory.makeNoiseFeedbackInfo();
		lightFeedbackInfoMap = feedbackFactory.makeLightFeedbackInfo();
		faceFeedbackInfoMap = feedbackFactory.makeFaceFeedbackInfo();

		lastNoiseFeedback = noiseFeedbackInfoMap.get(0);
		lastLightFeedback = lightFeedbackInfoMap.get(0);
		lastFaceFeedback = faceFeedbackInfoMap.get(0);
	}

	/**
	 * Touches the icon, indicator position and indicator color only when the entry object differs;
	 * since entries come from the same maps, a repeated status yields the same object and does
	 * nothing. The new entry is returned for the caller to store.
	 */
	protected FeedbackInfo updateStatus(FeedbackInfo newFeedback, FeedbackInfo oldFeedback,
										ImageView statusImage, ProgressBar indicator) {

		if (newFeedback != oldFeedback) {
			statusImage.setImageResource(newFeedback.drawableId);
			indicator.setProgress(newFeedback.indicatorPosition);
			final int newColor = ContextCompat.getColor(getContext(), newFeedback.colorId);
			UIUtils.setProgressBarColor(indicator, newColor);
		}

		return newFeedback;
	}

	/**
	 * Error priority is light, then noise, then face: each check fills errorMsgId only while it is
	 * still unset, so the first nonzero errorId wins. Example: light 0 with noise and face both
	 * nonzero shows the noise message.
	 */
	protected void updateErrorMessage() {

		int errorMsgId = EMPTY_INT_VALUE;

		if (lastLightFeedback.errorId != EMPTY_INT_VALUE && errorMsgId == EMPTY_INT_VALUE)
			errorMsgId = lastLightFeedback.errorId;
		if (lastNoiseFeedback.errorId != EMPTY_INT_VALUE && errorMsgId == EMPTY_INT_VALUE)
			errorMsgId = lastNoiseFeedback.errorId;
		if (lastFaceFeedback.errorId != EMPTY_INT_VALUE && errorMsgId == EMPTY_INT_VALUE)
			errorMsgId = lastFaceFeedback.errorId;

		if (errorMsgId == EMPTY_INT_VALUE) {
			// INVISIBLE keeps the icon's layout space, so the row does not shift as errors come
			// and go.
			feedbackErrorIcon.setVisibility(INVISIBLE);
			feedbackErrorMessage.setText(R.string.empty_string);
		} else {
			feedbackErrorIcon.setVisibility(VISIBLE);
			feedbackErrorMessage.setText(errorMsgId);
		}
	}

	@Override
	public void onFaceStateUpdated(FaceRecognizerState faceState) {
		lightStatusIcon.setVisibility(VISIBLE);
		lightIndicator.setVisibility(VISIBLE);
		lightIndicatorIcon.setVisibility(VISIBLE);
		FeedbackInfo newState = lightFeedbackInfoMap.get(faceState.getLightStatus());
		lastLightFeedback = updateStatus(newState, lastLightFeedback, lightStatusIcon, lightIndicator);

		// Face status has no icon or bar of its own; it only feeds the error message.
		lastFaceFeedback = faceFeedbackInfoMap.get(faceState.getFaceStatus());

		updateErrorMessage();
	}

	@Override
	public void onVoiceStateUpdated(VoiceRecognizerState voiceState) {
		noiseStatusIcon.setVisibility(VISIBLE);
		noiseIndicator.setVisibility(VISIBLE);
		noiseIndicatorIcon.setVisibility(VISIBLE);
		FeedbackInfo newState = noiseFeedbackInfoMap.get(voiceState.getNoiseStatus());
		lastNoiseFeedback = updateStatus(newState, lastNoiseFeedback, noiseStatusIcon, noiseIndicator);

		float frameQuality = voiceState.getEnergy();
		// Energy is scaled by VUI_MAX and truncated, e.g. 0.456 gives 45; ProgressBar clamps
		// values outside 0 to its max.
		vuiMeter.setProgress((int) (frameQuality * VUI_MAX));

		updateErrorMessage();
	}

	@Override
	public void onFaceUnavailable() {
	}

	@Override
	public void onVoiceUnavailable() {
	}
}
