/*
 * Records microphone audio into a temporary file and returns its bytes, with access guarded by one
 * process-wide lock kept in static fields. A caller gets a lock token from acquireLock and passes
 * it to startRecording, stopRecording, cancelRecording and getAudio, then returns it with
 * releaseLock; each of these throws InvalidLockException when the token does not match. When a
 * holder agrees to give up the lock for a newcomer, it is queued and gets the lock back first on
 * the next release; otherwise registered waiters are told the resource is free. The inner Recorder
 * owns the MediaRecorder, the file and the bytes, and on newer SDKs may first ask for RECORD_AUDIO
 * permission and start itself from the permission result.
 */
package com.cydara.cueme.platform.audio;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;

import com.cydara.cueme.platform.IResourceAvailableCallback;
import com.cydara.cueme.platform.InvalidLockException;
import com.cydara.cueme.platform.utils.Utils;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.IRuntimePermissionsResult;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.FileUtils;
import com.cydara.mmi.util.PathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public final class AudioRecorder {
	/**
	 * Non-null only while some caller holds the lock; this object is the token that
	 * Utils.isMatchingLock checks against the caller's token.
	 */
	private static Object sLock_ = null;
	private static Date sLockAcquiredTime_ = null;
	/**
	 * Callers added by registerNotifyCallback; each new lock owner causes all of them to get
	 * resourceNotAvailable and the list to be emptied.
	 */
	private static List<IResourceAvailableCallback> sWaitingProcesses_ = new ArrayList<IResourceAvailableCallback>();
	/**
	 * Former owners that agreed to relinquish, in order; releaseLock hands the lock straight to
	 * the first one.
	 */
	private static List<IRecorderCallback> sRelinquishedProcesses_ = new ArrayList<IRecorderCallback>();
	private static IRecorderCallback sCurrentCallback_ = null;
	/**
	 * One recorder shared by all instances; being an inner class, it uses the callback and
	 * encoding of the instance whose startRecording created it.
	 */
	private static Recorder sRecorder_ = null;

	private IRecorderCallback mCallback_ = null;
	private AudioEncoding mAudioEncoding_ = null;
	private Logger mLogger_ = null;

	/**
	 * The logger is used at once, so it must not be null.
	 */
	public AudioRecorder(final IRecorderCallback callback,
			final AudioEncoding audioEncoding, final Logger logger) {
		this.mCallback_ = callback;
		this.mAudioEncoding_ = audioEncoding;
		this.mLogger_ = logger;
		this.mLogger_.debug("AudioRecorder created.");
	}

	public AudioRecorder(final IRecorderCallback callback, final Logger logger) {
		this(callback, new AudioEncoding(), logger);
	}

	/**
	 * Read when a recording starts, so a change affects the next startRecording, not one already
	 * running.
	 */
	public void setEncoding(final AudioEncoding audioEncoding) {
		this.mAudioEncoding_ = audioEncoding;
	}

	/**
	 * This is to acquire a lock before start or stop recording. If another
	 * process already has the lock, then it can either relinquish or wait till
	 * the resource becomes available. Provide a notification mechanism to
	 * resumption or grant permission to asked process.
	 */
	public Object acquireLock() {
		// The lock state is static, so every instance takes the class's monitor.
		synchronized (AudioRecorder.class) {
			// Returns the new token, or null when the current holder refuses to relinquish.
			return assignLock();
		}
	}

	/**
	 * With a current holder, relinquishRecorderLock decides: false returns null; true clears the
	 * lock, which also releases the shared recorder and discards its recording, then the old
	 * holder is notified and queued for later return. The lock is then free and goes to this
	 * instance's callback.
	 */
	private Object assignLock() {
		Object retValue = null;

		if (sLock_ != null
				&& AudioRecorder.sCurrentCallback_ != null) {
			if (!AudioRecorder.sCurrentCallback_.relinquishRecorderLock()) {
				this.mLogger_
						.debug("Lock is not relinquished, so can't assign to new process.");
				return retValue;
			}
			this.mLogger_
					.debug("relinquished the Lock, so assigning to new process.");
			IRecorderCallback p = AudioRecorder.sCurrentCallback_;
			// Runs before the notification, so the old holder is told only after the shared state
			// is already cleared.
			release();
			p.recorderLockRelinquished();
			AudioRecorder.sRelinquishedProcesses_.add(p);
		}

		// Still non-null here only if a lock existed with no recorded callback, since the branch
		// above either returned or cleared it.
		if (AudioRecorder.sLock_ == null) {
			retValue = acquireAndAssignLock(this.mCallback_);
		} else {
			this.mLogger_
					.debug("Currently lock is owned by another process, so can be assigned.");
		}
		return retValue;
	}

	/**
	 * A fresh Object is made each time, so any earlier token stops matching. The new owner is
	 * dropped from both queues so it is not notified of its own acquisition; every other waiter
	 * gets resourceNotAvailable and must register again to hear of the next release.
	 */
	private Object acquireAndAssignLock(final IRecorderCallback callback) {

		AudioRecorder.sLock_ = new Object();
		AudioRecorder.sLockAcquiredTime_ = new Date();
		AudioRecorder.sCurrentCallback_ = callback;

		if (AudioRecorder.sRelinquishedProcesses_.contains(callback)) {
			AudioRecorder.sRelinquishedProcesses_.remove(callback);
		}

		if (AudioRecorder.sWaitingProcesses_.contains(callback)) {
			AudioRecorder.sWaitingProcesses_.remove(callback);
		}

		for (int i = 0; i < AudioRecorder.sWaitingProcesses_.size(); i++) {
			AudioRecorder.sWaitingProcesses_
					.get(i).resourceNotAvailable();
		}
		AudioRecorder.sWaitingProcesses_.clear();

		return AudioRecorder.sLock_;
	}

	/**
	 * Not synchronized on the class monitor, unlike acquireLock and releaseLock; only the token
	 * check guards it.
	 */
	public int startRecording(final Object lock, final JSONObject beepConfig)
			throws InvalidLockException {
		this.mLogger_.debug(
				"AudioRecorder :: startRecording : start : beepConfig : %s",
				beepConfig);

		int retValue = -1;

		if (!Utils.isMatchingLock(AudioRecorder.sLock_, lock)) {
			throw new InvalidLockException(
					"Recorder Lock is invalid. May not be the owner of the Lock.");
		}
		this.mLogger_.debug("AudioRecorder :: startRecording : matching lock.");

		// Releasing the old recorder stops its MediaRecorder and deletes its file and bytes before
		// a new one takes over.
		if (AudioRecorder.sRecorder_ != null) {
			AudioRecorder.sRecorder_.release();
		}

		AudioRecorder.sRecorder_ = new Recorder();

		// Returns 0 when recording started or when a permission request was sent instead, -1 on
		// failure.
		retValue = AudioRecorder.sRecorder_.startRecording(beepConfig);

		this.mLogger_
				.debug("AudioRecorder :: startRecording : end : status=%d",
						retValue);

		return retValue;
	}

	/**
	 * Returns -1 when no recorder has been created yet.
	 */
	public int stopRecording(final Object lock, final JSONObject beepConfig)
			throws InvalidLockException {
		this.mLogger_.debug(
				"AudioRecorder :: stopRecording : start : beepConfig : %s",
				beepConfig);

		int retValue = -1;

		if (!Utils.isMatchingLock(AudioRecorder.sLock_, lock)) {
			throw new InvalidLockException(
					"Recorder Lock is invalid. May not be the owner of the Lock.");
		}

		if (AudioRecorder.sRecorder_ != null) {
			retValue = AudioRecorder.sRecorder_.stopRecording(beepConfig);
		}

		this.mLogger_.debug("AudioRecorder :: stopRecording : end : status=%d",
				retValue);

		return retValue;

	}

	/**
	 * Discards the current recording, its file and any bytes read, through Recorder.release.
	 */
	public int cancelRecording(final Object lock) throws InvalidLockException {
		this.mLogger_.debug("AudioRecorder :: cancelRecording : start");

		int retValue = -1;

		if (!Utils.isMatchingLock(AudioRecorder.sLock_, lock)) {
			throw new InvalidLockException(
					"Recorder Lock is invalid. May not be the owner of the Lock.");
		}

		if (AudioRecorder.sRecorder_ != null) {
			retValue = AudioRecorder.sRecorder_.cancelRecording();
		}

		this.mLogger_.debug("AudioRecorder :: cancelRecording : end : status=%d",
				retValue);

		return retValue;
	}

	/**
	 * After the lock is cleared, the first relinquished owner receives it directly with a new
	 * token through recorderLockReacquired. Only when none is queued are waiters told
	 * resourceAvailable, and they then have to call acquireLock themselves.
	 */
	public int releaseLock(final Object lock) throws InvalidLockException {
		this.mLogger_.debug("AudioRecorder :: releaseLock : start");

		int retValue = -1;

		synchronized (AudioRecorder.class) {
			if (!Utils.isMatchingLock(AudioRecorder.sLock_, lock)) {
				throw new InvalidLockException(
						"Recorder Lock is invalid. May not be the owner of the Lock.");
			}

			retValue = release();
			this.mLogger_.debug("AudioRecorder :: Lock was held from %s to %s",
					AudioRecorder.sLockAcquiredTime_, new Date());

			if ((AudioRecorder.sRelinquishedProcesses_ != null)
					&& (AudioRecorder.sRelinquishedProcesses_.size() > 0)) {
				IRecorderCallback p = AudioRecorder.sRelinquishedProcesses_
						.remove(0);

				// acquireAndAssignLock also sends resourceNotAvailable to every waiter and empties
				// that list.
				Object newLockId = acquireAndAssignLock(p);
				p.recorderLockReacquired(newLockId);
			} else if ((AudioRecorder.sWaitingProcesses_ != null)
					&& (AudioRecorder.sWaitingProcesses_.size() > 0)) {
				// The list is not cleared here, so waiters stay registered until someone takes the
				// lock.
				for (int i = 0; i < AudioRecorder.sWaitingProcesses_.size(); i++)
					AudioRecorder.sWaitingProcesses_
							.get(i).resourceAvailable();
			}
		}
		this.mLogger_.debug("AudioRecorder :: releaseLock : end : status=%d",
				retValue);

		return retValue;
	}

	/**
	 * Clears the lock, owner and time, and releases the recorder's resources while keeping the
	 * Recorder object itself. Returns 0, or -1 if an exception was logged.
	 */
	private int release() {
		this.mLogger_.debug("AudioRecorder :: release : start");

		int retValue = -1;

		try {
			this.mLogger_.debug(
					"AudioRecorder :: Lock was held from %s to %s",
					AudioRecorder.sLockAcquiredTime_, new Date());
			// Release lock.
			AudioRecorder.sLock_ = null;
			AudioRecorder.sCurrentCallback_ = null;
			AudioRecorder.sLockAcquiredTime_ = null;

			if (AudioRecorder.sRecorder_ != null) {
				AudioRecorder.sRecorder_.release();
			}
			retValue = 0;
		} catch (Exception e) {
			this.mLogger_.error(e);
		}

		this.mLogger_.debug("AudioRecorder :: release : end : status=%d",
				retValue);

		return retValue;

	}

	/**
	 * Returns the bytes read by the last successful stopRecording; null before any stop, or after
	 * a cancel, a lock release or a new start.
	 */
	public byte[] getAudio(final Object lockObject) throws InvalidLockException {
		byte[] retData = null;

		if (!Utils.isMatchingLock(AudioRecorder.sLock_, lockObject)) {
			throw new InvalidLockException(
					"Recorder Lock is invalid. May not be the owner of the Lock.");
		}

		if (AudioRecorder.sRecorder_ != null) {
			retData = AudioRecorder.sRecorder_.getAudio();

		}

		return retData;
	}

	/**
	 * Adding the same handler twice has no effect.
	 */
	public void registerNotifyCallback(
			final IResourceAvailableCallback handler) {
		synchronized (AudioRecorder.class) {
			if (!AudioRecorder.sWaitingProcesses_.contains(handler)) {
				AudioRecorder.sWaitingProcesses_.add(handler);
			}
		}
	}

	public void unRegisterNotifyCallback(
			final IResourceAvailableCallback handler) {
		synchronized (AudioRecorder.class) {
			if (AudioRecorder.sWaitingProcesses_.contains(handler)) {
				AudioRecorder.sWaitingProcesses_.remove(handler);
			}
		}
	}

	/**
	 * Lifecycle: startRecording creates a temp file and a MediaRecorder; stopRecording stops it,
	 * reads the file into memory and deletes the file; release discards all three.
	 */
	private final class Recorder {

		/**
		 * Sent with the permission request so the result can be matched to it.
		 */
		private int AUDIO_PERMISSION_REQUEST_CODE = 10001;
		private MediaRecorder mRecorder_ = null;
		private byte[] mRecordedData_ = null;
		private File mCurFile_ = null;
		private String reAttemptCmd_ = null;
		private JSONObject reAttemptData_ = null;

		/**
		 * If permission is missing, a request is sent and 0 is returned without recording; the
		 * recording then starts from handlePermissionsResult, whose return value nobody sees.
		 */
		public int startRecording(final JSONObject beepConfig) {

			AudioRecorder.this.mLogger_
					.debug("Recorder :: startRecording : start :: beepConfig : %s",
							beepConfig);

			int retValue = 0;

			String[] permissionList = new String[] { Manifest.permission.RECORD_AUDIO };
			if (shouldAskPermission(permissionList)) {
				AudioRecorder.this.mLogger_
						.error("Recorder : startRecording() : requires RECORD_AUDIO permissions : "
								+ permissionList);
				retValue = -1;
				try {
					requestRuntimePermissions(
							this.AUDIO_PERMISSION_REQUEST_CODE, permissionList,
							beepConfig);
					// 0 here means only that the request was sent.
					retValue = 0;
				} catch (Exception e) {
					AudioRecorder.this.mLogger_
							.error("Recorder : startRecording() : requesting permission failed : exception : %s",
									e);
					AudioRecorder.this.mLogger_.error(e);
					if (AudioRecorder.this.mCallback_ != null) {
						AudioRecorder.this.mCallback_
								.errorInRecording("NO_RECORD_AUDIO_PERMISSION_GRANTED");
					}
				}
				return retValue;
			}

			retValue = -1;
			try {

				AudioRecorder.this.mLogger_
						.debug("Recorder :: startRecording : matching lock.");
				// Resolves to Recorder.release, clearing any previous MediaRecorder, file and
				// bytes before a new take.
				release();

				// playBeep does not wait for the tone, so the beep may still sound when the
				// microphone opens.
				TonePlayer.playBeep(beepConfig, AudioRecorder.this.mLogger_);
				String filePath = PathUtils.getUserBasePath() + File.separator
						+ "audio";
				FileUtils.createDirectory(filePath, false);
				File audioDir = new File(filePath);

				// A unique file in the user's audio folder named with prefix cueme and the
				// encoding's extension; deleteOnExit covers a file that release never removes.
				this.mCurFile_ = File.createTempFile(
						"cueme",
						"."
								+ AudioRecorder.this.mAudioEncoding_
										.getExtention(), audioDir);
				this.mCurFile_.deleteOnExit();

				AudioRecorder.this.mLogger_.debug(
						"Recorder :: Audio File : %s",
						this.mCurFile_.getAbsolutePath());

				AudioRecorder.this.mLogger_
						.debug("Recorder :: startRecording : preparing ");
				this.mRecorder_ = new MediaRecorder();
				// MediaRecorder must be set up in this order: source, output format, encoder,
				// output file, prepare, start; setting the encoder before the format throws
				// IllegalStateException.
				this.mRecorder_
						.setAudioSource(MediaRecorder.AudioSource.MIC);
				this.mRecorder_
						.setOutputFormat(AudioRecorder.this.mAudioEncoding_
								.getOutputFormat());
				this.mRecorder_
						.setAudioEncoder(AudioRecorder.this.mAudioEncoding_
								.getEncodingFormat());
				this.mRecorder_
						.setOutputFile(this.mCurFile_.getAbsolutePath());
				this.mRecorder_.prepare();

				this.mRecorder_.start();

				AudioRecorder.this.mLogger_
						.debug("Recorder :: startRecording : Recording is now started %d ",
								AudioRecorder.this.mAudioEncoding_
										.getOutputFormat());

				if (AudioRecorder.this.mCallback_ != null) {
					AudioRecorder.this.mCallback_.recordStarted();
				}

				retValue = 0;
			} catch (Exception e) {
				AudioRecorder.this.mLogger_.error(e);
				if (AudioRecorder.this.mCallback_ != null) {
					AudioRecorder.this.mCallback_.errorInRecording(e
							.getMessage());
				}
			}
			AudioRecorder.this.mLogger_
					.debug("Recorder :: startRecording : end : status=%d",
							retValue);

			return retValue;
		}

		/**
		 * Returns 0 after the bytes are read, or -1 on failure. With no recording started,
		 * mCurFile_ is null, the read step throws, and the caller gets errorInRecording and -1.
		 */
		public int stopRecording(final JSONObject beepConfig)
				throws InvalidLockException {
			AudioRecorder.this.mLogger_
					.debug("Recorder :: stopRecording : start : beepConfig : %s",
							beepConfig);

			int retValue = -1;

			try {

				// The MediaRecorder is stopped before reading so the file is complete. The file is
				// deleted right after, so the bytes then live only in memory. A failed stop leaves
				// no usable file and is reported as an error.
				if (!releaseRecorder()) {
					throw new IllegalStateException("Failed to stop Media Recoder.");
				}

				TonePlayer.playBeep(beepConfig, AudioRecorder.this.mLogger_);

				AudioRecorder.this.mLogger_.debug(
						"Recorder :: Reading Audio File : %s",
						this.mCurFile_.getAbsolutePath());

				// May yield null; recordStopped is still sent, and getAudio then returns null.
				this.mRecordedData_ = FileUtils.readFileData(this.mCurFile_,
						AudioRecorder.this.mLogger_);

				deleteAudioFile();

				if (this.mRecordedData_ != null) {
					AudioRecorder.this.mLogger_.debug(
							"Recorder :: Audio Stream : %d",
							this.mRecordedData_.length);
				}

				if (AudioRecorder.this.mCallback_ != null) {
					AudioRecorder.this.mCallback_.recordStopped();
				}

				retValue = 0;
			} catch (Exception e) {
				AudioRecorder.this.mLogger_.error(e);
				if (AudioRecorder.this.mCallback_ != null) {
					AudioRecorder.this.mCallback_.errorInRecording(e
							.getMessage());
				}
			}

			AudioRecorder.this.mLogger_
					.debug("Recorder :: stopRecording : end : status=%d",
							retValue);
			return retValue;
		}

		public int cancelRecording() throws InvalidLockException {
			AudioRecorder.this.mLogger_
					.debug("Recorder :: cancelRecording");

			return release();
		}

		/**
		 * Returns -1 only if an exception escapes, since releaseRecorder catches its own failures.
		 */
		public int release() {

			AudioRecorder.this.mLogger_
					.debug("Recorder :: release : start");

			int retValue = -1;

			try {

				releaseRecorder();
				deleteAudioFile();

				this.mRecordedData_ = null;

				retValue = 0;
			} catch (Exception e) {
				AudioRecorder.this.mLogger_.error(e);
			}

			AudioRecorder.this.mLogger_
					.debug("Recorder :: release : end : status=%d", retValue);
			return retValue;
		}

		/**
		 * stop() and release() are tried separately, so a failing stop (as when nothing was
		 * recorded) still lets release() run. Nulling the field makes repeat calls no-ops.
		 * Returns false only when stop() failed.
		 */
		private boolean releaseRecorder() {
			boolean stopped = true;
			if (this.mRecorder_ != null) {
				AudioRecorder.this.mLogger_
						.debug("Recorder :: stopping and releasing Recorder.");

				try {
					this.mRecorder_.stop();
				} catch (Throwable e) {
					AudioRecorder.this.mLogger_
							.error("Failed to stop Media Recoder.");
					stopped = false;
				}

				try {
					this.mRecorder_.release();
				} catch (Throwable e) {
					AudioRecorder.this.mLogger_
							.error("Failed to release Media Recoder.");
				}
				this.mRecorder_ = null;
			}
			return stopped;
		}

		/**
		 * Nulling the field makes repeat calls no-ops, and after it stopRecording can no longer
		 * read the file.
		 */
		private void deleteAudioFile() {
			if (this.mCurFile_ != null) {
				AudioRecorder.this.mLogger_.debug(
						"Recorder :: Reading Audio File : %s",
						this.mCurFile_.getAbsolutePath());
				FileUtils.deleteFile(this.mCurFile_);
				this.mCurFile_ = null;
			}
		}

		public byte[] getAudio() {
			return this.mRecordedData_;
		}

		/**
		 * On API 23 or later, true as soon as one listed permission is not granted, for example
		 * RECORD_AUDIO denied; false with no context, an empty list, or an older SDK.
		 */
		public boolean shouldAskPermission(String[] permissionList) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Context context = Application.getContext();
				boolean shouldAsk = false;
				if ((context != null) && (permissionList != null)
						&& (permissionList.length > 0)) {
					for (int i = 0; i < permissionList.length; i++) {
						int permissionResult = context
								.checkSelfPermission(permissionList[i]);
						if (permissionResult != PackageManager.PERMISSION_GRANTED) {
							shouldAsk = true;
							break;
						}
					}
				}
				return shouldAsk;
			} else {
				return false; // previous to SDK 23, permissions were
								// granted at the time of installation
			}
		}

		/**
		 * beepConfig goes into contextData and returns with the result, so the restarted recording
		 * plays the same beep. An Error is wrapped in Exception so startRecording's catch reports
		 * it as a missing permission.
		 */
		private void requestRuntimePermissions(int requestCode,
				String[] permissionList, JSONObject beepConfig) throws Exception {
			AudioRecorder.this.mLogger_
					.debug("AudioRecorder : requestRecordAudioPermission() : begin");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Can request runtime permissions
				try {
					HashMap<String, Object> contextData = new HashMap<String, Object>();
					contextData.put("beepConfig", beepConfig);
					AudioRecorder.this.mLogger_
							.debug("AudioRecorder : requestRecordAudioPermission() :  runtime permission handler is available");
					Application.requestPermissions(
							this.AUDIO_PERMISSION_REQUEST_CODE,
							new String[] { "android.permission.RECORD_AUDIO" },
							contextData, new IRuntimePermissionsResult() {

								@Override
								public void onRequestPermissionsResult(
										int requestCode, String[] permissions,
										int[] grantResult,
										HashMap<String, Object> contextData) {
									JSONObject beepConfig = (JSONObject) contextData
											.get("beepConfig");

									handlePermissionsResult(permissions,
											grantResult, beepConfig);

								}
							}, AudioRecorder.this.mLogger_);

				} catch (Exception ex) {
					throw ex;
				} catch (Error err) {
					throw new Exception(err);
				}
			}
			AudioRecorder.this.mLogger_
					.debug("AudioRecorder : requestRecordAudioPermission() : end");
		}

		/**
		 * Only the first permission and result are checked. Example:
		 * ["android.permission.RECORD_AUDIO"] with [PERMISSION_GRANTED] calls startRecording,
		 * which checks the permission again; anything else sends errorInRecording; empty arrays do
		 * nothing.
		 */
		public void handlePermissionsResult(String[] permissions,
				int[] grantResult, JSONObject beepConfig) {
			AudioRecorder.this.mLogger_
					.debug("AudioRecorder : handlePermissionsResult() : begin");
			if ((permissions != null) && (permissions.length > 0)
					&& (grantResult != null) && (grantResult.length > 0)) {
				String permission = permissions[0];
				int grant = grantResult[0];
				if ((permission != null)
						&& (permission
								.equalsIgnoreCase(Manifest.permission.RECORD_AUDIO))
						&& (grant == PackageManager.PERMISSION_GRANTED)) {
					AudioRecorder.this.mLogger_
							.error("AudioRecorder : handlePermissionsResult() : User granted RECORD_AUDIO permission");
					startRecording(beepConfig);
				} else {
					AudioRecorder.this.mLogger_
							.error("AudioRecorder : handlePermissionsResult() : User denied RECORD_AUDIO permission.");

					if (AudioRecorder.this.mCallback_ != null) {
						AudioRecorder.this.mCallback_
								.errorInRecording("NO_RECORD_AUDIO_PERMISSION_GRANTED");
					}
				}
			}
			AudioRecorder.this.mLogger_
					.debug("AudioRecorder : handlePermissionsResult() : end");
		}
	}
}
