package com.cydara.mmi.devicecomponent;

enum DeviceAction
{
	enableBatteryStatusReporting, // Raise event in case of change in battery status
	startScreenCapture,
	getStorageDetails,
	getMemoryDetails,
	getCpuDetails,
	enableOrientationChangeEvents,
	disableOrientationChangeEvents,
	NONE;
	

	/**
	 * A null or unknown name maps to NONE instead of throwing.
	 */
	public static DeviceAction get(String name) 
	{
		DeviceAction result;
		try{
			result = DeviceAction.valueOf(name);
		}
		catch(Exception e)
		{
			result = NONE;
		}
		return result;
	}

}
