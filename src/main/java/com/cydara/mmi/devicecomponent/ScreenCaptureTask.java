/*
 * Runnable that takes one screenshot through ScreenshotUtils and reports the result through the
 * owning DeviceComponent's sendEvent. Both an exception and a null screenshot lead only to
 * ON_SCREEN_CAPTURE_FAIL.
 */
package com.cydara.mmi.devicecomponent;

import com.cydara.cueme.platform.ScreenshotUtils;

final class ScreenCaptureTask implements Runnable
{
	private DeviceComponent component;
	
	ScreenCaptureTask(DeviceComponent c)
	{
		component = c;
	}
	@Override
	public final void run()
	{
    	Object screenShot = null;
    	try{
        	ScreenshotUtils utils = new ScreenshotUtils(component.logger);
        	screenShot = utils.getScreenShot();
    	}
    	catch(Exception ex)
    	{
    		component.logger.error("CameraComponent: Exception : ", ex);
    	}
    	
    	// On success the completion event is sent first, then the event that carries the
    	// screenshot object as its payload.
    	if(screenShot != null)
    	{
    		component.logger.debug("DeviceComponent : getScreenShot success");
    		component.sendEvent(DeviceComponent.ON_SCREEN_CAPTURE_COMPLETE,null,null);
    		component.sendEvent(DeviceComponent.SCREENSHOT,null,screenShot);
    	}
    	else
    		{
    			component.logger.debug("DeviceComponent : getScreenShot fail");
        		component.sendEvent(DeviceComponent.ON_SCREEN_CAPTURE_FAIL,null,null);
    		}
	}
}
