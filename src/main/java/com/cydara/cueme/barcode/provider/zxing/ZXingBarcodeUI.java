/*
 * Builds the Android view tree for a barcode scanning screen and reacts to its buttons and keys.
 * startRender stacks three layers in one RelativeLayout. The first is the scanner view, either
 * centred or shrunk into a corner beside a mirror-test QR image. The second is a ViewfinderView
 * overlay, and the third is a toolbar with close and info buttons, a title and a status line.
 * Colours, texts, sizes and alignment come from the JSON config, with fallbacks when a key is
 * missing or unparseable. setScannerProvider must run first, because almost every method logs
 * through the logger it fetches. setBarcodeView and showMirrorTestQRCode must run before
 * startRender, and scheduleTimerIfAny after it. Close clicks and, in mirror-test mode, the back
 * key end in the provider's cancelScan.
 */
package com.cydara.cueme.barcode.provider.zxing;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.cydara.android.view.LayoutInflator;
import com.cydara.android.view.ViewHelper;
import com.cydara.cueme.barcode.provider.IBarcodeScannerProvider;
import com.cydara.cueme.barcode.provider.IBarcodeUI;
import com.cydara.cueme.barcode.provider.IBarcodeUIDelegate;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.ink.res.R;
import com.cydara.mmi.log.Logger;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * Apart from building views, the interface callbacks here only log, so pause, resume and destroy
 * hold no resources of their own.
 */
public class ZXingBarcodeUI implements IBarcodeUI {

	/**
	 * View ids given to the generated views. The toolbar and close ids also serve as
	 * RelativeLayout anchors, so changing one changes which view a layout rule points at.
	 */
	public static final int status_bar_id = 2131165297;
	public static final int status_text_id = 2131165298;
	public static final int toolbarRoot_id = 2131165201;
	public static final int toolbar_close_id = R.id.image_logo;
	public static final int toolbar_id = com.chubb.na.agentmobile.R.xml.network_security_config;
	public static final int toolbar_info_id = R.id.inkcanvas_preview;
	public static final int toolbar_text_id = R.id.button_retake;

	/**
	 * Null until setScannerProvider runs; any logging call before that throws a
	 * NullPointerException.
	 */
	private Logger mLogger_ = null;
	private ViewGroup mUIView_ = null;
	private IBarcodeScannerProvider mScannerProvider_ = null;
	/**
	 * Added as a child of a panel in startRender or startRender22, so it must be set before either
	 * is called.
	 */
	private View mBarcodeView_ = null;
	/**
	 * Chooses the mirror-test layout in startRender, makes the back key cancel the scan, and
	 * enables resizing in setCameraResolution.
	 */
	private boolean showMirrorTestQRCode_ = false;
	private byte[] mMirrorTestQrCode = null;
	/**
	 * Set only by the mirror-test branch of startRender; setCameraResolution changes its height.
	 */
	private RelativeLayout mMirrorTestViewFinder_ = null;
	private IBarcodeUIDelegate mDelegate_ = null;
	
	/**
	 * Initialization of the UI component
	 * 
	 * @param context
	 */
	public ZXingBarcodeUI(Activity context, CaptureActivity captureActivity,
			CameraManager cameraManager, JSONObject config, Size preferredSize,
			Size viewfinderSize) {
		mConfig_ = config;
		mContext_ = context;
		mCaptureActivity_ = captureActivity;
		mCameraManager_ = cameraManager;
		mViewFinderSize_ = viewfinderSize;
		mPreferredImageSize_ = preferredSize;
	}
	

	public void setBarcodeView(View view) {
		this.mBarcodeView_ = view;
	}

	/**
	 * Takes the logger from the provider right away, so a null provider throws here rather than
	 * later.
	 */
	public void setScannerProvider(IBarcodeScannerProvider scannerProvider) {
		this.mScannerProvider_ = scannerProvider;
		this.mLogger_ = this.mScannerProvider_.getLogger(null);
	}

	@Override
	public void setBarcodeUIDelegate(IBarcodeUIDelegate delegate) {
		mDelegate_ = delegate;
		mDelegate_.setBarcodeUI(this);
	}

	@Override
	public void handleUIEvent(String target, Object userData) {
		this.mLogger_.debug("DefaultBarcodeUI : UIEvent Raised");

	}

	/**
	 * Only records the bytes and the flag. The bitmap is decoded and the layout chosen in
	 * startRender, so calling this after rendering has no visible effect.
	 */
	public void showMirrorTestQRCode(byte[] qrCode) {
		this.mMirrorTestQrCode = qrCode;
		this.showMirrorTestQRCode_ = true;
	}

	/**
	 * Returns toolbar.backgroundColor parsed by Color.parseColor, or the argument when the key is
	 * absent or the text is not a colour (the parse exception is swallowed). For example
	 * "#80FF0000" gives a half-transparent red, while "reddish" gives the default. It also creates
	 * an empty config when there is none, so later lookups need no null checks.
	 */
	private int getBackgroundColor(int backgroundColor) {
		if (mConfig_ == null) {
			mConfig_ = new JSONObject();
		}
		JSONObject toolbar = mConfig_.optJSONObject("toolbar");
		if (toolbar == null) {
			toolbar = new JSONObject();
		}

		int controlsBackgroundColor = backgroundColor;
		
		String controlsBackgroundColorStr = toolbar.optString(
				"backgroundColor", null);
		if (controlsBackgroundColorStr != null) {
			try {
				controlsBackgroundColor = Color
						.parseColor(controlsBackgroundColorStr);
			} catch (Exception e) {

			}
		}
		return controlsBackgroundColor;
	}

	/**
	 * Works like getBackgroundColor but reads toolbar.controlsColor; a missing or unparseable
	 * value returns the argument.
	 */
	private int getControlsColor(int controlsColor) {
		if (mConfig_ == null) {
			mConfig_ = new JSONObject();
		}
		JSONObject toolbar = mConfig_.optJSONObject("toolbar");
		if (toolbar == null) {
			toolbar = new JSONObject();
		}

		
		String controlsColorStr = toolbar.optString("controlsColor", null);
		int c = controlsColor;
		if (controlsColorStr != null) {
			try {
				c = Color.parseColor(controlsColorStr);
			} catch (Exception e) {

			}
		}
		return c;
	}
	
	/**
	 * Uses -1 as the "absent" marker, so a missing key, a non-numeric value and an explicit -1 all
	 * yield the argument. startRender passes 80, so a config without backgroundAlpha gets 80.
	 */
	private int getBackgroundAlpha(int alpha) {
		if (mConfig_ == null) {
			mConfig_ = new JSONObject();
		}
		JSONObject toolbar = mConfig_.optJSONObject("toolbar");
		if (toolbar == null) {
			toolbar = new JSONObject();
		}

		int a = toolbar.optInt("backgroundAlpha",-1); 
		if(a == -1 ){
			a = alpha;
		}
		return a;
	}

	

	/**
	 * Set by the constructor and passed to ViewfinderView. Other methods declare a local of the
	 * same name resolved from Application, which hides this field inside them.
	 */
	Activity mContext_ = null;

	CameraManager mCameraManager_ = null;
	Size mViewFinderSize_ = null;
	Size mPreferredImageSize_ = null;
	private JSONObject mConfig_ = null;
	CaptureActivity mCaptureActivity_ = null;

	/**
	 * Filled by createToolbarView: the default message is shown at once, and the custom (manual
	 * scan) message and colour replace it when scheduleTimerIfAny reveals the shutter.
	 */
	private String mDefaultScannerMessage = "";
	private String mCustomScannerMessage = "";
	private int mDefaultScannerMessageColor = -1;
	private int mCustomScannerMessageColor = -1;

	/**
	 * Maximum title length in characters; -1, zero or any other non-positive value means no
	 * truncation.
	 */
	private int mToolbarTitleMaxLength = -1;
	private String mToolbarTitleText_ = "";

	private Button mToolbarCloseButton_ = null;
	private ViewGroup mToolbarView_ = null;
	private TextView mToolbarTitleView_ = null;
	private TextView mStatusMessageView_ = null;

	private ViewfinderView mViewFinder_ = null;

	/**
	 * Returns a transparent root holding a toolbar row (close control, optional info button,
	 * title) and a status bar placed below it. Colours cascade: controlsColor colours the title
	 * and close text, and the status messages fall back to the title colour. Every parse failure
	 * keeps the fallback value instead of throwing.
	 */
	private ViewGroup createToolbarView(int colorDefault, int backgroundColorDefault, int hintColorDefault) throws Exception {
		mLogger_.debug("CuemeWebview : createToolbarView() : begin");
		
		// The local hides the field: views here are built on the delegate activity, or on the main
		// one when there is no delegate.
		Activity mContext_ = Application.getDelegateContext();
		if (mContext_ == null) {
			mContext_ = Application.getContext();
		}

		final String keyToolbar = "toolbar";
		final String keyAlign = "align";
		final String keyText = "text";
		final String keyFontSize = "font-size";
		final String keyFontWeight = "font-weight";
		final String keyShowCloseIcon = "showIcon";
		final String keyTextColor = "textColor";
		final String keyPaddingLeft = "padding-left";
		final String keyPaddingTop = "padding-top";
		final String keyPaddingRight = "padding-right";
		final String keyPaddingBottom = "padding-bottom";
		final String keyControlsColor = "controlsColor";
		final String keyBackgroundColor = "backgroundColor";
		final String keyTitle = "title";
		final String keyMaxLength = "maxLength";
		final String keyCloseButton = "closeButton";
		final String keyInfoButton = "infoButton";
		final String keyVisible = "visible";
		final String keyHidden = "hidden";
		final String keyStatusMessages = "statusMessages";

		if (mConfig_ == null) {
			mConfig_ = new JSONObject();
		}
		JSONObject toolbar = mConfig_.optJSONObject(keyToolbar);
		if (toolbar == null) {
			toolbar = new JSONObject();
		}

		JSONObject title = toolbar.optJSONObject(keyTitle);
		if (title == null) {
			title = new JSONObject();
		}

		JSONObject closeButton = toolbar.optJSONObject(keyCloseButton);
		if (closeButton == null) {
			closeButton = new JSONObject();
		}
		
		JSONObject infoButton = toolbar.optJSONObject(keyInfoButton);
		if (infoButton == null) {
			infoButton = new JSONObject();
		}

		JSONObject statusMessages = mConfig_.optJSONObject(keyStatusMessages);
		if (statusMessages == null) {
			statusMessages = new JSONObject();
		}

		// Padding strings default to "16". They are parsed by getSizeInPixels and then scaled by
		// density, so "16" or "16px" at density 2.0 becomes 32 px.
		String toolbarPaddingLeft = toolbar.optString(keyPaddingLeft,"16"); 
		String toolbarPaddingTop = toolbar.optString(keyPaddingTop,"16"); 
		String toolbarPaddingRight = toolbar.optString(keyPaddingRight,"16"); 
		String toolbarPaddingBottom = toolbar.optString(keyPaddingBottom,"16");

		String controlsColorStr = toolbar.optString(keyControlsColor, null);
		String controlsBackgroundColorStr = toolbar.optString(
				keyBackgroundColor, null);

		String titleText = title.optString(keyText, "PICTURE");
		String titleColor = title.optString(keyTextColor, null);
		String titleBackgroundColor = title.optString(keyBackgroundColor,
				controlsBackgroundColorStr);
		String titleAlign = title.optString(keyAlign, "center");
		// Stored in a field rather than a local; applied when the title text is set below.
		mToolbarTitleMaxLength = title.optInt(keyMaxLength, -1);
		String titleFontWeight = title.optString(keyFontWeight, "normal");
		String titleFontSize = title.optString(keyFontSize, null);

		String closeButtonText = closeButton.optString(keyText, null);
		String closeButtonTextColor = closeButton.optString(keyTextColor,
				controlsColorStr);
		boolean closeButtonVisible = closeButton.optBoolean(keyVisible, true); 
		boolean closeButtonShowIcon = closeButton.optBoolean(keyShowCloseIcon,false);
		String closeButtonAlign = closeButton.optString(keyAlign, "left");
		String closeButtonFontWeight = closeButton.optString(keyFontWeight, "normal");
		String closeButtonFontSize = closeButton.optString(keyFontSize, null);
		
		// A missing or blank close text forces the icon, even when showIcon is false, so the close
		// control is never an empty button.
		if(closeButtonText == null || closeButtonText.trim().equals("")){
			closeButtonShowIcon = true;
		}

		int controlsColor = colorDefault;
		if (controlsColorStr != null) {
			try {
				controlsColor = Color.parseColor(controlsColorStr);
			} catch (Exception e) {

			}

		}

		int controlsBackgroundColor = backgroundColorDefault;
		if (controlsBackgroundColorStr != null) {
			try {
				controlsBackgroundColor = Color
						.parseColor(controlsBackgroundColorStr);
			} catch (Exception e) {

			}
		}

		// Title background defaults to the toolbar backgroundColor string inherited through
		// optString; blank or unparseable text falls back to the parsed toolbar colour.
		int titleBackgroundColor_ = controlsBackgroundColor;
		if (titleBackgroundColor != null
				&& !titleBackgroundColor.trim().equals("")) {
			try {
				titleBackgroundColor_ = Color.parseColor(titleBackgroundColor);
			} catch (Exception e) {

			}
		}

		
		// An explicit title.textColor wins; otherwise the title uses the controls colour, which
		// itself defaults to colorDefault.
		int titleTextColor = controlsColor;
		if (titleColor != null && !titleColor.trim().equals("")) {
			try {
				titleTextColor = Color.parseColor(titleColor);
			} catch (Exception e) {

			}
		}

		// The close text colour string already defaults to controlsColor through optString, so
		// this fallback matters only when both are blank or fail to parse.
		int closeButtonTextColor_ = controlsColor;
		if (closeButtonTextColor != null
				&& !closeButtonTextColor.trim().equals("")) {
			try {
				closeButtonTextColor_ = Color.parseColor(closeButtonTextColor);
			} catch (Exception e) {

			}
		}

		
		final float mDensity_ = mContext_.getResources().getDisplayMetrics().density;
		// create root view
		RelativeLayout root = new RelativeLayout(mContext_);
		root.setId(toolbarRoot_id);
		RelativeLayout.LayoutParams lpRR = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lpRR.setMargins(scale(0,mDensity_), scale(0,mDensity_),
				scale(0,mDensity_), scale(0,mDensity_));
		root.setPadding(scale(0,mDensity_), scale(0,mDensity_),
				scale(0,mDensity_), scale(0,mDensity_));
		root.setLayoutParams(lpRR);
		root.setBackgroundColor(Color.TRANSPARENT);

		// create toolbar
		RelativeLayout toolbarView = new RelativeLayout(mContext_);
		toolbarView.setId(toolbar_id);
		RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		toolbarView.setLayoutParams(parms);
		root.addView(toolbarView);

		int p1 = getSizeInPixels(toolbarPaddingLeft, 0);
		int p2 = getSizeInPixels(toolbarPaddingTop, 0);
		int p3 = getSizeInPixels(toolbarPaddingRight, 0);
		int p4 = getSizeInPixels(toolbarPaddingBottom, 0);
		toolbarView.setPadding(scale(p1,mDensity_), scale(p2,mDensity_),
				scale(p3,mDensity_), scale(p4,mDensity_));

		// The icon and the text close button cancel the scan alike.
		View.OnClickListener closeListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mLogger_.debug("CameraAcivity : onClick() : clicked close button.");
				mLogger_.debug("ZXingBarcodeUI : User canceled barcode scanning.");
				// Both close controls end the scan through the provider; the UI itself tears
				// nothing down.
				mScannerProvider_.cancelScan();
			}

		};

		// The icon branch. Hiding uses INVISIBLE rather than GONE so the view keeps its space, and
		// the title and info button rules that anchor to the close id still lay out as usual.
		if(closeButtonShowIcon){
		
			ImageButton backImageView = new ImageButton(mContext_);
			if(!closeButtonVisible){
				backImageView.setVisibility(View.INVISIBLE);
			}
			toolbarView.addView(backImageView);
			backImageView.setId(toolbar_close_id);
			
			Drawable cancelBitmap = getBitmapDrawable(com.cydara.mmi.barcode.R.drawable.barcode_arrow_back_white_24);
			backImageView.setImageDrawable(cancelBitmap);
			backImageView.setPadding(0, 0, 0, 0);
			backImageView.setBackground(null);
			RelativeLayout.LayoutParams rlLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			
			// Fixed 24 dp height. The larger margin faces the centre of the toolbar, so the sides
			// swap when the icon is aligned right.
			rlLP.height = scale(24, mDensity_);
			if(closeButtonAlign.equalsIgnoreCase("right")){
				rlLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				rlLP.setMargins(scale(16, mDensity_), scale(0, mDensity_),
						scale(10, mDensity_), scale(0, mDensity_));
			}else{
				rlLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				rlLP.setMargins(scale(10, mDensity_), scale(0, mDensity_),
						scale(16, mDensity_), scale(0, mDensity_));
			}
			
			rlLP.addRule(RelativeLayout.CENTER_VERTICAL);
			
			backImageView.setLayoutParams(rlLP);

			backImageView.setOnClickListener(closeListener);
		}else{
			// A close text without the icon is a text button in the icon's place.
			Button closeButtonView = new Button(mContext_);
			// Kept only in this branch; in the icon branch the field stays null.
			mToolbarCloseButton_ = closeButtonView;
			if(!closeButtonVisible){
				closeButtonView.setVisibility(View.INVISIBLE);
			}
			toolbarView.addView(closeButtonView);
			closeButtonView.setId(toolbar_close_id);
			closeButtonView.setText(closeButtonText);
			closeButtonView.setTextColor(closeButtonTextColor_);
			closeButtonView.setBackground(null);
			if(closeButtonFontWeight.trim().equalsIgnoreCase("bold")){
				closeButtonView.setTypeface(null, Typeface.BOLD);
			}
			if(closeButtonFontSize != null && closeButtonFontSize.trim().length() > 0){
				// getSizeInPixels strips an optional "px" but the number is applied as sp. For
				// example "20px" gives 20 sp, and unparseable text gives 18 sp.
				closeButtonView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getSizeInPixels(closeButtonFontSize, 18));
			}
			RelativeLayout.LayoutParams rlLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlLP.addRule(closeButtonAlign.equalsIgnoreCase("right") ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);
			rlLP.addRule(RelativeLayout.CENTER_VERTICAL);
			closeButtonView.setLayoutParams(rlLP);
			closeButtonView.setOnClickListener(closeListener);
		}
		
		
		boolean showInfoButton = infoButton!= null;
		if(showInfoButton){
			ImageButton imageView = new ImageButton(mContext_);
			toolbarView.addView(imageView);
			imageView.setId(toolbar_info_id);
			
			Drawable cancelBitmap = getBitmapDrawable(com.cydara.mmi.barcode.R.drawable.barcode_info_white_24);
			imageView.setImageDrawable(cancelBitmap);
			imageView.setPadding(0, 0, 0, 0);
			imageView.setBackground(null);
			RelativeLayout.LayoutParams rlLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			
			rlLP.height = scale(24, mDensity_);
			// With close on the left, the info icon goes to the far right. Otherwise it sits just
			// left of the close control, using its id as the anchor.
			if(closeButtonAlign.equalsIgnoreCase("left")){
				rlLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				rlLP.setMargins(scale(16, mDensity_), scale(0, mDensity_),
						scale(10, mDensity_), scale(0, mDensity_));
			}else{
				rlLP.addRule(RelativeLayout.LEFT_OF, toolbar_close_id);
				rlLP.setMargins(scale(10, mDensity_), scale(0, mDensity_),
						scale(10, mDensity_), scale(0, mDensity_));
			}
			
			rlLP.addRule(RelativeLayout.CENTER_VERTICAL);
			
			imageView.setLayoutParams(rlLP);

			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Passes the click to the provider under the "infoButton" name; this class
					// does nothing else with it.
					mScannerProvider_.onCutomButtonClicked("infoButton", "InfoButton Clicked");
				}

			});
			
			
			// toolbar.infoButton.hidden makes the icon INVISIBLE, so it keeps its place in the
			// layout but cannot be seen or tapped.
			boolean infoButtonHidden = infoButton.optBoolean(keyHidden, false);
			if(infoButtonHidden){
				imageView.setVisibility(View.INVISIBLE);
			}
		}

		TextView titleView = new TextView(mContext_);
		mToolbarTitleView_ = titleView;
		toolbarView.addView(titleView);
		titleView.setId(toolbar_text_id);
		// Truncates by character count. For example, maxLength 5 turns "PICTURE" into "PICTU",
		// while -1 leaves the text whole.
		if (mToolbarTitleMaxLength > 0
				&& titleText.length() > mToolbarTitleMaxLength) {
			titleView.setText(titleText.substring(0, mToolbarTitleMaxLength));
		} else {
			titleView.setText(titleText);
		}

		if (titleFontWeight != null && titleFontWeight.trim().equalsIgnoreCase("bold")) {
			titleView.setTypeface(null, Typeface.BOLD);
		}
		// Title size is in sp: 18 by default, or the parsed font-size value, with a parse failure
		// keeping 18.
		int titleFontSize_ = 18;
		if (titleFontSize != null && titleFontSize.trim().length() > 0) {
			titleFontSize_ = getSizeInPixels(titleFontSize, titleFontSize_);
		}
		
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleFontSize_);
		
		titleView.setMaxLines(1);
		titleView.setTextColor(titleTextColor);
		titleView.setGravity(Gravity.CENTER_VERTICAL);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		// Sizes up to 18 sp get a fixed 24 dp height to match the icons; larger titles wrap their
		// content.
		if(titleFontSize_ <= 18){
			lp.height = scale(24, mDensity_);
		}
		
		// The title rule depends on both alignments. With close on the left: center is
		// baseline-aligned on the toolbar with centred gravity, left sits right of close, and
		// right hugs the parent's right edge. With close on the right: center is centred
		// horizontally, left hugs the parent's left edge, and right sits left of close. Any other
		// close alignment adds no rule, and the title keeps its default position.
		if(closeButtonAlign.equalsIgnoreCase("left")){
			if(titleAlign.equalsIgnoreCase("center")){
				lp.addRule(RelativeLayout.ALIGN_BASELINE, toolbar_id);
				titleView.setGravity(Gravity.CENTER);
			}else if(titleAlign.equalsIgnoreCase("left")){
				lp.addRule(RelativeLayout.RIGHT_OF, toolbar_close_id);
			}else if(titleAlign.equalsIgnoreCase("right")){
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				lp.setMargins(scale(5, mDensity_), scale(0, mDensity_), scale(5, mDensity_), scale(0, mDensity_));
			}
		}else if(closeButtonAlign.equalsIgnoreCase("right")){
			if(titleAlign.equalsIgnoreCase("center")){
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				titleView.setGravity(Gravity.CENTER);
			}else if(titleAlign.equalsIgnoreCase("left")){
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				lp.setMargins(scale(5, mDensity_), scale(0, mDensity_),
						scale(5, mDensity_), scale(0, mDensity_));
			}else if(titleAlign.equalsIgnoreCase("right")){
				lp.addRule(RelativeLayout.LEFT_OF, toolbar_close_id);
			}
		}
		
		
		titleView.setLayoutParams(lp);

		// create status bar
		RelativeLayout statusBarView = new RelativeLayout(mContext_);
		root.addView(statusBarView);
		statusBarView.setId(status_bar_id);
		RelativeLayout.LayoutParams statusBarParms = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		statusBarParms.setMargins(scale(0,mDensity_), scale(0,mDensity_),
				scale(0,mDensity_), scale(0,mDensity_));
		statusBarView.setPadding(scale(0,mDensity_), scale(0,mDensity_),
				scale(0,mDensity_), scale(0,mDensity_));
		// Places the status bar directly under the toolbar row inside the root.
		statusBarParms.addRule(RelativeLayout.BELOW, toolbar_id);
		statusBarView.setLayoutParams(statusBarParms);

		// create status text
		String defaultAutoScanMessage = mConfig_.optString("defaultMessage", "");
		String defaultManualScanMessage = mConfig_.optString("manualScanMessage",
				"");

		// Default Message
		JSONObject defaultKey = statusMessages.optJSONObject("default");
		if (defaultKey == null) {
			defaultKey = new JSONObject();
		}
		String defaultMessageText = defaultKey.optString("text",
				defaultAutoScanMessage);
		String defaultMessageTextColorStr = defaultKey.optString("textColor",
				null);

		// An unparseable or missing message colour falls back to the title text colour, not to the
		// controls colour directly.
		int defaultMessageTextForegroundColor = titleTextColor;
		if (defaultMessageTextColorStr != null) {
			try {
				defaultMessageTextForegroundColor = Color
						.parseColor(defaultMessageTextColorStr);
			} catch (Exception e) {

			}
		}
		this.mDefaultScannerMessage = defaultMessageText;
		this.mDefaultScannerMessageColor = defaultMessageTextForegroundColor;

		// ManualScan Message
		JSONObject manualScanKey = statusMessages
				.optJSONObject("manualScan");
		if (manualScanKey == null) {
			manualScanKey = new JSONObject();
		}

		String manualScanMessageText = manualScanKey.optString("text",
				defaultManualScanMessage);
		String manualScanMessageTextColorStr = manualScanKey.optString(
				"textColor", null);

		int manualScanMessageTextForegroundColor = titleTextColor;
		if (manualScanMessageTextColorStr != null) {
			try {
				manualScanMessageTextForegroundColor = Color
						.parseColor(manualScanMessageTextColorStr);
			} catch (Exception e) {

			}
		}
		this.mCustomScannerMessage = manualScanMessageText;
		this.mCustomScannerMessageColor = manualScanMessageTextForegroundColor;

		// create status text
		TextView statusText = new TextView(mContext_);
		this.mStatusMessageView_ = statusText;
		statusBarView.addView(statusText);
		statusText.setId(status_text_id);
		statusText.setText(defaultMessageText);
		
		
		// status text font size in SP
		int statusTextFontSize_ = 16;
		statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, statusTextFontSize_);
		
		statusText.setMaxLines(1);
		statusText
				.setTextColor(defaultMessageTextForegroundColor);
		statusText.setGravity(Gravity.CENTER_HORIZONTAL);

		RelativeLayout.LayoutParams lpStatusText = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		if(statusTextFontSize_ <= 18){
			lpStatusText.height = scale(24, mDensity_);
		}
		
		lpStatusText.addRule(RelativeLayout.ALIGN_BASELINE, status_bar_id);
		lpStatusText.addRule(RelativeLayout.CENTER_HORIZONTAL);
		statusText.setLayoutParams(lpStatusText);
		statusText.setGravity(Gravity.CENTER);

		mLogger_.debug("CuemeWebview : createToolbarView() : end");
		return root;
	}

	/**
	 * Trims the text, removes a trailing "px" in any case, then parses an integer. For example "
	 * 12PX " gives 12, while "12dp", "1.5" or "-1" give defaultValue, since -1 is the failure
	 * marker. The result is a raw number; callers scale it by density themselves.
	 */
	private int getSizeInPixels(String value, int defaultValue) {

		int v = -1;

		if (value != null && !value.trim().equalsIgnoreCase("")) {
			value = value.trim(); // e.g. "2px" or "2"

			if (value.toLowerCase().endsWith("px")) {
				value = value.substring(0, value.length() - 2);
				try {
					v = Integer.parseInt(value);
				} catch (Exception e) {
				}

			} else {
				try {
					v = Integer.parseInt(value);
				} catch (Exception e) {
				}
			}
		}

		if (v == -1) {
			v = defaultValue;
		}

		return v;
	}

	/**
	 * Null until startRender has created the viewfinder.
	 */
	protected Rect getViewFinderFrameRect() {

		if (this.mViewFinder_ != null)
			return this.mViewFinder_.getFrameRect();

		return null;
	}

	/**
	 * Load UI based on UIModel(UINode)
	 * 
	 */
	public View startRender(Context context) {

		// The views are built on the activity resolved from Application (delegate first), not on
		// the context parameter.
		Activity mContext_ = Application.getDelegateContext();
		if (mContext_ == null) {
			mContext_ = Application.getContext();
		}

		final float mDensity_ = mContext_.getResources().getDisplayMetrics().density;

		RelativeLayout mainContainer = new RelativeLayout(mContext_);
		mainContainer.setId(com.cydara.mmi.ink.res.R.id.layout_dialog);
		RelativeLayout.LayoutParams mainContainerLP = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mainContainer.setLayoutParams(mainContainerLP);
		
		
		// Any exception while building is logged, and the partly built container is still
		// returned, so the screen may lack later layers.
		try {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			
			// In mirror-test mode, a white full-screen panel shows the QR bitmap, and the scanner
			// view shrinks into a 100 dp square panel on the right. Otherwise the scanner view
			// fills the width and is centred.
			if(showMirrorTestQRCode_ ){
				mLogger_.debug("ZXingBarcodeUI : startRender() : showing mirror test qr code...");
				RelativeLayout panel1 = new RelativeLayout(mContext_);
				mainContainer.addView(panel1);
				panel1.setBackgroundColor(Color.WHITE);
				RelativeLayout.LayoutParams lp1_ =  new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				panel1.setPadding(scale(0,mDensity_), scale(0,mDensity_),
						scale(0,mDensity_), scale(0,mDensity_));
				lp1_.addRule(RelativeLayout.ALIGN_PARENT_START);
				panel1.setLayoutParams(lp1_);
				
				
				ImageButton qrCode = new ImageButton(mContext_);
				panel1.addView(qrCode);
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inScaled = true;
				// Needs mMirrorTestQrCode to be non-null; a null array throws here and is caught
				// below. decodeByteArray returns null for bytes it cannot decode, leaving the
				// button without an image.
				Bitmap bt = BitmapFactory.decodeByteArray(mMirrorTestQrCode, 0, mMirrorTestQrCode.length, options);
				int imageHeight = options.outHeight;
				int imageWidth = options.outWidth;
				
				qrCode.setImageBitmap(bt);
				mLogger_.debug("ZXingBarcodeUI : startRender() : showing mirror test qr code : bitmap width=" + imageHeight + " imageWidth=" + imageWidth);
				qrCode.setPadding(0, 0, 0, 0);
				qrCode.setBackground(null);
				RelativeLayout.LayoutParams rl2Params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				rl2Params.setMargins(scale(0,mDensity_), scale(0,mDensity_),
						scale(0,mDensity_), scale(0,mDensity_));
				qrCode.setPadding(scale(2,mDensity_), scale(2,mDensity_),
						scale(2,mDensity_), scale(2,mDensity_));
				rl2Params.addRule(RelativeLayout.ALIGN_TOP);
				qrCode.setLayoutParams(rl2Params);
				
				mLogger_.debug("ZXingBarcodeUI : startRender() : showing mirror test qr code...done");
				
			
			
				RelativeLayout panel2 = new RelativeLayout(mContext_);
				mainContainer.addView(panel2);
				panel2.setId(R.id.blue);
				// Starts as a 100 dp square; setCameraResolution later changes its height to match
				// the camera aspect ratio.
				RelativeLayout.LayoutParams lp2_ =  new RelativeLayout.LayoutParams(scale(100,mDensity_), scale(100,mDensity_));
				lp2_.addRule(RelativeLayout.ALIGN_BOTTOM);
				lp2_.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				panel2.setLayoutParams(lp2_);
				
				panel2.addView(this.mBarcodeView_);
				
				mMirrorTestViewFinder_ = panel2;
				
			}else{
				RelativeLayout panel2 = new RelativeLayout(mContext_);
				mainContainer.addView(panel2);
				panel2.setId(R.id.blue);
				RelativeLayout.LayoutParams lp2_ =  new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				lp2_.addRule(RelativeLayout.CENTER_IN_PARENT);
				panel2.setLayoutParams(lp2_);
				
				panel2.addView(this.mBarcodeView_);
			}

			// White is the fallback for both controls and background, and 80 is the alpha
			// fallback; these same values are passed into createToolbarView as its defaults.
			int controlsColor = getControlsColor(Color.WHITE);
			int backgroundColor = getBackgroundColor(Color.WHITE);
			int alpha = getBackgroundAlpha(80);
			
			// Uses the constructor's activity and sizes rather than the local activity resolved
			// above.
			ViewfinderView viewFinderView = new ViewfinderView(this.mContext_, this.mCaptureActivity_, this.mLogger_, this.mCameraManager_, this.mPreferredImageSize_, this.mViewFinderSize_, backgroundColor, alpha);
			this.mViewFinder_ = viewFinderView;
			RelativeLayout.LayoutParams lpViewFinder = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			viewFinderView.setLayoutParams(lpViewFinder);
			mainContainer.addView(viewFinderView);

			
			// Added after the viewfinder, so the toolbar draws on top of the overlay.
			ViewGroup vgLayoutPanel = this.createToolbarView(controlsColor, backgroundColor, alpha);
			if (vgLayoutPanel != null) {
				vgLayoutPanel.setId(toolbar_id);

				RelativeLayout.LayoutParams lpPanel = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				lpPanel.addRule(RelativeLayout.ALIGN_TOP);
				vgLayoutPanel.setLayoutParams(lpPanel);
				mainContainer.addView(vgLayoutPanel);
			}

			if(mConfig_ == null){
				mConfig_ = new JSONObject();
			}
			// showShutterDelay is a delay in milliseconds, later passed to Thread.sleep. Only a
			// positive value adds the shutter, and it starts hidden until scheduleTimerIfAny
			// fires.
			this.mTimer_ = mConfig_.optLong("showShutterDelay", -1l);
			if(mTimer_ > 0){
				addShutterIcon(mainContainer);
			}
		} catch (Exception e) {
			mLogger_.error("ZXingBarcodeUI : startRenderer() : exception %s", e);
		}
		return mainContainer;
	}
	
	/**
	 * Set by startRender; -1 or any non-positive value means no shutter and no timer.
	 */
	private long mTimer_ = -1l;
	
	/**
	 * Has effect only after startRender set a positive delay. A background thread sleeps, then on
	 * the UI thread shows the manual-scan message and colour and reveals and enables the shutter.
	 * With 3000, the shutter appears about three seconds later. An interrupted sleep is swallowed
	 * and the reveal happens early.
	 */
	public void scheduleTimerIfAny(){
		if(mTimer_ > 0){
			Thread t  = new Thread(new Runnable() {
				public void run() {
					try{
						Thread.sleep(mTimer_);
					}catch(Exception e){}
					Application.getContext().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// Skips the update when no shutter was built; the status view is used
							// without a check, so createToolbarView must have succeeded.
							if(shutterIcon != null){
								mStatusMessageView_.setText(mCustomScannerMessage);
								mStatusMessageView_.setTextColor(mCustomScannerMessageColor);
								shutterIcon.setVisibility(View.VISIBLE);
								shutterIcon.setEnabled(true);
							}
						}
					});
				};
			});
			t.start();
		}
	}

	/**
	 * The delegate activity if there is one, otherwise the application's main activity;
	 * addShutterIcon calls this for each view it creates.
	 */
	private Activity getActivity(){
		Activity mContext_ = Application.getDelegateContext();
		if (mContext_ == null) {
			mContext_ = Application.getContext();
		}
		return mContext_;
	}

	ImageButton shutterIcon = null;
	int shutter_icon_id = View.NO_ID;
	int shutter_icon_bar_id = View.NO_ID;
	
	/**
	 * Adds a full-size layer whose gravity places the shutter button. The button starts disabled
	 * and invisible, and tapping it asks the capture activity to proceed with a manual capture.
	 */
	private void addShutterIcon(ViewGroup fl){
		this.mLogger_.debug("ZXingBarcodeUI : addShutterIcon() : begin");
		
		// layout holding the shutter button
		RelativeLayout layout = new RelativeLayout(getActivity());
		layout.setId(shutter_icon_bar_id);
		// In landscape the button sits at the right edge, centered vertically. Otherwise it sits
		// at the bottom, centered horizontally.
		if(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			layout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		}else{
			layout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		}
		
		// Match-parent size lets the layout's gravity place the button against the chosen screen
		// edge.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(layoutParams);

		shutterIcon = new ImageButton(getActivity());
		shutterIcon.setId(shutter_icon_id);
		shutterIcon.setBackgroundDrawable(getBitmapDrawable(com.cydara.mmi.barcode.R.drawable.barcode_camera_shutter));
		
		RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The 20 is in raw pixels, not scaled by density.
		layoutParams1.setMargins(0, 0, 20, 0);
		shutterIcon.setLayoutParams(layoutParams1);
		shutterIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Click handlers already run on the UI thread; runOnUiThread then runs the block
				// at once rather than queuing it.
				Application.getContext().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try{
							// Swaps in the pressed-state artwork; a failure here is logged and
							// does not stop the capture below.
							shutterIcon.setBackgroundDrawable(getBitmapDrawable(com.cydara.mmi.barcode.R.drawable.barcode_camera_shutter_active));
						}catch(Exception e){
							mLogger_.error("ZXingBarcodeUI : onClick()#shutterIcon : setting background Icon : exception : %s", e.toString());
						}
						
						
						try {
							// Acts only while the preview surface exists. It hands the capture
							// activity a Result with empty text, no points and the CODE_39 format.
							// Both exceptions and other throwables are logged so the click never
							// crashes the UI.
							if (mCaptureActivity_.hasSurface()) {
								mLogger_.debug("ZXingBarcodeUI : onClick()#shutterIcon : continue with taking picture for manual scan...");
								mCaptureActivity_.handleMirrorTestBarcodeSuccessResult(new Result("", null, null, BarcodeFormat.CODE_39));
								mLogger_.debug("ZXingBarcodeUI : onClick()#shutterIcon : calling autoFocus...done");
							}else{
								mLogger_.debug("ZXingBarcodeUI : onClick()#shutterIcon : calling autoFocus canceled. Camera preview is not running.");
							}
							
						} catch(Exception e){
							mLogger_.error("ZXingBarcodeUI : onClick()#shutterIcon : calling autoFocus : exception : %s", e.toString());
							mLogger_.error(e);
						} catch(Throwable e){
							mLogger_.error("ZXingBarcodeUI : onClick()#shutterIcon : calling autoFocus : Throwable exception : %s", e.toString());
							mLogger_.error(e);
						}
						
					}
				});
				
			}
			
		});
		
		shutterIcon.setEnabled(false);
		shutterIcon.setVisibility(View.INVISIBLE);
		
		layout.addView(shutterIcon);
		fl.addView(layout);
		this.mLogger_.debug("ZXingBarcodeUI : addShutterIcon() : end");
	}
	
	/**
	 * Only in mirror-test mode after startRender. It sets the corner panel height to 100 dp times
	 * width over height. For example, density 2 and 1920x1080 give 200 * 1.777… = 355 px. A zero
	 * height yields an infinite ratio, which the int cast turns into Integer.MAX_VALUE.
	 */
	public void setCameraResolution(Point cameraResolution){
		
		if(this.showMirrorTestQRCode_ && this.mMirrorTestViewFinder_ != null){
			this.mLogger_.debug("ZXingBarcodeUI : setCameraResolution : begin : cameraResolution [%d,%d]", cameraResolution.x, cameraResolution.y);
			
			Activity mContext_ = Application.getDelegateContext();
			if (mContext_ == null) {
				mContext_ = Application.getContext();
			}
			
			final float mDensity_ = mContext_.getResources().getDisplayMetrics().density;

			float aspectRation = (float) cameraResolution.x / cameraResolution.y;
			int h = (int) (scale(100,mDensity_) * aspectRation);
			ViewGroup.LayoutParams lp = mMirrorTestViewFinder_.getLayoutParams();
			lp.height = h;
		}
	}

	private static final class id {
		private static final int cancel = R.id.purple;
		private static final int keyboard = R.id.white;
		private static final int root = R.id.layout_dialog;
		private static final int scannerView = R.id.blue;
		private static final int toolbar = R.id.layout_panel;
	}

	/**
	 * Another way to build the screen. It inflates /layout/capture.xml from the classpath and
	 * swaps the placeholder for the scanner view. The back button is then wired to cancel the
	 * scan.
	 */
	public View startRender22(Context context) {

		InputStream is = this.getClass().getResourceAsStream(
				"/layout/capture.xml");
		LayoutInflator inflater = new LayoutInflator(context, this.getClass());

		mUIView_ = (ViewGroup) inflater.inflate(is, null,
				com.cydara.mmi.barcode.support.res.R.class, false);

		// replace the placeholder view with the barcode view
		View viewfinderView = mUIView_.findViewById(R.id.Cueme_Layout);
		// Reinserting at the same index keeps the placeholder's position in the child order, so
		// views added after it still draw on top.
		int viewFinderViewIndex = mUIView_.indexOfChild(viewfinderView);
		mUIView_.removeView(viewfinderView);

		mUIView_.addView(this.mBarcodeView_, viewFinderViewIndex);

		// add backbutton
		ImageButton backbutton = (ImageButton) mUIView_
				.findViewById(2131165249);
		
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		// Margins and padding here are raw pixels, not scaled by density.
		rl.setMargins(20, 5, 5, 5);
		backbutton.setPadding(5, 5, 5, 5);
		backbutton.setLayoutParams(rl);
		backbutton.setBackgroundDrawable(null);
		backbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				mScannerProvider_.cancelScan();
			}

		});

		return mUIView_;
	}

	@Override
	public boolean handleKeyPress(int keyCode, KeyEvent mKeyEvent) {
		this.mLogger_.debug("BarcodeScanner : handleKeyPress started");
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		
			if(this.showMirrorTestQRCode_){
				this.mLogger_.debug("ZXingBarcodeUI : handleKeyPress() :  back key pressed. Cancelling mirror test.");
				this.mScannerProvider_.cancelScan();
			}else{
				Toast.makeText(Application.getContext(),
						"back button is disabled !! Use close button to go back",
						Toast.LENGTH_LONG).show();
			}
			return true;
		}

		return false;
	}

	@Override
	public void onPause() {
		mLogger_.debug("ZXingBarcodeUI :: onPause : called");
		
	}

	@Override
	public void onResume() {
		mLogger_.debug("ZXingBarcodeUI :: onResume : called");
	}

	@Override
	public void onDestroy() {
		mLogger_.debug("ZXingBarcodeUI :: onDestroy : called");
	}
	
	private static final String COLOR_WHITE = "#ffffff";
	private static final String COLOR_BLACK = "#000000";
	private static final String COLOR_BLUE = "#0000ff";
	
	/**
	 * Converts dp to pixels, rounding half up for positive values. For example, 10 at density 1.75
	 * gives 17.5 + 0.5 = 18.0, so 18; negative values are truncated toward zero instead.
	 */
	private int scale(int px, float density){
		return (int)(px * density + 0.5f);
	}
	
	private int scale(float px, float density){
		return (int)(px * density + 0.5f);
	}
	
	/**
	 * Same conversion using Math.round, which rounds half up for positives and toward positive
	 * infinity for negative halves.
	 */
	private int convertDpToPx(float dp, float density){
		 	return Math.round(dp * density);
	}
	
	/**
	 * Decodes a drawable resource with the current activity's resources. decodeResource returns
	 * null when the resource cannot be decoded, giving a drawable with no bitmap.
	 */
	private BitmapDrawable getBitmapDrawable(int id_){
		
		Activity mContext_ = Application.getDelegateContext();
		if (mContext_ == null) {
			mContext_ = Application.getContext();
		}
		
		Bitmap cancelBitmap = BitmapFactory.decodeResource(mContext_.getResources(), id_);
		return new BitmapDrawable(mContext_.getResources(), cancelBitmap);
	}
	
	/**
	 * Loads an image by name through ViewHelper relative to this class. Any exception is logged
	 * and null is returned, so callers must check the result.
	 */
	protected BitmapDrawable getBitmapDrawable(String resource, boolean applyDensity, Context context) {
		BitmapDrawable bDrawable = null;
		try {
			this.mLogger_.debug("ZXingBarcodeUI : getBitmapDrawable() : loading resource=" + resource + "...");
			bDrawable = ViewHelper.getBitmapDrawable(resource, ZXingBarcodeUI.class,
					context, applyDensity);
			this.mLogger_.debug("ZXingBarcodeUI : getBitmapDrawable() : loading resource=" + resource + " done : drawable=" + bDrawable);
		} catch (Exception e) {
			this.mLogger_.error("ZXingBarcodeUI : getBitmapDrawable() : loading resource=" + resource + " exception " + e.toString());
			this.mLogger_.error(e);
			bDrawable = null;
		}

		return bDrawable;
	}

}
