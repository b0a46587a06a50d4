/*
 * Plays an optional beep described by a JSON config, used by the recorder before and after a take.
 * The "beep" key names one of six tones, beep1 to beep6, each mapped to a ToneGenerator tone, and
 * "beepDuration" gives an optional length in milliseconds. An empty config, an unknown name or any
 * exception plays nothing and only logs.
 */
package com.cydara.cueme.platform.audio;

import android.media.AudioManager;
import android.media.ToneGenerator;

import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.StringUtil;

import org.json.JSONObject;

public class TonePlayer {

	/**
	 * JSON keys read from beepConfig.
	 */
	private final static String BEEP_TONE = "beep";
	private final static String BEEP_DURATION = "beepDuration";
	private final static String BEEP1 = "beep1";
	private final static String BEEP2 = "beep2";
	private final static String BEEP3 = "beep3";
	private final static String BEEP4 = "beep4";
	private final static String BEEP5 = "beep5";
	private final static String BEEP6 = "beep6";
	/**
	 * One generator plays every beep; each one holds a native audio track until released.
	 */
	private static ToneGenerator sToneGenerator_ = null;

	protected static void playBeep(final JSONObject beepConfig,
			final Logger logger) {

		logger.debug("Recorder :: playBeep : start :: beepConfig : %s",
				beepConfig);

		try {
			if (JSONUtils.isNotEmpty(beepConfig)) {
				String beepTone = null;
				// Stays -1 when no beepDuration is given.
				int beepDuration = -1;

				if (beepConfig.has(TonePlayer.BEEP_TONE)
						&& !StringUtil.isBlankOrNull(beepConfig
								.optString(TonePlayer.BEEP_TONE))) {
					beepTone = beepConfig.optString(TonePlayer.BEEP_TONE);

					int beepType = -1;
					if (StringUtil.equals(beepTone, TonePlayer.BEEP1)) {
						beepType = ToneGenerator.TONE_PROP_BEEP;
					} else if (StringUtil.equals(beepTone, TonePlayer.BEEP2)) {
						beepType = ToneGenerator.TONE_PROP_BEEP2;
					} else if (StringUtil.equals(beepTone, TonePlayer.BEEP3)) {
						beepType = ToneGenerator.TONE_PROP_PROMPT;
					} else if (StringUtil.equals(beepTone, TonePlayer.BEEP4)) {
						beepType = ToneGenerator.TONE_PROP_ACK;
					} else if (StringUtil.equals(beepTone, TonePlayer.BEEP5)) {
						beepType = ToneGenerator.TONE_SUP_CONFIRM;
					} else if (StringUtil.equals(beepTone, TonePlayer.BEEP6)) {
						beepType = ToneGenerator.TONE_CDMA_ABBR_ALERT;
					} else {
						// An unknown name such as "beep7" returns with no tone and skips the
						// closing debug log.
						return;
					}

					if (beepConfig.has(TonePlayer.BEEP_DURATION)
							&& !StringUtil.isBlankOrNull(beepConfig
									.optString(TonePlayer.BEEP_DURATION))) {
						// Example: "200" gives 200; a non-numeric value like "abc" throws, is
						// caught below, and no tone plays.
						beepDuration = Integer.parseInt(beepConfig
								.optString(TonePlayer.BEEP_DURATION));
					}

					logger.debug(
							"Recorder : beepType : %s :: beepDuration : %s",
							beepType, beepDuration);

					// MAX_VOLUME is the top of ToneGenerator's volume range. playBeep does not wait
					// for the tone to end; a new beep replaces one still playing.
					if (sToneGenerator_ == null) {
						sToneGenerator_ = new ToneGenerator(
								AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
					}
					sToneGenerator_.startTone(beepType, beepDuration);
				} else {
					logger.debug("AudioRecorder : beep attribute is not taken");
				}
			} else {
				logger.debug("AudioRecorder : no beep");
			}
		} catch (Exception e) {
			logger.error(e);
		}

		logger.debug("Recorder :: playBeep : end");
	}
}
