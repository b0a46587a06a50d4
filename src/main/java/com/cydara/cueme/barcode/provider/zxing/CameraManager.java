package com.cydara.cueme.barcode.provider.zxing;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ResultPoint;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Owns one android.hardware.Camera. It opens the camera, picks picture and preview sizes, sets the
 * orientation, hands single preview frames and focus results to handlers, and computes the crop
 * rectangle used for decoding.
 */
final class CameraManager
{
    private Logger mLogger_        = null;

    /**
     * Preferred scaled picture size, for a smaller dimension image 
     */
    private Size   mPreferredPictureSize_ = null;

    private boolean capturePicture = false;

    private Camera.Size            mPictureSize;
    private Camera.Size            mPreviewSize;
    
    private final Context          context;
    private Camera                 camera;
    private boolean                initialized;
    private boolean                previewing;
    private Handler                previewHandler;
    /**
     * Set to false in the constructor and not changed in this class, so the repeating callback is
     * installed and then removed after each frame.
     */
    private boolean                useOneShotPreviewCallback;
    private Point                  screenResolution;
    private Point                  cameraResolution;
    
    private int                    previewFormat;
    private String                 previewFormatString;

    /**
     * -1 means no camera was chosen; getCameraId reports it as 0.
     */
    private int                    requestedCameraId = -1;
    private boolean                enableMirrorTest = false;

    // These constants set the minimum and maximum size the framing rect will be. 
    private static final int           MIN_FRAME_WIDTH  = 240;
    private static final int           MIN_FRAME_HEIGHT = 240;
    private static final int           MAX_FRAME_WIDTH  = 480;
    private static final int           MAX_FRAME_HEIGHT = 360;
    /**
     * Largest ratio difference, exclusive, for a preview size and a picture size to count as a
     * pair.
     */
    private static final float ASPECT_RATIO_TOLERANCE = 0.01f;
    /**
     * Largest ratio difference, exclusive, between a candidate and the desired size.
     */
    private static final double MAX_ASPECT_DISTORTION = 0.15;

    private Rect                 framingRect;
    private Handler               autoFocusHandler;
    private int                    autoFocusMessage;
    private int                    previewMessage;


    public CameraManager               ( Context context, Logger logger )
    {
       this.context              = context;
       this.camera               = null;
       this.initialized          = false;
       this.previewing           = false;
       
       this.mLogger_ = logger;
       
       useOneShotPreviewCallback = false;
    }
    
    /**
     * @param id the requestedCameraId to set
     */
    public void setCameraId ( int id )
    {
    	this.requestedCameraId = id;
    }

	/**
	 * @return the requestedCameraId, or 0 if none was requested
	 */
	public int getCameraId ( )
	{
		return (requestedCameraId == -1) ? 0 : requestedCameraId;
	}    
    

	/**
	 * @return the camera
	 */
	public Camera getCamera()
	{
		return camera;
	}

	/**
	 * @return the cameraResolution
	 */
	public Point getCameraResolution ( )
	{
		return cameraResolution;
	}

	public void setMirrorTest ( boolean checked )
	{
		enableMirrorTest = checked;
	}
	
    public void setPreferredPictureSize(Size pictureSize)
    {
    	mPreferredPictureSize_ = pictureSize;
    }
    
    public void setCapturePictureOnComplete ( boolean checked )
    {
    	capturePicture = checked;
    }
    
    public boolean isMirrorTest()
    {
    	return enableMirrorTest;
    }
    
/**
 * Tells whether the picture has to be captured.
 * <p>This is the case when the mirror test is on (the picture has to be captured
 * to be able to replay it in the mirror mode) or when picture capture was requested.</p>
 *
 * @return boolean true indicating picture capture is enabled
 */
    public boolean isCapturePictureEnabled()
	{
        return (enableMirrorTest || capturePicture);
	}


    /**
 * Opens the camera driver and initializes the hardware parameters.
 *
 * @param holder The surface object which the camera will draw preview frames into.
 * @throws IOException Indicates the camera driver failed to open.
 */
    public void openDriver ( SurfaceHolder holder ) throws IOException
    {
       mLogger_.debug("CameraManager : openDriver : start");
       Camera theCamera = camera;

       if ( theCamera == null )
       {
          // the user may choose which camera to open
           theCamera = open(getCameraId());
          if ( theCamera == null )
          {
             throw new IOException();
          }
          camera = theCamera;
       }

       theCamera.setPreviewDisplay( holder );

       // The size selection runs once per CameraManager. Later calls only rebind the preview
       // display and reapply the parameters.
       if ( ! initialized )
       {
          initialized = true;
          
          // Get the real screen size...
          getScreenResolution();
          Point s = getRealScreenSize();
          screenResolution = s;
          int dw = s.x;
          int dh = s.y;
          
          mLogger_.debug ( "CameraManager : openDriver() : before screen :(%dx%d)", dw, dh);
          
          // Swaps the values so that dw is always the longer side before it is compared with
          // camera sizes.
          if ( dw < dh )
          {
             dw = s.y;
             dh = s.x;
          }
          mLogger_.debug("CameraManager : openDriver() : after screen :(%dx%d)", dw, dh);
          
          // a preferred picture size takes the place of the screen size
          if ( mPreferredPictureSize_ != null && 
        		  mPreferredPictureSize_.getWidth() > 0 && 
        		  mPreferredPictureSize_.getHeight() > 0 )
          {
        	  dw = mPreferredPictureSize_.getWidth();
        	  dh = mPreferredPictureSize_.getHeight();
        	  mLogger_.debug("CameraManager : openDriver() : preferred picture.size :(%dx%d)", dw, dh);
          }
          
          //calculate the picture size....
          Point resolution = new Point(dw, dh);
          Point p = calcPictureSize2(camera, resolution, mLogger_);          
          
          if ( p != null && p.x > 0 && p.y > 0)
          {
        	  // a size taken from the supported picture sizes, which setCameraParameters applies
        	  mPictureSize = camera.new Size(p.x, p.y);
        	  mLogger_.debug("CameraManager : openDriver() : selected camera.resolution : (%dx%d)", 
        			  mPictureSize.width, mPictureSize.height);
          }
       }

       setCameraParameters();
       
       mLogger_.debug("CameraManager : openDriver : end");
       
    }

    public void closeDriver ( )
    {
       mLogger_.debug("CameraManager : closeDriver : start ");
       // previewing is not reset here, and startPreview does nothing while it is true, so
       // stopPreview belongs before closeDriver.
       if ( camera != null )
       {
          camera.release();
          camera = null;
       }
       mLogger_.debug("CameraManager : closeDriver : end ");
    }

    public void startPreview ( )
    {
       mLogger_.debug ( "start preview : start camera = %s , preview = %b ", camera, previewing);
       if ( camera != null && !previewing )
       {
          camera.startPreview();
          previewing = true;
       }
       mLogger_.debug ( "start preview : end");
    }

    public void stopPreview ( )
    {
       mLogger_.debug("stopPreview : start camera = %s , preview = %b ", camera, previewing);
       if ( camera != null && previewing )
       {
          if ( ! useOneShotPreviewCallback )
          {
             camera.setPreviewCallback( null );
          }
          camera.stopPreview();
          // Clearing both handlers stops callbacks still in flight from posting messages after the
          // preview stops.
          previewHandler       = null;
          autoFocusHandler     = null;
          previewing       = false;
       }

       mLogger_.debug("stopPreview : end");
    }

    public void requestPreviewFrame ( Handler handler, int message )
    {
       Camera theCamera = camera;
       // Ignored unless the preview is running. The handler and message are kept until the
       // callback fires.
       if ( theCamera != null && previewing )
       {
          previewHandler     = handler;
          previewMessage     = message;

          if ( useOneShotPreviewCallback )
          {
             theCamera.setOneShotPreviewCallback( previewCallback );
          }
          else
          {
             theCamera.setPreviewCallback( previewCallback );
          }
       }
    }

    public void requestAutoFocus ( Handler handler, int message )
    {
       if ( camera != null && previewing )
       {
          autoFocusHandler = handler;
          autoFocusMessage = message;

          camera.autoFocus ( autoFocusCallback );
       }
    }

    /**
     * Calculates the framing rect which the UI should draw to show the user where to place the
     * barcode. This target helps with alignment as well as forces the user 
     * to hold the device far enough away to ensure the image will be in focus.
     *
     * @return The rectangle to draw on screen in window coordinates.
     */
    public Rect getFramingRect ( boolean reverseOffset )
    {
    	Rect rect = null;
    	
       // Returns null without an open camera. cameraResolution and screenResolution must already
       // have been set by openDriver.
       if ( camera == null )
       {
          mLogger_.error("CameraManager : getFrameRect() : calculating frameRect error : camera = null");
          rect = null;
       }
       else
       {
    	   mLogger_.trace("CameraManager : getFrameRect() : screen.resolution (%d x %d) : camera.resolution = (%d x %d) ",
        		   screenResolution.x, screenResolution.y,
        		   cameraResolution.x, cameraResolution.y);
           
    	   // The frame covers three quarters of the preview per axis, or the full preview in the
    	   // mirror test, and is never below 240. Example: a 640x480 preview gives a 480x360 frame
    	   // at offset (80, 60), that is Rect(80, 60, 560, 420).
    	   int width = cameraResolution.x * 3 / 4;
    	   if ( enableMirrorTest )
    	   {
    		   width = cameraResolution.x;
    	   }
    	   if ( width < MIN_FRAME_WIDTH )
    	   {
    		   width = MIN_FRAME_WIDTH;
    	   }

    	   int height = cameraResolution.y * 3 / 4;
    	   if ( enableMirrorTest )
    	   {
    		   height = cameraResolution.y;
    	   }
    	   if ( height < MIN_FRAME_HEIGHT )
    	   {
    		   height = MIN_FRAME_HEIGHT;
    	   }

    	   int leftOffset = (cameraResolution.x - width) / 2;
    	   int topOffset = (cameraResolution.y - height) / 2;

    	   // for scaled viewfinder, do the offset calculation using screen resolution
    	   // scale the width and height...
    	   if ( reverseOffset )
    	   {
    		   // Rescales the frame from preview to screen pixels and recentres it on the screen.
    		   // Example: a 1280x720 preview on a 1920x1080 screen gives a 960x540 frame. With a
    		   // factor of 1280/1920 this becomes 1440x810 at (240, 135).
    		   double xfactor = (double)cameraResolution.x / (double)screenResolution.x;
    		   width = (int)rounddouble((double)width/xfactor, 2);
    		   
    		   double yfactor = (double)cameraResolution.y / (double)screenResolution.y;
    		   height = (int)rounddouble((double)height/yfactor, 2);
    		   
    		   leftOffset = (screenResolution.x - width) / 2;
    		   topOffset = (screenResolution.y - height) / 2;
    	   }
    	   

    	   rect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
    	   mLogger_.trace("CameraManager : getFrameRect() : rect(%d, %d, %d, %d)", 
    			   rect.left,
    			   rect.top,
    			   rect.width(),
    			   rect.height());
       }
       
       return rect;
    }

    public Rect getInverseFramingRect ( )
    {
    	Rect rect = null;
    	
       if ( camera == null )
       {
          mLogger_.error("CameraManager : getInverseFramingRect() : calculating frameRect error : camera = null");
          rect = null;
       }
       else
       {
    	   mLogger_.trace("CameraManager : getInverseFramingRect() : screen.resolution (%d x %d) : camera.resolution = (%d x %d) ",
        		   screenResolution.x, screenResolution.y,
        		   cameraResolution.x, cameraResolution.y);
           
    	   // Swaps the preview axes: the width derives from cameraResolution.y and the height from
    	   // cameraResolution.x, with no minimum size. Example: a 640x480 preview gives 360x480 at
    	   // (60, 80).
    	   int width = cameraResolution.y * 3 / 4;
    	   if ( enableMirrorTest )
    	   {
    		   width = cameraResolution.y;
    	   }

    	   int height = cameraResolution.x * 3 / 4;
    	   if ( enableMirrorTest )
    	   {
    		   height = cameraResolution.x;
    	   }

    	   int leftOffset = (cameraResolution.y - width) / 2;
    	   int topOffset = (cameraResolution.x - height) / 2;

    	   rect = new Rect(
    			   leftOffset, 
    			   topOffset, 
    			   leftOffset + width, 
    			   topOffset + height);
    	   mLogger_.trace("CameraManager : getInverseFramingRect() : rect(%d, %d, %d, %d)", 
    			   rect.left,
    			   rect.top,
    			   rect.width(),
    			   rect.height());
       }
       
       return rect;
    }
    
    
    public Rect getFramingRect ( )
    {
    	return getFramingRect(false);
    }    
    
    
    /**
     * Calculates the framing rect which the UI should draw to show the user where to place the
     * barcode. This target helps with alignment as well as forces the user 
     * to hold the device far enough away to ensure the image will be in focus.
     *
     * @return The rectangle to draw on screen in window coordinates.
     */
    public Rect getFramingRect2 ( boolean reverseOffset )
    {
    	Rect rect = null;
    	
       if ( camera == null )
       {
          mLogger_.debug("CameraManager : getFrameRect() : calculating frameRect error : camera = null");
          rect = null;
       }
       else
       {
    	   int width = cameraResolution.x * 3 / 4;
    	   if ( width < MIN_FRAME_WIDTH )
    	   {
    		   width = MIN_FRAME_WIDTH;
    	   }

    	   int height = cameraResolution.y * 3 / 4;
    	   if ( height < MIN_FRAME_HEIGHT )
    	   {
    		   height = MIN_FRAME_HEIGHT;
    	   }

    	   int leftOffset = (cameraResolution.x - width) / 2;
    	   int topOffset = (cameraResolution.y - height) / 2;

    	   // for scaled viewfinder, do the offset calculation using screen resolution
    	   if ( reverseOffset )
    	   {
    		   leftOffset = (screenResolution.x - width) / 2;
    		   topOffset = (screenResolution.y - height) / 2;
    	   }
    	   
    	   // Unlike getFramingRect, the result is also kept in framingRect. Here reverseOffset
    	   // only recentres on the screen and does not scale the size.
    	   framingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
    	   rect = framingRect;
       }
       
       return rect;
    }
    
    /**
     * convert the result points
     * 
     * @param resultPoints to be converted
     * @return the converted result points
     */
    public Point[] convertResultPoints ( ResultPoint[] resultPoints )
    {
    	// Points are relative to the cropped frame, so the frame origin shifts them back into
    	// preview coordinates. This requires an open camera, since getFramingRect returns null
    	// otherwise.
    	Rect frame = getFramingRect();
    	int count = resultPoints.length;
    	Point[] ret = new Point[count];
    	for ( int x = 0; x < count; x ++ )
    	{
    		ret[x] = new Point();
    		// Adding 0.5 before the int cast rounds non-negative coordinates to the nearest pixel.
    		ret[x].x = frame.left + (int)(resultPoints[x].getX() + 0.5f);
    		ret[x].y = frame.top + (int)(resultPoints[x].getY() + 0.5f);
    	}
    	
    	return ret;
    }
    
    
    
    public LuminanceSource buildLuminanceSource ( byte[] data, int width, int height, boolean reverseOffset, int rotation )
    {
    	LuminanceSource ret = null;
    	
    	Rect rect = getFramingRect();
    	// With reverseOffset, the crop comes from the axis-swapped rectangle.
    	if ( reverseOffset )
    	{
    		rect = getInverseFramingRect();
    	}
    	
    	// previewFormat and previewFormatString are read in setCameraParameters, so openDriver
    	// must have run. NV16 and NV21 take the planar source. Other formats are handled only when
    	// the camera reports "yuv422i-yuyv"; anything else returns null.
    	switch ( previewFormat )
    	{
    	case ImageFormat.NV16:
    	case ImageFormat.NV21:
    		ret = new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
    		break;
    		
    	default:
    		//yuv422i-yuyv
    		if ( previewFormatString.equals("yuv422i-yuyv") )
    		{
    			ret = new InterleavedYUV422LuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height());
    		}
    		break;
    	}
    	
    	return ret;
    }

    private void setCameraParameters ( )
    {
       Camera.Parameters p = camera.getParameters();
       
       WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
       Display display = wm.getDefaultDisplay();
       
       int degrees = 0;
       int rotation = display.getRotation();
       // Any other rotation value leaves degrees at 0.
       switch (rotation) 
       {
      	 case Surface.ROTATION_0:
      		 degrees = 0;
      		 break;
      	 case Surface.ROTATION_90:
      		 degrees = 90;
      		 break;
      	 case Surface.ROTATION_180:
      		 degrees = 180;
      		 break;
      	 case Surface.ROTATION_270:
      		 degrees = 270;
      		 break;
       }
       
       mLogger_.debug("CameraManaer : setCameraParameters() : display rotation = %d  degrees=%d", rotation, degrees);         

       Camera.CameraInfo info = new Camera.CameraInfo();
       Camera.getCameraInfo(getCameraId(), info);

       mLogger_.debug("CameraManaer : setCameraParameters() : camera.facing = %d camera.orientation= %d", 
    		   info.facing, info.orientation);
       
       int result;
       // Worked numbers: a front camera with orientation 270 on a display rotated 90 gives (270 +
       // 90) % 360 = 0, then (360 - 0) % 360 = 0. The mirror step turns an intermediate 90 into
       // 270. A back camera with orientation 90 on a display rotated 270 gives (90 - 270 + 360) %
       // 360 = 180.
       if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) 
       {
           result = (info.orientation + degrees) % 360;
           mLogger_.debug("CameraManaer : setCameraParameters() : FRONT_FACING camera : adjusted orietation = %d", 
        		   result);
           
           result = (360 - result) % 360;  // compensate the mirror
           mLogger_.debug("CameraManaer : setCameraParameters() : FRONT_FACING camera : mirror adjusted orietation = %d", 
        		   result);
           
       }
       else
       {  // back-facing
           // Adding 360 keeps the value non-negative, since Java's % keeps the sign of the left
           // operand.
           result = (info.orientation - degrees + 360) % 360;
           mLogger_.debug("CameraManaer : setCameraParameters() : BACK_FACING camera : adjusted orietation = %d", 
        		   result);
       }
       mLogger_.debug("CameraManaer : setCameraParameters() : setting display orietation = %d", result);
       camera.setDisplayOrientation(result);

       
       if ( mPictureSize != null )
       {
    	   p.setPictureSize(mPictureSize.width, mPictureSize.height);
       }

       if ( mPreviewSize == null )
       {
	       // Queries a fresh parameters object. Only p is written back by setParameters at the
	       // end.
	       if ( camera.getParameters().getSupportedPreviewSizes() != null )
	       {
	          getScreenResolution();
	          mPreviewSize = getOptimalPreviewSize(camera.getParameters().getSupportedPreviewSizes(), screenResolution.x, screenResolution.y);
	       }
       }
       
       if ( mPreviewSize != null && mPreviewSize.width > 0 && mPreviewSize.height > 0 )
       {
    	   // A rejected size must not stop the rest of the setup, so the failure is only logged.
    	   try
    	   {
	    	   mLogger_.debug("CameraManaer : setCameraParameters() : parameters : setting preview size (%dx%d)...",
	    			   mPreviewSize.width, mPreviewSize.height);
	    	   p.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
	    	   
	    	   mLogger_.debug("CameraManaer : setCameraParameters() : parameters : setting preview size (%dx%d)...done",
	    			   mPreviewSize.width, mPreviewSize.height);
    	   }
    	   catch ( Exception e )
    	   {
    		   mLogger_.error("CameraManaer : setCameraParameters() : parameters : setting preview size (%dx%d)...exception %s",
    				   mPreviewSize.width, mPreviewSize.height, e);
    	   }
       }
       
       Camera.Size       preview      = p.getPreviewSize();
       Camera.Size       picture      = p.getPictureSize();
       // From here on, mPreviewSize and cameraResolution hold the preview size the camera reports,
       // not the requested one. The framing rectangles and preview messages are based on
       // cameraResolution.
       mPreviewSize     = preview;
       previewFormat           = p.getPreviewFormat();
       previewFormatString = p.get("preview-format");
       
       mLogger_.debug("CameraManaer : setCameraParameters() : parameters :  pictureSize=(%dx%d)  previewSize=(%dx%d) previewFormat=%s",
    		   picture.width,
    		   picture.height,
    		   preview.width,
    		   preview.height,
    		   previewFormatString);
       
       cameraResolution = new Point();
       cameraResolution.x = preview.width;
       cameraResolution.y = preview.height;
       // Flash is forced off only when hasFlash finds a usable mode.
       if ( this.hasFlash(camera) )
       {
          p.set("flash-value", 2);
          p.setFlashMode("off");
       }
       mLogger_.debug("Display rotation : %d", display.getRotation());
       // All parameter changes above take effect in this single call. The display orientation was
       // already set directly on the camera.
       camera.setParameters(p);
    }

    
    /**
     * Return the camera optimal preview size for the given surface width and height 
     * with acceptable aspect ratio. Choose a preview size that corresponds to the
     * aspect ratio of the view. Fallback to the size closest to the requested 
     * height of the view 
     * @param sizes of the supported preview sizes
     * @param w width of the preferred surface
     * @param h height of the preferred surface
     * @return the Camera.Size object of the camera that fits the optimum preview size
     */
    private Camera.Size getOptimalPreviewSize ( List<Camera.Size> sizes, int w, int h )
    {
    	final double ASPECT_TOLERANCE = 0.1;
    	
    	mLogger_.debug("CameraManager : getOptimalPreviewSize() : preferred=(%dx%d) : list=%s",
    			w,
    			h,
    			sizes);
    	
    	double targetRatio = (double) w / h;
    	
    	// A null list gives null. The ratio above is computed first, but double division by zero
    	// does not throw.
    	if (sizes == null) return null;

    	Camera.Size optimalSize = null;
    	double minDiff = Double.MAX_VALUE;

    	int targetHeight = h;
    	
    	mLogger_.debug("CameraManager : getOptimalPreviewSize() : aspect.ration=%f minDiff=%f targetheight=h",
    			targetRatio,
    			minDiff,
    			h);

    	// Try to find an size match aspect ratio and size
    	for ( Camera.Size size : sizes )
    	{
             // First pass: only sizes within 0.1 of the target ratio count, and the closest height
             // wins, with ties keeping the earlier size. Example: for 1920x1080 (1.778), 1280x720
             // qualifies and 640x480 (1.333) does not.
             double ratio = (double) size.width / size.height;
             if ( Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE  )
                continue;
             mLogger_.debug("CameraManager : getOptimalPreviewSize() : size=%s",
                   size);
             if (Math.abs(size.height - targetHeight) < minDiff)
             {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
             }
    	}

    	mLogger_.debug("CameraManager : getOptimalPreviewSize() : optimal.size=%s",
    			optimalSize);
    	
    	// Cannot find the one match the aspect ratio, ignore the requirement
    	if ( optimalSize == null )
    	{
    		// The fallback ignores the ratio, so any non-empty list yields a size; an empty list
    		// yields null.
    		minDiff = Double.MAX_VALUE;
    		for ( Camera.Size size : sizes )
    		{
    			if (Math.abs(size.height - targetHeight) < minDiff)
    			{
    				optimalSize = size;
    				minDiff = Math.abs(size.height - targetHeight);
    			}
    		}
    	}

    	return optimalSize;
    }
    
    
    /**
     * Return the camera optimal picture size for the given surface width and height 
     * with acceptable aspect ratio. Choose a picture size that corresponds to the
     * aspect ratio of the view. Fallback to the size closest to the requested 
     * height of the view 
     * @param sizes of the supported picture sizes
     * @param w width of the preferred surface
     * @param h height of the preferred surface
     * @return the Camera.Size object of the camera that fits the optimum picture size
     */
    private Camera.Size getOptimalPictureSize ( List<Camera.Size> sizes, int w, int h )
    {
    	final double ASPECT_TOLERANCE = 0.1;
    	double targetRatio = (double) w / h;
    	
    	if (sizes == null) return null;

    	Camera.Size optimalSize = null;
    	double minDiff = Double.MAX_VALUE;

    	int targetHeight = h;

    	// Try to find an size match aspect ratio and size
    	for ( Camera.Size size : sizes )
    	{
             // Same two-pass rule as getOptimalPreviewSize, applied to picture sizes.
             double ratio = (double) size.width / size.height;
             if ( Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE  )
                continue;
             if (Math.abs(size.height - targetHeight) < minDiff)
             {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
             }
    	}

    	// Cannot find the one match the aspect ratio, ignore the requirement
    	if ( optimalSize == null )
    	{
    		minDiff = Double.MAX_VALUE;
    		for ( Camera.Size size : sizes )
    		{
    			if (Math.abs(size.height - targetHeight) < minDiff)
    			{
    				optimalSize = size;
    				minDiff = Math.abs(size.height - targetHeight);
    			}
    		}
    	}

    	return optimalSize;
    }
    
    /**
     * Test whether this device has a camera flash or not.
     */
    public boolean hasFlash ( Camera theCamera )
    {
       if ( theCamera == null )
          return false;

       Camera.Parameters parameters = theCamera.getParameters();

       // A null flash mode means the camera offers no flash control.
       if ( parameters.getFlashMode() == null )
       {
          return false;
       }

       List<String> supportedFlashModes = parameters.getSupportedFlashModes();
       // A list holding only "off" counts as no flash.
       if ( supportedFlashModes == null || supportedFlashModes.isEmpty() ||
       (supportedFlashModes.size() == 1 && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF)) )
       {
          return false;
       }

       return true;
    }

    
    private Point getScreenResolution()
    {
        // Cached after the first call, so later rotations do not refresh it here.
        if ( screenResolution == null )
        {
        	 WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
             Display display = manager.getDefaultDisplay();
             screenResolution = new Point(display.getWidth(), display.getHeight());
        }
        return screenResolution;
    }

    /**
     * Asks the camera hardware to open a connection to the camera.
     *
     * @param cameraId the id of the requested camera, or a negative value for the first back facing camera.
     * @return The opened Camera, or null if there was a problem.
     */
    private Camera open (int cameraId )
    {
       int               numCameras     = Camera.getNumberOfCameras();
       boolean           explicitRequest = false;
       Camera            camera          = null;

       if ( numCameras == 0 )
       {
          mLogger_.debug("No cameras!");
          return null;
       }
       
       // Only a negative id triggers the search for the first back-facing camera. getCameraId
       // turns the unset value -1 into 0, so openDriver then asks for camera 0.
       explicitRequest = (cameraId >= 0);
       
       if ( ! explicitRequest)
       {
          int index = 0;
          while ( index < numCameras )
          {
             Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
             Camera.getCameraInfo(index, cameraInfo);
             if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK )
             {
                break;
             }
             index++;
          }
          
          // If no camera faces back, index ends at numCameras and camera 0 is opened below.
          cameraId = index;
       }

       if ( cameraId < numCameras )
       {
          mLogger_.debug("Opening camera %d", cameraId);
          camera = Camera.open(cameraId);
       }
       else
       {
          // An explicit id past the last camera yields null, which openDriver turns into an
          // IOException.
          if ( explicitRequest )
          {
             mLogger_.debug("Requested camera does not exist");
             camera = null;
          }
          else
          {
             mLogger_.debug("No camera facing back returning camera 0");
             camera = Camera.open(0);
          }
       }

       return camera;
    }

    
    // rounds to a whole number; the places argument is not used
    private double rounddouble ( double val, int places )
    {
        double scale = Math.pow(10, 0);
        
        double rounded = Math.round(val * scale);
        return rounded / scale;
    }
    
    private class SizePair
    {
 	   private Camera.Size preview = null;
 	   private Camera.Size picture = null;
 	   
 	   public SizePair(Camera.Size previewSize, Camera.Size pictureSize)
 	   {
 		   preview = previewSize;
 		   picture = pictureSize;
 	   }
 	   
 	   public Camera.Size previewSize()
 	   {
 		   return preview;
 	   }
 	   
 	   public Camera.Size pictureSize()
 	   {
 		   return picture;
 	   }
 	   
 	   @Override
 	   public String toString()
 	   {
 		   String str = null;
 		   // Returns null unless both sizes are set.
 		   if ( preview != null && picture != null )
 		   {
 			  str = "preview=" + "[" + preview.width + "x" + preview.height + "]" 
 			  		+ " picture="
 			  		+ "[" + picture.width + "x" + picture.height + "]"; 
 		   }
 		   
 		   return str;
 	   }
    }

    /**
     * Looks for the size pair with matching aspect ratios whose aspect ratio
     * is the closest to the desired one, within the maximum distortion.
     *
     * @param camera the opened camera to query
     * @return the best size pair, or null if none fits
     */
    private SizePair generateValidPictureSize(Camera camera, int desiredWidth, int desiredHeight)
    {
        mLogger_.debug("CameraManager : generateValidPictureSize() : begin : desiredWidth=%d desiredHeight=%d",
        		desiredWidth, desiredHeight);
        
        Camera.Parameters cameraParams = camera.getParameters();

        double screenAspectRatio = (double)desiredWidth / (double)desiredHeight;
        mLogger_.debug("CameraManager : generateValidPictureSize() : screenAspectRatio=" + screenAspectRatio);

        List<Camera.Size> supportedPreviewSizes = cameraParams.getSupportedPreviewSizes();        
        List<Camera.Size> supportedPictureSizes = cameraParams.getSupportedPictureSizes();

        SizePair bestPair = null;
        double currentMinDistortion = MAX_ASPECT_DISTORTION;

        // The outer loop walks the supported preview sizes and the inner one the supported picture
        // sizes. Distortion is measured on the outer size, and SizePair receives the inner size
        // first.
        for ( Camera.Size pictureSize : supportedPreviewSizes )
        {
            float previewAspectRatio = (float)pictureSize.width / (float)pictureSize.height;
            for ( Camera.Size previewSize : supportedPictureSizes )
            {
                float pictureAspectRatio = (float)previewSize.width / (float)previewSize.height;
                float aspRatio = Math.abs(previewAspectRatio - pictureAspectRatio);
                mLogger_.debug("CameraManager : generateValidPictureSize() : test pair : %s aspRation=%f",
                		new SizePair(previewSize, pictureSize), aspRatio);
                if ( aspRatio < ASPECT_RATIO_TOLERANCE )
                {
                    SizePair sizePair = new SizePair(previewSize, pictureSize);
                    // Portrait sizes are flipped so their ratio is at least 1 before comparing
                    // with the desired ratio, which is used as given.
                    boolean isCandidatePortrait = pictureSize.width < pictureSize.height;
                    int maybeFlippedWidth = isCandidatePortrait ? pictureSize.height : pictureSize.width;
                    int maybeFlippedHeight = isCandidatePortrait ? pictureSize.width : pictureSize.height;
                    double aspectRatio = (double)maybeFlippedWidth / (double)maybeFlippedHeight;
                    double distortion = Math.abs(aspectRatio - screenAspectRatio);
                    mLogger_.debug("CameraManager : generateValidPictureSize() : candidate pair : %s : aspectRation=%s distortion=%f",
                    		sizePair.toString(), aspectRatio, distortion);
                    // A candidate must be strictly below 0.15 and strictly below any earlier best,
                    // so ties keep the first one found. Example: for a desired 1920x1080 (1.778),
                    // 1280x720 has distortion 0, while 640x480 (1.333) exceeds the limit and is
                    // skipped.
                    if ( distortion < currentMinDistortion )
                    {
                        currentMinDistortion = distortion;
                        bestPair = sizePair;
                        mLogger_.debug("CameraManager : generateValidPictureSize() : bestPair=" + bestPair
                        		+ " currentMinDistoration=" + currentMinDistortion);
                    }
                    // Only the first inner size with a matching ratio is considered for each outer
                    // size.
                    break;
                }
            }
        }

        mLogger_.debug("CameraManager : generateValidPictureSize() : end : bestPair=" + bestPair);
        return bestPair;
    }

    /**
     * Looks for the preview and picture size pair with matching aspect ratios whose
     * preview aspect ratio is the closest to the desired one, within the maximum distortion.
     *
     * @param camera the opened camera to query
     * @return the best size pair, or null if none fits
     */
    private SizePair generateValidPreviewSize(Camera camera, int desiredWidth, int desiredHeight)
    {
        mLogger_.debug("CameraManager : generateValidPreviewSize() : begin : desiredWidth=%d desiredHeight=%d",
        		desiredWidth, desiredHeight);
        
        Camera.Parameters cameraParams = camera.getParameters();

        double screenAspectRatio = (double)desiredWidth / (double)desiredHeight;
        mLogger_.debug("CameraManager : generateValidPreviewSize() : screenAspectRatio=" + screenAspectRatio);

        List<Camera.Size> supportedPreviewSizes = cameraParams.getSupportedPreviewSizes();        
        List<Camera.Size> supportedPictureSizes = cameraParams.getSupportedPictureSizes();

        SizePair bestPair = null;
        double currentMinDistortion = MAX_ASPECT_DISTORTION;

        for ( Camera.Size previewSize : supportedPreviewSizes )
        {
            float previewAspectRatio = (float)previewSize.width / (float)previewSize.height;
            for ( Camera.Size pictureSize : supportedPictureSizes )
            {
                float pictureAspectRatio = (float)pictureSize.width / (float)pictureSize.height;
                // Each preview size is paired with the first picture size whose ratio is within
                // 0.01. The search over picture sizes stops there.
                if ( Math.abs(previewAspectRatio - pictureAspectRatio) < ASPECT_RATIO_TOLERANCE )
                {
                    SizePair sizePair = new SizePair(previewSize, pictureSize);
                    boolean isCandidatePortrait = previewSize.width < previewSize.height;
                    int maybeFlippedWidth = isCandidatePortrait ? previewSize.height : previewSize.width;
                    int maybeFlippedHeight = isCandidatePortrait ? previewSize.width : previewSize.height;
                    double aspectRatio = (double)maybeFlippedWidth / (double)maybeFlippedHeight;
                    double distortion = Math.abs(aspectRatio - screenAspectRatio);
                    mLogger_.debug("CameraManager : generateValidPreviewSize() : candidate pair : %s : aspectRation=%s distortion=%f",
                    		sizePair.toString(), aspectRatio, distortion);
                    if ( distortion < currentMinDistortion )
                    {
                        currentMinDistortion = distortion;
                        bestPair = sizePair;
                        mLogger_.debug("CameraManager : generateValidPreviewSize() : bestPair=" + bestPair
                        		+ " currentMinDistoration=" + currentMinDistortion);
                    }
                    break;
                }
            }
        }

        mLogger_.debug("CameraManager : generateValidPreviewSize() : end : bestPair=" + bestPair);
        return bestPair;
    }    
	
	
    private static Point getRealScreenSize ( )
    {
        // Static, so it uses the application context rather than the one passed to the
        // constructor.
        WindowManager manager = (WindowManager) Application.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point mScreenResolution_ = new Point(display.getWidth(), display.getHeight());    		
    	// getRealSize overwrites the point with the full display size, including areas used by
    	// system decorations.
    	display.getRealSize(mScreenResolution_);
    	
    	return mScreenResolution_;
    }    
	
    
	public static Point calcPictureSize2(Camera camera, Point resolution, Logger logger)
    {
		logger.debug("CameraUtils : calcPictureSize() start");
      	// Groups the supported picture heights under their width. A HashMap keeps no order, so the
      	// widths are sorted below.
      	HashMap<Integer, List<Integer>> linkedHashMap = new HashMap<Integer, List<Integer>>();
      	List<Camera.Size> supportedSizes = camera.getParameters().getSupportedPictureSizes();
   

          for ( Camera.Size cameraSize : supportedSizes )
          {
             try
             {
             	if (linkedHashMap.isEmpty() || !linkedHashMap.containsKey(cameraSize.width)) 
                {
		             List<Integer> listOfHeight = new ArrayList<Integer>();
		             listOfHeight.add(cameraSize.height);
		
		           //Hashmap to store Width and respective Height Values
		             linkedHashMap.put(cameraSize.width, listOfHeight);
                } 
             	else
                {
                   List<Integer> listOfHeight = linkedHashMap.get(cameraSize.width); 
                   listOfHeight.add(cameraSize.height);
                
                   linkedHashMap.put(cameraSize.width, listOfHeight);
                }
             }
             catch (Exception e)
             {
               logger.error ( e );
             }
          }

          //Take all the width values in an arraylist
          ArrayList<Integer> listOfWidth = new ArrayList<Integer>(linkedHashMap.keySet());

          //Sort the width array to implement sorting on hashmap
          Collections.sort(listOfWidth); 

          logger.debug("ArrayList of width after sorting %s ", listOfWidth);
          logger.debug ( "resolution.x = %d", resolution.x );
          logger.debug ( "resolution.y = %d", resolution.y );
          
          // take the smallest width not below the requested one and its largest height not below the requested one
          
          Point retValue = new Point();
          
          // Widths are walked in ascending order, and the loop stops at the first width not below
          // resolution.x even when none of its heights qualifies. Example: with supported sizes
          // 1280x720, 1280x960 and 1920x1080, a request of 1280x720 gives 1280x960, because both
          // heights of 1280 pass and the last assignment wins. A request of 1920x1200 reaches
          // width 1920, whose only height 1080 is too small, and returns (0,0).
          for (Integer width : listOfWidth) 
          {
        	if ( width < resolution.x )
        	{
        		continue;
        	}
            List<Integer> listOfHeight = linkedHashMap.get(width);

            //Required to implement sorting on arraylist
            Collections.sort(listOfHeight);

            logger.debug ( "listofheight : %s", listOfHeight );
            for ( Integer height : listOfHeight )
            {
            	if ( height < resolution.y )
            	{
            		continue;
            	}

            	retValue.set(width, height);
            }
            
          	break;
          }          

          logger.debug ( "CameraUtils : calcPictureSize() : retvalue : %s", retValue );
          
     return retValue;
   }
	
	
	
	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() 
	{
	    @Override
	    public void onPreviewFrame ( byte[] data, Camera cameraArg )
	    {
           // With the repeating callback, removing it after the first frame makes each
           // requestPreviewFrame deliver exactly one frame.
           if ( ! useOneShotPreviewCallback )
           {
              cameraArg.setPreviewCallback(null);
           }

           // Read once: stopPreview may clear the field on another thread meanwhile.
           Handler handler = previewHandler;
           if ( handler != null )
           {
              // arg1 and arg2 carry the preview width and height, and obj carries the raw frame
              // bytes. Clearing previewHandler keeps it to one message per request.
              Message message = handler.obtainMessage(previewMessage, cameraResolution.x, cameraResolution.y, data);
              message.sendToTarget();
              previewHandler = null;
           }
	    }
	};	
	
	private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback()
	{
		@Override
		public void onAutoFocus(boolean success, Camera camera)
		{
			// Read once: stopPreview may clear the field on another thread meanwhile.
			Handler handler = autoFocusHandler;
			if ( handler != null )
			{
				Message message = handler.obtainMessage(autoFocusMessage, success);
				// The focus result reaches the handler 1500 ms later, boxed as the message object.
				// Clearing the handler keeps it to one message per requestAutoFocus.
				handler.sendMessageDelayed(message, 1500L);
				autoFocusHandler = null;
			}
		}
	};	
}
