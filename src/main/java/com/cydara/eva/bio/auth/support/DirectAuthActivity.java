/*
 * Runs one biometric authentication session on a full-screen view: a camera preview with an
 * overlay, a voice-level bar and a title, fed by the front camera for face mode (2) and the
 * microphone for voice mode (1). onCreate builds the views, starts the authenticator, sets the
 * running flag, starts a countdown timeout and only then opens the capture sources. Camera frames
 * and audio chunks both flow through onData, which the running flag gates. When the checked mode
 * reports a result, onData posts a UI-thread runnable that stops capture, raises a success or
 * failure event through the IM handler and finishes. The back key, onPause and the timer's
 * onFinish are the other exits; they share isAuthSuccess, isTimeout_ and running to decide whether
 * a failure event is still owed, and each goes through stopAuthenticate to release resources.
 */
package com.cydara.eva.bio.auth.support;

import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.R;

import com.cydara.cueme.im.IM;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.CuemeActivity;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.PropertyReader;
import com.veldenia.audio.AudioUtil;
import com.veldenia.smma.AuthenticationResult;
import com.veldenia.smma.MultiAuthenticator;
import com.veldenia.smma.VoiceRecognizerState;
import com.veldenia.smma.param.AuthParams;
import com.veldenia.smma.result.AuthSessionResult;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.video.CameraFactory;
import com.veldenia.video.CameraPreview;
import com.veldenia.video.GradientCameraPreview;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link CuemeActivity} subclass that authenticates faces
 * and voice from the camera image and the microphone.
 */
public class DirectAuthActivity extends CuemeActivity {
	
	/**
	 * View identifier passed with every IM event raised by raiseIMEvent.
	 */
	public static final String ViewID = "x-biometricsauth";
	
	/**
	 * Timeout in milliseconds, used when the property below is absent; a "timeout" entry in the
	 * CONFIGURATION object overrides either.
	 */
	private  static final int DEFAULT_EVA_BIOMETRIC_AUTHENTICATION_TIMEOUT=20000;//20 seconds
	private static final String EVA_BIOMETRIC_AUTHENTICATION_TIMEOUT_PROPERTY="eva.biometricauth.authentication.timeout";
	
	/**
	 * Shared between the UI thread and the audio thread: the audio loop keeps reading only while
	 * this is non-null and recording, so nulling it in stopAuthenticate ends the loop.
	 */
	AudioRecord audioRecord;
	CameraPreview cameraPreview;
	/**
	 * Non-null only while the camera is held and previewing; stopAuthenticate nulls it, and the
	 * preview callback checks it before handing the buffer back.
	 */
	CameraFactory.CameraInstance cameraInstance;
	MultiAuthenticator multiAuthenticator;
	Thread audioThread;
	ProgressBar vuiBar;
	/**
	 * Gates onData(). It is true only between starting the authenticator and finding a result
	 * or stopping.
	 */
	AtomicBoolean running = new AtomicBoolean(false);
	/**
	 * Only data of this mode triggers the result check in onData; with both modes active, face (2)
	 * is chosen.
	 */
	int checkMode;
    private IM mIMHandler = null;
    Logger logger = null;
    AuthParams  _authParams=null;
    /**
     * Outcome flags: the back key, onPause and the timer raise a failure event only while both are
     * still false, so at most one outcome is reported for most exit paths.
     */
    private boolean isAuthSuccess=false; 
    private boolean isTimeout_=false;
    boolean isStarted_=false;
    /**
     * Current timeout timer, or null when none is running; replaced by startTimeoutCounter and
     * cleared by stopTimeoutCounter.
     */
    CountDownTimer mCountDownTimer_=null;
    /**
     * Optional configuration; when null, the property or default timeout stands.
     */
    JSONObject mConfig_=null;
    
    /**
     * Converts dp to pixels, rounding to nearest by adding 0.5 before the int cast; for example 10
     * at density 2.75 gives 27.5 + 0.5 = 28.0, so 28.
     */
    private int scale(int input , float scale){
    	return (int) ((input * scale) + 0.5f);
    }
    
    /**
     * Colour strings in the form Color.parseColor accepts.
     */
    private static String White="#FFFFFF";
    private static String Black="#000000";

    @Override
    protected void onCreate(HashMap<String, Object> dataMapObject) {
    	super.onCreate(dataMapObject);

    	isStarted_=false;
    	
        // LOGGER must be present, because logger is dereferenced a few lines below before any try
        // block; IM_HANDLER, AUTH_PARAMS and CONFIGURATION may be null at this point.
        mIMHandler = (IM) dataMapObject.get( "IM_HANDLER" );
        logger = (Logger)dataMapObject.get("LOGGER");
        _authParams  = (AuthParams)dataMapObject.get("AUTH_PARAMS");
        mConfig_  = (JSONObject)dataMapObject.get( "CONFIGURATION" );
        isAuthSuccess=false;
        isTimeout_=false;
        logger.debug("DirectAuthActivity : onCreate() : begin : authParams=%s",_authParams);
        // Screen density, used only by scale() for the title margin.
        float density =  getBaseContext().getResources().getDisplayMetrics().density;
        FrameLayout enrollLayout = new FrameLayout(getBaseContext());
        enrollLayout.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
        setContentView(enrollLayout);
        
        saveContainerView(enrollLayout);//save container
        
        // FrameLayout draws children in the order they are added, so the preview is at the bottom,
        // the gradient overlay above it, then the bar, then the title row.
        cameraPreview = new CameraPreview(getBaseContext(), null);
        cameraPreview.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
        cameraPreview.setId(R.string.abc_action_bar_home_description);
        enrollLayout.addView(cameraPreview);

        GradientCameraPreview gradientCameraPreview = new GradientCameraPreview(getBaseContext(), null);
        gradientCameraPreview.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
        gradientCameraPreview.setId(2131230976);
        enrollLayout.addView(gradientCameraPreview);

        // Horizontal bar that onData fills with the voice energy; it is anchored to the bottom
        // edge by its layout params.
        vuiBar = new ProgressBar(getBaseContext(), null, android.R.attr.progressBarStyleHorizontal);
        vuiBar.setId(androidx.preference.R.string.abc_action_bar_up_description);

        vuiBar.setProgress(25);
        FrameLayout.LayoutParams progressLayoutParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressLayoutParam.gravity=Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        vuiBar.setLayoutParams( progressLayoutParam );
    	enrollLayout.addView( vuiBar );

        LinearLayout top = new LinearLayout(getBaseContext());
        enrollLayout.addView(top);
        // The params are read back after addView because FrameLayout gives the child its own
        // FrameLayout.LayoutParams on add; reading them before add would not yield that type. The
        // object is changed in place before the first layout pass.
        FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams)top.getLayoutParams();
        lParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Only a 10 dp left margin; the other three sides scale to 0.
        lParams.setMargins( scale(10,density), scale(0,density), scale(0,density), scale(0,density));

        // prompt title etc
        TextView statusView = new TextView(getBaseContext());
        top.addView(statusView);
        statusView.setId(R.string.abc_action_mode_done);
        statusView.setText("Authenticating");
        // setTextAppearance(int) exists only from API 23, so older versions get an explicit 24 sp
        // bold title instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            statusView.setTextAppearance(android.R.style.TextAppearance_Material_Title);
        } else {
            statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            statusView.setTypeface(null, Typeface.BOLD);
        }
        statusView.setTextColor(Color.parseColor(White));

        // With max 100, onData turns an energy value into a percentage of the bar.
        vuiBar.setMax(100);

        //start authenticating
        String errorMessage_ =null;
        // Any Exception or Error from here on is turned into an error message, and the block below
        // then reports the failure.
        try{
        	logger.debug("DirectAuthActivity : onCreate() : starting authenticating...");
        	// Subclasses may override getAuthParams(). With the default, a missing AUTH_PARAMS entry
        	// fails here and is reported through the failure event below.
        	AuthParams params = getAuthParams();

        	// Get the MultiAuthenticator instance
        	multiAuthenticator = params.makeRecognizer();

        	// Face mode (2) is checked for the result if used, otherwise voice mode (1)
        	checkMode = params.usesMode(2) ? 2 : 1;
        	// The authenticator is started before running is set, so onData never passes data to
        	// an authenticator that has not started.
        	multiAuthenticator.start();

        	// Set the detector mode to running
        	running.set(true);
        	isStarted_=true;

        	// Clears any earlier timer before the timeout value is resolved.
        	stopTimeoutCounter();
        	// Example: with the property unset the timeout is 20000; a config of {"timeout":15000}
        	// makes it 15000, and a config without that key keeps the earlier value.
        	int timeout = PropertyReader.getIntegerProperty(EVA_BIOMETRIC_AUTHENTICATION_TIMEOUT_PROPERTY, DEFAULT_EVA_BIOMETRIC_AUTHENTICATION_TIMEOUT);
            if(mConfig_!=null){
            	//override timeout
            	timeout = mConfig_.optInt("timeout",timeout);
            }
	        // The timer ticks once a second and fires onFinish once the timeout has elapsed,
	        // unless success or stopAuthenticate cancels it first.
	        startTimeoutCounter(timeout, 1000);
	        // Capture starts last, after running is true and the timer runs, so the first frame or
	        // audio chunk is processed rather than dropped.
	        startAuthenticate();
        	
        	logger.debug("DirectAuthActivity : onCreate() : starting authenticating...done");
        } catch(Exception e){
        	logger.error("DirectAuthActivity : onCreate() : starting authenticating...exception %s",e);
        	// Falls back to toString() when the throwable has no message, so the failure event
        	// always carries some text.
        	errorMessage_ = (e.getMessage() != null) ? e.getMessage() : e.toString();
        } catch(Error e){
        	logger.error("DirectAuthActivity : onCreate() : starting authenticating...error %s",e);
        	errorMessage_ = (e.getMessage() != null) ? e.getMessage() : e.toString();
        }
        
        if(errorMessage_!=null){
        	// What had started is stopped and running cleared, so onPause() raises no second failure.
        	stopAuthenticate();
        	// raiseIMEvent also sends the legacy "authenticateFailure" name for this event.
        	raiseIMEvent("authenticateFailed", null, BiometricsAuthComponentException.General.USER_NOT_ENROLLED.toJson(errorMessage_));
        	// The activity finishes about one second after the failure event, from a background
        	// thread that posts finish() back to the UI thread.
        	new Thread(new Runnable() {
				@Override
				public void run() {
					try{Thread.sleep(1000);}catch(Exception ex){}

					Application.getContext().runOnUiThread(new Runnable(){
						@Override
						public void run() {
							finish();
						}});

				}}).start();
        }else{
            logger.debug("DirectAuthActivity : onCreate() : end ");
        }
    }

    /**
     * This will be called to get the {@link AuthParams} to use for the authentication session.
     */
    protected AuthParams getAuthParams() {
        // Returns whatever AUTH_PARAMS held in the creation map, which may be null.
        return _authParams;
    }

    /**
     * Start the authentication session.
     */
    private void startAuthenticate() {
    	logger.debug("DirectAuthActivity : startAuthenticate() : begin ");
        AuthParams params = getAuthParams();

        // Face and voice are set up independently, so a session using both modes opens the camera
        // and the microphone.
        if (params.usesMode(2)) {
        	logger.debug("DirectAuthActivity : startAuthenticate() :  initializing authenticate MODE.FACE...");

            // Get the camera instance
            cameraInstance = CameraFactory.getCameraInstance(getBaseContext(), Camera.CameraInfo.CAMERA_FACING_FRONT, 720, 480);

            // Set the camera in the MultiAuthenticator, this is required to setup the image capture
            multiAuthenticator.setModeDescriptor(2, AuthParams.makeImageDescriptor(cameraInstance.camera, cameraInstance.imageRotation));

            // Set the camera in the camera preview
            cameraPreview.setCamera(cameraInstance.camera, cameraInstance.info);

            // Setup the camera preview buffer callback
            final byte[] imageBuffer = CameraFactory.makePreviewCallbackBuffer(cameraInstance.camera);
            // With setPreviewCallbackWithBuffer the camera only fills buffers it has been given,
            // so this one buffer is handed over here and again after every frame; without the
            // re-add the preview callbacks would stop after the first frame.
            cameraInstance.camera.addCallbackBuffer(imageBuffer);
            cameraInstance.camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                	logger.debug("DirectAuthActivity : onPreviewFrame() :  preview frame data.length=%d",(data==null)?0:data.length);

                    // Process the image data
                    onData(data, 2);

                    // Re-add the buffer to the camera
                    if (cameraInstance != null)
                        cameraInstance.camera.addCallbackBuffer(imageBuffer);
                }
            });
            // Start camera previewing
            cameraInstance.camera.startPreview();
            logger.debug("DirectAuthActivity : startAuthenticate() :  initializing authenticate MODE.FACE...done");
        }

        // Runs after the face block, so with both modes the camera is previewing before recording
        // starts.
        if (params.usesMode(1)) {
        	logger.debug("DirectAuthActivity : startAuthenticate() :  initializing authenticate MODE.VOICE...");

        	// Create and start to read data from the microphone
            audioRecord = AudioUtil.makeAudioRecord();
            // The authenticator gets the audio descriptor before recording starts and before the
            // reading thread exists.
            multiAuthenticator.setModeDescriptor(1, AuthParams.makeAudioDescriptor(audioRecord));
            audioRecord.startRecording();

            // Setup a thread to process the data
            audioThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    // The reader thread runs at audio priority so reads keep pace with the
                    // microphone.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                    // One buffer is reused for every read, so onData receives the same array each
                    // time and must finish with it before the next read.
                    byte[] audioBuffer = new byte[AudioUtil.getDefaultBufferSizeInBytes()];
                    // Local reference, the field is cleared when authentication stops
                    AudioRecord record;
                    // The field is copied once per pass so that one loop test and the following
                    // read use the same object; the loop ends when stopAuthenticate nulls the
                    // field or stops the recording.
                    while ((record = audioRecord) != null && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        record.read(audioBuffer, 0, audioBuffer.length);
                        onData(audioBuffer, 1);
                        try {
                            // A 5 ms pause between reads.
                            Thread.sleep(5);
                        } catch (InterruptedException e) {}
                    }
                }
            });
            audioThread.start();
            logger.debug("DirectAuthActivity : startAuthenticate() :  initializing authenticate MODE.VOICE...done");
        }
    }

    /**
     * stop authenticating
     */
    private void stopAuthenticate() {
    	// Can be called more than once: each resource is nulled after release, so a later call
    	// does nothing. Called from the back key, onPause(), the timer's onFinish(), the result
    	// runnable and a failed start. Exceptions and Errors are only logged, so callers always go on.
    	logger.debug("DirectAuthActivity : stopAuthenticate() : end");
    	// Release order is camera, microphone, timer, then authenticator.
    	try{
	        // Destroy the camera and stop previewing
	        if (cameraInstance != null) {
	        	logger.debug("DirectAuthActivity : stopAuthenticate() : cleaning up camera instance...");
	            // The preview is detached from the camera before the camera is stopped and
	            // released.
	            cameraPreview.setCamera(null, null);
	            cameraInstance.camera.stopPreview();
	            cameraInstance.camera.release();
	        	cameraInstance = null;
	        	logger.debug("DirectAuthActivity : stopAuthenticate() : cleaning up camera instance...done");
	        }
	
	        // Stop the microphone capture
	        if (audioRecord != null) {
	        	logger.debug("DirectAuthActivity : stopAuthenticate() : cleaning up audio instance...");
	            // stop() also ends the audio loop, because the recording state is no longer
	            // RECORDING.
	            audioRecord.stop();
	            audioRecord.release();
	            audioRecord = null;
	        	logger.debug("DirectAuthActivity : stopAuthenticate() : cleaning up audio instance...done");
	        }

	        // stopTimeoutCounter cancels the timer and nulls the field.
	        if(mCountDownTimer_!=null){
	        	stopTimeoutCounter();
	        }

	        // A running authenticator is stopped once; after a result the result runnable stops it.
	        if (running.getAndSet(false)) {
	            // getAndSet makes this stop happen at most once per start, even when several exit
	            // paths call stopAuthenticate.
	            multiAuthenticator.stop();
	        }
        	
    	} catch (Exception e){
    		logger.error("DirectAuthActivity : stopAuthenticate() : cleanup exception %s", e);
    	}catch (Error e){
    		logger.error("DirectAuthActivity : stopAuthenticate() : cleanup error = %s ", e);
    	}
    	logger.debug("DirectAuthActivity : stopAuthenticate() : end");
    }

    /**
     * Stops viewing on back button press.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	logger.debug("DirectAuthActivity : onKeyDown() : begin  keyCode: %s",keyCode);
        // The back key stops, reports and finishes the session; false is returned for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Stop the authenticate
        	try{
        		// Capture is released before any event is raised or the activity finishes.
        		logger.debug("DirectAuthActivity : onKeyDown() : stopping enrollment...");
	            stopAuthenticate();
	        	logger.debug("DirectAuthActivity : onKeyDown() : stopping enrollment...done");
        	} catch(Exception e){
        		logger.error("DirectAuthActivity : onKeyDown() : stopping enrollment...exception %s",e);
        	} catch(Error e){
        		logger.error("DirectAuthActivity : onKeyDown() : stopping enrollment...error %s",e);
        	}
        	try{
            	// A cancel event is raised only if neither success nor timeout has been reported
            	// already, with the USER_CANCELED error like the enroll screen's back key.
            	if (!isAuthSuccess && !isTimeout_ ) {
            		//need to raise authenticate failed event as Authentication is canceled.            		
                    logger.debug("DirectAuthActivity : onKeyDown() : Enrollment is canceled, raising im event.");
                    //raise im event
                    raiseIMEvent("authenticateFailed", null, BiometricsAuthComponentException.General.USER_CANCELED.toJson("User canceled authentication."));
                    // onPause() then sees no running session and raises no second failure.
                    running.set(false);
                    // finishActivity calls the platform finish() directly.
                    finishActivity();
                }
        	}catch(Exception ex){
        		//ignore;
        	}
        }
        logger.debug("DirectEnrollmentActivity : onKeyDown() : end");
        // Returning false leaves the key event unconsumed, so the default key handling still runs
        // afterwards.
        return false;
    }

    @Override
    public void onResume() {
    	super.onResume();
    }

    /**
     * Stops viewing on leaving the activity.
     */
    @Override
    public void onPause() {    	
        try {
        	logger.debug("DirectAuthActivity : onPause() : stopping Authentication...");
        	// running is false after a failed start, after a result, after the timer fired and
        	// after the back key; in all those cases the cancel event is not raised.
        	if(!running.get() ){
        		logger.debug("DirectAuthActivity : onPause() :  authentication was not even started, ignore cleanup on pause!");
        		return;
        	}
            // Stop the authentication
            stopAuthenticate();
        	logger.debug("DirectAuthActivity : onPause() : stopping Authentication...done");
        	logger.debug("DirectAuthActivity : onPause() : isAuthSuccess="+isAuthSuccess);
            if (!isAuthSuccess && !isTimeout_  ) {
            	//need to raise authenticate failed event as Authentication is canceled.
            	
                logger.debug("DirectAuthActivity : onPause() : Authentication is canceled  : Application went to background.");
                //raise im event
                raiseIMEvent("authenticateFailed", null, BiometricsAuthComponentException.General.SYSTEM_CANCELED.toJson("Authentication canceled, application is in background."));
                
                logger.debug("DirectAuthActivity : onPause() : Authentication is canceled : finishing activity.");
                //close activity
                finishActivity();
                logger.debug("DirectAuthActivity : onPause() : Authentication is canceled : finishing activity done.");
            }else{
            	//authenticated successfully,later going to close the activity
            	logger.debug("DirectAuthActivity : onPause() : Authentication was success.");
            }

            
        } catch (Exception ex) {
        	logger.debug("DirectAuthActivity : onPause() : exception "+ex.toString());
        } finally{
        	// super.onPause() sits in finally so it runs on every path, including the early return
        	// above and any caught exception.
        	super.onPause();
        }
    }
    
    @Override
    public void finishActivity() {
    	// Used by the back key, the pause handler, the timer and the result runnable to end the
    	// activity.
    	logger.debug("DirectAuthActivity : finishActivity() : begin");
        super.finish();
    	logger.debug("DirectAuthActivity : finishActivity() : end");
    }

    @Override
    protected void onDestroy() {
    	logger.debug("DirectAuthActivity : onDestroy() : begin");
        super.onDestroy();
    	logger.debug("DirectAuthActivity : onDestroy() : end");
    }

    /**
     * Does nothing when no timer exists, so any path may call it repeatedly.
     */
    private void stopTimeoutCounter(){
    	logger.debug("DirectAuthActivity : startTimeoutCounter() : begin");
    	if(mCountDownTimer_!=null){
    		mCountDownTimer_.cancel();
    		mCountDownTimer_=null;
    	}
    	logger.debug("DirectAuthActivity : startTimeoutCounter() : end");
    }
    private void startTimeoutCounter(int timeout, int interval){
    	logger.debug("DirectAuthActivity : startTimeoutCounter() : begin");
    	if(mCountDownTimer_!=null){
    		mCountDownTimer_.cancel();
    		mCountDownTimer_=null;
    	}
        // CountDownTimer calls back through a Handler on the thread that created it, here the UI
        // thread from onCreate, so onTick and onFinish never run at the same time as other
        // UI-thread code.
        mCountDownTimer_ = new CountDownTimer(timeout, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
            	logger.debug("DirectAuthActivity : CountDownTimer#onTick() : isAuthSuccess="+isAuthSuccess+" remaining="+millisUntilFinished+" ms");
            	// Once success is recorded, the remaining ticks are cancelled.
            	if(isAuthSuccess){
            		stopTimeoutCounter();//no need for more counter.
            	}
            }
            @Override
            public void onFinish() {
            	logger.debug("DirectAuthActivity : CountDownTimer#onFinish() : begin");
                try {
                	// isTimeout_ is set first, so a later back key or pause raises no cancel event
                	// of its own.
                	isTimeout_=true;
                	logger.debug("DirectAuthActivity : CountDownTimer#onFinish() : timeout, cancelling authentication...");
                	// stopAuthenticate clears running, so the onPause caused by finishing skips
                	// cleanup and raises nothing.
                	stopAuthenticate();
                	logger.debug("DirectAuthActivity : CountDownTimer#onFinish() : timeout, cancelling authentication...done");
                } catch (Exception ex) {
                	logger.error("DirectAuthActivity : CountDownTimer#onFinish() : timeout, cancelling authentication...exception %s",ex);
                } catch (Error ex) {
                	logger.error("DirectAuthActivity : CountDownTimer#onFinish() : timeout, cancelling authentication...error %s",ex);
                }
                try{
                	// A result already reported as success by the result runnable suppresses the
                	// timeout event.
                	if(!isAuthSuccess){
                		logger.debug("DirectAuthActivity : onKeyDown() : timeout, cancelling authentication and raising im event.");
                        raiseIMEvent("authenticateFailed", null, BiometricsAuthComponentException.General.TIMEOUT_ERROR.toJson());
                        finishActivity();
                    }
                }catch(Exception ex){
                	logger.error("DirectAuthActivity : CountDownTimer#onFinish() : raising timeout event...exception %s",ex);
                	// The activity is finished even when raising the timeout event fails.
                	finishActivity();
                }
                logger.debug("DirectAuthActivity : CountDownTimer#onFinish() : end");

            }
         };
         mCountDownTimer_.start();
         logger.debug("DirectAuthActivity : startTimeoutCounter() : end");
    }
    
    private void raiseIMEvent(String event, String fieldId, Object data){
    	// Any event named "authenticateFailed", ignoring case and surrounding spaces, is also sent
    	// first under the older name "authenticateFailure", so listeners get two events for one
    	// failure; every other event is sent once.
    	if(event!=null && event.trim().equalsIgnoreCase("authenticateFailed")){
    		//add compat support for older versions.
    		mIMHandler.addEvent(ViewID, "authenticateFailure", fieldId, data);
    	}
    	mIMHandler.addEvent(ViewID, event, fieldId, data);
    }

    /**
     * Process incoming data
     */
    protected void onData(final byte[] data, final int mode) {
    	logger.debug("DirectAuthActivity : onData() :  begin : mode=%s  data.length=%d",(mode==2)?"Face":"audio",(data!=null)?data.length:0);
        // Data arriving before the start, after a result or after any stop is dropped here.
        if (!running.get())
            return;
        
        logger.debug("DirectAuthActivity : onData() : processing audio data...");
        // Process the data
        multiAuthenticator.processData(mode, System.currentTimeMillis(), data);
        logger.debug("DirectAuthActivity : onData() : processing audio data...done");

        // If the mode is VOICE then report the energy
        if (mode == 1) {
            // The state is read on the data thread, and the bar update is posted to the UI thread
            // because views may only be changed there.
            final VoiceRecognizerState voiceRecognizerState = multiAuthenticator.getVoiceRecognizerState();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Example: an energy of 0.42 with max 100 gives (int)(42.0) = 42.
                    vuiBar.setProgress( (int) (voiceRecognizerState.getEnergy() * vuiBar.getMax()));
                }
            });
        }

        // Finish
        if (mode == checkMode) {
            if (multiAuthenticator.hasAuthenticationResult()) {
                // running is cleared on the data thread at once, so later frames or chunks are
                // dropped before another result runnable can be posted.
                running.set(false);
                logger.debug("DirectAuthActivity : onData() : hasAuthenticationResult");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	logger.debug("DirectAuthActivity : onData() : stopping multiAuthenticator...");
                        // The authenticator is stopped here because running is already false, so
                        // stopAuthenticate will not stop it again.
                        multiAuthenticator.stop();
                        logger.debug("DirectAuthActivity : onData() : stopping multiAuthenticator...done");

                        AuthenticationResult authenticationResult = multiAuthenticator.getAuthenticationResult();
                        String authUser = authenticationResult.getUser();
                        if (authUser !=null && !authUser.isEmpty()) {
                        }

                        AuthSessionResult sessionResult = new AuthSessionResult(getAuthParams());
                        // A null or empty user counts as a timeout, with exit reason TimedOut.
                        sessionResult.setExitReason((authUser !=null && !authUser.isEmpty()) ? ExitReason.Completed : ExitReason.TimedOut);
                        sessionResult.setRecognizer(multiAuthenticator);

                        // These flags are set before stopAuthenticate and the event, so the timer
                        // and the back key add no second outcome.
                        isAuthSuccess = (authUser!=null && !authUser.isEmpty());
                        isTimeout_ = (!isAuthSuccess);
                        
						try{
							//inner try catch for stopping the mic, camera if its getting in use,
							//but before, raiseEvent()
                        	logger.debug("DirectAuthActivity : onData()#stopping before result : authenticated="+isAuthSuccess+" isTimeout"+isTimeout_+" :  stopping recording...");
                        	// This releases the camera, microphone and timer; a failure is only
                        	// logged, and the event is raised anyway.
                        	stopAuthenticate();
                        	logger.debug("DirectAuthActivity : onData()#stopping before result : authenticated="+isAuthSuccess+" isTimeout"+isTimeout_+" : stopping recording...done");
                        }
						catch(Exception ex){
                        	logger.debug("DirectAuthActivity : onData()#check1 : authenticated="+isAuthSuccess+" isTimeout"+isTimeout_+" : stopping recording...exception %s",ex);
                        }
                        // Without an IM handler no event is raised, but the activity still
                        // finishes.
                        if (mIMHandler != null) {
                        	JSONObject jsonResult_ = new JSONObject();
        					try {
        						// Falls back to "timeout" when the session result has no exit
        						// reason.
        						String reason = 
        								(sessionResult.getExitReason()!=null) ? 
        										sessionResult.getExitReason().toString()
        										:"timeout";
        						jsonResult_.putOpt("exitReason", reason);
        	                    logger.debug("DirectAuthActivity : onData() : authenticated="+isAuthSuccess+" isTimeout"+isTimeout_+" : exitReason="+reason);
    							if(isAuthSuccess){
    	        					jsonResult_.putOpt("success", true);
			            			jsonResult_.putOpt("authenticatedUser",authUser);

    	        					logger.debug("DirectAuthActivity : onData() : raising success event...");
    	        					// The success payload is a JSON string with exitReason,
    	        					// success and authenticatedUser.
    	        					raiseIMEvent("authenticateSuccess", null,  jsonResult_.toString());//use JSON string
	        						logger.debug("DirectAuthActivity : onData() : raising success event...done");
    							}
    							else{
									jsonResult_.putOpt("success", true);
			            			jsonResult_.putOpt("authenticatedUser",authUser);
    	        					jsonResult_.putOpt("errorMessage","Authentication Timeout");

    	        					logger.debug("DirectAuthActivity : onData() : raising success event...");
    	        					// The failure goes out as TIMEOUT_ERROR, and raiseIMEvent also
    	        					// sends its legacy name.
    	        					raiseIMEvent("authenticateFailed", null, BiometricsAuthComponentException.General.TIMEOUT_ERROR.toJson("Authentication failed, timeout."));
	        						logger.debug("DirectAuthActivity : onData() : raising success event...done");
    							}
							} catch (JSONException e) {
	        					// A JSON error is only logged, and the runnable still goes on to
	        					// finish the activity.
	        					logger.debug("DirectAuthActivity : onData() : raising success event...done");
							}
                        }
                        //close activity 
                        finishActivity();
                    }
                });
            }
        }
    }
}
