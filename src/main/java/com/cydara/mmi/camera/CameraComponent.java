/*
 * Serves camera requests that arrive as events: picture capture, video capture and camera device
 * listing, each gated on Android runtime permissions. handleEvent only queues an event; the queue
 * calls processMessage, which dispatches on the event type and either asks for missing permissions
 * or starts the action. Captures run on their own threads: they validate the JSON config against
 * the cached device list, take the provider's camera lock (plus the recorder lock for video), and
 * report results to the IM handler through raiseIMEvent. The capture threads and the background
 * and foreground callbacks share mCaptureStateInfo_ and msaveStateInProgress_. Through them, a
 * capture cut off by backgrounding is reported as aborted and started again on resume. init
 * creates the logger and providers that every path uses, so it has to run before events are
 * processed.
 */
package com.cydara.mmi.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.platform.InvalidLockException;
import com.cydara.cueme.platform.audio.AudioRecorder;
import com.cydara.cueme.platform.audio.IRecorderCallback;
import com.cydara.cueme.platform.camera.CameraProvider;
import com.cydara.cueme.platform.camera.ICameraCallback;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.IRuntimePermissionsResult;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.StringUtil;

import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraComponent implements IIMComponent, MessageProcessor, ICameraCallback, IRecorderCallback{

	/**
	 * Outcome events for picture capture; on success ImageData follows Complete and carries the
	 * image object, and UIEvent relays each UI event the provider collected.
	 */
	private static final String 	S_EventOnPictureCaptureComplete = "onPictureCaptureComplete"; 
	private static final String 	S_EventOnPictureCaptureFail = "onPictureCaptureFail";
	private static final String 	S_EventOnPictureCaptureAborted = "onPictureCaptureAborted";
	private static final String 	S_EventImageData = "ImageData";
	private static final String 	S_EventUIEvent = "UIEvent";

	private static final String 	S_EventOnVideoCaptureComplete = "onVideoCaptureComplete"; 
	private static final String 	S_EventOnVideoCaptureFail = "onVideoCaptureFail";
	private static final String 	S_EventOnVideoCaptureAborted = "onVideoCaptureAborted";
	private static final String 	S_EventVideoFile = "VideoFile";
	
	public static final String 		S_EventPermissionsGranted = "permissionsGranted"; 
	public static final String 		S_EventPermissionsDenied = "permissionsDenied"; 
	/**
	 * Key written into each denied-permission entry of the error payload, next to the derived
	 * isDoNotAskAgainCheckedByUser flag.
	 */
	private static final String 	s_EventShouldShowRequestPermissionRationale = "shouldShowRequestPermissionRationale";
	
	/**
	 * Request codes handed to Application.requestPermissions and matched again in the result
	 * callback, to choose which action resumes or which fail event is raised.
	 */
	private static int PICTURE_CAPTURE_PERMISSION_REQUEST_CODE = 1001;
	private static int GET_CAMERA_DEVICES_PERMISSION_REQUEST_CODE = 1002;
	private static int VIDEO_CAPTURE_PERMISSION_REQUEST_CODE = 1003;
	
	private static final String 	S_EventGetCameraDevicesFail = "getCameraDevicesFail"; 
	private static final String 	S_EventCameraDevices = "cameraDevices"; 
	
	/**
	 * startScreenShot parses to its own value but has no case in doProcessEvent, so it ends in the
	 * default branch just like NONE.
	 */
	private enum InEventName {
		startPictureCapture,
		startVideoCapture,
		startScreenShot,
		getCameraDevices,
		NONE;
		
	    /**
	     * valueOf throws for an unknown name and for null; both cases map to NONE, so get("foo")
	     * or get(null) reaches the default branch instead of escaping the switch.
	     */
	    public static InEventName get(String name) {
	        try{
	        	return valueOf(name);
	        }
	        catch(Exception e){
	        	return NONE;
	        }
	    }
	};

	/**
	 * Passed with every raised event and to CameraProvider, so both report under the same source.
	 */
	private static final String SOURCE_ID = "x-camera";
	private static final String CAMERA_COMPONENT_LOGGER = "com.cydara.mmi.camera";
	
	private IApplicationContext 		mAppContext_ 	= null;
	private IM 							mIMHandler_ 	= null;
	private Logger 						mLogger_ 		= null;
	
	/**
	 * Created with this component as its processor and started in the constructor, so events can
	 * be queued before init has run.
	 */
	private MessageQueue 	mEventsQueue_ 		= new MessageQueue(this);

	private CameraProvider mCameraProvider_ = null;
	/**
	 * Token from CameraProvider.acquireLock; while it is non-null a capture or device query owns
	 * the camera and getCameraLock refuses new requests.
	 */
	private Object 	mCameraLock_ = null;
	
	private AudioRecorder mAudioRecorder_ = null;
	/**
	 * Held only during video capture, alongside the camera lock.
	 */
	private Object 	mAudioLock_ = null;
	
	/**
	 * Mode and config of the capture in progress; pause, resume and onSaveState read it to abort,
	 * restart or save that capture.
	 */
	private JSONObject 	mCaptureStateInfo_ = null;
	/**
	 * True while the app is backgrounded or state is being saved; a capture thread that finishes
	 * then raises nothing and keeps mCaptureStateInfo_ for the resume.
	 */
	private boolean 	msaveStateInProgress_ = false;
	
	/**
	 * Filled by the first successful device query and reused afterwards; nothing in this class
	 * clears it, so later queries never reach the provider again.
	 */
	private JSONArray mCameraDevices_ = null;
	
	private static final String CONFIG_DATA = "configData";
	private static final String CAPTURE_MODE_PICTURE = "picture";
	private static final String CAPTURE_MODE_VIDEO = "video";
	private static final String CURRENT_ACTION_MODE = "mode";

	private String reAttemptCmd_ = null;
	private String reAttemptCmdData_ = null;
	
	public CameraComponent() {
		this.mEventsQueue_.startRunning();
	}
	
	@Override
	public String getBase() {
		return null;
	}

	@Override
	public String getSourceId() {
		return SOURCE_ID;
	}

	@Override
	public void handleEvent(IMEvent evt) {
		// Returns at once; the event is handled later when the queue hands it to processMessage.
		this.mEventsQueue_.addMessageToQueue(evt);
	}

	@Override
	public boolean removeEventListener(String nodeId, String eventType) {
		return true;
	}

	@Override
	public void setBase(String base) {
	}

	@Override
	public void setIMHandler(IM imHandler) {
		this.mIMHandler_ = imHandler;
	}

	/**
	 * Needs setIMHandler to have run first; every event is tagged with SOURCE_ID.
	 */
	private void raiseIMEvent(String _evtName_, String _evtTarget_, Object _data_){
		this.mIMHandler_.addEvent(SOURCE_ID, _evtName_, _evtTarget_, _data_);
	}

	/**
	 * Returns as soon as the worker thread starts; validation, locking, capture and every result
	 * event happen on that thread.
	 */
	private void capturePicture(String _evtTarget_, String cameraConfig) {
		mLogger_.debug("CameraComponenet : capturePicture() : begin : config=%s", cameraConfig);
		new Thread(new Runnable() 
		{
			public void run() 
			{
				// A null parse result counts as valid in isCameraValid, so the capture then goes
				// ahead with no constraints.
				JSONObject configData = JSONUtils.getJsonObject(cameraConfig, mLogger_);
			
				// On failure isCameraValid has already raised the fail event with its reason, so
				// nothing more is raised here.
				if(isCameraValid(configData, S_EventOnPictureCaptureFail)){
					// Refused while another capture or device query holds the camera; this fail
					// event carries neither target nor reason.
					if(!getCameraLock(false)){
						raiseIMEvent(S_EventOnPictureCaptureFail, null, null);
					}
					else{
						Object image = null;
						boolean isSuccess = false;
						try{
							// Recorded before the blocking capture call, so a pause during capture
							// knows which aborted event to raise and what config to restart with.
							mCaptureStateInfo_ = new JSONObject();
							mCaptureStateInfo_.put(CURRENT_ACTION_MODE, CAPTURE_MODE_PICTURE);
							mCaptureStateInfo_.put(CONFIG_DATA, configData);
							// Blocks until the provider returns; a null image counts as failure
							// just like an exception.
							image = mCameraProvider_.capturePicture(mCameraLock_, configData);
							isSuccess = image != null;
					    } 
					    catch (Exception e) {
					    	mLogger_.error("CameraComponent: Exception : ", e);
					    }
					    finally{
					    	// Runs in finally so the camera is freed even when capture throws.
					    	cameraUnlock();
				
					    	mLogger_.debug("CameraComponent : capturePicture :: msaveStateInProgress_ : %s", msaveStateInProgress_);
					    	// When paused or saving, onPauseAction has already raised the aborted
					    	// event and onResumeAction will restart from mCaptureStateInfo_, so
					    	// both the result and the state reset are skipped.
					    	if(!msaveStateInProgress_){
					    		mCaptureStateInfo_ = null;
					    		//Add UI events if any.
						   		if (mCameraProvider_ != null) {
						            // UI events go out before the capture result; a missing target
						            // or data key is passed on as null.
						            JSONArray oEvents = mCameraProvider_.getUIEvents();
						            if (oEvents != null && oEvents.length() > 0) {
						                for (int i = 0; i < oEvents.length(); i++) {
						                    JSONObject event = oEvents.optJSONObject(i);
						                    if (event != null) {
						                        String target = event.optString("target", null);
						                        String data = event.optString("data", null);
						                        raiseIMEvent(S_EventUIEvent, target, data);
						                    }
						                }
						            }
						        }
					    		
								if (isSuccess){
									raiseIMEvent(S_EventOnPictureCaptureComplete, _evtTarget_, null);
									raiseIMEvent(S_EventImageData, _evtTarget_, image);
								}
								else{
									raiseIMEvent(S_EventOnPictureCaptureFail, _evtTarget_, null);
								}
					    	}
					    }
					}
				}
			}
	    }).start();	
	    mLogger_.debug("CameraComponenet : capturePicture ended");
	}
	
	/**
	 * Checks, in order, camera id, quality, picture size and flash mode; a check whose config
	 * field is blank is skipped. The first check that fails raises responseEvent with a message
	 * and returns false. For example, {"cameraId":"1","pictureSize":{"width":640,"height":480}}
	 * passes only when device "1" lists a 640x480 supportedsizes entry.
	 */
	private boolean isCameraValid(JSONObject config, String responseEvent){
		mLogger_.debug("CameraComponent :: isCameraValid start: %s", config);
		
		boolean result = false;
		// No config means no constraints, so the capture proceeds with provider defaults.
		if(config == null){
			result = true;
		}
		else{
			String cameraId = config.optString("cameraId");
			if(StringUtil.isNotBlank(cameraId)){
				// May take the camera lock to fill the device cache. The capture threads call this
				// before their own getCameraLock, so the two lock uses do not overlap.
				JSONObject camera = isCameraIdValid(cameraId);
				if(camera != null){
					String cameraQuality = config.optString("quality");
					// When quality is given it must equal the device's quality string exactly.
					if(StringUtil.isBlank(cameraQuality) || (cameraQuality == null || StringUtil.equals(cameraQuality, camera.optString("quality")))){
						JSONObject pictureSize = config.optJSONObject("pictureSize");
						if(pictureSize != null){
							boolean found = false;
							// optInt yields 0 for a missing key, so {"width":640} matches only an
							// entry whose height is also 0.
							int width = pictureSize.optInt("width");
							int height = pictureSize.optInt("height");
							JSONArray sizes = camera.optJSONArray("supportedsizes");
							if(sizes != null){
								for(int i = 0; i < sizes.length(); i++){
									JSONObject size = sizes.optJSONObject(i);
									if(size.optInt("width") == width && size.optInt("height") == height){
										found = true;
										break;
									}
								}
							}
							// A device without a supportedsizes array fails any requested size.
							result = found;
							if(!found){
								raiseIMEvent(responseEvent, null, "Invalid Picture Size for choosen Camera.");
							}	
						}
						else{
							result = true;
						}
						
						if(result){
							String flashMode = config.optString("flashMode");
							if(StringUtil.isNotBlank(flashMode)){
								boolean found = false;
								// A device without a flash array fails any requested flash mode.
								JSONArray flashModes = camera.optJSONArray("flash");
								if(flashModes != null){
									for(int i = 0; i < flashModes.length(); i++){
										String mode = flashModes.optString(i);
										if(StringUtil.equals(flashMode, mode)){
											found = true;
											break;
										}
									}
								} 
								result = found;
								if(!found){
									raiseIMEvent(responseEvent, null, "Invalid Flash Mode for choosen Camera.");
								}
							}
							else{
								result = true;
							}
						}
					}
					else{	
						raiseIMEvent(responseEvent, null, "Invalid quality for choosen Camera.");
					}
				}
				else{
					raiseIMEvent(responseEvent, null, "Invalid Camera Id.");
				}
			}
			else{
				// Without a cameraId the quality, size and flash fields are not checked at all.
				result = true;
			}
			
			if(result){
				mLogger_.debug("CameraComponent :: isCameraValid end");
			}
		}
		
		return result;
	}
	
	/**
	 * Fills the cache through getCameraDevices without raising events, then returns the device
	 * whose cameraId equals the requested one. It returns null when there is no match or when the
	 * cache cannot be filled, for instance while another request holds the camera lock; callers
	 * then report "Invalid Camera Id."
	 */
	private JSONObject isCameraIdValid(String cameraId){
		mLogger_.debug("CameraComponent :: isCameraIdValid start : id=%s", cameraId);
		JSONObject result = null;
		try{
			getCameraDevices(null, false);
			if(mCameraDevices_ != null){
				for(int i = 0; i < mCameraDevices_.length(); i++){
					// Throws for a non-object entry; the catch below then returns null even if a
					// later entry would have matched.
					JSONObject obj = mCameraDevices_.getJSONObject(i);
					String id = obj.optString("cameraId");
					if(StringUtil.equals(id, cameraId)){
						result = obj;
						break;
					}
				}	
			}
		}
		catch(JSONException e){
			mLogger_.error(e);
		}
		
		mLogger_.debug("CameraComponent :: isCameraIdValid end : %b", result);
		return result;
	}

	/**
	 * Follows the same path as capturePicture but needs the recorder lock too and reports a file
	 * path; none of its events carry a target.
	 */
	private void captureVideo(String cameraConfig) {
		mLogger_.debug("CameraComponenet : captureVideo() : begin : cameraConfig=%s", cameraConfig);
		new Thread(new Runnable() 
		{
			public void run() 
			{
				JSONObject config = JSONUtils.getJsonObject(cameraConfig, mLogger_);
				if(isCameraValid(config, S_EventOnVideoCaptureFail)){
					// Fails unless both the camera and the audio lock are obtained.
					if(!getCameraLock(true)){
						raiseIMEvent(S_EventOnVideoCaptureFail, null, null);
					}
					else{
						String videoFile = null;
						boolean isSuccess = false;
						try
						{
							mCaptureStateInfo_ = new JSONObject();
							mCaptureStateInfo_.put(CURRENT_ACTION_MODE, CAPTURE_MODE_VIDEO);
							mCaptureStateInfo_.put(CONFIG_DATA, config);
							// Returns the saved file path, or null when nothing was recorded.
							videoFile = mCameraProvider_.captureVideo(mCameraLock_, config);
							mLogger_.debug("Saved Video as : %s", videoFile);
							isSuccess = videoFile != null;
						} 
						catch (Exception e) {
							mLogger_.error("CameraComponent: Exception : ", e);
						}
						finally{
							cameraUnlock();
							// Same suppression as for pictures: a capture cut off by a pause
							// leaves reporting and restart to the pause and resume handlers.
							if(!msaveStateInProgress_){
								mCaptureStateInfo_ = null;
								if (isSuccess){
									raiseIMEvent(S_EventOnVideoCaptureComplete, null, null);
									raiseIMEvent(S_EventVideoFile, null, videoFile);
								}
								else{
									raiseIMEvent(S_EventOnVideoCaptureFail, null, "Not recorded");
								}
							}
						}
					}
				}
			}
		}).start();	
		mLogger_.debug("CameraComponenet : captureVideo ended");
	}
	
	/**
	 * A lock still held belongs to a request that is running, so it is kept and this request is
	 * refused. The audio lock is tried only after the camera lock is held. If any required lock is
	 * missing, both are released, so a false result never leaves a lock held.
	 */
	private synchronized boolean getCameraLock(boolean acquireAudioLock){
		mLogger_.debug("CameraComponenet : getCameraLock started");
		if(mCameraLock_ != null){
			return false;
		}
		
		try{
			// An exception here leaves the field null, which is treated below as a refused lock.
			mCameraLock_ = mCameraProvider_.acquireLock();
			mLogger_.debug("acquired Camera Lock:: Camera:=%s", mCameraLock_);
		}
		catch (Exception e) {
			mLogger_.error(e);
		}
		
		if(mCameraLock_ != null && acquireAudioLock){
			try{
				mAudioLock_ = mAudioRecorder_.acquireLock();
				mLogger_.debug("acquired Audio Lock:: Audio:=%s", mAudioLock_);
			}
			catch (Exception e) {
				mLogger_.error(e);
			}
		}
		boolean allLocksAcquired = false;
		if(mCameraLock_ != null){
			allLocksAcquired = true;
			
			if(acquireAudioLock && mAudioLock_ == null){
				allLocksAcquired = false;
			}
		}
		
		if(!allLocksAcquired){
			mLogger_.debug("Failed to acquire Lock:: Camera:=%s, Audio:%s", mCameraLock_, mAudioLock_);
			// Releases whichever of the two locks was obtained before returning false.
			cameraUnlock();
		}	
		mLogger_.debug("CameraComponenet : getCameraLock ended");
		return allLocksAcquired;
	}
	
	/**
	 * Camera first, then audio; each release clears its field even if the provider throws, so both
	 * fields are null afterwards.
	 */
	private void cameraUnlock(){
		mLogger_.debug("CameraComponenet : cameraUnlock started");
		releaseCameraLock();
		releaseAudioLock();
		mLogger_.debug("CameraComponenet : cameraUnlock ended");
	}
	
	private void releaseCameraLock(){
		mLogger_.debug("CameraComponenet : releaseCameraLock started");
		try{
			if(mCameraLock_ != null){
				mCameraProvider_.releaseLock(mCameraLock_);
			}
		}
		catch (Exception e) {
			mLogger_.error(e);
		}
		finally{
			// Cleared in finally so a failing release cannot block every later getCameraLock.
			mCameraLock_ = null;
		}
		mLogger_.debug("CameraComponenet : releaseCameraLock ended");
	}
	
	private void releaseAudioLock(){
		mLogger_.debug("CameraComponenet : releaseAudioLock started");
		try{
			if(mAudioLock_ != null){
				mAudioRecorder_.releaseLock(mAudioLock_);
			}
		}
		catch (Exception e) {
			mLogger_.error(e);
		}
		finally{
			mAudioLock_ = null;
		}
		mLogger_.debug("CameraComponenet : releaseAudioLock ended");
	}
	
	@Override
	public void unInit() throws Exception {
		cleanup();
	}
	
	/**
	 * Stops the queue, forgets any capture in progress and drops both locks. The queue is not
	 * restarted here; onRestoreState replaces it.
	 */
	private void cleanup() throws Exception{
		this.mLogger_.debug("cleanup :: CameraComponent");
		this.mEventsQueue_.stopQueue();
		mCaptureStateInfo_ = null;
		msaveStateInProgress_ = false;
		cameraUnlock();
	}
	
	/**
	 * Only logs the flag; no state is kept.
	 */
	private synchronized void setCuemeReady(boolean isReady) {
		mLogger_.debug("CameraComponent : setCuemeReady() : isCuemeReady flag=%b", isReady);
	}
	
	@Override
	public int processMessage(Object message) {
		try{
    		// An object that is not an IMEvent throws here and is only logged.
    		IMEvent event = (IMEvent)message;
    		doProcessEvent(event);
    	}
    	catch(Exception e){
    		mLogger_.error(e);
    	}
	    return 0;
	}
	
	@Override
	public boolean addEventListener(String nodeId, String eventType) {
		return true;
	}

	@Override
	public boolean removeEventListeners() {
		return true;
	}

	@Override
	public void clearStateInfo() {
		
	}

	@Override
	public void imReady() {
		mLogger_.debug( "CameraComponent : imReady() : arrived" );
		setCuemeReady( true );
		mLogger_.debug( "CameraComponent : imReady() : setCuemeReady() raised." );
	
	}

	@Override
	public void init(Hashtable<String, Object> config) throws Exception {
		initialize(config);
	}
	
	/**
	 * The config must hold an IApplicationContext under "appContext". Each call builds a new
	 * CameraProvider and AudioRecorder, which onRestoreState relies on.
	 */
	private void initialize(Hashtable<String, Object> config) throws Exception{
		mAppContext_ 	= (IApplicationContext)config.get("appContext");
		mLogger_ 	= mAppContext_.getLogger(CAMERA_COMPONENT_LOGGER);
		
		mCameraProvider_ = new CameraProvider(this, mAppContext_, getSourceId(), mLogger_);
		mAudioRecorder_ = new AudioRecorder(this, mLogger_);
		
	}
	
	/**
	 * Each of the three known types checks its permissions first. If any is missing, the request
	 * is handed to the platform and this method returns; the action resumes later from the
	 * permission callback on another thread.
	 */
	private void doProcessEvent(IMEvent event) {
		
		mLogger_.debug("Camera ProcessEvent : %s", event);
		String evtTarget = event.getTarget();
	    
		switch (InEventName.get(event.getTypeStr())) 
	    {   
    		//Invoked when PictureCapture is requested from Application    		
	    	case startPictureCapture:
		        mLogger_.debug("CameraComponent : doProcessEvent()#startPictureCapture :   capturing photo...");
		        String[] permissions = new String[]{"android.permission.CAMERA"};
		        if(shouldAskPermission(permissions)){
		        	mLogger_.error("CameraComponent : doProcessEvent()#startPictureCapture : requires camera permissions : " + permissions);
		        	// requestRuntimePermissions turns the event data into a string for the
		        	// callback to replay.
		        	requestRuntimePermissions(PICTURE_CAPTURE_PERMISSION_REQUEST_CODE, permissions, event.getTarget(), event.getData());
		        	return;
		        }
		        // Event data must be a String; anything else throws, and processMessage only logs
		        // it.
		        capturePicture(evtTarget, (String) event.getData());
		        mLogger_.debug("CameraComponent : doProcessEvent()#startPictureCapture() :   capturing photo...done");
		        break;
	    		    
    		//Invoked when get camera details is requested from Application    		
	    	case getCameraDevices:
		        mLogger_.debug("CameraComponent : doProcessEvent()#getCameraDevices :   getCameraList event : %s", (String) event.getData());
		        String[] permissions1 = new String[]{"android.permission.CAMERA"};
		        if(shouldAskPermission(permissions1)){
		        	mLogger_.error("CameraComponent : doProcessEvent()#startPictureCapture : requires camera permissions : " + permissions1);
		        	requestRuntimePermissions(GET_CAMERA_DEVICES_PERMISSION_REQUEST_CODE, permissions1, event.getTarget(), event.getData());
		        	return;
		        }
		        // Event data here is an optional facing filter, not a camera config.
		        getCameraDevices((String)event.getData(), true);
		        break;
	    		    
    		//Invoked when Video Capture is requested from Application    		
	    	case startVideoCapture:
		        mLogger_.debug("CameraComponent : doProcessEvent()#startVideoCapture :   capture video...");	        
		        // The recording takes sound as well as pictures.
		        String[] permissions2 = new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
		        if(shouldAskPermission(permissions2)){
		        	mLogger_.error("CameraComponent : doProcessEvent()#startPictureCapture : requires camera permissions : " + permissions2);
		        	requestRuntimePermissions(VIDEO_CAPTURE_PERMISSION_REQUEST_CODE, permissions2, event.getTarget(), event.getData());
		        	return;
		        }
		        captureVideo((String) event.getData());
		        mLogger_.debug("CameraComponent : doProcessEvent()#startVideoCapture :   capture video...done");	        
		        break;
    		    
	    	default :
	    		mLogger_.debug("CameraComponent Unknown Event :: %s", event.getTypeStr());
	    }
	}
	
	/**
	 * Fills the cache once under the camera lock, then filters by facing, ignoring case; a blank
	 * filter passes the whole cached array on. Devices facing "BACK" and "front" with filter
	 * "back" give an array holding only the first. When the cache is still null, an empty array is
	 * raised rather than a failure.
	 */
	private void getCameraDevices(String requestTypeOfCamera, boolean raiseEvent){
		mLogger_.debug("CameraComponent : getCameraDevices() : begin : cameraConfig=%s", requestTypeOfCamera);
		if(mCameraDevices_ == null){
			// Refused while a capture holds the camera; the failure is reported only to callers
			// that asked for events.
			if(!getCameraLock(false)){
				if(raiseEvent){
					raiseIMEvent(S_EventGetCameraDevicesFail, null, "Cannot retreive camera Details");
				}
				return;
			}
			else{
				try{
					mCameraDevices_ = mCameraProvider_.getCameraDevices(mCameraLock_, null);
				}
				catch(InvalidLockException e){
					mLogger_.error(e);
				}
				finally{
					cameraUnlock();
				}
			}	
		}
		
		try{
			JSONArray response = new JSONArray();
			if(mCameraDevices_ != null){
				if(StringUtil.isBlankOrNull(requestTypeOfCamera)){
					// The cached array itself becomes the payload.
					response = mCameraDevices_;
				}
				else{
					for(int i = 0; i < mCameraDevices_.length(); i++){
						JSONObject camera = mCameraDevices_.getJSONObject(i);
						String facing = camera.optString("facing");
						if(StringUtil.equalsIgnoreCase(requestTypeOfCamera, facing)){
							response.put(camera);
						}
					}
				}
			}
			if(raiseEvent){
				raiseIMEvent(S_EventCameraDevices, null, response);
			}
		}
		catch(Exception e){
			mLogger_.error(e);
			if(raiseEvent){
				raiseIMEvent(S_EventGetCameraDevicesFail, null, "Cannot retreive camera Details");
			}
		}
	
		mLogger_.debug("Camera Component :: getCameraDevices end");
	}

	@Override
	public boolean relinquishCameraLock() {
		// Answers false whenever the provider asks for the camera lock back.
		return false;
	}

	@Override
	public void cameraLockReacquired(Object lock) {
		mCameraLock_ = lock;
		releaseCameraLock();
	}

	@Override
	public void cameraLockRelinquished() {
	}

	@Override
	public boolean relinquishRecorderLock() {
		return false;
	}

	@Override
	public void recorderLockReacquired(Object lock) {
		// Same handling as for the camera lock: stored, then released straight away.
		mAudioLock_ = lock;
		releaseAudioLock();
	}

	@Override
	public void recorderLockRelinquished() {
		
	}

	@Override
	public void cameraReleased() {
		mLogger_.debug("CameraComponenet : cameraReleased start");
		// The provider reports the camera gone, so both lock fields are released and cleared.
		cameraUnlock();
		mLogger_.debug("CameraComponenet : cameraReleased end");
	}

	@Override
	public void recordStarted() {
	}

	@Override
	public void recordStopped() {
	}

	@Override
	public void errorInRecording(String error) {
	}

	@Override
		public void onApplicationBackground() throws Exception {
		mLogger_.debug("CameraComp : onApplicationBackground :: start");
		// Pauses with whatever capture is in progress; null when idle.
		onPauseAction(mCaptureStateInfo_);
		mLogger_.debug("CameraComp : onApplicationBackground :: end");
	}

	@Override
	public void onApplicationForeground() throws Exception {
		mLogger_.debug("CameraComp : onApplicationForeground :: start");
		onResumeAction(mCaptureStateInfo_);
		mLogger_.debug("CameraComp : onApplicationForeground :: end");
	}

	@Override
	public void onContainerBackground() throws Exception {
		mLogger_.debug("CameraComp : onContainerBackground :: start");
		onPauseAction(mCaptureStateInfo_);
		mLogger_.debug("CameraComp : onContainerBackground :: end");
	}

	@Override
	public void onContainerForeground() throws Exception {
		mLogger_.debug("CameraComp : onContainerForeground :: start");
		// Resumes only when the current application name matches the IM handler's app context,
		// ignoring case; otherwise the paused state waits for a later foreground.
		if(Application.getCurrentAppName().equalsIgnoreCase(this.mIMHandler_.getAppContext())){
			mLogger_.debug("onResumed called only for current application");
			onResumeAction(mCaptureStateInfo_);
		}
		mLogger_.debug("CameraComp : onContainerForeground :: end");
	}
	
	private void onPauseAction(JSONObject captureState) throws Exception{
		mLogger_.debug("CameraComp : onPauseAction :: start: %s", captureState);
		// The application and the container background both arrive here: the abort is raised once.
		boolean paused = msaveStateInProgress_;
		// While this flag is set, a capture thread that returns raises nothing.
		msaveStateInProgress_ = true;
		if(mCameraLock_ != null){
			// The cancel gets the held lock; the field is then cleared so a restarted capture can
			// take the camera again after resume.
			mCameraProvider_.cancelRecording(mCameraLock_);
		}
		mCameraLock_ = null;
		releaseAudioLock();
		
		if(captureState != null && !paused){
			// The mode stored at capture start selects which aborted event goes out.
			String mode = captureState.optString(CURRENT_ACTION_MODE);
			if(StringUtil.equals(CAPTURE_MODE_PICTURE, mode)){
				raiseIMEvent(S_EventOnPictureCaptureAborted, null, null);
			}
			else if(StringUtil.equals(CAPTURE_MODE_VIDEO, mode)){
				raiseIMEvent(S_EventOnVideoCaptureAborted, null, null);
			}
		}
		mLogger_.debug("CameraComp : onPauseAction :: end");
		
	}
	
	/**
	 * Only the first foreground after a pause restarts a capture; a foreground with no pause
	 * before it changes nothing.
	 */
	private void onResumeAction(JSONObject captureState){
		mLogger_.debug("CameraComp : onResumeAction :: start: %s", captureState);
		// Both foregrounds arrive here too: the capture starts again once, after a pause.
		boolean paused = msaveStateInProgress_;
		msaveStateInProgress_ = false;
		if(captureState != null && paused){
			String mode = captureState.optString(CURRENT_ACTION_MODE);
			if(StringUtil.equals(CAPTURE_MODE_PICTURE, mode)){
				// optString turns the saved config object back into JSON text, which the capture
				// parses again; the restarted picture capture has no target.
				capturePicture(null, captureState.optString(CONFIG_DATA));
			}
			else if(StringUtil.equals(CAPTURE_MODE_VIDEO, mode)){
				captureVideo(captureState.optString(CONFIG_DATA));
			}
		}
		mLogger_.debug("CameraComp : onResumeAction :: end");
	}

	@Override
	public JSONObject onSaveState() throws Exception {
		mLogger_.debug("CameraComp : onSaveState :: start");
		// Set before cleanup so a capture thread finishing in between stays silent.
		msaveStateInProgress_ = true;
		JSONObject result = new JSONObject();
		if(mCaptureStateInfo_ != null){
			// Taken before cleanup, which sets mCaptureStateInfo_ to null; the result is
			// {"captureState":{...}} during a capture and {} otherwise.
			result.put("captureState", mCaptureStateInfo_);
		}
		cleanup();
		msaveStateInProgress_ = false;
		mLogger_.debug("CameraComp : onSaveState :: end :: %s ", result);
        return result;
	}

	@Override
	public boolean onRestoreState(Hashtable<String, Object> config, JSONObject stateInfo) throws Exception {
		// onSaveState stopped the queue, and a stopped queue does not start again.
		mEventsQueue_.stopQueue();
		// A fresh queue replaces the stopped one, so events are processed again after restore.
		mEventsQueue_ = new MessageQueue(this);
		mEventsQueue_.startRunning();
		// stateInfo is only logged; no saved capture is restarted by this method.
		initialize(config);
		mLogger_.debug("CameraComp : onRestoreState :: start %s", stateInfo);
		mLogger_.debug("CameraComp : onRestoreState :: end");
		return true;
	}
	

	
    /**
     * True as soon as one permission is not granted on API level 23 or later. It is false below
     * that level, without an application context, or for a null or empty array, and in those cases
     * the action runs directly.
     */
    public boolean shouldAskPermission(String[] permissions){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	Context context = Application.getContext();
        	if (context != null) {
        		if (permissions != null && permissions.length > 0) {
        			for (int i = 0; i < permissions.length; i++) {
        				int permissionCheck = context.checkSelfPermission(permissions[i]);
        				if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
        					return true;
        				}
        			}
        		}
        	}
        }
        return false;
    }
    
    /**
     * Keeps the target and the stringified data for the callback; a null request data becomes the
     * text "null". When asking fails outright, the matching fail event carries the exception text.
     */
    private void requestRuntimePermissions(int reqCode, String[] permissions, String target, Object requestData){
    	
        try {
            // Save the request data in context.
            final HashMap<String, Object> contextData = new HashMap<String, Object>();
        	contextData.put("target", target);
        	contextData.put("data", "" + requestData);
        	
            // Request the permissions through the application.
            Application.requestPermissions(reqCode, permissions, contextData, new IRuntimePermissionsResult(){
				@Override
				public void onRequestPermissionsResult(final int requestCode, String[] permissions,
													   int[] grantResult, HashMap<String, Object> contextData) {
					// Empty result arrays raise no event, so such a request ends silently.
					if(permissions != null && permissions.length > 0 && grantResult != null && grantResult.length > 0){
						boolean allGranted = true;
						// allGranted only ever goes from true to false, so each log line shows the
						// combined result so far: granted, then denied, logs true then false.
						for (int resultIndex = 0; resultIndex < permissions.length; resultIndex++) {
							String permission = permissions[resultIndex];
							int permissionResult = grantResult[resultIndex];
							if (permissionResult != PackageManager.PERMISSION_GRANTED) {
								allGranted = false;
							}
							mLogger_.debug("CameraComponent : requestRuntimePermissions#onRequestPermissionsResult : permission [%s] : %b", permission, allGranted);
						}

						// Read process event data from context data.
						final String eventData = (String) contextData.get("data");
						if (allGranted) {
							// All permissions granted, resume the event on a background thread after a short wait.
							// The resumed action runs on this thread, outside the event queue.
							Thread thread = new Thread(new Runnable() {
								@Override
								public void run() {
									mLogger_.debug("CameraComponent : activate()#onRequestPermissionsResult() : User granted requested permissions.");
									// Deliberate 1 second wait.
									try {
										Thread.sleep(1000);
									} catch (Exception ex) {
									}

									// The request code picks the action to replay with the saved
									// data.
									if(requestCode == PICTURE_CAPTURE_PERMISSION_REQUEST_CODE){
										mLogger_.debug("CameraComponent : activate()#onRequestPermissionsResult() : resuming picture capture...");
										capturePicture(target, eventData);
									}
									else if(requestCode == GET_CAMERA_DEVICES_PERMISSION_REQUEST_CODE){
										mLogger_.debug("CameraComponent : activate()#onRequestPermissionsResult() : resuming getDevices...");
										getCameraDevices(eventData, true);
									}
									else if(requestCode == VIDEO_CAPTURE_PERMISSION_REQUEST_CODE){
										mLogger_.debug("CameraComponent : activate()#onRequestPermissionsResult() : resuming video capture...");
										captureVideo(eventData);
									}
								}
							});
							thread.start();
						} 
						else {
							mLogger_.error("CameraComponent : activate()#onRequestPermissionsResult() : User denied permission.");
							// The payload is the PERMISSIONS_ERROR JSON plus a requiredPermissions
							// array with one entry per result.
							JSONObject error = CameraComponentException.General.PERMISSIONS_ERROR.toJson();
							JSONArray arr = new JSONArray();
							if(permissions != null && permissions.length > 0 && grantResult != null && grantResult.length > 0){
								// Indexes permissions by the grantResult position; an entry that
								// fails to build is dropped without stopping the loop.
								for (int i = 0; i < grantResult.length; i++) {
									try {
											JSONObject json = new JSONObject();
											String permission = permissions[i];
											boolean allow = grantResult[i] == PackageManager.PERMISSION_GRANTED;
											json.putOpt("permission", permission);
											json.putOpt("isPermissionGranted", allow);
											if (!allow) {
												// Check if the user checked Don't ask me again.
												boolean shouldShowRequestPermissionRationale = false;
												try {
													if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
														// After a denial, a false rationale answer is read
														// as "don't ask again": a permission denied with
														// rationale false gives isDoNotAskAgainCheckedByUser
														// true.
														shouldShowRequestPermissionRationale = Application.getContext().shouldShowRequestPermissionRationale(permission);
														json.putOpt(s_EventShouldShowRequestPermissionRationale, shouldShowRequestPermissionRationale);
														json.putOpt("isDoNotAskAgainCheckedByUser", !shouldShowRequestPermissionRationale);
													}
												} catch (Exception ex) {
												}
											}
											arr.put(json);
									}catch(Exception ex){
									}
								}
							}
							try {
								error.putOpt("requiredPermissions", arr);
							} catch (JSONException e) {
							}
							if(requestCode == PICTURE_CAPTURE_PERMISSION_REQUEST_CODE){
								raiseIMEvent(S_EventOnPictureCaptureFail, target, error);
							}
							else if(requestCode == GET_CAMERA_DEVICES_PERMISSION_REQUEST_CODE){
								raiseIMEvent(S_EventGetCameraDevicesFail, target, error);
							}
							else if(requestCode == VIDEO_CAPTURE_PERMISSION_REQUEST_CODE ){
								raiseIMEvent(S_EventOnVideoCaptureFail, target, error);
							}
						}
					}
				}
			}, mLogger_);
        } catch (Exception exp) {
            mLogger_.error("CameraComponent : requestRuntimePermissions() : requesting permission failed : exception : %s", exp);
            mLogger_.error(exp);	
            
            // The request code picks the fail event; the exception text replaces the default
            // description.
            if(reqCode == PICTURE_CAPTURE_PERMISSION_REQUEST_CODE){
            	raiseIMEvent(S_EventOnPictureCaptureFail, target, CameraComponentException.General.PERMISSIONS_ERROR.toJson(exp.toString()));
            }
            else if(reqCode == GET_CAMERA_DEVICES_PERMISSION_REQUEST_CODE){
            	raiseIMEvent(S_EventGetCameraDevicesFail, target, CameraComponentException.General.PERMISSIONS_ERROR.toJson(exp.toString()));
            }
            else if(reqCode == VIDEO_CAPTURE_PERMISSION_REQUEST_CODE ){
            	raiseIMEvent(S_EventOnVideoCaptureFail, target, CameraComponentException.General.PERMISSIONS_ERROR.toJson(exp.toString()));
            }
        }
    }

    
    /**
     * Error value serialized as {"errorCode", "errorMessage", "errorDescription"}; this class uses
     * its instances only as JSON payloads, never throwing them.
     */
    static class CameraComponentException extends Exception {
        private static final long serialVersionUID = 1L;
        public final String errorDescription;
        public final String errorMessage;
        public final int errorCode;

        static final String KEY_ERROR_CODE = "errorCode";
        static final String KEY_ERROR_MESSAGE = "errorMessage";
        static final String KEY_ERROR_DESCRIPTION = "errorDescription";

        public CameraComponentException(int code, String error, String errorDescription, Throwable rootCause) {
            super(errorDescription, rootCause);
            this.errorCode = code;
            this.errorMessage = error;
            this.errorDescription = errorDescription;
        }

        public JSONObject toJson() {
            JSONObject error = new JSONObject();
            try {
                error.putOpt(KEY_ERROR_CODE, errorCode);
                error.putOpt(KEY_ERROR_MESSAGE, errorMessage);
                error.putOpt(KEY_ERROR_DESCRIPTION, errorDescription);
            } catch (Exception e) {
                // Ignore any json exception.
            }
            return error;
        }

        /**
         * A null argument falls back to the fixed description: PERMISSIONS_ERROR.toJson("x") gives
         * errorCode 8888, errorMessage "permission_error" and errorDescription "x".
         */
        public JSONObject toJson(String customErrorDescription) {
            JSONObject error = new JSONObject();
            try {
                error.putOpt(KEY_ERROR_CODE, errorCode);
                error.putOpt(KEY_ERROR_MESSAGE, errorMessage);
                error.putOpt(KEY_ERROR_DESCRIPTION, customErrorDescription == null ? errorDescription : customErrorDescription);
            } catch (Exception e) {
                // Ignore any json exception.
            }
            return error;
        }
        
        /**
         * Adds a "request" object only when an event name is given. Strings and JSON objects are
         * stored as they are, and other data as its string form; null data leaves eventData out.
         */
        public JSONObject toJson(String customErrorDescription, String requestEventName, Object requestEventData) {
            JSONObject error = toJson(customErrorDescription);
            try {
                if(requestEventName != null){
                	JSONObject requestedEventData = new JSONObject();
                	requestedEventData.putOpt("eventName", requestEventName);
                	if(requestEventData != null){
                		if(requestEventData instanceof String){
                			requestedEventData.putOpt("eventData", requestEventData);
                		}
                		else if(requestEventData instanceof JSONObject){
                			requestedEventData.putOpt("eventData", requestEventData);
                		}
                		else{
                			requestedEventData.putOpt("eventData", "" + requestEventData);
                		}
                	}
                	error.putOpt("request", requestedEventData);
                }
            } catch (Exception e) {
                // Ignore any json exception.
            }
            return error;
        }

        public String toJsonString() {
            // Builds the JSON with the fixed description; toString prefixes this text.
            return toJson().toString();
        }

        public String toString() {
            return "CameraComponentException: " + toJsonString();
        }

        private static CameraComponentException componentEx(int code, String error, String errorDescription) {
            // No root cause is attached.
            return new CameraComponentException(code, error, errorDescription, null);
        }

        /**
         * Fixed, shared error values keyed by numeric code; callers read them through toJson.
         */
        static final class General {
            public static final CameraComponentException INVALID_EVENT_TARGET  = componentEx(1000, "invalid_event_target", "Invalid event target");
            public static final CameraComponentException INVALID_EVENT_DATA    = componentEx(1001, "invalid_event_data", "Invalid event data.");
            public static final CameraComponentException SDK_ERROR             = componentEx(1002, "sdk_error", "SDK error.");
            public static final CameraComponentException CAMERA_ERROR             = componentEx(1003, "camera_error", "camera error");
            public static final CameraComponentException PERMISSIONS_ERROR    			= componentEx(8888, "permission_error", "User denied requested permissions.");
            public static final CameraComponentException UNKNOWN_ERROR         = componentEx(9999, "unknown_error", "unknown error.");
        }
    }
}
