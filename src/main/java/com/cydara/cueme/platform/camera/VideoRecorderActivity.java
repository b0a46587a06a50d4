/*
 * Runs a full-screen camera screen that records video to an MP4 file and hands the file path to a
 * provider callback. onCreate reads the camera config, builds the preview with exit, record and
 * zoom controls over it, opens the camera and starts the preview. The Preview surface callbacks
 * reopen and configure the camera, re-orient the preview when the display rotates, and wire the
 * zoom buttons. The record button switches between startRecording and stopRecording.
 * startRecording locks the screen orientation, hands the unlocked camera to a new MediaRecorder
 * and starts it. stopRecording releases the recorder, reports the file and restores the preview
 * orientation; pause, destroy and surface destruction release the recorder and the camera.
 */
package com.cydara.cueme.platform.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ZoomControls;

import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.CuemeActivity;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.FileUtils;
import com.cydara.mmi.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class VideoRecorderActivity extends CuemeActivity {

	/**
	 * Config key for the directory the recording is written to; when it is absent or blank,
	 * startRecording falls back to a Media folder on external storage.
	 */
	private static final String PROPOSED_VIDEO_DIR_NAME="proposedFileName";
	private Preview mPreview_;
	/**
	 * Set by startRecording and cleared to null by releaseMediaRecorder or by a failed
	 * prepare/start, so a null value means there is nothing to stop.
	 */
	public MediaRecorder mMediaRecorder_;
	private CuemeCamera mCamera;

	/**
	 * True once a preview was started on the camera; surfaceChanged uses it to stop that preview
	 * before reconfiguring.
	 */
	private boolean mPreviewing_;
	private Context mContext_;
	private VideoView mVideoView_;
	private ZoomControls mZoomControls_;
	/**
	 * Zoom steps stay between 0 and mMaxZoomLevel_; the maximum is read from the camera parameters
	 * in surfaceChanged.
	 */
	private int mCurrentZoomLevel_ = 0;
	private int mMaxZoomLevel_ = 0;
	/**
	 * Chooses what the record button does; it becomes true only after startRecording returned
	 * without throwing.
	 */
	private boolean mAlreadyRecording_ = false;
	private ImageButton shutterIcon;

	private ImageButton exitIcon;
	/**
	 * Absolute path of the current recording. It is null after a failed start or stop, and
	 * stopRecording reports it only when it is not blank.
	 */
	private String mCurrFileName_ = "";
	private String mRequestedDir_=null;
	private IProviderCallback mCameraProvider_ = null;
	private int mCameraId_ = -1;
	private JSONObject mPictureSize_=null;
	private String mFlashMode_=null;
	/**
	 * -1 means no CamcorderProfile: startRecording then sets MPEG-4 output, encoders and the
	 * preview size by hand.
	 */
	private int mQuality_ = -1;

	/**
	 * Expects "logger", "provider" and optionally "cameraConfig" in activityParams; the logger is
	 * read first because every later step logs through it.
	 */
	@Override
	public void onCreate(HashMap<String, Object> activityParams) {

		mLogger_ = (Logger) activityParams.get("logger");
		mCameraProvider_ = (IProviderCallback) activityParams.get("provider");

		JSONObject cameraConfig = (JSONObject) activityParams
				.get("cameraConfig");
		mLogger_.debug("CameraActivity :: onCreate : %s", cameraConfig);
		// A missing config becomes an empty object, so every has/opt lookup below falls back to
		// its default.
		if (cameraConfig == null) {
			cameraConfig = new JSONObject();
		}
			
		// The camera id is resolved before quality because the default quality is looked up for
		// that id.
		if (cameraConfig.has("cameraId")) {
			mCameraId_ = cameraConfig.optInt("cameraId");
		} else {
			mCameraId_ = CameraUtils.getCameraId(mLogger_);
		}

		mPictureSize_=cameraConfig.optJSONObject("pictureSize");
		mFlashMode_=cameraConfig.optString("flashMode");
		if (cameraConfig.has("quality")) {
			mQuality_ = cameraConfig.optInt("quality");
		} else {
			mQuality_ = CameraUtils.getCameraQuality(mCameraId_);
		}

		if(cameraConfig.has(PROPOSED_VIDEO_DIR_NAME)){
			mRequestedDir_=cameraConfig.optString(PROPOSED_VIDEO_DIR_NAME);
		}
		
		mLogger_.debug("VideoRecorderActivity :: onCreate :: cameraId : %s :: pictureSize : %s :: flash : %s :: quality : %s",
				mCameraId_,mPictureSize_,mFlashMode_,mQuality_);

		Display display = CameraUtils.getDisplayService();

		mContext_ = getActivity();

		RelativeLayout rl = new RelativeLayout(mContext_);

		mPreview_ = new Preview(mContext_);

		RelativeLayout relativeLayout = new RelativeLayout(mContext_);

		relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		relativeLayout.addView(mPreview_);

		RelativeLayout videoLayout = new RelativeLayout(mContext_);
		videoLayout.setBackgroundColor(Color.BLACK);
		RelativeLayout.LayoutParams vl = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		videoLayout.setLayoutParams(vl);
		mVideoView_ = new VideoView(mContext_);
		mVideoView_.setBackgroundColor(Color.BLACK);
		Point size = CameraUtils.getSize(display);
		// The video view is sized to the full display in pixels, as reported by
		// CameraUtils.getSize.
		mVideoView_.setLayoutParams(new RelativeLayout.LayoutParams(size.x,
				size.y));
		videoLayout.addView(mVideoView_);

		// Layers the controls over the preview inside relativeLayout; rl then holds that whole
		// stack as the content view.
		addControls(relativeLayout, videoLayout, rl);
		rl.addView(relativeLayout);
		// Opens the camera and starts its preview at once; the Preview callbacks later attach the
		// surface and reconfigure it.
		mCamera = CameraUtils.getCamera(mCameraId_, mLogger_);
		mLogger_.debug("mcamera "+mCamera);
		if (mCamera != null) {
			mLogger_.debug("start privewing ");
			mCamera.getCamera().startPreview();
			mPreviewing_ = true;
		}

		rl.setKeepScreenOn(true);

		setContentView(rl);
		saveContainerView(rl);
		// Registers this activity with the provider, which later receives previewClosed and
		// capturedVideoFile calls.
		mCameraProvider_.setActivity(this);
		mLogger_.debug("VideoRecorderActivity : onCreate : end");
	}

	/**
	 * Places the exit button top-right in its own full-size layout and the record and zoom
	 * controls in a layout centred on the right edge. Both are added after the preview, so they
	 * draw above it.
	 */
	private void addControls(RelativeLayout relativeLayout,
			RelativeLayout videoLayout, RelativeLayout rl) {
		mLogger_.debug("VideoRecorderActivity : addControls : start");
		RelativeLayout controlsLayout = new RelativeLayout(mContext_);

		controlsLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		controlsLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// exit button
		RelativeLayout buttonLayout = new RelativeLayout(getActivity());
		buttonLayout.setGravity(Gravity.RIGHT | Gravity.TOP);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		buttonLayout.setLayoutParams(layoutParams);
		exitIcon = new ImageButton(mContext_);
		setButtonImage(exitIcon, "close.png");
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.setMargins(0, 0, 20, 0);
		exitIcon.setLayoutParams(rlp);

		// Releases the camera and tells the provider the preview closed before finishing; the
		// button is hidden while recording, so this path runs only when no recording is active.
		exitIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				if (mCamera != null) {
					mLogger_.debug("camera relesed");
					mCamera.releaseCamera();
					mCameraProvider_.previewClosed();
				}
				finish();
			}
		});

		buttonLayout.addView(exitIcon);
		// capture button
		addShutterIcon(controlsLayout);
		addZoomControls(controlsLayout);
		relativeLayout.addView(buttonLayout);
		relativeLayout.addView(controlsLayout);
		mLogger_.debug("VideoRecorderActivity : addControls : end");
	}

	private void addShutterIcon(RelativeLayout controlsLayout) {
		mLogger_.debug("VideoRecorderActivity : addShutterIcon : start");
		shutterIcon = new ImageButton(mContext_);
		setButtonImage(shutterIcon, "record_start.png");
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlp.setMargins(0, 0, 20, 0);
		shutterIcon.setLayoutParams(rlp);
		shutterIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				// The flag and icons change only once startRecording has run, so after a failed
				// start, which is only logged, the next press starts again.
				if(!mAlreadyRecording_){
				try {
					mLogger_.debug("VideoRecorderActivity : record start pressed.");
					startRecording();
										
					setButtonImage(shutterIcon, "record_stop.png");
					mAlreadyRecording_ = true;
					exitIcon.setVisibility(View.GONE);
				} catch (IOException e) {
					mLogger_.error(
									"VideoRecorderActivity : setOnClickListener() : failed to start video recordig : IOException %s",
									e);
					mLogger_.error(e);
				} catch (Exception e) {
					mLogger_.error(e);
					mLogger_.error(
									"VideoRecorderActivity : setOnClickListener() : failed to start video recordig : exception %s",
									e);
				} catch (Error e) {
					mLogger_.error(e);
					mLogger_.error(
							"VideoRecorderActivity : setOnClickListener() : failed to start video recordig : Error %s",
							e);
				}
				} else {
					// The flag and icon flip before stopRecording runs; stopRecording catches its
					// own exceptions, so the exit button always reappears.
					mLogger_.debug("VideoRecorderActivity : record stop pressed.");
					setButtonImage(shutterIcon, "record_start.png");
					mAlreadyRecording_ = false;
					stopRecording();
					
					exitIcon.setVisibility(View.VISIBLE);
				}
			}
		});

		controlsLayout.addView(shutterIcon);
		mLogger_.debug("VideoRecorderActivity : addShutterIcon : end");

	}

	/**
	 * Adds the zoom buttons without listeners; surfaceChanged attaches them, or hides the control
	 * when the camera has no zoom.
	 */
	private void addZoomControls(RelativeLayout controlsLayout) {
		mLogger_.debug("VideoRecorderActivity : addZoomControls : start");
		mZoomControls_ = new ZoomControls(mContext_);
		RelativeLayout.LayoutParams zParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		zParams.setMargins(0, 0, 0, 10);
		mZoomControls_.setLayoutParams(zParams);
		controlsLayout.addView(mZoomControls_);
		mLogger_.debug("VideoRecorderActivity : addZoomControls : end");
	}

	/**
	 * Sets the named bitmap as the background of the given button.
	 * 
	 * @param iconImage
	 * @param imageName
	 */

	private void setButtonImage(ImageButton iconImage, String imageName) {
		BitmapDrawable bmpDrawable = com.cydara.android.view.ViewHelper
				.getBitmapDrawable(imageName, getClass(), getActivity(), true);

		// View.setBackground exists only from API 16, so older devices use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			iconImage.setBackgroundDrawable(bmpDrawable);
		} else {
			iconImage.setBackground(bmpDrawable);
		}
	}

	/**
	 * Sets the orientation hint of the recorded video from the display
	 * rotation, the display shape and the camera facing.
	 */
	private void rotateVideoView(MediaRecorder video) {
		Display display = CameraUtils.getDisplayService();
		Point size = CameraUtils.getSize(display);

		int deviceOriention = display.getRotation();
		mLogger_.debug("rotateVideoView :: rotation : %d",deviceOriention);
		boolean landscapeOrientation = true;
		if (size.x > size.y) {
			landscapeOrientation = true;
		} else {
			landscapeOrientation = false;
		}
		
		boolean rearCamera = mCamera.isRearCamera();
		switch (deviceOriention) {
		case Surface.ROTATION_0:

			if (rearCamera) {
				setOrientationHint(video, landscapeOrientation, 0, 90);
			} else {
				setOrientationHint(video, landscapeOrientation, 0, 270);
			}
			break;
		case Surface.ROTATION_90:
			if (rearCamera) {
				setOrientationHint(video, landscapeOrientation, 0, 270);
			} else {
				video.setOrientationHint(0);
			}
			break;
		case Surface.ROTATION_180:
			if (rearCamera) {
				setOrientationHint(video, landscapeOrientation, 180, 270);
			} else {
				setOrientationHint(video, landscapeOrientation, 180, 90);

			}
			break;
		case Surface.ROTATION_270:

			if (rearCamera) {
				setOrientationHint(video, landscapeOrientation, 180, 90);
			} else {
				video.setOrientationHint(180);
			}
			break;
		}
	}

	/**
	 * Applies the first value when the display is wider than tall and the second otherwise;
	 * MediaRecorder needs this before prepare.
	 */
	private void setOrientationHint(MediaRecorder video,
			boolean landscapeOrientation, int portVal, int landscapeVal) {
		mLogger_.debug("VideoRecorderActivity setOrientationHint:%b, %d, %d",landscapeOrientation,portVal,landscapeVal);
		if (landscapeOrientation) {
			video.setOrientationHint(portVal);
		} else {
			video.setOrientationHint(landscapeVal);
		}
	}

	/**
	 * Stops any recording, which reports its file, before finishing. onKeyDown returns true for
	 * KEYCODE_BACK without calling this.
	 */
	@Override
	public void onBackPressed() {
		mLogger_.debug("VideoRecorderActivity onBackPressed start");
		stopRecording();
		finish();
		mLogger_.debug("VideoRecorderActivity onBackPressed end");
	}

	/**
	 * stopRecording runs first so the file is reported and the orientation unlocked;
	 * releaseMediaRecorder is then a no-op. mCamera must be non-null here.
	 */
	@Override
	protected void onDestroy() {
		mLogger_.debug("VideoRecorderActivity onDestroy");
		stopRecording();
		releaseMediaRecorder();
		mCamera.releaseCamera();
		mPreviewing_ = false;
		super.onDestroy();
	}

	@Override
	protected void onPause() {

		mLogger_.debug("VideoRecorderActivity onPause");

		// When CameraUtils reports the screen off, nothing is released. Otherwise the recorder and
		// camera are released, but no file is reported here: the path stays in mCurrFileName_, so
		// the stopRecording run by onDestroy still reports it.
		if (CameraUtils.isScreenOn()) {
			releaseMediaRecorder();
			if (mAlreadyRecording_) {
				mAlreadyRecording_ = false;
				switchIcons();

				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
			mCamera.releaseCamera();
		}
		super.onPause();
	}

	private void switchIcons() {
		setButtonImage(shutterIcon, "record_start.png");
		exitIcon.setVisibility(View.VISIBLE);
	}

	/**
	 * An application pause runs the same teardown as onDestroy, including super.onDestroy,
	 * directly.
	 */
	@Override
	public void onApplicationPause() {
		onDestroy();
	}

	@Override
	public void onApplicationResume() {
	}

	private void releaseMediaRecorder() {
		mLogger_.debug("VideoRecorderActivity releaseMediaRecorder");
		// Nulling the field makes later calls do nothing, so onPause, stopRecording and onDestroy
		// can all call this. The recorder is released even when stop throws, which it does when
		// nothing valid was recorded: then there is no file to report.
		if (mMediaRecorder_ != null) {
			try {
				mMediaRecorder_.stop();
			} catch (RuntimeException e) {
				mCurrFileName_ = null;
				mLogger_.error(e);
			} finally {
				mMediaRecorder_.reset();
				mMediaRecorder_.release();
				mMediaRecorder_ = null;
			}
		}
	}

	/**
	 * Code to lock the screen orientation to true orientation before recording
	 * starts
	 */
	private void lockScreenOrientation() {
		mLogger_.debug("VideoRecorderActivity lockScreenOrientation: %d",Build.VERSION.SDK_INT);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Display display = getWindowManager().getDefaultDisplay();
			int rotation = display.getRotation();
			Point size = new Point();
			display.getSize(size);
			int lock;
			if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180) {
				if (size.x > size.y) {
					if (rotation == Surface.ROTATION_90) {
						lock = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					} else {
						lock = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					}
				} else if (rotation == Surface.ROTATION_90) {
					lock = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				} else {
					lock = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				}
			} else if (size.x > size.y) {
				if (rotation == Surface.ROTATION_0) {
					lock = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				} else {
					lock = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				}
			} else if (rotation == Surface.ROTATION_0) {
				lock = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else {
				lock = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			}
			setRequestedOrientation(lock);
		} else {
			// From API 18 the platform can freeze whatever orientation is current.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		}

	}

	/**
	 * The order of calls follows MediaRecorder's state rules: camera, then sources, then profile
	 * or output format, then encoders and size, then output file, preview surface and hint, and
	 * only then prepare and start.
	 */
	@SuppressLint("NewApi")
	protected void startRecording() throws IOException {
		mLogger_.debug("VideoRecorderActivity startRecording start");
		// Locking first keeps the display rotation, and so the orientation hint computed below,
		// from changing during the recording.
		lockScreenOrientation();

		String path = mRequestedDir_;
		// A blank directory falls back as well as a missing one, and the fallback folder is
		// created if needed.
		if(StringUtil.isBlank(path)){
			File dcim = new File(Environment.getExternalStorageDirectory()
					.toString() + "/Media/");
			FileUtils.createDirectory(dcim, false);
			path = dcim.toString();
		}
		mLogger_.debug("VideoRecorderActivity Path is " + path);

		Date now = new Date();
		// Spaces and colons of Date.toString become underscores. The name resolves only to the
		// second, so two recordings started in the same second get the same path.
		String filename = "rec" + now.toString().replace(" ", "_")
				.replace(":", "_") + ".mp4";

		File f = new File(path, filename);
		mCurrFileName_ = f.getAbsolutePath();
		mLogger_.debug("VideoRecorderActivity mCurrFilename " + mCurrFileName_);

		mMediaRecorder_ = new MediaRecorder();

		Camera camera = mCamera.getCamera();
		// When the wrapper holds no camera, a new one is opened before its parameters are read.
		if (camera == null) {
			mLogger_.debug("VideoRecorderActivity Camera is not initialized, so initializing the same.");
			mCamera = CameraUtils.getCamera(mCameraId_, mLogger_);
		}

		camera = mCamera.getCamera();
		Parameters param = camera.getParameters();

		// A camera without continuous video focus keeps its own, as setParameters would reject it.
		List<String> focusModes = param.getSupportedFocusModes();
		// getSupportedFocusModes can return null, so the list is checked before use.
		if (focusModes != null && focusModes.contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			param.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		}
		param.set("cam_mode", 1);
		camera.setParameters(param);
		mLogger_.debug("VideoRecorderActivity Camera lock");
		camera.lock();

		// The preview size is used as the video size only on the branch without a quality profile.
		int videoHeight = param.getPreviewSize().height;
		int videoWidth = param.getPreviewSize().width;
		mLogger_.debug("width and height :" + videoWidth + " " + videoHeight);

		// The camera must be unlocked before MediaRecorder.setCamera can use it; the failure path
		// below locks it again.
		camera.unlock();
		mLogger_.debug("VideoRecorderActivity Camera unlock");
		mMediaRecorder_.setCamera(camera);

		mMediaRecorder_.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mMediaRecorder_.setAudioSource(MediaRecorder.AudioSource.DEFAULT);

		mLogger_.debug("quality profile value "+mQuality_);
		// setProfile sets output format, encoders, frame size and bit rates in one call and must
		// follow the source calls above.
		if (mQuality_ != -1) {
			// quality profile given in the camera config
			mMediaRecorder_.setProfile(
					CamcorderProfile.get(mCameraId_, mQuality_));
			mLogger_.debug("Quality Profile set :%s",mQuality_);
					
		} else {
			mMediaRecorder_
					.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

			mMediaRecorder_
					.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);

			mMediaRecorder_
					.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			mMediaRecorder_.setVideoSize(videoWidth, videoHeight);
		}

		mMediaRecorder_.setOutputFile(mCurrFileName_);

		mMediaRecorder_.setPreviewDisplay(mPreview_.getHolder().getSurface());

		mLogger_.debug("mDisplay.getRotation() " + getRotation());

		rotateVideoView(mMediaRecorder_);

		try {
			mMediaRecorder_.prepare();
			mMediaRecorder_.start();
		} catch (IOException | RuntimeException e) {
			// A recorder that did not start is released, gives the camera back and has no file.
			mMediaRecorder_.reset();
			mMediaRecorder_.release();
			mMediaRecorder_ = null;
			mCurrFileName_ = null;
			camera.lock();
			// lockScreenOrientation already ran, so a failed start unlocks the screen again before
			// rethrowing.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			throw e;
		}
		mLogger_.debug("VideoRecorderActivity MediaRecorder started.");
		mLogger_.debug("VideoRecorderActivity startRecording end");
	}

	/**
	 * Runs on stop press, back and destroy, also when nothing is recording, in which case
	 * releaseMediaRecorder does nothing. The path is not cleared after it is reported, so each
	 * later call reports the same file again.
	 */
	protected void stopRecording() {

		mLogger_.debug("VideoRecorderActivity stopRecording() : start");

		// try to setRquesteOrientation to UNSPECIFIED
		try {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			// MediaRecorder.stop() throws a RuntimeException when no valid data was recorded;
			// releaseMediaRecorder catches it and clears the file name.
			releaseMediaRecorder();
			// Called from back or destroy too: before any recording, or after a failed stop, there
			// is no file to report.
			if (StringUtil.isNotBlank(mCurrFileName_)) {
				mCameraProvider_.capturedVideoFile(mCurrFileName_);
			}
		} catch (Exception e) {
			mLogger_.error("VideoRecorderActivity : stopRecording() : releasing camera exception %s",
							e);
		} catch (Error e) {
			mLogger_.error("VideoRecorderActivity : stopRecording() : releasing camera error %s",
									e);
		}

		Display display = CameraUtils.getDisplayService();
		int deviceOriention = display.getRotation();

		mLogger_.debug("rotation stoprecording %d", deviceOriention);

		Point size = CameraUtils.getSize(display);

		// Re-applies the preview display orientation for the current rotation; getRotateAngle
		// returning -1 leaves it unchanged.
		if (mCamera != null && mCamera.getCamera() != null) {
			int rotateAngle = CameraUtils.getRotateAngle(size.x, size.y,
					deviceOriention);
			if (rotateAngle != -1) {
				try {
					mLogger_.debug("VideoRecorderActivity : stopRecording() : resetting camera display orientation to %d...",
											rotateAngle);
					mCamera.getCamera().setDisplayOrientation(rotateAngle);
					mLogger_.debug("VideoRecorderActivity : stopRecording() : resetting camera display orientation to %d...done",
									rotateAngle);
				} catch (Exception e) {
					mLogger_.error("VideoRecorderActivity : stopRecording() : resetting camera display orientation to %d...exception %s",
										rotateAngle, e);
					mLogger_.error(e);
				} catch (Error e) {
					mLogger_.error("VideoRecorderActivity : stopRecording() : resetting camera display orientation to %d...error %s",
										rotateAngle, e);
					mLogger_.error(e);

				}
			}
		}
		mLogger_.debug("VideoRecorderActivity stopRecording() : end");
	}

	private int getRotation() {
		Display display = CameraUtils.getDisplayService();
		return display
				.getRotation();
	}

	/**
	 * Its own surface callbacks drive the camera. The camera field caches the current camera so
	 * the zoom listeners built in surfaceChanged can reach it.
	 */
	class Preview extends SurfaceView implements SurfaceHolder.Callback {
		public Camera camera = null;
		private OrientationEventListener mOrientationEventListener_;
		/**
		 * Last rotation seen in each pair (0/180 and 90/270); both start at ROTATION_0, which is
		 * 0.
		 */
		protected int mLastRotationLandscape = 0;
		protected int mLastRotationPortrait = 0;

		Preview(Context context) {
			super(context);
			final SurfaceHolder surfaceHolder = getHolder();
			surfaceHolder.addCallback(this);

		}

		/**
		 * Reopens the camera if the wrapper lost it, starts watching device orientation, and
		 * applies the configured picture size and flash mode.
		 */
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			mLogger_.debug("Videorecoreder surfaceCreated");
			if (mCamera.getCamera() == null) {
				mCamera = CameraUtils.getCamera(mCameraId_, mLogger_);
			}
			
			// Calls surfaceChanged only when the rotation differs from the last one stored for its
			// pair. Example: at ROTATION_0 nothing happens, since mLastRotationPortrait is already
			// 0. Turning to 90 triggers once and stores 90. Turning back to 0 does not trigger,
			// because mLastRotationPortrait is still 0.
			mOrientationEventListener_ = new OrientationEventListener(
					VideoRecorderActivity.this.getBaseContext(),
					SensorManager.SENSOR_DELAY_NORMAL) {

				@Override
				public void onOrientationChanged(int orientation) {
					
					mLogger_.debug("Videorecoreder onOrientationChanged: %d",orientation);

					Display display = CameraUtils.getDisplayService();
					int rotation = display.getRotation();
					Point size = CameraUtils.getSize(display);

					if((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && (rotation != mLastRotationLandscape)){
						mPreview_.surfaceChanged(holder, PixelFormat.RGB_565, size.x, size.y);
						mLastRotationLandscape = rotation;
					}
					if((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && (rotation != mLastRotationPortrait)){
						mPreview_.surfaceChanged(holder, PixelFormat.RGB_565, size.x, size.y);
						mLastRotationPortrait = rotation;
					}
				}
			};

			mOrientationEventListener_.enable();
			
			CameraUtils.updateCameraConfig(mCamera.getCamera(), mPictureSize_, mFlashMode_, ImageFormat.JPEG, mLogger_, false, false);
		}

		/**
		 * Disables the orientation listener, releases the camera and clears mPreviewing_, so the
		 * next surfaceChanged does not stop a released camera.
		 */
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			//stop the preview
			mLogger_.debug("surfaceDestroyed");
			mOrientationEventListener_.disable();
	
			mCamera.releaseCamera();
			mPreviewing_ = false;
			mCameraProvider_.previewClosed();

		}

		/**
		 * Stops any running preview, reopens the camera if needed, sets the display orientation,
		 * rebuilds the zoom listeners, then restarts the preview on the holder.
		 */
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w,
				int h) {

			mLogger_.debug("surface changed happening");
			camera = mCamera.getCamera();
			if (mPreviewing_) {
				mLogger_.debug("preview = true");

				if (camera != null) {
					camera.stopPreview();
				}
				mPreviewing_ = false;
			}
			if (camera == null) {
				mCamera = CameraUtils.getCamera(mCameraId_, mLogger_);
				camera = mCamera.getCamera();
			}
			final Parameters params = camera.getParameters();
			
			Display display = CameraUtils.getDisplayService();
			int rotation = display
					.getRotation();
			mLogger_.debug("rotation surfacechanged " + rotation);
			// The angle comes from the surface size and display rotation; -1 means no angle, and
			// the orientation is left as it was.
			int rotationAngle = CameraUtils.getRotateAngle(w, h, rotation);
			// set the display orientation
			if(rotationAngle!=-1){
				camera.setDisplayOrientation(rotationAngle);
			}
			
			// The listeners are replaced on each call and capture this call's params and camera,
			// while mCurrentZoomLevel_ carries over between calls.
			if (params.isZoomSupported()) {
				mMaxZoomLevel_ = params.getMaxZoom();
				mLogger_.debug("Max zoom value :" + mMaxZoomLevel_);
				mZoomControls_.setIsZoomInEnabled(true);
				mZoomControls_.setIsZoomOutEnabled(true);
				mZoomControls_.setOnZoomInClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						try {
							// Zoom stops at the maximum; smooth zoom is used when supported,
							// otherwise the zoom parameter is written and applied.
							if (mCurrentZoomLevel_ < mMaxZoomLevel_) {
								mCurrentZoomLevel_++;
								if (params.isSmoothZoomSupported()) {
									camera.startSmoothZoom(mCurrentZoomLevel_);
								} else {
									params.setZoom(mCurrentZoomLevel_);
									camera.setParameters(params);
								}
							}
							mLogger_.debug("Current zoom level : %d",mCurrentZoomLevel_);
						} catch (Exception e) {
							mLogger_.error(e);
						}
					}
				});

				mZoomControls_.setOnZoomOutClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// Zoom stops at 0 on the way down.
							if (mCurrentZoomLevel_ > 0) {
								mCurrentZoomLevel_--;
								if (params.isSmoothZoomSupported()) {
									camera.startSmoothZoom(mCurrentZoomLevel_);
								} else {
									params.setZoom(mCurrentZoomLevel_);
									camera.setParameters(params);
								}
							}
							mLogger_.debug("Current zoom level : %d",mCurrentZoomLevel_);
						} catch (Exception e) {
							mLogger_.error(e);
						}
					}
				});

			} else {
				mZoomControls_.setVisibility(View.GONE);
			}

			// A failure here is only logged, which leaves mPreviewing_ false.
			try {
				camera.setPreviewDisplay(holder);
				camera.startPreview();
				mPreviewing_ = true;
			} catch (Exception e) {
				mLogger_.error("exception from preview display ",e);
			}

		}
	}

	// the back key is disabled; the close button leaves the recorder
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys other than back return false without calling super.
		mLogger_.debug("VideoRecorderActivity : onkeyDown started");
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			Toast.makeText(Application.getContext(),
					"back button is disabled !! Use close button to go back",
					Toast.LENGTH_LONG).show();
			return true;
		}
		return false;
	}

}
