/*
 * Runs a full-screen legacy Camera capture screen configured by a JSON object passed in the
 * activity parameters. onCreate reads the options into fields, stacks the preview surface, an
 * optional viewfinder overlay, a toolbar and a shutter button in one FrameLayout, and then
 * registers with the provider callback. The inner Preview class opens, configures and releases the
 * camera from its surface callbacks. A capture runs from the shutter button, a hardware key or a
 * timer, through an optional autofocus pass, to takePicture and then onPictureTaken. That method
 * rotates, crops or scales the JPEG, hands the bytes to the provider and closes the screen.
 * mCamera_ and the preview-running flag are shared by every path and gate what each may do.
 */
package com.cydara.cueme.platform.camera;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.SensorManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Size;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.cydara.android.view.ViewHelper;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.CuemeActivity;
import com.cydara.mmi.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Registers itself as both the autofocus and the picture callback, so the camera calls back into
 * this instance on both steps of a capture.
 */
public class CameraActivity extends CuemeActivity implements android.hardware.Camera.AutoFocusCallback, android.hardware.Camera.PictureCallback {

	private static final String COLOR_BLUE = "#0000ff";
	private static final String COLOR_WHITE = "#ffffff";
	private static final String COLOR_BLACK = "#000000";


	/**
	 * Receives every outward notification: setActivity when the screen is built, capturedImage
	 * with the final bytes, previewClosed and cameraReleased when the camera is let go, and
	 * raiseUIEvent for the info button.
	 */
	private IProviderCallback mCameraProvider_ = null;
	/**
	 * Null until surfaceCreated opens a camera. Each close path, onPause and surfaceDestroyed set
	 * it back to null after releasing it, so later code must tolerate null.
	 */
	private Camera mCamera_;
	private Preview mPreview_;
	
	/**
	 * Last surface size given to surfaceChanged. onPictureTaken passes it back into the rotation
	 * helper for front cameras.
	 */
	private int mHeight_ = 0;
	private int mWidth_ = 0;
	/**
	 * Stays -1 unless pictureSize carries both width and height. Only values above zero turn on
	 * final scaling and the picture size handed to the viewfinder.
	 */
	private int mPreferredWidth_ = -1;
	private int mPreferredHeight_ = -1;
	/**
	 * Taken from viewFinderSize. Only when both are above zero does the toolbar become transparent
	 * and cropping in onPictureTaken become possible.
	 */
	private int mViewFinderWidth_ = -1;
	private int mViewFinderHeight_ = -1;
	/**
	 * A value of -1 lets the camera helper pick its default camera. After opening, it holds the id
	 * actually used, so the CameraInfo lookup in onPictureTaken has a real id.
	 */
	private int mCameraId_ = -1;
	/**
	 * Zoom step tracked locally, kept between 0 and mMaxZoomLevel_ by the zoom listeners set up in
	 * surfaceChanged.
	 */
	private int mCurrentZoomLevel_ = 0;
	private int mMaxZoomLevel_ = 0;
	
	private ZoomControls mZoomControls_;
	/**
	 * Raw pictureSize object, passed unchanged to the camera configuration helper.
	 */
	private JSONObject mPictureSize_ = null;
	private String mFlashMode_ =  null;
	/**
	 * Delay in milliseconds. Any value above zero hides the shutter button and makes
	 * surfaceCreated schedule an automatic capture; for example, 3000 captures three seconds after
	 * the surface is ready.
	 */
	private long mTimer_ = -1L;
	/**
	 * Only the exact trimmed value "auto" makes a shutter tap run autofocus first. Every other
	 * value takes the picture at once.
	 */
	private String mFocusType = "auto";
	/**
	 * Forced to true whenever pictureSize supplies both dimensions, whatever
	 * keepRequestedResolution says.
	 */
	private boolean mKeepRequestedResolution_ = false; 
	/**
	 * Crops only when the viewfinder size is also set; otherwise the picture is at most scaled.
	 */
	private boolean mCropToSize_ = false;


	/**
	 * Shared by the click handler and the timer thread, which both swap in the active shutter
	 * image before a capture.
	 */
	ImageButton shutterIcon = null;
	private JSONObject mCameraConfig_ = null;
	/**
	 * Defaults that initializeColors may overwrite. The background colour and alpha also reach the
	 * viewfinder overlay; the alpha is replaced by -1 when an overlay image exists.
	 */
	int mForegroundColor = Color.WHITE;
	int mBackgroundColor = Color.WHITE;
	int mBackgroundAlpha = 120;
	// View ids for the overlay image

    public static final int overlay_image_layout_id = 2131165696;
    public static final int overlay_image_id = 2131165697;
    
    /**
     * Set by addViewFinder. onPictureTaken reads its on-screen frame rectangle to work out the
     * crop.
     */
    private ViewfinderView mViewFinder_ = null;
    

    // View ids for Toolbar
	public static final int toolbarRoot_id = 2131165201;
	public static final int toolbar_id = com.chubb.na.agentmobile.R.xml.network_security_config;
	public static final int toolbar_text_id = com.cydara.mmi.ink.res.R.id.button_retake;
	public static final int toolbar_info_id = com.cydara.mmi.ink.res.R.id.inkcanvas_preview;
	public static final int toolbar_close_id = com.cydara.mmi.ink.res.R.id.image_logo;
	public static final int shutter_icon_bar_id = 2131165440;
	public static final int shutter_icon_id = 2131165441;

	/**
	 * The "toolbar" sub-object of the config. It is read both for colours and for building the
	 * toolbar.
	 */
	private JSONObject mToolbarConfig_ = null;
	private ViewGroup mToolbarView_ = null;
	private TextView mToolbarTitleView_ = null;
	private Button mToolbarCloseButton_ = null;
	private String mToolbarTitleText_ = "";
	/**
	 * True when the title text is "$HOST", in any case and with surrounding spaces. In that case
	 * the title view starts empty.
	 */
	private boolean useHostAsToolbarTitle_ = false;
	/**
	 * A value of -1 or 0 leaves the title untruncated. A positive value cuts the title to that
	 * many characters.
	 */
	private int mToolbarTitleMaxLength = -1;

	/**
	 * Builds the whole screen before the camera exists. The config is read into fields first, then
	 * the layers are added, and finally the provider gets this activity. The camera itself is
	 * opened later, when the Preview surface is created.
	 */
	@Override
	protected void onCreate(HashMap<String, Object> activityParams) {
		boolean overlayImageExist = false;
		
		// Both entries are cast unchecked. The logger is used at once with no null check, so
		// callers must always supply it.
		mLogger_ = (Logger) activityParams.get("logger");
		mCameraProvider_= (IProviderCallback) activityParams.get("provider");
		
		JSONObject cameraConfig = (JSONObject)activityParams.get("cameraConfig");
		
		mLogger_.debug("CameraActivity :: onCreate : %s", cameraConfig);
		
		// update the local-container class variables with CuemeCameraConfig
		if ( cameraConfig != null ) {
			mCameraConfig_ = cameraConfig;
			
			
			// The has check keeps the -1 "default camera" marker when the key is absent, rather
			// than letting optInt return 0, which would select camera 0.
			if ( cameraConfig.has("cameraId") )
				mCameraId_ = cameraConfig.optInt("cameraId");
			// Defaults to false, but the pictureSize block below can still turn it on.
			mKeepRequestedResolution_ = cameraConfig.optBoolean("keepRequestedResolution",false);
			mPictureSize_ = cameraConfig.optJSONObject("pictureSize");
			
			/* preferredWidth & preferredHeight */
			if ( mPictureSize_ != null && mPictureSize_.has("width") && mPictureSize_.has("height") ) {
				mPreferredWidth_ = mPictureSize_.optInt("width", -1);
				mPreferredHeight_ = mPictureSize_.optInt("height", -1);
				mKeepRequestedResolution_ = true;
				mLogger_.debug("CameraActivity : updateCameraConfig() : preferredWidth=%d, preferredHeight=%d", mPreferredWidth_, mPreferredHeight_);
			}
			
			
			// optString without a fallback gives an empty string, not null, when the key is
			// missing.
			mFlashMode_ = cameraConfig.optString("flashMode");
			mCropToSize_ = cameraConfig.optBoolean("cropToSize",false);
			/* ViewFinder Width & Height */
			JSONObject viewFinderJson = mCameraConfig_.optJSONObject("viewFinderSize");
			if ( viewFinderJson != null ) {
				mViewFinderWidth_= viewFinderJson.optInt("width", -1);
				mViewFinderHeight_= viewFinderJson.optInt("height", -1);
				
				mLogger_.debug("CameraActivity : updateCameraConfig() : mViewFinderWidth_=%d, mViewFinderHeight_=%d",mViewFinderWidth_, mViewFinderHeight_);				
			}
		
			// Falls back to -1, which disables the timer, because only values above zero count.
			mTimer_ = cameraConfig.optLong("timer", -1);
			// 'continuous-picture' selects continuous focus; anything other than 'auto' takes the picture without an autofocus pass
			mFocusType = cameraConfig.optString("focusMode", "auto");
			
			// initializeColors must run before createToolbarView, because the toolbar build below
			// reads the colour fields it sets.
			mToolbarConfig_ = cameraConfig.optJSONObject("toolbar");
			
			/* toolbar colors and alpha */
			initializeColors(mToolbarConfig_);
			
			// A blank or whitespace-only string counts as no overlay image. The flag decides both
			// where the viewfinder is placed and the order in which layers are added.
			String base64Image = mCameraConfig_.optString("backgroundImage", null);
			if (  base64Image != null && base64Image.trim().length() > 0 ) {
				overlayImageExist = true;
			}
			else
				overlayImageExist = false;
			
		}
		
		mLogger_.debug("CameraActivity :: onCreate :: cameraId : %s :: pictureSize : %s :: flash : %s", mCameraId_, mPictureSize_, mFlashMode_);
		
		// The Preview's holder callbacks start working once it is attached, so camera opening is
		// driven by the view lifecycle and not by this method.
		mPreview_ = new Preview(getActivity());
		
		// A configured viewfinder size makes the toolbar background transparent, so the
		// viewfinder's own shading shows through.
		boolean useTransparentBackground = (mViewFinderWidth_ > 0 && mViewFinderHeight_ > 0 ) ? true : false;
		
		// The preview is added first so it is drawn underneath every overlay added afterwards.
		FrameLayout frameLayout = new FrameLayout(getActivity());
		frameLayout.addView(mPreview_);

		try {
			RelativeLayout mainLayout = new RelativeLayout(getActivity());
			ViewGroup.LayoutParams vParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mainLayout.setLayoutParams(vParams);
			frameLayout.addView(mainLayout);
			
			// Stays -1 if no toolbar is built, and the BELOW rule is then skipped.
			int toolbarId = -1;
			
			// May throw, for example from resource decoding. The catch below then skips every
			// remaining overlay, leaving only the preview.
			ViewGroup toolBar = createToolbarView(mForegroundColor, mBackgroundColor, mBackgroundAlpha, useTransparentBackground);
			if ( toolBar != null ) {
				RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				rParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				toolBar.setLayoutParams(rParams);
			}
			
			if ( toolBar != null ) {
				toolbarId = toolBar.getId();
			}
		
		
			// A malformed base64 overlay throws inside addViewFinder outside its own try block, so
			// the exception lands in the catch here and the shutter layer is not added.
			ViewGroup viewFinderGroup = addViewFinder();
			if ( viewFinderGroup != null ) {
				
				RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				// With an overlay image, the viewfinder starts below the toolbar. Without one, it
				// fills the screen centred behind the toolbar.
				if ( overlayImageExist && toolbarId > 0 ) {
					rParams.addRule(RelativeLayout.BELOW, toolbarId);
				}
				else {
					((RelativeLayout) viewFinderGroup).setGravity(Gravity.CENTER);
				}
				viewFinderGroup.setLayoutParams(rParams);
			}
			
			// Adding order sets the stacking order, because later children are drawn on top. With
			// an overlay image the viewfinder covers the toolbar's area; without one, the toolbar
			// sits above the viewfinder.
			if ( overlayImageExist ) {
				if ( toolBar != null )
					mainLayout.addView(toolBar);
				if ( viewFinderGroup != null )
					mainLayout.addView(viewFinderGroup);				
			}
			else {
				if ( viewFinderGroup != null )
					mainLayout.addView(viewFinderGroup);			
				if ( toolBar != null )
					mainLayout.addView(toolBar);
			}
			
			// The shutter layer is added last so it stays on top and receives taps before the
			// layers beneath it.
			ViewGroup shutterIconGroup = addShutterIcon();
			if ( shutterIconGroup != null ) {
				RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				shutterIconGroup.setLayoutParams(rParams);
				mainLayout.addView(shutterIconGroup);
			}

		}
		catch (Exception e) {
			mLogger_.error("CameraActivity : onCreate() : adding toolbar exception %s", e);
		}

		saveContainerView(frameLayout);

		setContentView(frameLayout);
		
		// Registration happens only after the content view is set, so the provider sees a built
		// screen.
		mCameraProvider_.setActivity(this);
	}
	/**
	 * Places the shutter button at the right edge in landscape and at the bottom centre in
	 * portrait. A tap runs the capture path on the UI thread, guarded by the preview-running flag.
	 */
	private ViewGroup addShutterIcon()
	{
		
		RelativeLayout layout = new RelativeLayout(getActivity());
		layout.setId(shutter_icon_bar_id);
		if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			layout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		else
			layout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

		shutterIcon = new ImageButton(getActivity());
		shutterIcon.setId(shutter_icon_id);
		shutterIcon.setBackgroundDrawable(getBitmapDrawable( R.drawable.camerashutter));

		// apply the new icon when clicked 
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The 20 right margin is in raw pixels and is not density-scaled like the toolbar sizes.
		layoutParams.setMargins(0, 0, 20, 0);
		shutterIcon.setLayoutParams(layoutParams);
		shutterIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Posts through the application's activity so camera calls and view updates happen
				// on the UI thread.
				Application.getContext().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
						shutterIcon.setBackgroundDrawable(getBitmapDrawable(R.drawable.camerashutter_active));
						}
						catch (Exception e) {
							mLogger_.error("CameraActivity : onClick()#shutterIcon : setting background Icon : exception : %s", e.toString());
						}
						try {
							// Taps while the preview is stopped are ignored. This includes the
							// window after a picture starts, because the flag is cleared before
							// takePicture, so a double tap cannot trigger two captures.
							if ( mPreview_.mPreviewRunning_ ) {
								mLogger_.debug("CameraActivity : onClick()#shutterIcon : calling autoFocus...");
								// The comparison is case-sensitive. "Auto" with a capital letter
								// takes the direct path, while surfaceCreated matches
								// "continuous-picture" ignoring case.
								if ( (mFocusType != null) && (!mFocusType.trim().equals("auto")) ) {
									// non-auto focus mode : take the picture directly
									mLogger_.debug("CameraActivity : onClick()#shutterIcon : non auto-focus mode. taking picture directly...");

									android.hardware.Camera.ShutterCallback shutterCallback = new android.hardware.Camera.ShutterCallback() {
										@Override
										public void onShutter() {
											mLogger_.debug("CameraActivity : onClick()#shutterIcon : shutter callback arrived....");
										}
									};
									// Cleared before takePicture, because the camera stops its
									// preview for the capture and a second tap must be refused.
									mPreview_.mPreviewRunning_ = false;
									mCamera_.takePicture(shutterCallback, null, CameraActivity.this);
									
									mLogger_.debug("CameraActivity : onClick()#shutterIcon : non auto-focus mode. taking picture directly...done");
								}
								else {
									// auto focus mode : the picture is taken in onAutoFocus()
									mCamera_.autoFocus(CameraActivity.this);	
								}
								mLogger_.debug("CameraActivity : onClick()#shutterIcon : calling autoFocus...done");
							}
							else {
								mLogger_.debug("CameraActivity : onClick()#shutterIcon : calling autoFocus canceled. Camera preview is not running.");
							}
						}
						catch (Exception e) {
							mLogger_.error("CameraActivity : onClick()#shutterIcon : calling autoFocus : exception : %s", e.toString());
							mLogger_.error(e);
						}
						catch (Throwable e) {
							mLogger_.error("CameraActivity : onClick()#shutterIcon : calling autoFocus : Throwable exception : %s", e.toString());
							mLogger_.error(e);
						}
				}});
			}
		});
		layout.addView(shutterIcon);
		// With a timer the button is both disabled and invisible, so only scheduleTimerIfAny can
		// start the capture.
		if ( mTimer_ > 0 ) {
			shutterIcon.setEnabled(false);
			shutterIcon.setVisibility(View.INVISIBLE);
		}
		
		return layout;
	}
	/**
	 * Decodes the config's base64 backgroundImage and adds it as a fit-centred ImageView layer to
	 * the given frame. It returns early, with a log, when there is no config or no image.
	 */
	private void addBackgroundImage(FrameLayout fl)
	{
	        mLogger_.debug("CameraActivity : addBackgroundImage() : begin");
			if ( mCameraConfig_ == null ) {
				mLogger_.error("CameraActivity : addBackgroundImage() : No camera config.");
				return;
			}
			Activity activity = getActivity();
			
			String base64Image = mCameraConfig_.optString("backgroundImage", null);
			
			if ( base64Image == null  || base64Image.trim().length() <= 0 ) {
				mLogger_.error("CameraActivity : addBackgroundImage() : No background image set.");
				return;
			}
			
			// Strips a data URI header; for example, "data:image/png;base64,AAAA" becomes "AAAA".
			// A string with no comma after the prefix is decoded as it is.
			if ( base64Image.startsWith("data:") ) {
				int idx = base64Image.indexOf(',');
				if ( idx > 0 ) {
					base64Image = base64Image.substring(idx+1);
				}
			}
			
			
			try {
				final float scaleValue = getActivity().getResources().getDisplayMetrics().density ;				
				// Base64.decode throws IllegalArgumentException on bad input, which the catch
				// below logs. BitmapFactory returns null for bytes it cannot decode, and the view
				// then shows nothing.
				byte[] image = Base64.decode(base64Image, Base64.DEFAULT);
				if ( image != null ) {
					mLogger_.debug("CameraActivity : addBackgroundImage() : adding background image...");
					Bitmap bitmap = BitmapFactory.decodeByteArray(image , 0, image.length);
					
					ImageView view = new ImageView(activity);
					view.setImageBitmap(bitmap);
					view.setAdjustViewBounds(true);
					view.setScaleType(ScaleType.FIT_CENTER);
					// In landscape the padding is 60 dp at the top and 80 dp on the right,
					// converted with the screen density; for example, at density 2.0 the right
					// padding is 160 px.
					RelativeLayout layout = new RelativeLayout(getActivity());
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					
					// For Landscape mode - reduce the padding on the right side of the screen - to allow shutter-icon to appear on the right side. 
					if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
						// setPadding(left, top, right, bottom);
						layout.setPadding(scale(0, scaleValue), scale(60, scaleValue), scale(80, scaleValue), scale(0, scaleValue));
					else
						layout.setPadding(scale(0,scaleValue), scale(0,scaleValue), scale(0,scaleValue), scale(0,scaleValue));
					
					layout.setLayoutParams(layoutParams);
			
					RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					view.setLayoutParams(layoutParams1);
			
					layout.addView(view);
					
					fl.addView(layout);
					mLogger_.debug("CameraActivity : addBackgroundImage() : adding background image...done");
				}
				
			}
			catch ( Exception e ) {
				mLogger_.error("CameraActivity : addBackgroundImage() : exception " + e.toString());
			}
			mLogger_.debug("CameraActivity : addBackgroundImage() : end");
	}
	/**
	 * Returns the viewfinder overlay layer, or null when there is no config, neither an overlay
	 * image nor viewFinderSize, or no usable size. It also stores the created view in mViewFinder_
	 * for cropping.
	 */
	private ViewGroup addViewFinder()
	{
        mLogger_.debug("CameraActivity : addViewFinder() : begin");
		if ( mCameraConfig_ == null ) {
			mLogger_.error("CameraActivity : addViewFinder() : No camera config.");
			return null;
		}
		String base64Image = mCameraConfig_.optString("backgroundImage", null);
		JSONObject viewFinderJson = mCameraConfig_.optJSONObject("viewFinderSize");
		// An empty backgroundImage string is not null, so it passes this check even when
		// viewFinderSize is missing, and then returns null at the size check below.
		if ( viewFinderJson == null && base64Image == null) {
			mLogger_.error("CameraActivity : addViewFinder() : No viewFinder spec found.");
			return null;
		}
		
		// An empty object makes both optInt reads below return -1.
		if (viewFinderJson == null) {
			viewFinderJson = new JSONObject();
		}
		
		int viewFinderWidth = viewFinderJson.optInt("width", -1);
		int viewFinderHeight = viewFinderJson.optInt("height", -1);
		// Defaults to true when the key is absent. Its value is passed through to the viewfinder
		// view.
		Boolean scaleBackgroundImage = mCameraConfig_.optBoolean("scaleBackgroundImage", true);
		
		Bitmap overlayBitmap = null;
		if (  base64Image != null && base64Image.trim().length() > 0 ) {
			
			if ( base64Image != null && base64Image.trim().startsWith("data:") ) {
				int idx = base64Image.indexOf(',');
				if ( idx > 0 ) {
					base64Image = base64Image.substring(idx+1);
				}
			}
			// Runs outside this method's try block, so a malformed string throws to the caller.
			byte[] image = Base64.decode(base64Image, Base64.DEFAULT);
			overlayBitmap = BitmapFactory.decodeByteArray(image , 0, image.length);
		}
		
		// the overlay image defines the view finder size
		if ( overlayBitmap != null ) {
			// The decoded image's own pixel size replaces the configured size; for example, a
			// 600x400 image gives a 600x400 viewfinder even if the config asks for 300x300.
			viewFinderWidth = overlayBitmap.getWidth();
			viewFinderHeight = overlayBitmap.getHeight();
		}
		
		// Without an overlay image, both configured dimensions must be above zero, or no
		// viewfinder is built.
		if (viewFinderWidth <= 0 || viewFinderHeight <= 0 ) {
			if ( overlayBitmap == null ) {
				mLogger_.debug("CameraActivity : addViewFinder() : end");
				return null;
			}
		}
		
		RelativeLayout layout = null;
        
		try {
			Size viewFinderSize = new Size(viewFinderWidth,viewFinderHeight);
			Size pictureSize = null;
			
			// pictureSize stays null unless a preferred output size was configured.
			if ( mPreferredWidth_ > 0 && mPreferredHeight_ > 0 ) {
				pictureSize = new Size(mPreferredWidth_, mPreferredHeight_);
			}
			layout = new RelativeLayout(getActivity());
			// The configured alpha is passed only when there is no overlay bitmap; otherwise -1 is
			// passed in its place.
			int alpha = ( overlayBitmap != null ) ? -1 : mBackgroundAlpha;
			ViewfinderView viewFinder = new ViewfinderView(getActivity(), mLogger_, pictureSize, viewFinderSize, mBackgroundColor, alpha, overlayBitmap, scaleBackgroundImage);
			mViewFinder_ = viewFinder;
			layout.addView(viewFinder);
			
			return layout;

		}
		catch ( Exception e ) {
			mLogger_.error("CameraActivity : addViewFinder() : exception " + e.toString());
		}
		mLogger_.debug("CameraActivity : addViewFinder() : end");
		return null;
	}
	
	/**
	 * Builds a centred shutter button layer. Unlike addShutterIcon, it always runs autofocus
	 * before capture whatever the focus mode, and with a timer it only disables the button without
	 * hiding it.
	 */
	private void addTimer(FrameLayout fl)
	{
		RelativeLayout layout = new RelativeLayout(getActivity());
		layout.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(layoutParams);

		shutterIcon = new ImageButton(getActivity());
		shutterIcon.setBackgroundDrawable(getBitmapDrawable( R.drawable.camerashutter));

		// apply the new icon when clicked 
		RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams1.setMargins(0, 0, 20, 0);
		shutterIcon.setLayoutParams(layoutParams1);
		shutterIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Application.getContext().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
						shutterIcon.setBackgroundDrawable(getBitmapDrawable(R.drawable.camerashutter_active));
						}
						catch (Exception e) {
							mLogger_.error("CameraActivity : onClick()#shutterIcon : setting background Icon : exception : %s", e.toString());
						}
						try {
							if ( mPreview_.mPreviewRunning_ ) {
								mLogger_.debug("CameraActivity : onClick()#shutterIcon : calling autoFocus...");
								mCamera_.autoFocus(CameraActivity.this);	
								mLogger_.debug("CameraActivity : onClick()#shutterIcon : calling autoFocus...done");
							}
							else {
								mLogger_.debug("CameraActivity : onClick()#shutterIcon : calling autoFocus canceled. Camera preview is not running.");
							}
						}
						catch (Exception e) {
							mLogger_.error("CameraActivity : onClick()#shutterIcon : calling autoFocus : exception : %s", e.toString());
							mLogger_.error(e);
						}
						catch (Throwable e) {
							mLogger_.error("CameraActivity : onClick()#shutterIcon : calling autoFocus : Throwable exception : %s", e.toString());
							mLogger_.error(e);
						}
				}});
			}
		});
		layout.addView(shutterIcon);
		// Disabled but still visible while a timer is set.
		if ( mTimer_ > 0 ) {
			shutterIcon.setEnabled(false);
		}
		fl.addView(layout);		
	}
	/**
	 * Decodes a drawable resource into a BitmapDrawable bound to the activity's resources, so it
	 * is drawn at the screen density.
	 */
	private BitmapDrawable getBitmapDrawable(int id)
	{
		Bitmap bitmap = android.graphics.BitmapFactory.decodeResource(getActivity().getResources(), id);
		return new BitmapDrawable(getActivity().getResources(),bitmap);
	}
	/**
	 * Looks an image up by name through the shared view helper, passing this class and the
	 * activity.
	 */
	private BitmapDrawable getBitmapDrawable(String imgName)
	{
		return ViewHelper.getBitmapDrawable( imgName, getClass(), getActivity(),true);
	}
	
	/**
	 * Adds right-aligned zoom buttons and stores them in mZoomControls_. surfaceChanged wires
	 * their listeners only when this field is set, so without this call no zoom setup takes place.
	 */
	private void addZoomControls(FrameLayout fl)
	{
		RelativeLayout layout = new RelativeLayout(getActivity());
		layout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(layoutParams);
		// Listeners are attached later in surfaceChanged, once the camera's zoom limits are known.
		mZoomControls_ = new ZoomControls(getActivity());
        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams1.setMargins(0, 0, 0, 10);
		mZoomControls_.setLayoutParams(layoutParams1);
		layout.addView(mZoomControls_);
		
		fl.addView(layout);
	}

	/**
	 * Adds a top-right close icon. Tapping it releases the camera, tells the provider, and
	 * finishes the activity.
	 */
	private void addExitButton(FrameLayout fl)
	{
		RelativeLayout layout = new RelativeLayout(getActivity());
		layout.setGravity(Gravity.TOP | Gravity.RIGHT);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(layoutParams);
		
		ImageButton exitIcon = new ImageButton(getActivity());
		exitIcon.setBackgroundDrawable(getBitmapDrawable( R.drawable.close));
		RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams1.setMargins(0, 0, 20, 0);
		exitIcon.setLayoutParams(layoutParams1);
		exitIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Nulling the field means surfaceDestroyed skips a second release; it still calls
				// previewClosed again.
				if (mCamera_ != null)
				{
					mLogger_.debug("camera relesed"); 
					mCamera_.release();
					mCamera_ = null;
					mCameraProvider_.previewClosed();
				}
				finish();
			}
		});
		layout.addView(exitIcon);
		
		fl.addView(layout);
	}	
    // The back button is disabled; the menu, camera and center keys start a capture.

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        mLogger_.debug("Key Pressed : %d", keycode);
        // Returning true consumes the key. If autoFocus throws, for example because mCamera_ is
        // still null, the error is logged and false lets the system handle the key.
        switch (keycode) {
            case KeyEvent.KEYCODE_MENU:
                try {
                    mCamera_.autoFocus(CameraActivity.this);
                    mLogger_.debug("Camera Button Clicked.");
                    return true;
                }
                catch (Exception ex) {
                	mLogger_.error(ex);
                }
                return false;
            // The Toast uses the application's activity as context. Returning true stops the
            // default back action from closing the screen.
            case KeyEvent.KEYCODE_BACK:
                try {
                	Toast.makeText(Application.getContext(), "back button is disabled !! Use close button to go back", Toast.LENGTH_LONG).show();
                	return true;
                }
                catch (Exception ex) {
                	mLogger_.error(ex);
                }
                return false;
            // Unlike the shutter button, these keys call autoFocus without checking the
            // preview-running flag. onAutoFocus then takes the picture.
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                try {
                    mCamera_.autoFocus(CameraActivity.this);
                    mLogger_.debug("Camera Button Clicked.");
                    return true;
                }
                catch (Exception ex) {
                	mLogger_.error(ex);
                }
                return false;
            default:
            	return false;
        }
    }   
    
	/**
	 * Only forwards to the superclass; the camera is released by the surface and pause paths, not
	 * here. onApplicationPause also routes here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}		

	/**
	 * SurfaceView whose holder callbacks own the camera lifecycle. The camera is opened when the
	 * surface is created, reconfigured and restarted on each size or rotation change, and released
	 * when the surface is destroyed.
	 */
	class Preview extends SurfaceView implements SurfaceHolder.Callback {
		private SurfaceHolder mHolderReference_;
		/**
		 * Last landscape and portrait rotations seen by the orientation listener. Both start at 0,
		 * which is the value of ROTATION_0.
		 */
		protected int mLastRotationLandscape_ = 0;
		protected int mLastRotationPortrait_ = 0;

		/**
		 * True only between startPreview and the next stop or capture. The outer activity reads
		 * and clears it directly.
		 */
		private boolean mPreviewRunning_;        
	    private android.view.OrientationEventListener mOrientationEventListener_;
		
		Preview(Context context) {
			super(context);

			SurfaceHolder surfaceHolder = getHolder();
			surfaceHolder.addCallback(this);
			// SURFACE_TYPE_PUSH_BUFFERS is the type legacy camera previews need on old platform
			// versions; newer versions set it automatically and ignore this call.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		/**
		 * Opens and configures the camera but does not start the preview; surfaceChanged does
		 * that. The steps run in a fixed order: open, orientation listener, parameters, preview
		 * display, timer. An exception at any step skips the rest.
		 */
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			mLogger_.error("CameraActivity : surfaceCreated() : Begin");
			try {
				CuemeCamera camera = null;
				// -1 asks the helper for its default camera; any other value asks for that camera
				// id.
				if ( mCameraId_ == -1) {
					camera = CameraUtils.getCamera(mLogger_);
				}
				else {
					camera = CameraUtils.getCamera(mCameraId_,mLogger_);
				}
				// If no camera opens, mCamera_ stays null. The updateCameraConfig and
				// setPreviewDisplay calls below then throw, and the catch logs the error, so the
				// timer is never scheduled.
				if (camera != null) {
					mCamera_ = camera.getCamera();
					// Overwrites the requested id with the one actually opened. onPictureTaken
					// relies on this for the CameraInfo lookup.
					mCameraId_ = camera.getCameraId();
				}
				
				// Kept so the orientation listener can re-run surfaceChanged with the same holder.
				mHolderReference_ = holder;
				
				// 1. setup screen orientation change listener 
		        mOrientationEventListener_ = new OrientationEventListener(getBaseContext(), SensorManager.SENSOR_DELAY_NORMAL) {
		            @Override
		            public void onOrientationChanged(int orientation) {
		            	
		            	Display display = CameraUtils.getDisplayService();
		                int rotation = display.getRotation();
		                Point viewSize = CameraUtils.getSize(display);
		                
		                // The listener only re-runs surfaceChanged when the rotation changes
		                // within the same class, for example 90 to 270. Both last-rotation fields
		                // start at 0, so a first reading of ROTATION_0 does not trigger, but a
		                // first landscape reading does. The format value is only logged.
		                if( (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && rotation != mLastRotationLandscape_ ) {
		                	mPreview_.surfaceChanged(mHolderReference_, PixelFormat.RGB_565, viewSize.x, viewSize.y);
		                	mLastRotationLandscape_ = rotation;
		                }
		                if( (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && rotation != mLastRotationPortrait_ ) {
		                	mPreview_.surfaceChanged(mHolderReference_, PixelFormat.RGB_565, viewSize.x, viewSize.y);
		                	mLastRotationPortrait_ = rotation;
		                }
		            }
		        };
		        // Disabled first thing in surfaceDestroyed, so rotation events stop before the
		        // camera is released.
		        mOrientationEventListener_.enable();

				
				
				// 2. configure Camera based on the parameters passed by the user
				boolean isContinuousPictureMode = false;
				// Matched ignoring case after trimming. The flag and JPEG format are handed to the
				// configuration helper along with size and flash.
				isContinuousPictureMode = ( mFocusType != null && mFocusType.trim().equalsIgnoreCase("continuous-picture") ) ? true: false;
				mLogger_.error("CameraActivity : surfaceCreated() : isContinuousPictureMode=" + isContinuousPictureMode);
				CameraUtils.updateCameraConfig(mCamera_, mPictureSize_, mFlashMode_, android.graphics.ImageFormat.JPEG, mLogger_, mKeepRequestedResolution_, isContinuousPictureMode);
				
				// 3. setup PreviewDisplay
				mCamera_.setPreviewDisplay(holder);
				
				// 4. Setup Timer if any - capture-time
				scheduleTimerIfAny();
			} catch (Exception exception) {
				mLogger_.error("CameraActivity : surfaceCreated() : exception : %s", exception.toString());
				mLogger_.error(exception);
			}
			mLogger_.error("CameraActivity : surfaceCreated() : end");
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			mLogger_.error("CameraActivity : surfaceDestroyed() : Begin");
			try {
				// The listener is disabled before the release so it cannot call surfaceChanged on
				// a released camera.
				mOrientationEventListener_.disable();
				if (mCamera_ != null) {
					mCamera_.stopPreview();
					mPreviewRunning_ = false;
					mCamera_.release();
				}
				// Also when onPause or a button released the camera first, or none opened: the
				// capture waits for this.
				mCameraProvider_.previewClosed();
			}
			catch (Exception e) {
				mLogger_.error("CameraActivity : surfaceDestroyed() : exception : %s", e.toString());
				mLogger_.error(e);
			}
			catch (Throwable e) {
				mLogger_.error("CameraActivity : surfaceDestroyed() : throwable exception : %s", e.toString());
				mLogger_.error(e);
			}
			finally {
				// Runs even when stopPreview or release throws, so later code never sees a
				// released camera object.
				mCamera_ = null;
			}
			mLogger_.error("CameraActivity : surfaceDestroyed() : End");
		}

		/**
		 * Restarts the preview after every surface change and every rotation the listener reports.
		 * It stops the preview, sets the display rotation, wires the zoom controls and starts the
		 * preview again, leaving mPreviewRunning_ true only if every step succeeds.
		 */
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			mLogger_.error("CameraActivity : surfaceChanged() : Begin");
			try {
				// Stored before any camera call, so onPictureTaken sees the latest size even if
				// the rest of this method fails.
				mHeight_ = h;
				mWidth_ = w;
				
				mLogger_.debug("SurfaceChanged : format : %d, width : %d, height : %d", format, w, h);
				
				/* first stop preview before reconfiguring the camera */
					try {
						// Has its own try so a failed stop, for example when the preview never
						// started, does not prevent the restart below.
						if (mCamera_ != null) {
							mCamera_.stopPreview();
							mPreviewRunning_ = false;
						}
					}
					catch (Exception e) {
						mLogger_.error("CameraActivity : surfaceChanged() : stopPreview exception : %s", e.toString());
						mLogger_.error(e);
					}
				/* end : first stop preview */
					

				
				Display display = CameraUtils.getDisplayService();	    
				Point outSize = new Point();
				display.getSize(outSize);

				mLogger_.debug("display : size : %s, orientation : %d", outSize.toString(), display.getRotation());

				// A return value of -1 from the helper leaves the current display orientation
				// unchanged.
				int rotationAngle = CameraUtils.getRotateAngle(mWidth_, mHeight_, display.getRotation());
				if( rotationAngle != -1 )
					mCamera_.setDisplayOrientation( rotationAngle );
				// The same Parameters object is kept by both zoom listeners below; each click
				// changes its zoom value and pushes the whole object back.
				Camera.Parameters params = mCamera_.getParameters();
				// setup zoom parameters
				if ( params.isZoomSupported() && mZoomControls_ != null ) {
					// Listeners are replaced on every surface change, but mCurrentZoomLevel_ keeps
					// its value across them.
					mMaxZoomLevel_ = params.getMaxZoom();
					boolean val = params.isSmoothZoomSupported();
					mLogger_.debug("smooth zoom supported : %b, Max zoom value : %d", val, mMaxZoomLevel_);
					mZoomControls_.setIsZoomInEnabled(true);
					mZoomControls_.setIsZoomOutEnabled(true);
					mZoomControls_.setOnZoomInClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// Bounded by the maximum; for example, with a maximum of 30 a
								// click at level 30 does nothing but log. Smooth zoom animates to
								// the new level; otherwise the level is set at once through
								// setParameters.
								if ( mCurrentZoomLevel_ < mMaxZoomLevel_ ) {
									mCurrentZoomLevel_++;
									if ( params.isSmoothZoomSupported() )
										mCamera_.startSmoothZoom(mCurrentZoomLevel_);
									else {
										params.setZoom(mCurrentZoomLevel_);
										mCamera_.setParameters(params);
									}
								}
								mLogger_.debug("Current zoom level : %d", mCurrentZoomLevel_);
							}
							catch (Exception e) {
								mLogger_.error(e);
							}
						}
					});
					mZoomControls_.setOnZoomOutClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// Bounded below by 0, so zooming out at level 0 only logs.
								if ( mCurrentZoomLevel_ > 0 ) {
									mCurrentZoomLevel_--;
									if ( params.isSmoothZoomSupported() )
										mCamera_.startSmoothZoom(mCurrentZoomLevel_);
									else {
										params.setZoom(mCurrentZoomLevel_);
										mCamera_.setParameters(params);
									}
								}
								mLogger_.debug("Current zoom level : %d", mCurrentZoomLevel_);
							}
							catch (Exception e) {
								mLogger_.error(e);
							}
							
						}
					});
				}
				else if ( mZoomControls_ != null ) {
					// Hidden only when the controls exist but the camera reports no zoom support.
					mZoomControls_.setVisibility(View.GONE);
				}

				// Setting the flag to true here is what lets the shutter button, timer and
				// listener-driven captures proceed.
				mCamera_.startPreview();
				mPreviewRunning_ = true;
			}
			catch(Exception e) {
				mLogger_.error("CameraActivity : surfaceChanged() : Exception : %s", e.toString());
				mLogger_.error(e);
			}
			catch(Throwable e) {
				mLogger_.error("CameraActivity : surfaceChanged() : Throwable Exception : %s", e.toString());
				mLogger_.error(e);
			}
			mLogger_.error("CameraActivity : surfaceChanged() : End");
		}
	}
	/**
	 * Starts a background thread that sleeps mTimer_ milliseconds, then performs a capture on the
	 * UI thread through autofocus, whatever the focus mode. It is called from surfaceCreated, so
	 * each new surface schedules another run.
	 */
	void scheduleTimerIfAny()
	{
		// Zero or negative values, including the -1 default, mean no timer.
		if ( mTimer_ > 0 ) {
			new Thread(new Runnable(){
				@Override 
				public void run(){
					try {
					// An interrupted sleep is swallowed, and the capture then runs early.
					Thread.sleep(mTimer_);
					} catch (Exception e) {}
					// Camera and view calls must not run on this sleeping worker thread, so they
					// are posted to the UI thread.
					Application.getContext().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
							shutterIcon.setBackgroundDrawable(getBitmapDrawable(R.drawable.camerashutter_active));
							}
							catch (Exception e) {
								mLogger_.error("CameraActivity : onClick()#shutterIcon : setting background Icon : exception : %s", e.toString());
							}
							try {
								if ( mPreview_.mPreviewRunning_ ) {
									mLogger_.debug("CameraActivity : onClick()#shutterIcon : calling autoFocus...");
									mCamera_.autoFocus(CameraActivity.this);	
									mLogger_.debug("CameraActivity : onClick()#shutterIcon : calling autoFocus...done");
								}
								else {
									mLogger_.debug("CameraActivity : onClick()#shutterIcon : calling autoFocus canceled. Camera preview is not running.");
								}
							}
							catch (Exception e) {
								mLogger_.error("CameraActivity : onClick()#shutterIcon : calling autoFocus : exception : %s", e.toString());
								mLogger_.error(e);
							}
							catch (Throwable e) {
								mLogger_.error("CameraActivity : onClick()#shutterIcon : calling autoFocus : Throwable exception : %s", e.toString());
								mLogger_.error(e);
							}


					}});
			}}).start();
		}
	}

	/**
	 * Takes the picture whether or not focusing succeeded, using the camera passed in rather than
	 * the field.
	 */
	@Override
	public void onAutoFocus(boolean isSuccessfullyFocused, Camera camera) {
		mLogger_.debug("onAutoFocus() : Begin : Calling Take Picture...");
		Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
			@Override
			public void onShutter() {
				mLogger_.debug("shutterCallback : onShutter() : callback arrived.");
			}
		};
		// Cleared before the capture so the shutter, timer and listener paths refuse a second
		// capture while this one is in flight.
		mPreview_.mPreviewRunning_ = false;
		camera.takePicture(shutterCallback, null, this);
	}

	/**
	 * Turns the camera's JPEG into the delivered image. It works out a rotation from the display
	 * rotation and camera facing, decodes and rotates the image, optionally crops it to the
	 * viewfinder frame or scales it, re-encodes it, and passes the bytes to the provider. The
	 * activity always finishes afterwards.
	 */
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		try {
			mLogger_.debug("CameraActivity : onPictureTaken() : Begin");
			int rotationAngle = -1; 
			
			Display display = CameraUtils.getDisplayService();	    
			int rotation = display.getRotation();
			
			CameraInfo info = null;
			// CameraInfo is only looked up when a camera id is known.
			if ( mCameraId_ != -1 ) {
				info = new CameraInfo();
				Camera.getCameraInfo(mCameraId_, info);
			}
			mLogger_.debug("onPictureTaken: picture captured...");
			Matrix matrix = new Matrix();
			
			mLogger_.debug("onPictureTaken:: rotation: %d", rotation);
	        int degrees = 0;
			
			/* rotation of the picture based on the display rotation and the camera facing */
			try {
	            // Maps the display's rotation constant (0 to 3) to degrees.
	            switch (rotation) {
	                case android.view.Surface.ROTATION_0: degrees = 0; break;
	                case android.view.Surface.ROTATION_90: degrees = 90;break;
	                case android.view.Surface.ROTATION_180: degrees = 180;break;
	                case android.view.Surface.ROTATION_270: degrees = 270;break;
	            }
	            mLogger_.debug("onPictureTaken: camearInfo : id=" + info.facing + " orientation=" + info.orientation + " degrees=" + degrees);
		        // The catch below covers this block, so any failure here leaves rotation holding
		        // the raw display rotation constant, which is then used as the angle.
		        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {

		        	mLogger_.debug("onPictureTaken: front-camera : calculating rotation...");
	            	// Worked example: with sensor orientation 270 and display degrees 90,
	            	// (270+90)%360 gives 0, the mirror compensation gives 0, and dividing by 90
	            	// passes rotation index 0 to the helper with the stored surface size.
	            	int result = (info.orientation + degrees) % 360;
	            	result = (360 - result) % 360;  // compensate the mirror
		        	result = result / 90;
		        	rotationAngle = CameraUtils.getRotateAngle(mWidth_, mHeight_, result);
		        	mLogger_.debug("onPictureTaken: front-camera : calculating rotation...rotation=" + rotationAngle);
		        }
		        else { // back-facing
		        	// Worked example: with sensor orientation 90 in portrait (degrees 0) the image
		        	// turns 90 degrees; in landscape at 90 degrees, (90-90+360)%360 gives 0.
		        	int result = (info.orientation - degrees + 360) % 360;
		        	rotationAngle = result;
		        	mLogger_.debug("onPictureTaken: back-camera : calculating rotation...rotation=" + rotationAngle);
		        }
		        rotation = rotationAngle;
				mLogger_.debug("onPictureTaken: After checking camera facing rotation: %d", rotation);
			}
			catch (Throwable e) {
				mLogger_.error(e);
			}
			// Whatever the block above produced, including the raw display value on failure,
			// becomes the angle used below.
			rotationAngle = rotation;
			
			Bitmap rotatedBitMap = null;
			// An angle of -1 skips decoding altogether, and the camera's original bytes are
			// delivered unchanged.
			if( rotationAngle != -1 ) {
				matrix.postRotate(rotationAngle);
				Bitmap bitmap = BitmapFactory.decodeByteArray(data , 0, data.length);
				int h = bitmap.getHeight();
				int w = bitmap.getWidth();
				mLogger_.debug("CameraActivity : onPictureTaken() : Image width = %d, height = %d, ",w,h);
				// Builds a new bitmap rotated by the matrix, with filtering on. For 90 or 270
				// degrees, width and height swap.
				rotatedBitMap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix,true);
				
				// implement the crop-to-size and scale to final image-size here
				if (rotatedBitMap != null && mCropToSize_ && mViewFinderWidth_ > 0 && mViewFinderHeight_ > 0) {
					mLogger_.debug("CameraActivity : onPictureTaken() : croppping imge...");
					Size pictureSize = new Size(rotatedBitMap.getWidth(), rotatedBitMap.getHeight());
					Rect frame = mViewFinder_.getFrameRect();
					mLogger_.trace("CameraActivity : onPictureTaken() : viewFinder frame(%d, %d, %d, %d)",frame.left, frame.top, frame.right, frame.bottom);
					
					// Maps the on-screen frame into the rotated picture's pixel space. The whole
					// picture comes back when the mapped frame does not fit.
					Rect rect = getCropFrame(  pictureSize, frame);
					mLogger_.trace("CameraActivity : onPictureTaken() : scaled viewFinder frame(%d, %d, %d, %d)",rect.left, rect.top, rect.right, rect.bottom);
					mLogger_.trace("CameraActivity : onPictureTaken() : before cropping bitamp.size=(%dx%d)",rotatedBitMap.getWidth(), rotatedBitMap.getHeight());
					rotatedBitMap = Bitmap.createBitmap( rotatedBitMap, rect.left, rect.top, rect.width(), rect.height());
					mLogger_.trace("CameraActivity : onPictureTaken() : after cropping bitamp.size=(%dx%d)",rotatedBitMap.getWidth(), rotatedBitMap.getHeight());
					
					if ( mPreferredWidth_ > 0 && mPreferredHeight_ > 0 ) {
						// Only logged; scaling below runs the same whether the image grows or
						// shrinks.
						boolean isScaleUp = (mPreferredWidth_ < rotatedBitMap.getWidth()) ? true : false;
						mLogger_.trace("CameraActivity : onPictureTaken() : scaling bitmap to (%dx%d) : isScaleUp=%b ...",mPreferredWidth_, mPreferredHeight_, isScaleUp);
						// Scales to exactly the preferred width and height with filtering off, so
						// the aspect ratio changes if it differs from the crop's.
						rotatedBitMap = Bitmap.createScaledBitmap(rotatedBitMap, mPreferredWidth_, mPreferredHeight_, false);
						mLogger_.trace("CameraActivity : onPictureTaken() : scaling bitmap to (%dx%d) : isScaleUp=%b ...done",rotatedBitMap.getWidth(), rotatedBitMap.getHeight(), isScaleUp);
					}					
					mLogger_.debug("CameraActivity : onPictureTaken() : croppping imge...done");
				}
				else if (rotatedBitMap != null && mPreferredWidth_ > 0 && mPreferredHeight_ > 0) {
					mLogger_.debug("CameraActivity : onPictureTaken() :  scaling image to preferedSize=(%dx%d)...",mPreferredWidth_, mPreferredHeight_);
					rotatedBitMap = Bitmap.createScaledBitmap(rotatedBitMap, mPreferredWidth_, mPreferredHeight_, false);
					mLogger_.debug("CameraActivity : onPictureTaken() :  scaling image to preferedSize=(%dx%d)...done",mPreferredWidth_, mPreferredHeight_);
				}
				
			}
			// Re-encodes as JPEG at quality 100. Skipped when no bitmap was produced, so the
			// original bytes pass through.
			if ( rotatedBitMap != null ) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				rotatedBitMap.compress(CompressFormat.JPEG, 100, stream);
				data = stream.toByteArray();
				mLogger_.debug("CameraActivity : onPictureTaken() : final image.size = %d ", data.length);
			}
			
			// Reached only if nothing above threw. On an exception the provider receives no image,
			// but the finally block still closes the screen.
			mCameraProvider_.capturedImage( data);
			
		}
		catch(Exception e) {
			mLogger_.error("CameraActivity : onPictureTaken() : exception : %s", e.toString());
			mLogger_.error(e);
		}
		finally {
			// finish runs on success and on failure alike, so each capture ends the screen.
			mLogger_.error("onPictureTaken: picture captured : closing activity...");
			finish();
			mLogger_.error("onPictureTaken: picture captured : closing activity...done");
		}
		
		mLogger_.debug("CameraActivity : onPictureTaken() : End");
	}
	/**
	 * Maps a viewfinder rectangle given in screen pixels into picture pixels. Each axis is scaled
	 * by the ratio of picture size to screen size, and the whole picture is returned when the
	 * result is empty or reaches the picture's edge.
	 */
	private Rect getCropFrame( Size capturedPictureSize, Rect viewFinderOnScreen) {
		mLogger_.debug("CameraActivity : getCropFrame() : begin");
		float density = getActivity().getResources().getDisplayMetrics().density;
				
        WindowManager manager = (WindowManager) getActivity().getSystemService(Activity.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        
		int pictureWidth = capturedPictureSize.getWidth();
		int pictureHeight = capturedPictureSize.getHeight();
		
		int dw, dh;
		
        DisplayMetrics dm = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        dw = dm.widthPixels;   /* actual screen width */
        dh =  dm.heightPixels; /* actual screen height */
        // Worked example: picture 3000x4000 on a 1080x1920 screen gives xfactor 2.778 and yfactor
        // 2.083. A frame at left 140, top 560, size 800x800 maps to left 389, width 2222, top
        // 1167, height 1667.
        float xfactor = (float)pictureWidth/(float)dw;
        float yfactor = (float)pictureHeight/(float)dh;

        mLogger_.debug("CameraActivity : getCropFrame() : picture=(%dx%d)  screen=(%dx%d) xfactor=%f yfactor=%f",pictureWidth, pictureHeight, dw, dh, xfactor, yfactor);

        // Math.round makes each edge the nearest whole pixel. Left and width are scaled on their
        // own, not as the right edge.
        int left = Math.round(viewFinderOnScreen.left * xfactor);
        int width = Math.round(viewFinderOnScreen.width() * xfactor);
        int top = Math.round(viewFinderOnScreen.top * yfactor);
        int height  = Math.round(viewFinderOnScreen.height() * yfactor);

        mLogger_.trace("CameraManager : getCropFrame() : rect(%d, %d, %d, %d)", left, top, width, height);
        
        // fall back to the whole picture when the scaled frame is empty or does not fit
        Rect finalRect;
        // The comparison uses >=, so a frame ending exactly on the picture's last column or row
        // also falls back to the whole picture. In the example above, 389+2222=2611 is below 3000
        // and 1167+1667=2834 is below 4000, so the crop is kept.
        if ( width == 0 || height == 0 || (left + width) >= pictureWidth || (top + height) >= pictureHeight )
        	finalRect = new Rect(0, 0, pictureWidth, pictureHeight);
        else
        	finalRect = new Rect(left, top, left + width, top + height);
        
        mLogger_.trace("CameraManager : getCropFrame() : rect(%d, %d, %d, %d)", finalRect.left, finalRect.top, finalRect.width(), finalRect.height());
        
        return finalRect;

		
	}
	/**
	 * Builds a crop rectangle centred in the picture from a viewfinder size in screen units. Each
	 * dimension is divided by the picture-to-screen ratio, converted with the screen density, and
	 * rounded.
	 */
	private Rect getCropRectangle( Size capturedPictureSize, Size originalViewFinder) {
		
		mLogger_.debug("CameraActivity : getCropRectangle() : begin");
		float density = getActivity().getResources().getDisplayMetrics().density;
				
        WindowManager manager = (WindowManager) getActivity().getSystemService(Activity.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        // Find the display size
   	 	Point screenResolution = new Point(display.getWidth(), display.getHeight());
		
		double cameraWidth = capturedPictureSize.getWidth();
		double cameraHeight = capturedPictureSize.getHeight();
					
		int width = originalViewFinder.getWidth();  // value from setup
		int height = originalViewFinder.getHeight(); // value from setup
		
		// convert the view finder size from screen scale to picture scale
		double xfactor = (cameraWidth/screenResolution.x);
		// Worked example: picture width 3000 on a 1500-pixel-wide screen gives xfactor 2.0. A
		// width of 400 becomes 200, density 2.0 turns that into 400, and the left edge is
		// (3000-400)/2 = 1300.
		double xValue = (width/xfactor);
		xValue = scale((int)xValue,density);
		
		width = (int) rounddouble(xValue, 2);
		
		double yfactor = (cameraHeight/screenResolution.y);
		double yValue = (height/yfactor); 
		yValue = scale((int)yValue,density);
		height = (int) rounddouble(yValue, 2);

		// center the crop rectangle within the picture
		int left = (int)(cameraWidth - width)/2;
		int top = (int)(cameraHeight - height)/2;
		
		// The rectangle has the same size as the computed width and height, and its offsets are
		// truncated toward zero.
		Rect rect = new Rect(left,top,left+width,top+height);
		
        mLogger_.trace("CameraManager : getCropRectangle() : rect(%d, %d, %d, %d)",rect.left, rect.top, rect.width(), rect.height());
		return rect;
	}

	/**
	 * The multiplier is 10 to the power 0, which is 1, so this rounds to the nearest whole number;
	 * for example, 215.6 gives 216.0.
	 */
	private double rounddouble(double Rval, int Rpl) {
	      double p = Math.pow(10,0);
	      Rval = Rval * p;
	      double tmp = Math.round(Rval);
	      return tmp/p;
	}
	
	/**
	 * Returning true lets the options menu be shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}
	/**
	 * Releases the camera on pause and tells the provider through cameraReleased, which is a
	 * different notice from the previewClosed sent by the close buttons.
	 */
	@Override
	protected void onPause() {
		mLogger_.debug("CameraActivity onPause called.");
        // release the camera only while the screen is on
        if( CameraUtils.isScreenOn() ) {
            mLogger_.debug("is screen on");
        // With the field nulled, the later surfaceDestroyed skips its own release but still calls
        // previewClosed.
        if (mCamera_ != null) {
            mLogger_.debug("camera released");
            mCamera_.release();
            mCamera_ = null;
            mCameraProvider_.cameraReleased();
        }
        }
		super.onPause();
	}
	/**
	 * Forwards to onDestroy, which here only calls the superclass.
	 */
	@Override
	public void onApplicationPause() {
		onDestroy();
	}
	@Override
	public void onApplicationResume() {
	}
	
	/**
	 * Reads toolbar colours and alpha into the shared fields. A missing config or an unparseable
	 * colour leaves the earlier default in place, because Color.parseColor throws
	 * IllegalArgumentException on a bad string and the exception is ignored.
	 */
	private void initializeColors( JSONObject toolbarConfig )
	{
		if ( toolbarConfig == null )
			toolbarConfig = new JSONObject();

		// Accepts any form Color.parseColor knows, such as "#80ff0000" with an alpha byte, or a
		// colour name such as "red".
		String colorStr = toolbarConfig.optString("backgroundColor", null);
		if ( colorStr != null ) {
			try {
				mBackgroundColor = Color.parseColor(colorStr);
			}
			catch (Exception e) {}
		}

		// Fallback chain for the foreground colour: controlsColor first, then foregroundColor,
		// then color.
		colorStr = toolbarConfig.optString("controlsColor", null);
		if ( colorStr == null )
			colorStr = toolbarConfig.optString("foregroundColor", null);
		if ( colorStr == null )
			colorStr = toolbarConfig.optString("color", null);
		if ( colorStr != null ) {
			try {
				mForegroundColor = Color.parseColor(colorStr);
			}
			catch (Exception e) {}
		}
		

		
		// Any value of 0 or above replaces the default of 120, including 0 itself.
		int alpha = toolbarConfig.optInt("alpha", -1);
		if ( alpha >= 0 )
			mBackgroundAlpha = alpha;

	}
	/**
	 * Builds the toolbar tree: an outer root holding an inner padded bar with a close control, an
	 * info button and a title. Their positions depend on each other's ids, so the ids set here
	 * must stay distinct. The method also stores the title view and text close button in fields.
	 */
	private ViewGroup createToolbarView(int defaultForegroundColor, int defaultBackgroundColor, int defaultAlpha, boolean useTransparentBackground) throws Exception {
		
		mLogger_.debug("CuemeWebview : createToolbarView() : begin");
		
		Activity activity = getActivity();
		JSONObject toolbarConfig_ = this.mToolbarConfig_;
		if ( toolbarConfig_ == null )
			toolbarConfig_ = new JSONObject();

		JSONObject titleConfig_ = toolbarConfig_.optJSONObject("title");
		if ( titleConfig_ == null )
			titleConfig_ = new JSONObject();

		JSONObject closeButtonConfig_ = toolbarConfig_.optJSONObject("closeButton");
		if ( closeButtonConfig_ == null )
			closeButtonConfig_ = new JSONObject();

		JSONObject infoButtonConfig_ = toolbarConfig_.optJSONObject("infoButton");
		if ( infoButtonConfig_ == null )
			infoButtonConfig_ = new JSONObject();
			
		// Padding values are strings read by getSizeInPixels and then scaled by density; for
		// example, the default "16" at density 3.0 becomes 48 px.
		String toolbarPaddingLeft = toolbarConfig_.optString("padding-left","16");
		String toolbarPaddingTop = toolbarConfig_.optString("padding-top","16");
		String toolbarPaddingRight = toolbarConfig_.optString("padding-right","16");
		String toolbarPaddingBottom = toolbarConfig_.optString("padding-bottom","16");

		String controlsColorStr = toolbarConfig_.optString("controlsColor",null);
		String controlsBackgroundColorStr = toolbarConfig_.optString("backgroundColor",null);
		
		String titleText = titleConfig_.optString("text","PICTURE");
		String titleColor = titleConfig_.optString("textColor",null);
		// The title's background falls back to the toolbar's backgroundColor, and a valid title
		// colour below overrides the whole toolbar background.
		String titleBackgroundColor = titleConfig_.optString("backgroundColor", controlsBackgroundColorStr);
		String titleAlign = titleConfig_.optString("align", "center");
		
		this.mToolbarTitleMaxLength = titleConfig_.optInt("maxLength",-1);
		

		// The title text defaults to "PICTURE", so it is never null here.
		this.useHostAsToolbarTitle_ = (titleText != null && titleText.trim().equalsIgnoreCase("$HOST")) ? true : false;
		boolean useHostAsTitle = useHostAsToolbarTitle_;
		
		String titleFontWeight = titleConfig_.optString("font-weight", "normal");
		String titleFontSize = titleConfig_.optString("font-size", null);

		
		String closeButtonText = closeButtonConfig_.optString("text",null);
		String closeButtonTextColor = closeButtonConfig_.optString("textColor", controlsColorStr);
		boolean visible = closeButtonConfig_.optBoolean("visible",true);
		boolean showCloseButtonIcon = closeButtonConfig_.optBoolean("showIcon", false);
		String closeButtonAlign = closeButtonConfig_.optString("align","left");
		String closeButtonFontWeight = closeButtonConfig_.optString("font-weight", "normal");
		String closeButtonFontSize = closeButtonConfig_.optString("font-size", null);
		
		// With no close text the icon is forced on. With text set and showIcon false, the close
		// control is a text button.
		if ( closeButtonText == null || closeButtonText.trim().equals("") )
			showCloseButtonIcon = true;
		
		TextView _titleTextView = null;

		// set default controls foreground color 
		int foregroundColor = defaultForegroundColor;
		int backgroundColor = defaultBackgroundColor;
		

		// Colour precedence from lowest to highest: the defaults passed in, then controlsColor and
		// backgroundColor, then the title's own colours.
		if ( controlsColorStr != null ) {
			try {
				foregroundColor = Color.parseColor(controlsColorStr);
			}
			catch (Exception e) {}
		}
		if ( controlsBackgroundColorStr != null ) {
			try {
				backgroundColor = Color.parseColor(controlsBackgroundColorStr);
			}
			catch (Exception e) {}
		}
		
		if ( titleBackgroundColor != null && !titleBackgroundColor.trim().equals("") ) {
			try {
				backgroundColor = Color.parseColor(titleBackgroundColor);
			}
			catch (Exception e) {}
		}
		
		int titleTextColor = foregroundColor;
		if ( titleColor != null && !titleColor.trim().equals("") ) {
			try {
				titleTextColor = Color.parseColor(titleColor);
				
			}
			catch (Exception e) {}
		}

		// When no close text colour is given, -1 is used as the colour int, which is 0xFFFFFFFF,
		// opaque white. The close text colour itself defaults to controlsColor.
		int closeButtonColor = -1;
		if ( closeButtonTextColor != null && !closeButtonTextColor.trim().equals("") ) {
			try {
				closeButtonColor = Color.parseColor(closeButtonTextColor);
			}
			catch (Exception e) {}
		}

		final float scaleValue = getActivity().getResources().getDisplayMetrics().density;
		
		// The root gets a fixed id, so onCreate can place the viewfinder BELOW it.
		RelativeLayout _toolbarView = new RelativeLayout(activity);
		_toolbarView.setId(toolbarRoot_id);
		RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rParams.setMargins( scale(0, scaleValue), scale(0, scaleValue), scale(0, scaleValue), scale(0, scaleValue));
		_toolbarView.setPadding(scale(0, scaleValue), scale(0, scaleValue), scale(0, scaleValue), scale(0, scaleValue));
		_toolbarView.setLayoutParams(rParams);
		
		// Transparent when a viewfinder size is configured; otherwise the resolved background
		// colour.
		if (useTransparentBackground)
			_toolbarView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		else
			_toolbarView.setBackgroundColor(backgroundColor);
			
		// Inner bar holding the controls. Their RelativeLayout rules refer to each other's ids
		// inside it.
		RelativeLayout toolbar = new RelativeLayout(activity);
		toolbar.setId(toolbar_id);
		toolbar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		
		_toolbarView.addView(toolbar);
		
		int paddingLeft = getSizeInPixels(toolbarPaddingLeft,  0);
		int paddingTop = getSizeInPixels(toolbarPaddingTop, 0);
		int paddingRight = getSizeInPixels(toolbarPaddingRight, 0);
		int paddingBottom = getSizeInPixels(toolbarPaddingBottom, 0);
		
		// The padding was parsed as a plain number and is treated as dp by scaling it here.
		toolbar.setPadding(scale(paddingLeft, scaleValue), scale(paddingTop, scaleValue), scale(paddingRight, scaleValue), scale(paddingBottom, scaleValue));
		
		// The icon and the text close button close the screen alike.
		OnClickListener closeListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mLogger_.debug("CameraAcivity : onClick() : clicked close button.");
				// Releasing and nulling here means surfaceDestroyed later skips the release; it
				// tells previewClosed again, also when no camera opened.
				if (mCamera_ != null)
				{
					mLogger_.debug("camera relesed"); 
					mCamera_.release();
					mCamera_ = null;
					mCameraProvider_.previewClosed();
				}
				finish();
				
			}
		};

		// create image button as close button 
		if ( showCloseButtonIcon ) 
		{
			ImageButton _closeImageView = new ImageButton(activity);
			// INVISIBLE, not GONE, keeps the close control's space, so the title and info button
			// placed relative to it keep their positions.
			if (!visible)
				_closeImageView.setVisibility(View.INVISIBLE);
			toolbar.addView(_closeImageView);
			
			_closeImageView.setId(toolbar_close_id);
			
			Bitmap bitmap = android.graphics.BitmapFactory
					.decodeResource(activity.getResources(), R.drawable.camera_arrow_back_white_24);  
				
			Drawable cancelBitmap = new BitmapDrawable(activity.getResources(), bitmap);
			_closeImageView.setImageDrawable(cancelBitmap);
    		_closeImageView.setPadding(0, 0, 0, 0);
    		_closeImageView.setBackground(null);
    		
			RelativeLayout.LayoutParams rParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The height is fixed at 24 dp to match the icon; the width wraps the image.
			rParams1.height = scale(24,scaleValue);
			
			if ( closeButtonAlign.equalsIgnoreCase("right") ) {
		        rParams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		        rParams1.setMargins(scale(16, scaleValue), scale(0, scaleValue), scale(10, scaleValue), scale(0, scaleValue));
			}
			else { // left = default
	        	rParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        	rParams1.setMargins(scale(10, scaleValue), scale(0, scaleValue), scale(16, scaleValue), scale(0, scaleValue));
			}
			rParams1.addRule(RelativeLayout.CENTER_VERTICAL);
			_closeImageView.setLayoutParams(rParams1);
			
			_closeImageView.setOnClickListener(closeListener);
		}
		else
		{
			Button _closeButton = new Button(activity);
			mToolbarCloseButton_ = _closeButton;
			if (!visible)
				_closeButton.setVisibility(View.INVISIBLE);
			toolbar.addView(_closeButton);
			_closeButton.setId(toolbar_close_id);
			_closeButton.setText(closeButtonText);
			_closeButton.setTextColor(closeButtonColor);
			_closeButton.setBackground(null);
			if (closeButtonFontWeight.trim().equalsIgnoreCase("bold"))
				_closeButton.setTypeface(null, Typeface.BOLD);
			if ( closeButtonFontSize != null && closeButtonFontSize.trim().length() > 0 )
				_closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, getSizeInPixels(closeButtonFontSize, 18));
			RelativeLayout.LayoutParams rParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			rParams1.addRule(closeButtonAlign.equalsIgnoreCase("right") ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);
			rParams1.addRule(RelativeLayout.CENTER_VERTICAL);
			_closeButton.setLayoutParams(rParams1);
			
			_closeButton.setOnClickListener(closeListener);
		}
		
		// Always true here, because a missing infoButton config was replaced by an empty object
		// above. The info button is therefore always built, and "hidden" only makes it invisible.
		if ( infoButtonConfig_ != null ) 
		{
			ImageButton _infoImageView = new ImageButton(activity);
			toolbar.addView(_infoImageView);
			
			_infoImageView.setId(toolbar_info_id);
			
			Bitmap bitmap = android.graphics.BitmapFactory
					.decodeResource(activity.getResources(), R.drawable.camera_info_white_24);  
				
			Drawable cancelBitmap = new BitmapDrawable(activity.getResources(), bitmap);
			_infoImageView.setImageDrawable(cancelBitmap);
    		_infoImageView.setPadding(0, 0, 0, 0);
    		_infoImageView.setBackground(null);
    		
			RelativeLayout.LayoutParams rParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			rParams1.height = scale(24,scaleValue);
			
			// Placed opposite the close control: a left close puts the info button at the right
			// edge; any other alignment puts it just left of the close control.
			if ( closeButtonAlign.equalsIgnoreCase("left") ) {
		        rParams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		        rParams1.setMargins(scale(16, scaleValue), scale(0, scaleValue), scale(10, scaleValue), scale(0, scaleValue));
			}
			else { // close button on the right
	        	rParams1.addRule(RelativeLayout.LEFT_OF, toolbar_close_id);
	        	rParams1.setMargins(scale(10, scaleValue), scale(0, scaleValue), scale(10, scaleValue), scale(0, scaleValue));
			}
			rParams1.addRule(RelativeLayout.CENTER_VERTICAL);
			_infoImageView.setLayoutParams(rParams1);
			
			_infoImageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mLogger_.debug("CameraAcivity : onClick() : clicked INFO button.");
					// Raises the UI event before releasing the camera and finishing, so the
					// provider hears about the tap first.
					mCameraProvider_.raiseUIEvent("infoButton", "infoButton clicked");
					if (mCamera_ != null)
					{
						mLogger_.debug("camera relesed"); 
						mCamera_.release();
						mCamera_ = null;
						mCameraProvider_.previewClosed();
					}
					finish();
					
				}
			});
			
			if (infoButtonConfig_.optBoolean("hidden", false)) {
				_infoImageView.setVisibility(View.INVISIBLE);
			}
		}

		// The same view is kept in mToolbarTitleView_ for access outside this method.
		_titleTextView = new TextView(activity);
		mToolbarTitleView_ = _titleTextView;

		toolbar.addView(_titleTextView);
		_titleTextView.setId(toolbar_text_id);

		
		// Worked example: with maxLength 5, "PICTURE" shows as "PICTU". With "$HOST", the title
		// starts empty whatever maxLength says.
		if (useHostAsTitle) {
			_titleTextView.setText("");		
		}
		else if ( this.mToolbarTitleMaxLength > 0 && titleText.length() > this.mToolbarTitleMaxLength ) {
			_titleTextView.setText(titleText.substring(0, this.mToolbarTitleMaxLength));
		}
		else {
			_titleTextView.setText(titleText);
		}

		if (titleFontWeight != null && titleFontWeight.trim().equalsIgnoreCase("bold"))
			_titleTextView.setTypeface(null, Typeface.BOLD);
		// The size is parsed as a whole number and applied in sp, so "20px" gives 20 sp.
		int defaultFontSize = 18;
		if ( titleFontSize != null && titleFontSize.trim().length() > 0) {
			defaultFontSize = getSizeInPixels(titleFontSize, defaultFontSize);
		}
		_titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,defaultFontSize);
		_titleTextView.setMaxLines(1);
		_titleTextView.setTextColor(titleTextColor);
		_titleTextView.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Sizes of 18 sp or less get a fixed 24 dp height, matching the icons; larger sizes wrap
		// their content.
		if (defaultFontSize <= 18) parms.height = scale(24,scaleValue);
		
		// apply options for title alignment
		if ( closeButtonAlign.equalsIgnoreCase("left") ) {
			// Title placement depends on both alignments. When closeButton align is neither left
			// nor right, no rule is added and the title stays at the bar's top-left.
			if ( titleAlign.equalsIgnoreCase("center") ) {
				parms.addRule(RelativeLayout.ALIGN_BASELINE, toolbar_id);
				_titleTextView.setGravity(Gravity.CENTER);
			}
			else if ( titleAlign.equalsIgnoreCase("left") ) {
				parms.addRule(RelativeLayout.RIGHT_OF, toolbar_close_id);
			}
			else if ( titleAlign.equalsIgnoreCase("right") ) {
				parms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				parms.setMargins(scale(5, scaleValue), scale(0, scaleValue), scale(5, scaleValue), scale(0, scaleValue));
			}

		}
		else if ( closeButtonAlign.equalsIgnoreCase("right") ) {
			if ( titleAlign.equalsIgnoreCase("center") ) {
				parms.addRule(RelativeLayout.CENTER_HORIZONTAL);
				_titleTextView.setGravity(Gravity.CENTER);
			}
			else if ( titleAlign.equalsIgnoreCase("left") ) {
				parms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				parms.setMargins(scale(5, scaleValue), scale(0, scaleValue), scale(5, scaleValue), scale(0, scaleValue));				
			}
			else if ( titleAlign.equalsIgnoreCase("right") ) {
				parms.addRule(RelativeLayout.LEFT_OF, toolbar_close_id);
			}

		}
		
		_titleTextView.setLayoutParams(parms);

		return _toolbarView;
	}
	  	
    /**
     * Parses a whole-number size, with or without a trailing "px" in any case; for example, "12px"
     * gives 12. Empty, null or unparseable input such as "1.5em" returns the default.
     */
    private int getSizeInPixels(String value, int defaultSize) {
    	
    	if ( value == null || value.trim().equalsIgnoreCase("") )
    		return defaultSize;
    	
    	int size = -1;
    	value = value.trim();
    	
    	// The suffix is stripped after trimming, so "12 px" leaves "12 ", and Integer.parseInt
    	// fails on the trailing space.
    	if ( value.toLowerCase().endsWith("px")) {
    		value = value.substring(0, value.length()-2);
			try {
				size = Integer.parseInt(value);
			}
			catch (Exception e) {
			}
    	}
    	else {
			try {
				size = Integer.parseInt(value);
			}
			catch (Exception e) {
			}
    	}
    	// A literal "-1" also becomes the default, because -1 is the failure marker; other
    	// negative numbers pass through.
    	if ( size == -1)
	    	size = defaultSize;
	    return size;
    }
	/*   -- Use with density scale value -- */
	private int scale(int input, float scale)
	{
		// Converts dp to px by multiplying by density and adding 0.5 before truncating; for
		// example, 10 at density 1.5 gives 15, and 5 at density 1.75 gives 9.
		return (int)(( input * scale ) + 0.5f);
	}
	
	/*   -- Use with density scale value -- */
	private int scale(float input, float scale)
	{
		// Same conversion for fractional input. The cast truncates toward zero, so negative
		// results round differently from positive ones.
		return (int)(( input * scale ) + 0.5f);
	}
}
