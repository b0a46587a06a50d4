package com.cydara.cueme.barcode.provider.zxing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.chubb.na.agentmobile.R;
import com.google.zxing.Result;

/**
 * This class handles all the messaging which comprises the state machine for
 * capture.
 */
public final class CaptureActivityHandler extends Handler {

	/**
	 * The ids (what) of the messages between the camera, this handler and the decode thread.
	 */
	static final int AUTO_FOCUS = R.xml.authorized_file_paths;
	static final int DECODE = R.xml.network_security_config;
	static final int DECODE_SUCCEEDED = com.cydara.mmi.ink.res.R.id.image_logo;
	static final int DECODE_FAILED = com.cydara.mmi.ink.res.R.id.button_retake;
	static final int LAUNCH_PRODUCT_QUERY = com.cydara.mmi.ink.res.R.id.layout_photosaved;

	/**
	 * Internal Enum for State
	 *
	 */
	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	private final CaptureActivity activity;
	private final DecodeThread decodeThread;
	private State state;
	private CameraManager mCameraManager_;

	/**
	 * Constructor to initialize the state
	 * 
	 * @param pActivity
	 * @param characterSet
	 * @param multiScanning
	 * @param pCameraManager
	 */
	CaptureActivityHandler(CaptureActivity pActivity,
			String characterSet, boolean multiScanning, CameraManager pCameraManager) {
		this.activity = pActivity;
		this.mCameraManager_ = pCameraManager;
		decodeThread = new DecodeThread(pActivity, characterSet, mCameraManager_);
		decodeThread.start();
		// Starting in SUCCESS lets the restartPreviewAndDecode guard pass on the first call; any
		// other start state would make that call do nothing.
		state = State.SUCCESS;

		// Start ourselves capturing previews and decoding.
		mCameraManager_.startPreview();

		// Without multiScanning no frame or focus request is made here, so decoding only begins
		// when a restart message arrives.
		if (multiScanning) {
			restartPreviewAndDecode();
		}

	}

	@Override
	public void handleMessage(Message message) {

		switch (message.what) {
		case AUTO_FOCUS:
			// Autofocus is re-armed only while previewing, so the focus loop stops by itself after
			// a success or after quitSynchronously.
			if (state == State.PREVIEW) {
				mCameraManager_.requestAutoFocus(this, AUTO_FOCUS);
			}
			break;
		case DECODE_SUCCEEDED:
			// Moving to SUCCESS is what allows a later restart message to begin a new preview
			// cycle.
			state = State.SUCCESS;
			Bundle bundle = message.getData();
			Bitmap barcode = bundle == null ? null : (Bitmap) bundle
					.getParcelable("barcode_bitmap");

			if (mCameraManager_.isCapturePictureEnabled()) {
				activity.handleMirrorTestBarcodeSuccessResult((Result) message.obj);
			} else {
				activity.handleDecode((Result) message.obj, barcode);
			}
			break;
		case DECODE_FAILED:
			// Decoding this frame failed, so hand the next preview frame to the decode thread and
			// stay in PREVIEW.
			state = State.PREVIEW;
			mCameraManager_.requestPreviewFrame(decodeThread.getHandler(),
					DECODE);
			break;
		case 2131165192:
			restartPreviewAndDecode();
			break;
		case LAUNCH_PRODUCT_QUERY:
			String url_ = (String) message.obj;
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(url_)));
			break;

		case 2131165193:
			Intent mSourceIntent_ = (Intent) message.obj;
			activity.setResult(Activity.RESULT_OK, mSourceIntent_);
			break;
		}

	}

	/**
	 * To quit the thread 
	 */
	public void quitSynchronously() {
		// DONE is set before stopping so that focus callbacks still in flight do not re-arm
		// autofocus.
		state = State.DONE;
		mCameraManager_.stopPreview();
		Message quit = Message.obtain(decodeThread.getHandler(), DecodeHandler.QUIT);
		quit.sendToTarget();
		try {
			// Wait for the decode thread to finish
			decodeThread.join();
		} catch (InterruptedException e) {

		}
		// Be absolutely sure we don't send any queued up messages
		removeMessages(DECODE_SUCCEEDED);
		removeMessages(DECODE_FAILED);
	}

	private void restartPreviewAndDecode() {
		// The guard keeps only one frame-and-focus cycle in flight; a restart during PREVIEW or
		// DONE is ignored.
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
			mCameraManager_.requestPreviewFrame(decodeThread.getHandler(),
					DECODE);
			mCameraManager_.requestAutoFocus(this, AUTO_FOCUS);
			activity.drawViewfinder();
		}
	}

}
