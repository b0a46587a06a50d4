/*
 * Runs one biometric enrollment session for face, voice or both. onCreate reads the IM handler,
 * logger, EnrollParams and an optional JSON config from the data map, builds a full-screen camera
 * preview with a meter and text overlay, wires the capture sources, starts a countdown and then
 * starts the MultiEnroller. Camera frames and a background audio loop both feed onData, which
 * passes samples to the enroller while the shared running flag is set and updates the voice meter
 * and phrase count. When the check mode reports enrollment done, an AsyncTask stops and saves the
 * enroller, and the session raises enrollSuccess and finishes. A timeout, the back key,
 * backgrounding or a failed start instead raise enrollFailed with a reason, and stopEnrolling
 * releases camera, recorder and timer.
 */
package com.cydara.eva.bio.auth.support;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.R;

import com.cydara.cueme.im.IM;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.CuemeActivity;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.PropertyReader;
import com.veldenia.audio.AudioUtil;
import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.VoiceRecognizerState;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.result.EnrollSessionResult;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.video.CameraFactory;
import com.veldenia.video.CameraPreview;
import com.veldenia.video.GradientCameraPreview;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives one enrollment session from a data map supplied by the hosting framework. Its fields are
 * read and written from the UI thread, the camera preview callback and the audio thread, and
 * running is the flag each of them tests before feeding the enroller.
 */
public class DirectEnrollActivity extends CuemeActivity {

	/**
	 * View identifier attached to every event that raiseIMEvent sends through the IM handler.
	 */
	public static final String ViewID = "x-biometricsauth";

	/**
	 * Default session timeout in milliseconds: 2 * 60 * 1000 = 120000, i.e. two minutes. It is
	 * used when neither the property nor the config supplies a value.
	 */
	private static final int DEFAULT_EVA_BIOMETRIC_ENROLLMENT_TIMEOUT = 2 * 60 * 1000;
	private static final String EVA_BIOMETRIC_ENROLLMENT_TIMEOUT_PROPERTY = "eva.biometricauth.enrollment.timeout";
	
	private static String White = "#FFFFFF";
	private static String Black = "#000000";
	TextView statusView;
	ProgressBar vuiBar;
	MultiEnroller multiEnroller;
	CameraPreview cameraPreview;
	CameraFactory.CameraInstance cameraInstance;
	AudioRecord audioRecord;
	Thread audioThread;
	/**
	 * Set only after the MultiEnroller has started, and cleared on completion or on the back key.
	 * onData drops every sample while it is false, and onPause reports a cancellation only while
	 * it is true.
	 */
	AtomicBoolean running = new AtomicBoolean(false);

	/**
	 * Mode whose incoming data triggers the completion check in onData. It is 2 whenever face is
	 * enrolled, even alongside voice, and otherwise 1.
	 */
	int checkMode;

	private IM mIMHandler = null;
	/**
	 * Set in onPostExecute after the success event. The timer tick, the timeout, the back key and
	 * onPause all test it, so none of them reports a failure once a success is recorded.
	 */
	private boolean isEnrollSuccess = false;
	Logger logger = null;

	/**
	 * Parameter properties including the resources for enrollment. EnrollParams
	 * are supplied through the data map passed to onCreate.
	 */
	EnrollParams mEnrollmentParams_ = null;
	
	JSONObject mConfig_ = null;
	CountDownTimer mCountDownTimer_ = null;
	ProgressDialog progressDialog ;
	/**
	 * Set in the timer's onFinish so onPause does not report a second failure for a session that
	 * already timed out.
	 */
	private boolean isTimeout_ = false;
	static final String DEFAULT_INSTRUCTION_TEXT = "You can say \" Eva it's me \" ";

    /**
     * Converts a dp value to pixels, rounding to the nearest pixel by adding 0.5 before
     * truncating. For example, 5 dp at density 2.75 gives 13.75 + 0.5 = 14.25, which is returned
     * as 14.
     */
    private int scale(int input, float scale) {
        return (int) (((input) * scale) + 0.5f);
    }
    
	/**
	 * Create a layout container within which new views will be created.
	 * Initialize a CameraPreview instance to display camera output and a
	 * GradientCameraPreview to provide feedback on enrollment status.
	 */
	@Override
	protected void onCreate(HashMap<String,Object> dataMapObject) {
		super.onCreate(dataMapObject);

		mIMHandler	= (IM)dataMapObject.get("IM_HANDLER");
		logger = (Logger)dataMapObject.get("LOGGER");
		mEnrollmentParams_	= (EnrollParams)dataMapObject.get("ENROLLMENT_PARAMS");
		// The CONFIGURATION entry may be absent; mConfig_ is checked for null before each read
		// below.
		mConfig_			= (JSONObject)dataMapObject.get("CONFIGURATION");
		isEnrollSuccess = false;
		
		logger.debug("DirectEnrollmentActivity : onCreate() : begin : enrollmentMode=%s", this.mEnrollmentParams_);

		final float density = getActivity().getResources().getDisplayMetrics().density;

		// Views are stacked in this FrameLayout in insertion order. The camera preview sits at the
		// back, then the gradient overlay, then the progress bar, and the text block goes on top.
		FrameLayout enrollLayout = new FrameLayout(getBaseContext());
		enrollLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		this.setContentView(enrollLayout);
		this.saveContainerView(enrollLayout);

		cameraPreview = new CameraPreview(getBaseContext(),null);
		cameraPreview.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		cameraPreview.setId(R.string.abc_action_bar_home_description);
		enrollLayout.addView(cameraPreview);

		GradientCameraPreview gradientCameraPreview = new GradientCameraPreview(getActivity(),null);
		gradientCameraPreview.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		gradientCameraPreview.setId(R.id.grad_camera_prv);
		enrollLayout.addView(gradientCameraPreview);
		
		// Horizontal bar used as a voice energy meter. With a max of 100 it starts at 25, and
		// onData later sets it to the energy fraction times the max.
		vuiBar = new ProgressBar(getBaseContext(), null, android.R.attr.progressBarStyleHorizontal);
		vuiBar.setId(androidx.preference.R.string.abc_action_bar_up_description);
		vuiBar.setProgress(25);
		FrameLayout.LayoutParams progressLayoutParam = new FrameLayout.LayoutParams( 
		         FrameLayout.LayoutParams.MATCH_PARENT, 
		         FrameLayout.LayoutParams.WRAP_CONTENT);
		progressLayoutParam.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		vuiBar.setLayoutParams(progressLayoutParam);
		enrollLayout.addView(vuiBar);
		vuiBar.setMax(100);

		 RelativeLayout top = new RelativeLayout(getBaseContext());
		 enrollLayout.addView(top);
		 // The params are read only after addView, because the parent generates FrameLayout params
		 // at that point; before addView this view has none, and the cast would yield null.
		 FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams)top.getLayoutParams();
		 lParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
		 lParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
		 lParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		 lParams.setMargins(scale(0, density),scale(0, density),scale(0, density),scale(0, density));
		
		 TextView title = new TextView(getBaseContext());
		 title.setId(R.id.lbltitle);
		 top.addView(title);
		 // Each RelativeLayout child follows the same pattern: add it first, then cast and adjust
		 // the generated RelativeLayout params.
		 RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams)title.getLayoutParams();
		 rParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		 rParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		 rParams.addRule(RelativeLayout.ALIGN_TOP);
		 rParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		 title.setLayoutParams(rParams);
		 title.setText("Enrollment");
		 // setTextAppearance with a style resource needs API 23 (M). Older devices get a 24sp bold
		 // face set by hand instead.
		 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			 title.setTextAppearance(android.R.style.TextAppearance_Material_Title);
		}else{
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			title.setTypeface(null, Typeface.BOLD);
		}
		 title.setTextColor(Color.parseColor(White));	

		 TextView instruction_view = new TextView(getBaseContext());
		 instruction_view.setId(R.id.lblInstruction);									
		 top.addView(instruction_view);
		 RelativeLayout.LayoutParams rParams1 = (RelativeLayout.LayoutParams)instruction_view.getLayoutParams();
		 rParams1.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		 rParams1.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		 rParams1.setMargins(scale(0, density),scale(5, density),scale(0, density),scale(5, density));
		 // The BELOW rule anchors on the title's id set above; without that id the rule would have
		 // nothing to refer to.
		 rParams1.addRule(RelativeLayout.BELOW, title.getId());
		 rParams1.addRule(RelativeLayout.CENTER_HORIZONTAL);
		 instruction_view.setLayoutParams(rParams1);	
		 
		// Instruction text precedence: the config key enrollInstructionMessage first, then the
		// property, then DEFAULT_INSTRUCTION_TEXT.
		String instructionText = PropertyReader.getProperty("eva.biometricauth.enrollment.instruction.message", DEFAULT_INSTRUCTION_TEXT);
		if( mConfig_ != null ) {
			instructionText = mConfig_.optString("enrollInstructionMessage", instructionText);
		} 
		instruction_view.setText(instructionText);
		instruction_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		instruction_view.setTypeface(null, Typeface.ITALIC);	
		instruction_view.setTextColor(Color.parseColor(White));	
		
		statusView = new TextView(getBaseContext());
		top.addView(statusView);
		RelativeLayout.LayoutParams rParams2 = (RelativeLayout.LayoutParams)statusView.getLayoutParams();
		rParams2.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		rParams2.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		// Placed under the instruction text. It shows the phrase count, and later the Saving and
		// Done messages.
		rParams2.addRule(RelativeLayout.BELOW, instruction_view.getId());
		rParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		statusView.setLayoutParams(rParams2);	
		statusView.setId(R.string.abc_action_mode_done);
		// Starts at 0 of 3. The target of 3 is fixed and is reused by the updates in onData.
		String displayText_ = String.format("%1$d phrases out of %2$d", 0, 3);
		statusView.setText(displayText_);
		statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		statusView.setTypeface(null, Typeface.BOLD);
		statusView.setTextColor(Color.parseColor(White));

		// A failure to start (e.g. the engine refusing to load) ends the session with enrollFailed.
		try {
			logger.debug("DirectEnrollmentActivity : onCreate() : initializing..." );
			initialize();
			logger.debug("DirectEnrollmentActivity : onCreate() : initializing...done" );

			logger.debug("DirectEnrollmentActivity : onCreate() : startEnrolling..." );
			// Timeout precedence follows the instruction text: the config key timeout, then the
			// property, then 120000 ms.
			int timeout = PropertyReader.getIntegerProperty(EVA_BIOMETRIC_ENROLLMENT_TIMEOUT_PROPERTY,DEFAULT_EVA_BIOMETRIC_ENROLLMENT_TIMEOUT);
			if( mConfig_ != null ) {
				timeout = mConfig_.optInt("timeout", timeout);
			}
			// The timer ticks ten times per session; for example, 120000 ms gives a 12000 ms
			// interval.
			int interval = (timeout / 10);
			// Started before startEnrolling, so the clock is already running while the engine
			// starts.
			this.startTimeoutCounter(timeout, interval);

			startEnrolling();
			logger.debug("DirectEnrollmentActivity : onCreate() : startEnrolling...done" );
		} catch (Exception | Error e) {
			logger.error("DirectEnrollmentActivity : onCreate() : starting enrollment...failed %s", e);
			raiseIMEvent("enrollFailed", null, BiometricsAuthComponentException.General.ENROLL_ERROR.toJson(e.getMessage()));
			finishActivity();
		}
		logger.debug("DirectEnrollmentActivity : onCreate() : end " );
		
	}

	/**
	 * Returns the parameters set for this enrollment session.
	 * 
	 * @return EnrollParams
	 */
	protected EnrollParams getEnrollParams() {
		return this.mEnrollmentParams_;
	}

	/**
	 * Instantiate a MultiEnroller from our EnrollParams. Build an audio and/or
	 * image descriptor. Establish the preview callback for supplying image
	 * data, when in a camera mode.
	 */
	private void initialize() {
		
		logger.debug("DirectEnrollmentActivity : initialize() : begin " );
		
		final EnrollParams params = getEnrollParams();
		this.multiEnroller = params.makeRecognizer();
		// mode 2 is face, mode 1 is voice
		this.checkMode = params.usesMode(2) ? 2 : 1;
		
		logger.debug("DirectEnrollmentActivity : initialize() :  enrollParams.checkMode=%d", this.checkMode );
		
		if (params.usesMode(2)) {

			logger.debug("DirectEnrollmentActivity : initialize() :  initializing enrolling MODE.FACE..." );
			// Requests the front camera at 720 x 480. The returned instance carries the camera,
			// its info and the image rotation that the descriptor needs.
			this.cameraInstance = CameraFactory.getCameraInstance(getBaseContext(),Camera.CameraInfo.CAMERA_FACING_FRONT,720, 480);
			this.multiEnroller.setModeDescriptor(2,
					EnrollParams.makeImageDescriptor(this.cameraInstance.camera, this.cameraInstance.imageRotation));
			this.cameraPreview.setCamera(this.cameraInstance.camera, this.cameraInstance.info);
			// The preview uses a single buffer. With setPreviewCallbackWithBuffer the camera
			// delivers a frame only when a queued buffer is available, so the callback must
			// re-queue this buffer after each frame to keep frames coming.
			final byte[] imageBuffer = CameraFactory.makePreviewCallbackBuffer(this.cameraInstance.camera);
			this.cameraInstance.camera.addCallbackBuffer(imageBuffer);

			this.cameraInstance.camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {

				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {

					logger.debug("DirectEnrollmentActivity : onPreviewFrame() :  preview frame data.length=%d", (data == null ? 0 : data.length) );
					onData(data, 2);
					
					// Once stopEnrolling has cleared cameraInstance, the buffer is no longer
					// re-queued and no further frames arrive.
					if (cameraInstance != null) {
						cameraInstance.camera.addCallbackBuffer(imageBuffer);
					}

				}
			});

			// The preview starts here, so frames can reach onData before startEnrolling runs; they
			// are dropped until running is set.
			this.cameraInstance.camera.startPreview();

			logger.debug("DirectEnrollmentActivity : initialize() :  initializing enrolling MODE.FACE...done" );
		}

		if (params.usesMode(1)) {
			
			logger.debug("DirectEnrollmentActivity : initialize() :  initializing enrolling MODE.VOICE..." );
			this.audioRecord = AudioUtil.makeAudioRecord();
			this.multiEnroller.setModeDescriptor(1, EnrollParams.makeAudioDescriptor(this.audioRecord));
			// Recording starts before the thread does, because the loop below exits at once unless
			// the recorder is already in the recording state.
			this.audioRecord.startRecording();
			// stopEnrolling() clears the field, so the loop keeps its own reference
			final AudioRecord recorder = this.audioRecord;
			
			audioThread = new Thread(new Runnable() {

				@Override
				public void run() {

					Looper.prepare();
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

					// This is our basic work loop, for the lifetime of the recording session.
					byte[] audioBuffer = new byte[AudioUtil.getDefaultBufferSizeInBytes()];
					// The loop ends when stopEnrolling stops the recorder and its state leaves
					// RECORDSTATE_RECORDING. It does not test running, so buffers keep reaching
					// onData, which drops them, until that happens.
					while (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
						// The same buffer is reused on every pass and handed whole to onData.
						recorder.read(audioBuffer, 0, audioBuffer.length);
						// Fetch any pending audio data from the AudioRecord instance.
						
						logger.debug("DirectEnrollmentActivity : onAudioData() :  audio data.length=%d", (audioBuffer == null ? 0 : audioBuffer.length) );
						onData(audioBuffer, 1);

						try {
							Thread.sleep(5);
						} catch (InterruptedException e) {
							
						}
					}

				}
			});
			audioThread.start();
			 
			logger.debug("DirectEnrollmentActivity : initialize() :  initializing enrolling MODE.VOICE...done" );
		}
	}
	
	/**
	 * Cancels the countdown and drops it. Calling this again does nothing, because the field is
	 * nulled.
	 */
	private void stopTimeoutCounter() {
		
		logger.debug("DirectEnrollmentActivity : startTimeoutCounter() : begin" );
		if( mCountDownTimer_ != null ) {
			mCountDownTimer_.cancel();
			mCountDownTimer_ = null;
		}
		logger.debug("DirectEnrollmentActivity : startTimeoutCounter() : end" );

	}

	/**
	 * Replaces any existing countdown with a new one lasting timeout ms and ticking every interval
	 * ms, so only one timer is live at a time.
	 */
	private void startTimeoutCounter(int timeout,int interval) {
		
		logger.debug("DirectEnrollmentActivity : startTimeoutCounter() : begin" );
		
		if( mCountDownTimer_ != null ) {
			mCountDownTimer_.cancel();
			mCountDownTimer_ = null;
		}
		
        mCountDownTimer_ = new CountDownTimer(timeout, interval) {

            public void onTick(long millisUntilFinished) {
                
                logger.trace("DirectEnrollmentActivity : CountDownTimer#onTick() : isEnrollSuccess="+isEnrollSuccess+" remaining=" + millisUntilFinished + " ms" );
                // Once a success is recorded, the tick also cancels the timer; this is a second
                // guard alongside the cancel inside stopEnrolling.
                if( isEnrollSuccess ) {
                	stopTimeoutCounter();
                }
                
            }

            public void onFinish() {

            	logger.debug("DirectEnrollmentActivity : CountDownTimer#onFinish() : begin");
            	
            	try {
            		
            		// Set before anything else so that onPause treats this session as already
            		// reported.
            		isTimeout_ = true;

           			logger.debug("DirectEnrollmentActivity : CountDownTimer#onFinish() : timeout, cancelling authentication..." );
           			stopEnrolling();
           			logger.debug("DirectEnrollmentActivity : CountDownTimer#onFinish() : timeout, cancelling authentication...done" );
           			
				} catch (Exception e) {
					logger.error("DirectEnrollmentActivity : CountDownTimer#onFinish() : timeout, cancelling authentication...exception %s",e);
					
				}catch (Error e) {
					logger.error("DirectEnrollmentActivity : CountDownTimer#onFinish() : timeout, cancelling authentication...error %s",e);
				}
            	

           		try {
           			// A success recorded before the countdown ended suppresses the timeout report
           			// and the finish.
           			if (!isEnrollSuccess) {
						
           				logger.debug("DirectEnrollmentActivity : onKeyDown() : timeout, cancelling authentication and raising im event.");
           				raiseIMEvent("enrollFailed", null,BiometricsAuthComponentException.General.TIMEOUT_ERROR.toJson());

		               	//Finish this activity;
               			finishActivity();
               			
               		}
           			
           		} catch (Exception e) {
           			
           		}
           		
            	logger.debug("DirectEnrollmentActivity : CountDownTimer#onFinish() : end");

            }


        };
        
        mCountDownTimer_.start();
        logger.debug("DirectEnrollmentActivity : startTimeoutCounter() : end" );
	}

	/**
	 * Start the MultiEnroller.
	 */
	private void startEnrolling() {
		
		logger.debug("DirectEnrollmentActivity : startEnrolling() : end " );
		
		// Order matters: running is set only after the enroller has started, so onData never
		// passes data to an engine that has not been started.
		this.multiEnroller.start();
		this.running.set(true);

		logger.debug("DirectEnrollmentActivity : startEnrolling() : end " );
		
	}
	
	/**
	 * Release the camera and the audio recorder and stop the timeout counter.
	 */
	private void stopEnrolling() {
		
		logger.debug("DirectEnrollmentActivity : stopEnrolling() : begin" );

		// The preview is detached before the camera is stopped and released. Nulling the instance
		// makes later calls skip this block and stops the preview callback from re-queuing its
		// buffer.
		if( this.cameraInstance != null ) {
			this.cameraPreview.setCamera(null, null);
			this.cameraInstance.camera.stopPreview();
			this.cameraInstance.camera.release();
			this.cameraInstance = null;
		}
		
		// Stopping the recorder ends the audio thread's loop, which holds its own reference to the
		// recorder. Nulling the field makes later calls skip this block.
		if (this.audioRecord != null) {
			this.audioRecord.stop();
			this.audioRecord.release();
			this.audioRecord = null;
		}
		
		if( progressDialog != null ) {
			try {
				progressDialog.dismiss();
				progressDialog = null;
			}catch(Exception e) {
				
			}
		}
		
		// The countdown is cancelled on every stop, including the stop triggered by the timeout
		// itself.
		stopTimeoutCounter();
		
		logger.debug("DirectEnrollmentActivity : stopEnrolling() : end" );

	}

	@Override
	public void onResume() {
		super.onResume();
	}
	

	/**
	 * Stop the enrollment when the Activity is paused; an unfinished
	 * enrollment is reported as canceled and the Activity is finished.
	 */
	@Override
	public void onPause() {

		try {
			logger.debug("DirectEnrollmentActivity : onPause() : stopping enrollment..." );
			stopEnrolling();
			logger.debug("DirectEnrollmentActivity : onPause() : stopping enrollment...done" );
			
            logger.debug("DirectEnrollmentActivity : onPause() : isEnrollSuccess="+isEnrollSuccess );
            // onPause also runs after a success, a timeout, a back key or a failed start, each
            // reported already; the flags keep that from being reported as a cancellation.
            if (!isEnrollSuccess && !isTimeout_ && running.get()) {

            	logger.debug("DirectEnrollmentActivity : onPause() : Enrollment is canceled  : Application went to background.");
            	raiseIMEvent("enrollFailed", null,BiometricsAuthComponentException.General.SYSTEM_CANCELED.toJson("Enrollment was canceled, application is in background."));
                
            	logger.debug("DirectEnrollmentActivity : onPause() : Enrollment is canceled : finishing activity." );
				
				finishActivity();
				
				logger.debug("DirectEnrollmentActivity : onPause() : Enrollment is canceled : finishing activity done." );
                

            }else{

                logger.debug("DirectEnrollmentActivity : onPause() : enrollment was success." );
            
            }
		
        }catch (Exception ex) {
            logger.debug("DirectEnrollmentActivity : onPause() : exception "+ ex.toString());
        }
		
		super.onPause();
	}

	@Override
	public void finishActivity() {
		
		logger.debug("DirectEnrollmentActivity : finishActivity() : begin" );
		// Each reported outcome (success, timeout, back key, backgrounding or failed start) ends
		// by calling this method.
		super.finish();
		logger.debug("DirectEnrollmentActivity : finishActivity() : end" );
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		logger.debug("DirectEnrollmentActivity : onKeyDown() : begin  keyCode: %s",keyCode);
		
		
		// Only the back key is acted on; any other key is just logged.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			try {
				
				logger.debug("DirectEnrollmentActivity : onKeyDown() : stopping enrollment..." );
				// Stopping comes first, and a failure here is only logged, so the cancellation is
				// still reported below.
				stopEnrolling();
				logger.debug("DirectEnrollmentActivity : onKeyDown() : stopping enrollment...done" );
				
			} catch (Exception e) {
				logger.error("DirectEnrollmentActivity : onKeyDown() : stopping enrollment...exception %s",e);
				
			}

			try {
            		
            	if (!isEnrollSuccess) {
            		
            		logger.debug("DirectEnrollmentActivity : onKeyDown() : Enrollment is canceled, raising im event.");
            		raiseIMEvent("enrollFailed", null,BiometricsAuthComponentException.General.USER_CANCELED.toJson("User canceled enrollment."));
            		// Clearing running makes onPause skip its own cancellation report and stops
            		// onData from feeding the enroller.
            		running.set(false);
            		finishActivity();
                }

            } catch (Exception e) {
            	//Ignore
            }
			
		}
		
		logger.debug("DirectEnrollmentActivity : onKeyDown() : end");
		// Returns false for every key, marking it as not handled here; the back key stops,
		// reports and finishes the session.
		return false;
	}

	@Override
	protected void onDestroy() {
		logger.debug("DirectEnrollmentActivity : onDestroy() : begin" );
		super.onDestroy();
		logger.debug("DirectEnrollmentActivity : onDestroy() : end" );
		
	}

	protected void onData(byte[] data, int mode) {
		
		logger.debug("DirectEnrollmentActivity : onData() :  begin : mode=%s  data.length=%d", ( mode==2 ? "Face" : "audio"), (data!=null ? data.length : 0));

		// Samples that arrive before startEnrolling, after completion or after the back key are
		// dropped here.
		if (this.running.get()) {
			
			logger.debug("DirectEnrollmentActivity : onData() : processing audio data...");
			// Each sample is stamped with the wall-clock time in milliseconds at the moment it
			// arrives here.
			multiEnroller.processData(mode, System.currentTimeMillis(), data);
			logger.debug("DirectEnrollmentActivity : onData() : processing audio data...done");
			
			if (mode == 1) {
					
				// The state is read on the capturing thread and handed to the UI thread, because
				// the views may only be touched there.
				final VoiceRecognizerState voiceRecognizerState = this.multiEnroller.getVoiceRecognizerState();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							
							// Energy is treated as a fraction of the bar's max; for example,
							// energy 0.4 with a max of 100 sets the progress to 40.
							vuiBar.setProgress((int) (voiceRecognizerState.getEnergy() * vuiBar.getMax()));
							// The count is rewritten only once at least one good endpoint exists,
							// so the initial 0 of 3 text stays until then.
							if (voiceRecognizerState.getNumGoodEndpoints() > 0) {
								String displayText_ = String.format("%1$d phrases out of %2$d", voiceRecognizerState.getNumGoodEndpoints(), 3);
								statusView.setText(displayText_);
								logger.debug("DirectEnrollmentActivity : onData() : %s",displayText_);
							}
						}

					});
				
			}

			// Completion is tested only on data of the check mode. With face and voice together,
			// the result is therefore seen on the next camera frame.
			if (mode == this.checkMode && multiEnroller.isEnrollmentDone()) {
					
					String displayText_ = String.format("%1$d phrases out of %2$d", 3, 3);
					statusView.setText(displayText_);
				
					// Cleared at once so later samples are dropped rather than starting another
					// save.
					running.set(false);

					logger.debug("DirectEnrollmentActivity : onData() : ---Enrollment Done---");
					
					// Generate the enrollment file.
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected void onPreExecute() {
							
							logger.debug("DirectEnrollmentActivity : onPreExecute() : saving enrollment...");
							statusView.setText("Saving...");
						}

						@Override
						protected Void doInBackground(Void... params) {

							logger.debug("DirectEnrollmentActivity : doInBackground() : stopping..." );
							// The enroller is stopped before its enrollment is saved to the
							// application context.
							multiEnroller.stop();
							logger.debug("DirectEnrollmentActivity : doInBackground() : stopping...done" );
							
							logger.debug("DirectEnrollmentActivity : doInBackground() : saving..." );
							getEnrollParams().saveEnrollment(Application.getContext(), multiEnroller);
							logger.debug("DirectEnrollmentActivity : doInBackground() : saving...done" );
							
							return null;
						}

						@Override
						protected void onPostExecute(Void aVoid) {
							logger.debug("DirectEnrollmentActivity : onPostExecute() : being" );
							
							statusView.setText("Done.");
							// The session result is built with exit reason Completed, and only
							// that exit reason goes into the event payload.
							EnrollSessionResult sessionResult = new EnrollSessionResult(getEnrollParams());
							sessionResult.setExitReason(ExitReason.Completed);
							sessionResult.setRecognizer(multiEnroller);
	
							logger.debug("DirectEnrollmentActivity : onPostExecute() : sessionResult.exitReason=%s", sessionResult.getExitReason());
							
							try {
								logger.debug("DirectEnrollmentActivity : onPostExecute()#stopping before result : enrollment="+isEnrollSuccess+" : stopping recording..." );
				    			// Capture and the timer are released before the success event is
				    			// raised. A failure here is logged and does not block the report.
				    			stopEnrolling();
				    			logger.debug("DirectEnrollmentActivity : onPostExecute()#stopping before result : enrollment="+isEnrollSuccess+" : stopping recording...done" );
								
							}catch (Exception ex) {
							    logger.debug("DirectEnrollmentActivity : onPostExecute()#stopping before result : enrollment="+isEnrollSuccess+" : stopping recording...exception %s",ex);
							}

							if (mIMHandler != null) {
								
								// The payload is success true plus the exit reason. A
								// JSONException from putOpt is ignored, and whatever was already
								// added is still sent.
								JSONObject jsonResult_ = new JSONObject();
								
								try {
									jsonResult_.putOpt("success", true);
									jsonResult_.putOpt("exitReason", sessionResult.getExitReason());
								} catch (JSONException e) {
									
								}
								
								logger.debug("DirectEnrollmentActivity : onPostExecute() : raising success event..." );
								raiseIMEvent("enrollSuccess", null,jsonResult_.toString());
								logger.debug("DirectEnrollmentActivity : onPostExecute() : raising success event...done" );
								
							}

							// Set after the event, so onPause, the back key and the timer all
							// treat the session as finished successfully.
							isEnrollSuccess = true;
							
							finishActivity();
							
							
						}
					}.execute();

				}

		}
		

	}
	

	/**
	 * Sends an event tagged with ViewID to the IM handler. An event matching authenticateFailed
	 * after trimming and ignoring case, such as " AuthenticateFailed ", is first also sent as
	 * authenticateFailure, so the handler receives it twice under two names.
	 */
	private void raiseIMEvent(String event,String fieldId,Object data)
	{
		if (event != null && event.trim().equalsIgnoreCase("authenticateFailed")) {
			
			mIMHandler.addEvent(ViewID, "authenticateFailure", fieldId, data);
	
		}
		
		mIMHandler.addEvent(ViewID, event, fieldId, data);
		
	}

	

}
