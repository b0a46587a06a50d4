package com.cydara.mmi.devicecomponent;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

final class OrientationChangeListener extends OrientationEventListener 
{	
	private DeviceComponent component;

	OrientationChangeListener(DeviceComponent c,
			Context context,
			@SuppressWarnings("unused") int rate)
	{
		super(context, SensorManager.SENSOR_DELAY_NORMAL);
		component = c;
	}
	
	@Override
	public final void onOrientationChanged(int orientation) 
	{
		// Round the angle to the nearest quarter turn (0..3). A device lying flat gives
		// ORIENTATION_UNKNOWN, which is kept out of the range test below.
		orientation = orientation == ORIENTATION_UNKNOWN ? -1 : (orientation + 45) / 90 % 4;
		// For example, 350 gives 395 / 90 % 4 = 0 (portraitUp), and 100 gives 145 / 90 = 1
		// (landscapeLeft).
		if (orientation == 0 || orientation == 1 || orientation == 2 || orientation == 3 )
		{
			// component.lastOrientation holds the last reported quarter turn. An event is raised
			// only when that value changes while orientationListening is set.
			if (component.lastOrientation != orientation && component.orientationListening){ 
				
					component.lastOrientation = orientation;
					String orientationstr = "unknown";
					switch (orientation){
					case 0:
						orientationstr = "portraitUp";
						break;
					case 1:
						orientationstr = "landscapeLeft";
						break;
					case 2:
						orientationstr = "portraitDown";
						break;
					case 3:
						orientationstr = "landscapeRight";
						break;						
					}
					
					// Raise deviceOrientationChanged event as orientation has changed
					component.logger.debug("DeviceComponent : enableOrientationListener() : raising deviceOrientationChanged event. orientation="+orientationstr);
					component.sendEvent(DeviceComponent.DEVICE_ORIENTATION_CHANGED,null,orientationstr);
			} 
		} 
	}
}
