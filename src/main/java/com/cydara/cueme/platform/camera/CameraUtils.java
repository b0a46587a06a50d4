/*
 * Queries the device's cameras through the legacy android.hardware.Camera API and configures them.
 * Id lookups scan every camera index with Camera.getCameraInfo, and getCamera opens an id and
 * wraps it in a CuemeCamera together with its facing. getCameraDevices opens each matching camera
 * briefly and describes it as JSON (picture sizes, flash and focus modes, recording quality), then
 * releases it. updateCameraConfig picks a picture size from the camera's supported sizes via
 * calcPictureSize2, measured against a requested size or the real screen size, then sets flash,
 * focus and format and applies them in one setParameters call. Display and power state come from
 * the context returned by Application.getContext().
 */
package com.cydara.cueme.platform.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.CamcorderProfile;
import android.os.PowerManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraUtils {
	
	/**
	 * Maps the display rotation and the frame's shape to an angle in degrees. Landscape frames
	 * (width > height) get 0 for ROTATION_0 and ROTATION_90 and 180 for the other two; other
	 * frames get 90, 270, 270 and 90 in the same order. For example, 480x640 at ROTATION_180 gives
	 * 270. Equal width and height count as portrait, and any other rotation value returns -1.
	 */
	protected static int getRotateAngle(int width, int height, int rotation){
		int angle = -1;
		
        switch (rotation) {
        case (Surface.ROTATION_0):{
        	if(width>height)
            	angle = 0;
            else 
            	angle = 90;
        	break;
        	}
        case (Surface.ROTATION_90):{
        	if(width>height)
            	angle = 0;
            else 
        		angle = 270;
        	break;
        	}
        case (Surface.ROTATION_180):{
        	if(width>height)
            	angle = 180;
            else 
            	angle = 270;
        	break;
        	}
        case (Surface.ROTATION_270): {
        	if(width>height)
            	angle = 180;
            else 
            	angle = 90;
            break;
	        }
        }
        
		return angle;
	} 

	@SuppressWarnings("deprecation")
	protected static CuemeCamera getCamera(Logger logger){
		CuemeCamera camera = null;
		int cameraId = getBackCameraId(logger);
		if(cameraId != -1)
			camera = new CuemeCamera(cameraId, CameraInfo.CAMERA_FACING_BACK, Camera.open(cameraId));
		else{
			cameraId = getFrontCameraId(logger);
			if(cameraId != -1)
				camera = new CuemeCamera(cameraId, CameraInfo.CAMERA_FACING_FRONT, Camera.open(cameraId));
		}
		return camera;
	}
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	protected static CuemeCamera getCamera(int cameraId, Logger logger){
		return new CuemeCamera(cameraId, getCameraFacing(cameraId), Camera.open(cameraId));
	}
	
	/**
	 * Uses the same back-then-front preference as getCamera(Logger) but only returns the id, or -1
	 * when no camera of either facing exists.
	 */
	protected static int getCameraId(Logger logger){
		int id = -1;
		
		id = getBackCameraId(logger);
		if(id == -1)
			id = getFrontCameraId(logger);
		
		return id;
	}
	
	protected static int getBackCameraId(Logger logger){
		return getCameraId(CameraInfo.CAMERA_FACING_BACK, logger);
	}
	
	public static int getFrontCameraId(Logger logger){
		return getCameraId(CameraInfo.CAMERA_FACING_FRONT, logger);
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private static int getCameraId(int facing, Logger logger ){
		int cameraId = -1;
	 	
	 	Camera.CameraInfo ci = new Camera.CameraInfo();
	    for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
	    	 Camera.getCameraInfo(i, ci);
	    	 logger.debug("ci facing  " + ci.facing);
	         if (ci.facing == facing) 
	        	 cameraId = i;
	    }
		return cameraId;
	}
	
	private static int getCameraFacing(int cameraId){
		Camera.CameraInfo ci = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, ci);
        return	ci.facing;
	}
	
	/**
	 * Returns the first profile found in a fixed order: HIGH, 480P, 720P, 1080P, CIF, LOW, QCIF,
	 * QVGA. It returns -1 when none exists. The order is not by resolution, so 480P is chosen
	 * before 720P when HIGH is absent.
	 */
	protected static int getCameraQuality(int cameraId){
		int quality = -1;
		
		if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_HIGH))
		{
			quality = CamcorderProfile.QUALITY_HIGH;
		} else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P))
		{
			quality = CamcorderProfile.QUALITY_480P;
		} 
		else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_720P))
		{
			quality = CamcorderProfile.QUALITY_720P;
		} 
		else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_1080P))
		{
			quality = CamcorderProfile.QUALITY_1080P;
		} 
		else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_CIF))
		{
			quality = CamcorderProfile.QUALITY_CIF;
		} 
		else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_LOW))
		{
			quality = CamcorderProfile.QUALITY_LOW;
		} 
		else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_QCIF))
		{
			quality = CamcorderProfile.QUALITY_QCIF;
		} 	
		else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_QVGA))
		{
			quality = CamcorderProfile.QUALITY_QVGA;
		} 	
		
		return quality;
	}
	
	

	@SuppressLint("NewApi")
	public static final Point getSize(Display display) {
	    Point point = new Point();
	    display.getSize(point);
	    return point;
	}

	/**
	 * "back" or "front" filters cameras by facing, and any other string keeps every camera,
	 * including those with another facing. Each listed camera is opened and released in turn, so a
	 * camera in use gives whatever partial entry getCameraDetails could build.
	 */
	public static JSONArray getCameraDevices(String cameraFacing, Logger logger){
		logger.debug("CameraUtils :: getCameraDevices start: %s", cameraFacing);
		JSONArray devices = new JSONArray();
		int noOfCameras = Camera.getNumberOfCameras();
		int cameraFacingReq = -1;
		
		if(StringUtil.equals(cameraFacing, "back"))
			cameraFacingReq = CameraInfo.CAMERA_FACING_BACK;
		else if(StringUtil.equals(cameraFacing, "front"))
			cameraFacingReq = CameraInfo.CAMERA_FACING_FRONT;
		
		if(noOfCameras>0){
			for(int id = 0; id< noOfCameras; id++){
				int facing = getCameraFacing(id);
				if(cameraFacingReq == -1 || cameraFacingReq == facing)
				devices.put(getCameraDetails(id, facing, logger));
			}
		}
		logger.debug("CameraUtils :: getCameraDevices end :%s", devices);
		return devices;		
	}
	

	@SuppressWarnings("deprecation")
	private static JSONObject getCameraDetails(int cameraId, int facing, Logger logger){
		logger.debug("CameraUtils :: getCameraDetails start : %s", cameraId);
		CuemeCamera cuemeCamera = null;
		Camera camera = null;
		JSONObject cameraDetails= new JSONObject();
			
			try{
				cuemeCamera = getCamera(cameraId, logger);
				camera = cuemeCamera.getCamera();
				Camera.Parameters params = camera.getParameters();
				JSONArray supportedSizes = new JSONArray();
				// Each size becomes a {width, height} object; an entry that fails is logged and
				// skipped while the rest continue.
				for (Camera.Size cameraSize : params.getSupportedPictureSizes()) {
					try{
						JSONObject picSize = new JSONObject();
						picSize.put("width", cameraSize.width);
						picSize.put("height", cameraSize.height);
						supportedSizes.put(picSize);
				    }catch (JSONException e) {
						logger.error(e);
					}				    
				}
		       
				try{
	            	cameraDetails.put("cameraId", cameraId);	
	            	if(facing == CameraInfo.CAMERA_FACING_FRONT )
	            		cameraDetails.putOpt("facing", "front");
	            	else if(facing == CameraInfo.CAMERA_FACING_BACK )
	            		cameraDetails.putOpt("facing", "back");
	            	else
	            		cameraDetails.putOpt("facing", "Unknown");
	            	cameraDetails.put("supportedsizes",supportedSizes);
	            	cameraDetails.put("flash",JSONUtils.getJSONArray(params.getSupportedFlashModes()));
	            	// The value is the CamcorderProfile constant chosen by getCameraQuality, or -1
	            	// when the camera has none of the listed profiles.
	            	cameraDetails.put("quality", getCameraQuality(cameraId));
	            	cameraDetails.put("supportedFocusModes", JSONUtils.getJSONArray(params.getSupportedFocusModes()));
		        }catch (JSONException e) {
					logger.error(e);
				}
			}catch(Exception ex){
				logger.error(ex);        	
			}finally{
				// Release runs even after a failure, so the camera is not left open for later
				// callers; any error from release is ignored.
				if(camera!=null)
					try{
						camera.release();
					}catch(Exception ex){}
			}
			logger.debug("CameraUtils :: getCameraDetails end : %s", cameraDetails);
			return cameraDetails;
			}
	
	

	/**
	 * Reads the current parameters, changes a local copy and applies them all in one setParameters
	 * call at the end, so nothing changes on the camera before that call.
	 */
	protected static void updateCameraConfig(Camera camera, JSONObject pictureSize, String flashMode, int imageFormat, Logger logger, boolean keepRequestedResolution, boolean setContinuousPictureFocus){
		logger.debug("CameraUtils : updateCameraConfig() :: camera : %s, startpictureSize : %s, flashMode : %s, imageFormat : %s, keepSameResolution : %s", camera, pictureSize, flashMode, imageFormat, keepRequestedResolution);
		
		Camera.Parameters p = camera.getParameters();
		
		int preferredWidth = -1;
		int preferredHeight = -1;
		
		// The requested width and height are read only when both keys exist; a null or partial
		// pictureSize leaves both at -1, so the screen size is used.
		if(pictureSize != null  && pictureSize.has("width") && pictureSize.has("height")){
			preferredHeight = pictureSize.optInt("height");
			preferredWidth = pictureSize.optInt("width");
			logger.debug("CameraUtils : updateCameraConfig() : preferredWidth=%d, preferredHeight=%d", preferredWidth, preferredHeight);
		}
		
		Point resolution;
		
		// The requested size is used only when both dimensions are positive; otherwise the full
		// physical screen size, its longer side first as in the camera's sizes, becomes the lower
		// bound passed to calcPictureSize2.
		if(keepRequestedResolution && (preferredWidth > 0) && (preferredHeight > 0))
			resolution = new Point(preferredWidth, preferredHeight);
		else{
			resolution = getScreenResolution();
			resolution.set(Math.max(resolution.x, resolution.y), Math.min(resolution.x, resolution.y));
		}
		
		try{
			// calcPictureSize2 looks for a supported size at least as large as resolution on both
			// sides.
			JSONObject size = CameraUtils.calcPictureSize2(camera, resolution, logger);

			logger.debug("CameraUtils : updateCameraConfig() : size: %s", size);
			
				// optInt gives 0 for a missing key, so an empty size result keeps the camera's
				// picture size.
				int height  = size.optInt("height");
				int width = size.optInt("width");
				logger.debug("CameraUtils : updateCameraConfig() : width : %s :: height : %s", width, height);
				if(width > 0 && height > 0)
					p.setPictureSize(width,height);
			}catch(Exception ex){
				logger.error(ex);
			}
		
		try{
			// A blank flashMode keeps the camera's current mode; an unsupported value only fails
			// later, at setParameters.
			if(StringUtil.isNotBlank(flashMode))
				p.setFlashMode(flashMode);
			}catch(Exception ex){
				logger.error(ex);
			}
		
		// Any failure while setting the focus mode is swallowed without logging. A camera without
		// the mode keeps its own, as setParameters would reject it.
		List<String> focusModes = p.getSupportedFocusModes();
		if (setContinuousPictureFocus && focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			try{
				logger.debug("CameraUtils : updateCameraConfig() : setting focus_mode to 'continuous_picture ...'");
				
		    	p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			    
				logger.debug("CameraUtils : updateCameraConfig() : setting focus_mode to 'continuous_picture ...done'");
			}catch(Exception ex){}
		}
		
		try{
			// The format is set last and sent with all other changes; a rejection from
			// setParameters is logged and not rethrown.
			p.setPictureFormat(imageFormat);
			camera.setParameters(p);
		}catch(Exception ex){
			logger.error(ex);
		}
		
		logger.debug("CameraUtils : updateCameraConfig() end");
	}
	
	/**
	 * Groups the supported sizes by width, then walks the widths from largest down and takes the
	 * first width not above resolution.x. Only that width is tried, so if none of its heights fits
	 * resolution.y the result is an empty object. For example, sizes 1920x1080 and 1280x720
	 * against 1600x900 give 1280x720.
	 */
	public static JSONObject calcPictureSize(Camera camera, Point resolution, Logger logger){
		
		logger.debug("CameraUtils : calcPictureSize() start");
		
		HashMap <Integer, List<Integer>> groupedSizes = new HashMap <Integer, List<Integer>>();
		
		List<Camera.Size> supportedSizes = camera.getParameters().getSupportedPictureSizes();
			
		for (Camera.Size cameraSize : supportedSizes) {
		    try{
		    	//Retrieve list of height for width
			    if(!groupedSizes.isEmpty() && groupedSizes.containsKey(cameraSize.width)){
			    	// The list is changed in place, so putting it back under the same width keeps
			    	// a single entry per width.
			    	List <Integer>listOfHeight = groupedSizes.get(cameraSize.width);
			    	listOfHeight.add(cameraSize.height);
			    	groupedSizes.put(cameraSize.width, listOfHeight);
			    }else{
			    	List <Integer>listOfHeight = new ArrayList<Integer>();
			    	listOfHeight.add(cameraSize.height);
			    	groupedSizes.put(cameraSize.width, listOfHeight);
			    }
		    }catch(Exception ex){
		    	logger.error(ex);
		    }
		}
		
		List <Integer> listOfWidth = new ArrayList<Integer>(groupedSizes.keySet());
		// The widths are sorted descending so the widest size that fits is met first.
		Collections.sort(listOfWidth, Collections.reverseOrder());// to reverse the sort we want
		logger.debug("ArrayList of width after sorting %s ", listOfWidth);
		logger.debug("resolution.x = %d", resolution.x);
    logger.debug("resolution.y = %d", resolution.y);
		JSONObject retvalue = new JSONObject();
		for(Integer width : listOfWidth){
				if(width <= resolution.x){
					List <Integer> listOfHeight = groupedSizes.get(width);
					Collections.sort(listOfHeight, Collections.reverseOrder());// to reverse the sort we want
					logger.debug("listofheight : %s", listOfHeight);
					// Heights descend and the first fitting one is kept, so the largest height
					// within resolution.y wins; e.g. 1280x960 and 1280x720 against 1280x800 give
					// 1280x720, and 1280x720 and 1280x480 give 1280x720.
					for(Integer height : listOfHeight){
						if(height <= resolution.y){
							try{
								retvalue.put("width", width);
								retvalue.put("height", height);
							}catch(JSONException ex){
							logger.error(ex);
							}
							break;
						}
					}
					break;
				}
		} 
		logger.debug("CameraUtils : calcPictureSize() : retvalue : %s", retvalue);
		return retvalue;
	}
	
	
	/**
	 * Groups sizes by width as calcPictureSize does, but walks the widths in ascending order and
	 * takes the first width of at least resolution.x. Every height of that width at or above
	 * resolution.y overwrites the result, so the largest such height wins. For example, 1920x1080
	 * and 1920x1440 against 1920x1080 give 1920x1440, while 2560x1440 and 1920x1080 against
	 * 1920x1080 give 1920x1080. The result is empty when no width reaches resolution.x or the
	 * chosen width has no tall enough height.
	 */
	public static JSONObject calcPictureSize2(Camera camera, Point resolution, Logger logger){
		
		logger.debug("CameraUtils : calcPictureSize() start");
		
		HashMap <Integer, List<Integer>> groupedSizes = new HashMap <Integer, List<Integer>>();
		
		List<Camera.Size> supportedSizes = camera.getParameters().getSupportedPictureSizes();
			
		for (Camera.Size cameraSize : supportedSizes) {
		    try{
		    	//Retrieve list of height for width
			    if(!groupedSizes.isEmpty() && groupedSizes.containsKey(cameraSize.width)){
			    	List <Integer>listOfHeight = groupedSizes.get(cameraSize.width);
			    	listOfHeight.add(cameraSize.height);
			    	groupedSizes.put(cameraSize.width, listOfHeight);
			    }else{
			    	List <Integer>listOfHeight = new ArrayList<Integer>();
			    	listOfHeight.add(cameraSize.height);
			    	groupedSizes.put(cameraSize.width, listOfHeight);
			    }
		    }catch(Exception ex){
		    	logger.error(ex);
		    }
		}
		
		List <Integer> listOfWidth = new ArrayList<Integer>(groupedSizes.keySet());
		Collections.sort(listOfWidth);
		logger.debug("ArrayList of width after sorting %s ", listOfWidth);
		logger.debug("resolution.x = %d", resolution.x);
    logger.debug("resolution.y = %d", resolution.y);
		JSONObject retvalue = new JSONObject();
		for(Integer width : listOfWidth){
				if(width >= resolution.x){
					List <Integer> listOfHeight = groupedSizes.get(width);
					Collections.sort(listOfHeight);
					logger.debug("listofheight : %s", listOfHeight);
					for(Integer height : listOfHeight){
						if(height >= resolution.y)
							try{
								retvalue.put("width", width);
								retvalue.put("height", height);
							}catch(JSONException ex){
							logger.error(ex);
							}
					}
					break;
				}
		} 
		logger.debug("CameraUtils : calcPictureSize() : retvalue : %s", retvalue);
		return retvalue;
	}
	
	/**
	 * Returns the window manager's default display, obtained through the application context.
	 */
	protected static Display getDisplayService(){

		Context context = Application.getContext();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay();

	}
	
	/**
	 * Reports the PowerManager's screen state, obtained through the application context.
	 */
	protected static boolean isScreenOn(){
		Context context = Application.getContext();
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return powerManager.isScreenOn();
	}
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private static Point getScreenResolution(){
		Context context = Application.getContext();
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		Point screenResolution = new Point(display.getWidth(), display.getHeight());
		display.getRealSize(screenResolution);
		return screenResolution;
	}

}
