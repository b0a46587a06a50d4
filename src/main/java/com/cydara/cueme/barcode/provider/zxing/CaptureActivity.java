/*
 * Runs a barcode scan with ZXing on top of a camera preview, and can also take a still picture
 * once a code has been read. onCreate reads the launch parameters and the JSON config, puts a
 * SurfaceView into a layout and hands that layout to a barcode UI object (a custom class or
 * ZXingBarcodeUI), whose rendered view becomes the content. Once the preview surface exists,
 * initCamera takes a camera lock from CameraProvider, opens the CameraManager driver and creates a
 * CaptureActivityHandler; decoded results come back through handleDecode and go to the scanner
 * provider. For a picture, handleMirrorTestBarcodeSuccessResult starts autofocus, onAutoFocus
 * takes the picture, and onPictureTaken rotates, crops and scales it before raising it and
 * finishing. The lock in mCameraLock_ is shared by getCameraLock, releaseCameraLock and the
 * ICameraCallback methods.
 */
package com.cydara.cueme.barcode.provider.zxing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.cydara.cueme.barcode.provider.IBarcodeUI;
import com.cydara.cueme.barcode.provider.IBarcodeUIDelegate;
import com.cydara.cueme.platform.camera.CameraProvider;
import com.cydara.cueme.platform.camera.CameraUtils;
import com.cydara.cueme.platform.camera.ICameraCallback;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.CuemeActivity;
import com.cydara.mmi.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This activity opens the camera and does the barcode scanning. It can also
 * capture a picture once a barcode has been recognized.
 */
@SuppressWarnings("deprecation")
public final class CaptureActivity extends CuemeActivity implements ICameraCallback, SurfaceHolder.Callback , Camera.AutoFocusCallback, Camera.PictureCallback {
  
  private CaptureActivityHandler handler;
  private ViewfinderView viewfinderView;
  
  /**
   * True from surfaceCreated until surfaceDestroyed; intializeView uses it to decide whether to
   * open the camera now or wait for the surface callback.
   */
  private boolean hasSurface;
  private Source source;
  /**
   * Latest decoded result. Its text is raised together with the captured picture, and a null value
   * makes the next handler start as a first decode.
   */
  private Result lastResult;
  private MediaPlayer mediaPlayer;
  /**
   * Stays false until the end of onCreate, so the MediaPlayer is first created by the
   * intializeView call made from onResume.
   */
  private boolean playBeep;
  private boolean vibrate;
  private static final long VIBRATE_DURATION = 200L;
  private SurfaceView surfaceView;

  private String decodeMode;
  
  /**
   * Provider that receives every success or failure raised by this activity.
   */
  private ZXingScannerProvider mScannerProvider_= null;
  private IBarcodeUIDelegate mBarcodeUIDelegate_ = null;
  private IApplicationContext mAppContext_;
  private Class<?> mScannerUIClass_;
  private IBarcodeUI mBarcodeUI_;
  
  public Handler getHandler() {
    return handler;
  }
  
  public boolean hasSurface() {
    return hasSurface;
  }
  

  private final MediaPlayer.OnCompletionListener beepListener = new BeepListener();
  private CameraProvider mCameraProvider_ = null;
  /**
   * Lock object returned by CameraProvider.acquireLock; null whenever no lock is held.
   */
  private Object mCameraLock_ = null;
  private CameraManager mCameraManager_ = null;
  private JSONObject mCameraConfig_ = null;

  /**
   * Last surface size reported by surfaceChanged; getRotateAngle uses it to tell portrait from
   * landscape for the front camera.
   */
  private int mSurfaceHolderWidth_ = 0;
  private int mSurfaceHolderHeight = 0;
  
  
  /**
   * Preferred picture size from the "pictureSize" config, or -1 when not given; onPictureTaken
   * scales only when both values are positive.
   */
  private int mPreferredWidth_ = -1;
  private int mPreferredHeight_ = -1;
  
  /**
   * Viewfinder size from the config, or -1; when both are positive, onPictureTaken crops the
   * picture to the viewfinder frame.
   */
  private int mViewFinderWidth_ = -1;
  private int mViewFinderHeight_ = -1;
  private boolean mCropToSize_ = false;
  
  private JSONArray mSupportedFormats_ = null;
  private JSONObject mPostValidationHints_ = null;
  /**
   * On-screen viewfinder rectangle that onPictureTaken scales into picture pixels for cropping.
   */
  private Rect mViewFinderFrameRect_ = null;
  
  /**
   * Supplies the on-screen frame that onPictureTaken crops to;
   * handleMirrorTestBarcodeSuccessResult overwrites it with the UI's frame.
   */
  public void setViewFinderFrameRect(Rect frame){
	  this.mViewFinderFrameRect_ = frame;
  }
  
  @Override
  protected void onCreate(HashMap<String,Object> activityParams) {

	
    Window window = getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    try{
    	// "provider" must be a ZXingScannerProvider, since the logger comes from it. Any exception
    	// in this block is logged and onCreate carries on.
    	mScannerProvider_=(ZXingScannerProvider)activityParams.get("provider");
    	mLogger_ = mScannerProvider_.getLogger("com.cydara.mmi.barcode.platform");
    	mLogger_.debug("start: oncreate-BarcodeScanner");
    	mScannerProvider_.registerBarcodeScannerActivity(this);
    	mScannerUIClass_ = (Class<?>)activityParams.get("ScannerUIClass");
    	mAppContext_ = (IApplicationContext)activityParams.get("mAppContext");
    	mBarcodeUIDelegate_  = (IBarcodeUIDelegate)activityParams.get("delegate");
    	String srcId = (String)activityParams.get("sourceId");
        mCameraConfig_ = (JSONObject)activityParams.get("config");
        // An empty config lets every optXxx call below fall back to its default.
        if(mCameraConfig_ == null ){
        	mCameraConfig_ = new JSONObject();
        }
        
    	mCameraProvider_ = new CameraProvider(this, mAppContext_, srcId, mLogger_);
    	
    }catch(Exception e){
    	mLogger_.error(e);
    }
    
	boolean isMirrorTest = false;
	int useCameraId= 0;
	
	mLogger_.debug("Scanner : Initializing the Camera Manager.");
    mCameraManager_ = new CameraManager(getApplication(), mLogger_);
    
    // Camera id comes from "cameraId" (default 0). When "mirrorTest" is true, it is replaced by
    // the front camera id from CameraUtils.
    useCameraId = mCameraConfig_.optInt("cameraId", useCameraId);
    isMirrorTest = mCameraConfig_.optBoolean("mirrorTest", isMirrorTest);
    if(isMirrorTest){
    	useCameraId = CameraUtils.getFrontCameraId(mLogger_);
    }
    mCameraManager_.setCameraId(useCameraId);
    
    boolean capture = mCameraConfig_.optBoolean("captureImage", false);
    
    Size preferredSize = null;
    // Both values must be positive for preferredSize to be made, but the fields keep whatever was
    // read; for example width 640 with height -1 leaves preferredSize null and stops
    // onPictureTaken from scaling.
    JSONObject pictureSizeJson =  mCameraConfig_.optJSONObject("pictureSize");
    if(pictureSizeJson != null){
	    mPreferredWidth_ = pictureSizeJson.optInt("width", -1);
	    mPreferredHeight_ = pictureSizeJson.optInt("height", -1);
	    if(mPreferredWidth_ > 0 && mPreferredHeight_ > 0)
	    	preferredSize = new Size(mPreferredWidth_, mPreferredHeight_);
	}
    mCameraManager_.setPreferredPictureSize(preferredSize);

    mCameraManager_.setCapturePictureOnComplete(capture);
    
    // A valid viewFinderSize forces cropping on, whatever "cropToSize" says.
    mCropToSize_ = mCameraConfig_.optBoolean("cropToSize", false);
    Size viewFinderSize = null;    
	JSONObject viewFinderJson =  mCameraConfig_.optJSONObject("viewFinderSize");
	if(viewFinderJson != null){
		mViewFinderWidth_ = viewFinderJson.optInt("width", -1);
		mViewFinderHeight_ = viewFinderJson.optInt("height", -1);
		if(mViewFinderWidth_ > 0 && mViewFinderHeight_ > 0){
			viewFinderSize = new Size(mViewFinderWidth_, mViewFinderHeight_);
			mCropToSize_ = true;
		}
	}	
    
	mSupportedFormats_ =  mCameraConfig_.optJSONArray("supportedFormats");
	mPostValidationHints_ = mCameraConfig_.optJSONObject("hints");
	
    // -- setup the view

    RelativeLayout scannerLayout = new RelativeLayout(getActivity());
    scannerLayout.setAlpha(0.0f);
    RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.FILL_PARENT);
    scannerLayout.setLayoutParams(rParams);
	
	// This local shadows the field; it is copied into the field below so that intializeView can
	// reach its holder.
	SurfaceView surfaceView = new SurfaceView(getActivity());
	surfaceView.setId(R.id.MMI_Scanner_SurfaceView);
	RelativeLayout.LayoutParams rParams1 = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.FILL_PARENT);
	rParams1.addRule(RelativeLayout.CENTER_IN_PARENT);
	surfaceView.setLayoutParams(rParams1);
	

	scannerLayout.addView(surfaceView);
	
	this.surfaceView = surfaceView;
    
    // Clearing the handler makes initCamera build a new CaptureActivityHandler, and a null
    // lastResult marks the first decode.
    handler = null;
    lastResult = null;
    hasSurface = false;

    try{
    	
    	// The custom UI class is created through its no-argument constructor; if that fails, or no
    	// class was given, ZXingBarcodeUI is used.
    	if(mScannerUIClass_ != null){
    		try{
    			mLogger_.debug("using custom ui class for barcodeScanner");
    			mBarcodeUI_ = (IBarcodeUI)mScannerUIClass_.newInstance();
    		}catch(Exception e){
    			mLogger_.error(e);
    		}
    	}
    	if(mBarcodeUI_ == null){
    		mLogger_.debug("using default ui class");
    		mBarcodeUI_ = new ZXingBarcodeUI(getActivity(), this, mCameraManager_, mCameraConfig_, preferredSize, viewFinderSize);
    	}
    	
		// The UI gets the provider, the delegate and the layout that holds the preview surface
		// before startRender builds its view.
		mBarcodeUI_.setScannerProvider(mScannerProvider_);
		mBarcodeUI_.setBarcodeUIDelegate(mBarcodeUIDelegate_);
		mBarcodeUI_.setBarcodeView(scannerLayout);
		
		// The mirror-test image comes from the base64 "mirrorTestQrCode" value, or else from the
		// bundled sample resource. The camera id and mirror-test flag are set again only when an
		// image was obtained. Both paths cast to ZXingBarcodeUI, and any exception from this block
		// is caught and logged below.
		if(isMirrorTest){
	    	try{
	    		mLogger_.debug("CaptureActivity : onCreate() : setting mirror test mode...");
	    		
	            String mirrorTestQrCodeBase64Data = mCameraConfig_.optString("mirrorTestQrCode", null);
	            if(mirrorTestQrCodeBase64Data != null){
	            	byte[] qrcode = Base64.decode(mirrorTestQrCodeBase64Data, android.util.Base64.DEFAULT);
	            	((ZXingBarcodeUI)mBarcodeUI_).showMirrorTestQRCode(qrcode);
	            	mCameraManager_.setCameraId(useCameraId);
	          	  mCameraManager_.setMirrorTest(true);
	            }
	            else{
		    		mLogger_.debug("CaptureActivity : onCreate() : setting sample mirror test mode...");
		    		InputStream inputStream = null;
		    		try{
		    			inputStream  = CaptureActivity.class.getResourceAsStream("/drawable/sample-mirror-test-qrcode.png");
		    			if(inputStream != null){
		    				ByteArrayOutputStream bous = new ByteArrayOutputStream();
		    				byte[] buff = new byte[1024];
		    				int len=0;
		    				// Copies the resource in 1 KB chunks until read returns no more bytes.
		    				while((len = inputStream.read(buff)) > 0){
		    					bous.write(buff, 0, len);
		    				}
		    				bous.flush();
		    				((ZXingBarcodeUI)mBarcodeUI_).showMirrorTestQRCode(bous.toByteArray());
			            	mCameraManager_.setCameraId(useCameraId);
		    				mCameraManager_.setMirrorTest(true);
		    			}
		    		}catch(Exception e){
		    			mLogger_.debug("CaptureActivity : onCreate() :  failed to read sample mirror-test qr code "+e.toString());
		    		}
		    		finally{
		    			if(inputStream != null){
		    				try{inputStream.close(); }catch(Exception e){}
		    			}
		    		}
		    		
	            }
		    	mLogger_.error("CaptureActivity : onCreate() : setting mirror test mode...done");
	    	}catch(Exception e){
	    		mLogger_.error("CaptureActivity : onCreate() : setting mirror test mode...exception %s", e);
	    	}
		}
		
	  View view = mBarcodeUI_.startRender(getActivity());
	  mLogger_.debug("Successfully created default view.");
      setContentView(view);
      saveContainerView(view);
      
      // onResume calls this again. Until surfaceCreated sets hasSurface, each call only installs
      // the surface callback.
      intializeView();
      if(mBarcodeUI_ instanceof ZXingBarcodeUI){
    	  mLogger_.debug("CaptureActivity : initializeView() : scheduling shutter icon timer..");
    	  ((ZXingBarcodeUI)mBarcodeUI_).scheduleTimerIfAny();
      }
    }catch(Exception ex){
    	mLogger_.error(ex);
    }
    
    // Beep and vibration are enabled only after the first intializeView has run, so that call's
    // initBeepSound created no player.
    playBeep = true;
    
    vibrate = true;
    
    mLogger_.debug("exit: oncreate-BarcodeScanner");
	
  }
  
  /**
   * Returns null when there is no config or "supportedFormats" is missing or empty. Otherwise it
   * returns the recognised names, matched case-insensitively after trimming, with underscore or
   * compact spellings. Blank or unknown entries are skipped, so ["foo"] yields an empty vector
   * rather than null, and duplicates such as ["qr_code","QR_CODE"] give two entries.
   */
  Vector<BarcodeFormat> getPreferredBarcodeFormats(){

	  if(mCameraConfig_ == null){
		return null;      
	  }
	  
	  
	  JSONArray formats = mCameraConfig_.optJSONArray("supportedFormats");
	  if(formats == null || formats.length() <= 0){
	    return null;
	  }
	
	  Vector<BarcodeFormat> vector = new Vector<BarcodeFormat>();
	  
	  String format = null;
	  
	  
	  for(int i=0; i < formats.length(); i++){
		  format = formats.optString(i, null);
		  if(format == null || format.trim().length() <= 0 ){
			continue;
		  }
		  format = format.trim();
		  if(format.equalsIgnoreCase("QR_CODE") ){
			vector.addElement(BarcodeFormat.QR_CODE);
		  }
		  else if(format.equalsIgnoreCase("CODE_39") || format.equalsIgnoreCase("code39") ){
			    vector.addElement(BarcodeFormat.CODE_39);
		  }
		  else if(format.equalsIgnoreCase("CODE_93") || format.equalsIgnoreCase("code93") ){
			    vector.addElement(BarcodeFormat.CODE_93);
		  }
		  else if(format.equalsIgnoreCase("CODE_128") || format.equalsIgnoreCase("code128") ){
			    vector.addElement(BarcodeFormat.CODE_128);
		  }
		  else if(format.equalsIgnoreCase("UPC_A") || format.equalsIgnoreCase("upca") ){
			    vector.addElement(BarcodeFormat.UPC_A);
		  }
		  else if(format.equalsIgnoreCase("UPC_E") || format.equalsIgnoreCase("upce") ){
			    vector.addElement(BarcodeFormat.UPC_E);
		  }
		  else if(format.equalsIgnoreCase("EAN_13") || format.equalsIgnoreCase("ean13") ){
			    vector.addElement(BarcodeFormat.EAN_13);
		  }
		  else if(format.equalsIgnoreCase("EAN_8") || format.equalsIgnoreCase("ean8") ){
			    vector.addElement(BarcodeFormat.EAN_8);
		  }
		  else if(format.equalsIgnoreCase("ITF") ){
			    vector.addElement(BarcodeFormat.ITF);
		  }
		  else if(format.equalsIgnoreCase("PDF_417") || format.equalsIgnoreCase("pdf417") ){
			    vector.addElement(BarcodeFormat.PDF_417);
		  }
		  else if(format.equalsIgnoreCase("AZTEC") ){
			    vector.addElement(BarcodeFormat.AZTEC);
		  }
		  else if(format.equalsIgnoreCase("MAXICODE") ){
			    vector.addElement(BarcodeFormat.MAXICODE);
		  }
	  }

	  return vector;
	  
  }
  
  /**
   * Returns the "hints" object from the config, or null when it is absent or there is no config.
   */
  JSONObject getPostCaptureValidationHints(){
	  return (mCameraConfig_ != null)
			 ? mCameraConfig_.optJSONObject("hints")
			 : null;
  }

  @Override
  protected void onResume() {
    super.onResume();

    mLogger_.debug("Scanner : Resuming activity.");

    // Runs on every resume: it opens the camera at once if the surface survived, or waits for
    // surfaceCreated. Then the UI resumes.
    intializeView();
    mBarcodeUI_.onResume();
 
  }
  
  /**
   * Besides arranging camera start-up, it resets source to NONE and decodeMode to null (the value
   * handed to a new CaptureActivityHandler) and prepares the beep player.
   */
  public void intializeView(){
	  
	  SurfaceHolder surfaceHolder = surfaceView.getHolder();
	    
	    mLogger_.debug("srface holder : %s", surfaceHolder);
	    mLogger_.debug("hasSurface0 : %b",hasSurface);
	    
	    if (hasSurface) {
	      // The surface still exists, so surfaceCreated() won't be called; init the camera here.
	      initCamera(surfaceHolder);
	    } else {
	      // Install the callback and wait for surfaceCreated() to init the camera.
	      surfaceHolder.addCallback(this);
	      surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	      
	    }
	    source = Source.NONE;
	    decodeMode = null;

	    // resetStatusView only clears lastResult, so this leaves a stored result untouched.
	    if (lastResult == null) {
	      resetStatusView();
	    }

	    initBeepSound();
  }

  /**
   * Only the UI is paused here; the camera driver is closed by surfaceDestroyed when the surface
   * goes away.
   */
  @Override
  protected void onPause() {
	mLogger_.debug("onpause : BArcode");  
    super.onPause();
    mBarcodeUI_.onPause();
  }

  /**
   * The UI is destroyed first, then the handler, lock and driver are freed, and the media player
   * is released last.
   */
  @Override
  protected void onDestroy() {
    mLogger_.debug("onDestroy() was called");
    super.onDestroy();
    mBarcodeUI_.onDestroy();
    cleanupResources();
    if (mediaPlayer != null) {
      mediaPlayer.release();
      mediaPlayer = null;
    }
  }
  
  /**
   * Frees the camera resources before finishing, instead of waiting for onDestroy.
   */
  public void cleanup(){
	mLogger_.debug("CaptureActivity : cleanup :: start");
  	cleanupResources();
  	finish();	  
  	mLogger_.debug("CaptureActivity : cleanup :: end");
  }
  
  /**
   * The decode handler is stopped and dropped before the lock is released and the driver closed,
   * so a later initCamera creates a fresh handler.
   */
  public void cleanupResources(){
	  
	mLogger_.debug("CaptureActivity : cleanupResources :: start");
	
	if(handler != null){
		handler.quitSynchronously();
		handler = null;
	}
	releaseCameraLock();
	mCameraManager_.closeDriver();
	
	mLogger_.debug("CaptureActivity : cleanupResources :: end");
	
  }
  

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
	mLogger_.debug("Signature : Key down : %s", keyCode);
	// A key the UI handles does not reach the superclass, so Back does not finish the scan.
	if(mBarcodeUI_ != null && mBarcodeUI_.handleKeyPress(keyCode, event)){
		return true;
	}
	return super.onKeyDown(keyCode, event);
  }

  /**
   * Returns true without adding any items.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return true;
  }

  @Override
  public void finishActivity(){
	  mLogger_.debug("exit: BarcodeScannerComponent");
	  super.finishActivity();
  }
  

  @Override
  public void surfaceCreated(SurfaceHolder holder) {

	mLogger_.debug("holder : "+ holder);
	mLogger_.debug("hassurface1 : "+ hasSurface);
    // Only the first creation after a destroy opens the camera; a repeated callback while
    // hasSurface is true does nothing.
    if (!hasSurface) {
      mLogger_.debug("Scanner : Surface created.");
      hasSurface = true;
      initCamera(holder);
      // a camera that could not be opened (its lock refused) has no resolution
      if (mCameraManager_.getCamera() == null) {
        return;
      }
			
      Point cameraResolution = mCameraManager_.getCameraResolution();
      // a custom scanner UI takes no camera resolution
      if (mBarcodeUI_ instanceof ZXingBarcodeUI) {
        ((ZXingBarcodeUI)mBarcodeUI_).setCameraResolution(cameraResolution);
      }
    }
    
  }

  /**
   * Resetting hasSurface makes the next intializeView wait for surfaceCreated. Only the driver is
   * closed; the lock and handler stay until cleanupResources.
   */
  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    hasSurface = false;
    mLogger_.debug("Scanner : Surface destroyed.");
    
    mCameraManager_ .closeDriver();
    
  }

  /**
   * The reported size is kept for getRotateAngle, which compares width and height.
   */
  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	  mSurfaceHolderWidth_ = width;
	  mSurfaceHolderHeight = height;
  }

  /**
   * Without a bitmap it raises a failure with no data and then beeps. With a bitmap it beeps
   * first, draws the result points onto that bitmap, and, for source NONE or ZXING_LINK, raises
   * success exactly when the text is non-null.
   */
  public void handleDecode(Result rawResult, Bitmap barcode) {
    lastResult = rawResult;
	mLogger_.debug("Scanner : handle decode : %s", rawResult);

	if(barcode == null){
		handleDecodeInternally(rawResult, null);
		mScannerProvider_.raiseResult(false, null);
		playBeepSoundAndVibrate();
	}
	else{
		playBeepSoundAndVibrate();
		drawResultPoints(barcode, rawResult);
		switch (source) {
		  case NATIVE_APP_INTENT:
		  case PRODUCT_SEARCH_LINK:
		    handleDecodeExternally(rawResult, barcode);
		    break;
		  case ZXING_LINK:
		  case NONE:
			handleDecodeInternally(rawResult, barcode);
		    	mScannerProvider_.raiseResult((rawResult.getText() == null ? false : true), rawResult.getText());
		    break;
		}
		mLogger_.debug("barcodeScanner.fireIMEvents(rawResult.getText(), \"scanComplete\");");
	}
  }
  
  
  /**
   * The result is stored so onPictureTaken can raise its text, and the UI's frame is kept for
   * cropping. autoFocus then calls onAutoFocus, which takes the picture. The cast requires the
   * default ZXingBarcodeUI.
   */
  public void handleMirrorTestBarcodeSuccessResult(Result rawResult){
	  mLogger_.debug("CaptureActivity : handleMirrorTestBarcodeSuccessResult() :  rawbarcodeText=%s", rawResult);
	  lastResult = rawResult;
      mViewFinderFrameRect_ = ((ZXingBarcodeUI)mBarcodeUI_).getViewFinderFrameRect();
      mCameraManager_.getCamera().autoFocus(this);
  }

  /**
   * Draws directly onto the passed bitmap: a white border inset by 2 pixels, then the points in
   * translucent green. Exactly two points are joined by a line, any other count is drawn as
   * 10-pixel dots, and no points leave the bitmap unchanged.
   */
  private void drawResultPoints(Bitmap barcode, Result rawResult) {

	mLogger_.debug("Scanner : Draw result points.");
    ResultPoint[] points = rawResult.getResultPoints();
    if (points != null && points.length > 0) {
      Canvas canvas = new Canvas(barcode);
      Paint paint = new Paint();
      paint.setColor(Color.WHITE);
      paint.setStrokeWidth(3.0f);
      paint.setStyle(Paint.Style.STROKE);
      Rect border = new Rect(2, 2, barcode.getWidth() - 2, barcode.getHeight() - 2);
      canvas.drawRect(border, paint);

      paint.setColor(0xc000FF00);
      if (points.length == 2) {
        paint.setStrokeWidth(4.0f);
        canvas.drawLine(points[0].getX(), points[0].getY(), points[1].getX(), points[1].getY(), paint);
      } else {
        paint.setStrokeWidth(10.0f);
        for (ResultPoint point : points) {
          canvas.drawPoint(point.getX(), point.getY(), paint);
        }
      }
    }
    
  }

  private void handleDecodeInternally(Result rawResult, Bitmap barcode) {
	  mLogger_.debug("Scanner : handle decode internally.");
  }

  private void handleDecodeExternally(Result rawResult, Bitmap barcode) {
	  mLogger_.debug("Scanner : handle decode externally.");
  }

  /**
   * Creates the player only once, and only while playBeep is set. The volume keys then control the
   * music stream.
   */
  private void initBeepSound() {
	mLogger_.debug("Scanner : init beep sound.");
    if (playBeep && mediaPlayer == null) {
      // Play on the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      mediaPlayer = new MediaPlayer();
      mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      mediaPlayer.setOnCompletionListener(beepListener);
    }
  }

  /**
   * Vibration lasts VIBRATE_DURATION, 200 ms.
   */
  private void playBeepSoundAndVibrate() {
    if (playBeep && mediaPlayer != null) {
      mediaPlayer.start();
    }
    if (vibrate) {
      Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
      vibrator.vibrate(VIBRATE_DURATION);
    }
  }
  
  
  /**
   * The lock must be held before the driver opens. A refused lock raises a failure and returns,
   * and an IOException from openDriver gives the lock back. The handler is created only if none
   * exists, with isFirstDecode true when no result is stored.
   */
  private void initCamera(SurfaceHolder surfaceHolder) {

	mLogger_.debug("Scanner : init camera.");
    try {
      if(!getCameraLock()){
    	  mScannerProvider_.raiseResult(false, null);
    	  return;
      }
      mCameraManager_ .openDriver(surfaceHolder);
      
    } catch (IOException ioe) {
    	mLogger_.error("initCamera Exception",ioe);
    	releaseCameraLock();
    	return;
    }

    mLogger_.debug("handler = %s ",handler);
    
    if (handler == null) {
      boolean isFirstDecode = (lastResult != null) ? false : true;
      handler = new CaptureActivityHandler(this, decodeMode, isFirstDecode, mCameraManager_);
    }
    
  }

  private void resetStatusView() {
    lastResult = null;
  }
  
  
  public void drawViewfinder() {

	mLogger_.debug("Scanner : draw view finder.");
    if (viewfinderView != null) {
      viewfinderView.drawViewfinder();
    }
  }
  
  public String getScannerData(){
	return null;  
  }
  
  public void close(){
		finish();
  }
  
  public void executeOnUIThread(Runnable run){
	 if(run != null){
		 runOnUiThread(run);
	 }
  }
  
  public Logger getLogger(String cat){
	  return mLogger_;
  }
  
  public void raiseResult(boolean success, String data){
	  mScannerProvider_.raiseResult(success,data);
  }
   
  public void handleUIEvent(String function, Object args){
	  if(mBarcodeUI_ != null){
		  mBarcodeUI_.handleUIEvent(function, args);
	  }
  }
  
  /**
   * An already held lock is reused. Returns true when the lock is held: false when the owner of
   * the camera refused it or acquireLock threw.
   */
  private boolean getCameraLock(){
  	mLogger_.debug("BarcodeScannerComponent : getCameraLock started %s", mCameraLock_);
  	boolean lockAcquired = false;
		try {
			if (mCameraLock_ == null) {
				mCameraLock_ = mCameraProvider_.acquireLock();
			}
			lockAcquired = mCameraLock_ != null;
			mLogger_.debug("acquired Camera Lock:: Camera:=%s", mCameraLock_);
		} catch (Exception e) {
			mLogger_.error(e);
		}
		mLogger_.debug("BarcodeScannerComponent : getCameraLock ended");
  	return lockAcquired;
  }
  
  /**
   * The lock is cleared in the finally block even if releaseLock throws, so calling this with no
   * lock held only logs.
   */
  public void releaseCameraLock(){
	  	
		mLogger_.debug("BarcodeScannerComponent : releaseCameraLock started");
		try {

			if (mCameraLock_ != null) {
				mCameraProvider_.releaseLock(mCameraLock_);
			}
		} catch (Exception e) {
			mLogger_.error(e);
		} finally {
			mCameraLock_ = null;
		}
		mLogger_.debug("BarcodeScannerComponent : releaseCameraLock ended %s", mCameraLock_);
	  }
  
  /**
   * Returning false refuses to give up the camera when CameraProvider asks.
   */
  @Override
  public boolean relinquishCameraLock() {
	  mLogger_.debug("BarcodeScannerComponent : relinquishCameraLock : returning false.");
    return false;
  }
  
  /**
   * The returned lock is stored and then released at once, so the activity ends up holding no
   * lock.
   */
  @Override
  public void cameraLockReacquired(Object lock) {
	  mLogger_.debug("BarcodeScannerComponent : cameraLockReacquired");
    mCameraLock_ = lock;
    releaseCameraLock();
  }
  
  /**
   * The lock is forgotten without calling releaseLock, since its owner already took it back.
   */
  @Override
  public void cameraLockRelinquished() {
	  mLogger_.debug("BarcodeScannerComponent : cameraLockRelinquished");
    mCameraLock_ = null;
  }
  
  @Override
  public void cameraReleased() {
	  mLogger_.debug("BarcodeScannerComponent : cameraReleased");
    releaseCameraLock();
  }
  
//For capture image functionality

	@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// The success flag is not checked, so the picture is taken even when focusing failed.
			// There is no raw callback, and the JPEG goes to onPictureTaken.
			mLogger_.debug("onAutoFocus() : Begin : Calling Take Picture...");
			Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
				@Override
				public void onShutter() {
					mLogger_.debug("shutterCallback : onShutter() : callback arrived.");
				}
			};
			camera.takePicture(shutterCallback, null, this);	
	}
	
	  @Override
	  public void onPictureTaken(byte[] data, Camera camera){
		try{
			mLogger_.debug("CameraActivity : onPictureTaken() : Begin");

			// Display rotation is one of the Surface.ROTATION_* values, mapped to degrees below.
			WindowManager windowManager = (WindowManager) Application.getContext().getSystemService(Context.WINDOW_SERVICE);
		  	Display display = windowManager.getDefaultDisplay();
		  	int rotation = display.getRotation();
		  	
			// A camera id of -1 leaves info null.
			int cameraId = mCameraManager_.getCameraId();
		  	Camera.CameraInfo info = null;
		  	if(cameraId != -1){
		  		info = new Camera.CameraInfo();
		  		Camera.getCameraInfo(cameraId, info);
		  	}

			mLogger_.debug("onPictureTaken: picture captured...");
			Bitmap bitmap = null;
			Matrix matrix = new Matrix();
		  	
		  	mLogger_.debug("onPictureTaken:: rotation: %d", rotation);
		  	int degrees = 0;
		  	try{
				switch (rotation) {
				case Surface.ROTATION_0: degrees=0; break;
				case Surface.ROTATION_90: degrees=90;break;
				case Surface.ROTATION_180: degrees=180; break;
				case Surface.ROTATION_270: degrees=270; break;
				}
				
				int result;
			  	// Front camera: the angle is mirrored, turned into an index from 0 to 3, and
			  	// passed to getRotateAngle. Example: orientation 270 and degrees 0 give 270, then
			  	// (360-270)%360=90, then index 1; a 1080x1920 surface then gives 270. Back camera:
			  	// orientation 90 and degrees 0 give (90-0+360)%360=90.
			  	if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
			  	      result = ( info.orientation + degrees) % 360;
			          result = (360 - result) % 360;  // compensate the mirror
			          result = result /90;
			          result = getRotateAngle(mSurfaceHolderWidth_, mSurfaceHolderHeight, result); 
			  	}else{ // back-facing
			  	      result = (info.orientation - degrees + 360) % 360;
			  	}
			  	rotation = result;
				mLogger_.debug("onPictureTaken: After checking camera facing rotation: %d", rotation);
		  	}catch(Throwable e){
		  		mLogger_.error(e);
		  	}
		  	int rotateAngle = rotation;
		  	
				Bitmap rotatedBitMap = null;
				
				// When the angle is -1 no bitmap is made, and the unchanged JPEG bytes are raised
				// at the end.
				if(rotateAngle != -1){
				    matrix.postRotate(rotateAngle);
				    
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					int h = bitmap.getHeight();
		 			int w = bitmap.getWidth();
				
		 			mLogger_.debug("CaptureActivity : onPictureTaken() :  bitmap.size=(%dx%d)  rotationAngle=%d", w, h, rotateAngle);
		 			
		 			rotatedBitMap = Bitmap.createBitmap(bitmap,0,0,w,h,matrix,true);
		 		}

		 		if(rotatedBitMap != null){
			 		mLogger_.debug("CaptureActivity : onPictureTaken() :  before any adjusting : original bitmap.size=(%dx%d)  rotationAngle=%d", rotatedBitMap.getWidth(), rotatedBitMap.getHeight(),  rotateAngle);
		 		}
		 	
		 		mLogger_.debug("CaptureActivity : onPictureTaken() : viewFinderSize=(%dx%d) cropToSize=%b", mViewFinderWidth_, mViewFinderHeight_, mCropToSize_);
		 		
			 	// Cropping happens only when a viewfinder size was configured; the on-screen frame
			 	// is scaled into picture pixels by getCropFrame.
			 	if( rotatedBitMap != null && mViewFinderWidth_ > 0  &&  mViewFinderHeight_ > 0){
			 	
			 		mLogger_.debug("CaptureActivity : onPictureTaken() : croppping imge...");
			 		
			 		Size  pictureSize = new Size(rotatedBitMap.getWidth(), rotatedBitMap.getHeight());
			 		Rect  frame = mViewFinderFrameRect_;
			 		mLogger_.trace("CaptureActivity : onPictureTaken() : viewFinder frame(%d, %d, %d, %d)", frame.left, frame.top, frame.right, frame.bottom);
			 		
			 		Rect rect = getCropFrame(pictureSize , frame);
			 		mLogger_.trace("CaptureActivity : onPictureTaken() : scaled viewFinder frame(%d, %d, %d, %d)", rect.left, rect.top, rect.right, rect.bottom);
			 		mLogger_.trace("CaptureActivity : onPictureTaken() : before cropping bitamp.size=(%dx%d)", rotatedBitMap.getWidth(), rotatedBitMap.getHeight());
			 		rotatedBitMap = Bitmap.createBitmap(rotatedBitMap, rect.left, rect.top, rect.width(), rect.height());
			 		mLogger_.trace("CaptureActivity : onPictureTaken() : after cropping bitamp.size=(%dx%d)", rotatedBitMap.getWidth(), rotatedBitMap.getHeight());
			 		
			 		
			 		// After cropping, the image is scaled to exactly the preferred size, ignoring
			 		// its aspect ratio; isScaleUp is only logged.
			 		if(mPreferredWidth_ > 0 && mPreferredHeight_ > 0){
			 			boolean isScaleUp = ((mPreferredWidth_ < rotatedBitMap.getWidth()) ? true :  false );
				 		mLogger_.trace("CaptureActivity : onPictureTaken() : scaling bitmap to (%dx%d) : isScaleUp=%b ...", mPreferredWidth_, mPreferredHeight_, isScaleUp);
				 		rotatedBitMap = Bitmap.createScaledBitmap(rotatedBitMap, mPreferredWidth_, mPreferredHeight_, false);
			 			mLogger_.trace("CaptureActivity : onPictureTaken() : scaling bitmap to (%dx%d) : isScaleUp=%b ...done", rotatedBitMap.getWidth(), rotatedBitMap.getHeight(), isScaleUp);
			 		}
			 		
			 		
			 		
			 		mLogger_.debug("CaptureActivity : onPictureTaken() : croppping imge...done");
			 	} else if(rotatedBitMap != null &&  mPreferredWidth_ > 0 && mPreferredHeight_ > 0){
			 		
			 		mLogger_.debug("CaptureActivity : onPictureTaken() : no croppping imge just scaling the image...");
			 		// Here rotation holds the computed angle. At 90 or 270 the target size is
			 		// swapped, so a preferred 640x480 becomes 480x640.
			 		if(rotation == 90 || rotation == 270){//flipping the width and height
			 			mLogger_.debug("CaptureActivity : onPictureTaken() : flip height and width...");
				 		rotatedBitMap = Bitmap.createScaledBitmap(rotatedBitMap, mPreferredHeight_, mPreferredWidth_, false);
			 			mLogger_.debug("CaptureActivity : onPictureTaken() : flip height and width...done");
			 		}	
			 		else
				 		rotatedBitMap = Bitmap.createScaledBitmap(rotatedBitMap, mPreferredWidth_, mPreferredHeight_, false);
			 		mLogger_.debug("CaptureActivity : onPictureTaken() : no croppping imge just scaling the image...done");
			 	}
				
			 	
				// The processed bitmap is re-encoded as JPEG at quality 100 and replaces the
				// captured bytes.
				if(rotatedBitMap != null  ){
			  	
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
				  	rotatedBitMap.compress(Bitmap.CompressFormat.JPEG,100, baos);
				  	data= baos.toByteArray();
					
					mLogger_.debug("CameraActivity : onPictureTaken() : final image.size : %s", data.length);
				}
				// The result is raised only on success. The finally block finishes the activity
				// whether or not an exception occurred.
				mScannerProvider_.raiseResult(true, lastResult.getText(), data);
		}catch(Exception e){
			mLogger_.debug("CameraActivity : onPictureTaken() : exception : %s", e.toString());
			mLogger_.error(e);
		}finally{
			mLogger_.debug("onPictureTaken: picture captured : closing activity...");
			finish();
			mLogger_.debug("onPictureTaken: picture captured : closing activity...done");
		}
	  	
	  	mLogger_.debug("CameraActivity : onPictureTaken() : End");
	  }

	  /**
	   * Maps a rotation index to an angle using the surface shape. Landscape (w>h) gives 0, 0, 180
	   * and 180 for indexes 0 to 3, portrait gives 90, 270, 270 and 90, and any other index gives
	   * -1.
	   */
	  private int getRotateAngle(int w, int h, int rotation){

		int rotateAngle = -1;
		switch(rotation){
		case Surface.ROTATION_0:
			rotateAngle  = w > h ? 0 : 90;
			break;
		case Surface.ROTATION_90:
			rotateAngle  = w > h ? 0 : 270;
			break;
		case Surface.ROTATION_180:
			rotateAngle  = w > h ? 180 : 270;
			break;
		case Surface.ROTATION_270:
			rotateAngle  = w > h ? 180 : 90;
			break;
		}
		return rotateAngle; 
	  }
	  
		/**
		 * Scales the on-screen viewfinder rectangle to picture pixels, x by picture/screen width
		 * and y by picture/screen height. Example: picture 2000x4000, screen 1000x2000
		 * (both factors 2), frame left 100, top 300, size 800x600 gives Rect(200, 600, 1800,
		 * 1800).
		 */
		private Rect getCropFrame(Size capturedPictureSize, Rect viewFinderOnScreen){
		

		mLogger_.debug("CameraActivity : getCropFrame() : begin");
			
		float density = getActivity().getResources().getDisplayMetrics().density;
		WindowManager manager = (WindowManager) getActivity().getSystemService(WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
			
		int pictureWidth = capturedPictureSize.getWidth();
		int pictureHeight = capturedPictureSize.getHeight();
		int screenWidth, screenHeight;
	      
			
		// The screen size comes from the display metrics in pixels, which are the same coordinates
		// the on-screen frame uses.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
	      
	      
		float xfactor = (float)pictureWidth/screenWidth;
		float yfactor = (float)pictureHeight/screenHeight;

		mLogger_.debug("CameraActivity : getCropFrame() : picture=(%dx%d)  screen=(%dx%d) xfactor=%f yfactor=%f", pictureWidth, pictureHeight, screenWidth, screenHeight, xfactor, yfactor);
	      
		int left = Math.round(viewFinderOnScreen.left * xfactor);
		int width = Math.round(viewFinderOnScreen.width() * xfactor);
	      
		int top = Math.round(viewFinderOnScreen.top * yfactor);
		int height = Math.round(viewFinderOnScreen.height() * yfactor);
	      
		mLogger_.trace("CameraManager : getCropFrame() : rect(%d, %d, %d, %d)", left, top, width, height);
	      
		Rect rect = null;
			
		// The bounds test uses >=, so a frame that reaches exactly the right or bottom edge also
		// falls back to the whole picture. In the example above, 200+1600=1800 stays below 2000,
		// so the frame is kept.
		if(width == 0 || height == 0 || (left+width) >= pictureWidth || ( top+height) >= pictureHeight){
			// fall back to the whole picture when the scaled frame is empty or out of bounds
			rect = new Rect(0, 0, pictureWidth, pictureHeight);
		}else{
			rect = new Rect(left, top, left + width, top + height);
		}
	      
		mLogger_.trace("CameraManager : getCropFrame() : rect(%d, %d, %d, %d)", rect.left, rect.top, rect.width(), rect.height());
	      
		return rect;
	}
	
	private Rect getCropRectangle(Size capturedPictureSize, Size originalViewFinder){

		mLogger_.debug("CameraActivity : getCropRectangle() : begin");
		
		float density = getActivity().getResources().getDisplayMetrics().density;
		WindowManager manager = (WindowManager) getActivity().getSystemService(WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		Point screenResolution = new Point(display.getWidth(), display.getHeight());
		
		double picturewidth = capturedPictureSize.getWidth();
		double pictureheight = capturedPictureSize.getHeight();
	      
		int viewfinderwidth = originalViewFinder.getWidth();
		int viewfinderheight =  originalViewFinder.getHeight();

		double xfactor = picturewidth / screenResolution.x;
		double width = viewfinderwidth / xfactor;
		width = this.scale((int)width, density);
		width = (int) rounddouble(width, 2);
	      
		double yfactor = pictureheight / screenResolution.y;
		double height = viewfinderheight / yfactor;
		height = this.scale((int)height, density);
		height = (int) rounddouble(height, 2);
		
		
		int x = (int)(picturewidth - width) / 2;
		int y = (int)(pictureheight - height) / 2;
		
		Rect rect = new Rect(x, y,  x + (int)width,  y + (int)height);
		
		mLogger_.trace("CameraManager : getCropRectangle() : rect(%d, %d, %d, %d)", rect.left, rect.top, rect.width(), rect.height());
		
		return rect;
	}
	
	  private double rounddouble(double Rval, int Rpl) {
		  double p = Math.pow(10,0);
		  double tmp = Math.round( (Rval) * p );
		  return tmp/p;
	  }
      
	  private double scale(double input, float screendensity) { 
		   return ((screendensity * (input)) + 0.5);
	  }

  /**
   * Rewinds the player after each playback so the next start() plays the beep from the beginning.
   */
  private class BeepListener implements MediaPlayer.OnCompletionListener {
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
      mediaPlayer.seekTo(0);
    }
  }

  private enum Source {
    NATIVE_APP_INTENT,
    PRODUCT_SEARCH_LINK,
    ZXING_LINK,
    NONE
  }

}
