/*
 * Manages one camera lock shared by every provider instance and runs picture or video capture for
 * the lock's owner. acquireLock hands out a fresh token object. If another owner holds the lock
 * and agrees to relinquish it, that owner is queued, and releaseCamera later gives it a new lock
 * before telling registered waiters that the camera is free. The capture methods check the token,
 * start a camera activity that receives this provider, then block until previewClosed clears the
 * running flag. The activity reports its results through the callback methods.
 */
package com.cydara.cueme.platform.camera;

import com.cydara.cueme.platform.IResourceAvailableCallback;
import com.cydara.cueme.platform.InvalidLockException;
import com.cydara.cueme.platform.utils.Utils;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.gui.CuemeActivity;
import com.cydara.mmi.log.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraProvider implements IProviderCallback {
	
	public static final String CAMERA_FACING_BACK = "back";
	public static final String CAMERA_FACING_FRONT = "front";
	public static final String CAMERA_ID = "cameraId";
	public static final String FLASH = "flash";
	public static final String FACING = "facing";
	public static final String FLASH_MODE = "flashMode";
	public static final String HEIGHT = "height";
	public static final String WIDTH = "width";
	public static final String QUALITY = "quality";
	public static final String PICTURE_SIZE = "pictureSize";
	public static final String SUPPORTED_SIZES = "supportedsizes";
	public static final String SUPPORTED_FOCUS_MODES= "supportedFocusModes";
	
	private IApplicationContext mAppContext_ = null;
	private ICameraCallback mCallback_ = null;
	private Logger mLogger_ = null;
	/**
	 * Set by capturedImage from the activity and read by getImage; null means no picture yet or a
	 * cancelled capture.
	 */
	private Object mStoredImage_;
	private String mStoredVideoFile_ = null;
	/**
	 * Set true before an activity starts and false in previewClosed; the wait loops in getImage
	 * and getVideoFile run while it is true.
	 */
	private boolean mCameraRunning_ = false;
	/**
	 * previewClosed notifies this monitor to wake a waiting capture early; the waits also time out
	 * every 500 ms.
	 */
	private Object mPictureCompleteWaitLock_ = new Object();
	/**
	 * Set by cancelRecording and reset by each capture; while true, results reported by the
	 * activity are stored as null.
	 */
	private boolean mRecordingCancelled_ = false;
	private String mCompSrcId_ = null;
	/**
	 * Keyed by target in first-raised order; raising the same target again replaces its data but
	 * keeps its position.
	 */
	private HashMap<String, String> mCameraUIEvents = new LinkedHashMap<>();
	private CuemeActivity mCurrentActivity_ = null;
	
	// Camera lock state shared by all providers
	private static Object sLock_ = null;
	private static Date sLockAcquiredTime_ = null;
	/**
	 * Told resourceNotAvailable and cleared when anyone acquires the lock; told resourceAvailable
	 * but kept when the lock is freed.
	 */
	private static List<IResourceAvailableCallback> sWaitingProcesses_ = new ArrayList<IResourceAvailableCallback>();
	/**
	 * Owners that gave the lock up on request; releaseCamera reacquires for them in first-in
	 * order.
	 */
	private static List<ICameraCallback> sRelinquishedProcesses_ = new ArrayList<ICameraCallback>();
	/**
	 * Owner of the current lock, or null while the lock is free.
	 */
	private static ICameraCallback sCurrentCallback_ = null;
	
	/**
	 * The logger is used immediately, so it must not be null.
	 */
	public CameraProvider(ICameraCallback  callback, IApplicationContext appContext, String compSrcId, Logger logger) {
		this.mCallback_ = callback;
		this.mAppContext_ = appContext;
		this.mLogger_ = logger;
		this.mCompSrcId_ = compSrcId;
		mLogger_.debug("CameraProvider created.");
	}
	
	/**
	 * Returns the new token, or null when the current owner refuses to relinquish.
	 */
	public Object acquireLock() {
		// The lock state is static, so every instance takes the class's monitor.
		synchronized (CameraProvider.class) {
			return assignLock();
		}
	}

	/**
	 * Example: A holds the lock and B asks. If A's relinquishCameraLock returns true, A is
	 * released, notified and queued, and B gets a new token; otherwise B gets null. A lock with no
	 * owner callback is not asked and also yields null.
	 */
	private Object assignLock() {
		Object lock = null;
		if(sLock_ != null && sCurrentCallback_ != null) {
			if(sCurrentCallback_.relinquishCameraLock()){
				mLogger_.debug("CameraProvider : relinquished the Lock, so assigning to new process.");
				// release() clears the current owner, so keep a reference to notify it
				ICameraCallback previousCallback = sCurrentCallback_;
				release();
				previousCallback.cameraLockRelinquished();
				// Queued so that releaseCamera can give it the lock back once the new owner
				// finishes.
				sRelinquishedProcesses_.add(previousCallback);
			}
			else{
				mLogger_.debug("CameraProvider : Lock is not relinquished, so can't assign to new process.");
				return lock;
			}
		}
		
		if(sLock_ == null) {
			lock = acquireAndAssignLock(this.mCallback_);
		}else{
			mLogger_.debug("CameraProvider : Currently lock is owned by another process, so can be assigned.");
		}
		
		return lock;
	}
	
	/**
	 * A new Object each time means tokens from earlier owners no longer match. The new owner is
	 * dropped from both queues so it is not notified about its own acquisition or handed the lock
	 * again.
	 */
	private Object acquireAndAssignLock(ICameraCallback callback) {
		sLock_ = new Object();
		sLockAcquiredTime_ = new Date();
		sCurrentCallback_ = callback;
		
		if(sRelinquishedProcesses_.contains(callback)) {
			sRelinquishedProcesses_.remove(callback);
		}
		
		if(sWaitingProcesses_.contains(callback)) {
			sWaitingProcesses_.remove(callback);
		}
		
		// Every other waiter learns the camera is taken and must register again to hear when it
		// frees.
		for(int i=0; i < sWaitingProcesses_.size(); i++) {
			sWaitingProcesses_.get(i).resourceNotAvailable();
		}
		
		sWaitingProcesses_.clear();
		
		return sLock_;
	}
	
	/**
	 * Returns 0 once the lock is cleared or -1 if clearing failed. Releasing may immediately pass
	 * the lock to a relinquished owner.
	 */
	public int releaseLock(Object lock) throws InvalidLockException{
		mLogger_.debug("CameraProvider :: releaseLock : start");
		synchronized (CameraProvider.class) {
			if(!Utils.isMatchingLock(sLock_, lock)){
				throw new InvalidLockException("Camera Lock is invalid. May not be the owner of the Lock.");
			}
			
			return releaseCamera();
		}
	}
	
	/**
	 * Only clears the shared state and notifies nobody; callers hold the class monitor.
	 */
	private int release() {
		mLogger_.debug("CameraProvider :: release : start");
		int status =-1;
		try{			
			mLogger_.debug("CameraProvider :: Lock was held from %s to %s", sLockAcquiredTime_, new Date());
			sLock_ = null;
			sCurrentCallback_ = null;
			sLockAcquiredTime_ = null;
			status=0;
		}catch(Exception e){
			mLogger_.error(e);
		}
		mLogger_.debug("CameraProvider :: release : end : status=%d", status);
		return status;
	}
	
	public void registerNotifyCallback(IResourceAvailableCallback callback) {
		synchronized (CameraProvider.class) {
			// Duplicates are ignored, so a waiter is notified once per event.
			if(!sWaitingProcesses_.contains(callback)) {
				sWaitingProcesses_.add(callback);
			}
		}
	}
	
	public void unRegisterNotifyCallback(IResourceAvailableCallback callback) {
		synchronized (CameraProvider.class) {
			if(sWaitingProcesses_.contains(callback)) {
				sWaitingProcesses_.remove(callback);
			}
		}
	}
	
	/**
	 * Blocks the calling thread until the activity closes. Returns null if the capture was
	 * cancelled, failed before a result arrived, or threw; exceptions are logged.
	 */
	public Object capturePicture(Object lock, JSONObject cameraConfig) throws InvalidLockException{
		
		if(!Utils.isMatchingLock(sLock_, lock)){
			throw new InvalidLockException("Camera Lock is invalid. May not be the owner of the Lock.");
		}
		
		mStoredImage_ = null;
		try{
			this.mRecordingCancelled_ = false;
			// Set before the activity starts so getImage waits even if the activity has not
			// reported yet.
			this.mCameraRunning_ = true;
			// Drops UI events left from a previous capture.
			mCameraUIEvents.clear();
			this.mAppContext_.startActivity(this.mCompSrcId_, CameraActivity.class, null, getInitParams(cameraConfig));
			
			mStoredImage_ = getImage();
			
		}catch(Exception ex){
			mLogger_.error(ex);
		}
		return mStoredImage_;
	}
	
	/**
	 * Same flow as capturePicture, but it waits for a file path from the video recorder activity.
	 */
	public String captureVideo(Object lock, JSONObject cameraConfig) throws InvalidLockException{
		if(!Utils.isMatchingLock(sLock_, lock)){
			throw new InvalidLockException("Camera Lock is invalid. May not be the owner of the Lock.");
		}
		mStoredVideoFile_ = null;
		try{
			this.mRecordingCancelled_ = false;
			mCameraUIEvents.clear();
			this.mCameraRunning_ = true;
			this.mAppContext_.startActivity(this.mCompSrcId_, VideoRecorderActivity.class , null, getInitParams(cameraConfig));
			mStoredVideoFile_ = getVideoFile();
		}catch(Exception ex){
			mLogger_.error(ex);
		}
		return mStoredVideoFile_;
	}
	
	/**
	 * The activity receives the provider itself so it can call back into it; cameraConfig is
	 * passed as given.
	 */
	private HashMap<String,Object>  getInitParams(JSONObject cameraConfig){
		HashMap<String, Object> addlParams = new HashMap<String, Object>();
		addlParams.put("logger", this.mLogger_);
		addlParams.put("provider", this);
		addlParams.put("cameraConfig", cameraConfig);
		return addlParams;
	}
	
	/**
	 * Wakes a waiting capture, ends its loop by clearing the running flag, then tells the owner
	 * the camera is free.
	 */
	@Override
	public void previewClosed() {
		try {
			synchronized(this.mPictureCompleteWaitLock_){
				this.mPictureCompleteWaitLock_.notifyAll();	
			}
			
			this.mCameraRunning_ = false;
			this.mCallback_.cameraReleased();
		}catch(Exception err){
			mLogger_.error(err);
		}
	}

	@Override
	public void capturedImage(Object data) {
		if(mRecordingCancelled_){
			mStoredImage_ = null;
		}else{
			mStoredImage_ = data;
		}
	}
	
	/**
	 * Pairs with a null target or null data are dropped.
	 */
	@Override
	public void raiseUIEvent(String target, String data){
		if(target != null && data != null)
			mCameraUIEvents.put(target, data);
	}
	
	/**
	 * Drains the events. Example: raising a=1, then b=2, then a=3 returns
	 * [{target:a,data:3},{target:b,data:2}], and the next call returns an empty array.
	 */
	public JSONArray getUIEvents(){
		JSONArray result = new JSONArray();
		if(mCameraUIEvents != null && !mCameraUIEvents.isEmpty()){
			//Generate the JSONArray from UI events raised and return back
			//target: target object
			//data: any related data
			Set<String> keys = mCameraUIEvents.keySet();
			for(String target : keys){
				String data = mCameraUIEvents.get(target);
				JSONObject uiEvent = new JSONObject();
				try{
					uiEvent.putOpt("target", target);
					uiEvent.putOpt("data",data);
				}catch(Exception ex){}
				result.put(uiEvent);
			}
			
			mCameraUIEvents.clear();
		}		
		
		return result;
	}

	/**
	 * Returns at once if an image is already stored; otherwise it polls in 500 ms waits until the
	 * camera stops and returns whatever was stored by then.
	 */
	public Object getImage(){
		Object retValue = null;
		try {
			if(mStoredImage_ == null){
				while(mCameraRunning_) {
					synchronized (mPictureCompleteWaitLock_) {
						try {
							mPictureCompleteWaitLock_.wait(500);
						}catch(Exception e){
						}
					}
				}
			}
			
			retValue = mStoredImage_;

		} catch (Exception e) {
			mLogger_.error(e);
		}
		return retValue;
	}

	/**
	 * Mirrors getImage for the recorded video path.
	 */
	public String getVideoFile() {
		String retValue = null;
		try{
			if(mStoredVideoFile_ == null){
				while(mCameraRunning_) {
					synchronized (mPictureCompleteWaitLock_) {
						try {
							mPictureCompleteWaitLock_.wait(500);
						}catch(Exception e){
						}
					}
				}
			}
			retValue = mStoredVideoFile_;
		} catch (Exception e) {
			mLogger_.error(e);
		}
		return retValue;
	}
	
	@Override
	public void capturedVideoFile(String path) {
		if(mRecordingCancelled_){
			mStoredVideoFile_ = null;
		}else{
			mStoredVideoFile_ = path;
		}
	}

	@Override
	public String getCapturedVideo() {
		return mStoredVideoFile_;
	}

	@Override
	public void cameraReleased(){
		mCallback_.cameraReleased();		
	}
	
	public JSONArray getCameraDevices(Object lock, String cameraFacing) throws InvalidLockException{
		mLogger_.debug("CameraProvider :: getCameraDevices start: %s", cameraFacing);
		
		// The token must be the very same object as the current lock.
		if(sLock_ != lock){
			throw new InvalidLockException("Camera Lock is invalid. May not be the owner of the Lock.");
		}
		
		JSONArray devices = CameraUtils.getCameraDevices(cameraFacing, this.mLogger_);
		mLogger_.debug("CameraProvider :: getCameraDevices end: %s", devices);
		return devices;
	}

	@Override
	public void setActivity(CuemeActivity activity) {
		this.mCurrentActivity_ = activity;		
	}
	
	/**
	 * The flag is set before releasing, so a result that arrives afterwards is stored as null.
	 */
	public int cancelRecording(Object lock) throws InvalidLockException{
		mLogger_.debug("CameraProvider :: cancelRecording : start");
		if(sLock_ != lock){
			throw new InvalidLockException("Camera Lock is invalid. May not be the owner of the Lock.");
		}
		
		this.mRecordingCancelled_ = true;
		return releaseCamera();
	}

	
	/**
	 * Finishes the camera activity, ignoring errors, then frees the lock. The monitor is
	 * reentrant, so a call from releaseLock, which already holds it, does not block.
	 */
	private int releaseCamera() {
		mLogger_.debug("CameraProvider :: releaseCamera : start");
		int status = -1;
		synchronized(CameraProvider.class) {
			try{
				if(this.mCurrentActivity_ != null){
					this.mCurrentActivity_.finishActivity();
				}
			}catch(Exception ex){}
			
			// Read before release clears it, so the log can still show when the lock was taken.
			Date acquiredTime = sLockAcquiredTime_;
			status = release();
			mLogger_.debug("CameraProvider :: Lock was held from %s to %s", acquiredTime, new Date());
			
			// Hand the lock back to a process that relinquished it, otherwise tell waiters it is free
			if(sRelinquishedProcesses_ != null && sRelinquishedProcesses_.size() > 0){
				// The earliest relinquished owner gets the lock first, and acquireAndAssignLock
				// then tells every waiter that the camera is taken.
				ICameraCallback callback =  sRelinquishedProcesses_.remove(0);
				Object acquiredLock = acquireAndAssignLock(callback);
				callback.cameraLockReacquired(acquiredLock);
			}else if(sWaitingProcesses_ != null && sWaitingProcesses_.size() > 0) {
				for(int i=0; i < sWaitingProcesses_.size(); i++) {
					sWaitingProcesses_.get(i).resourceAvailable();
				}
			}
		}
		
		mLogger_.debug("CameraProvider :: releaseCamera : end : " + status);
		return status;
	}

}
