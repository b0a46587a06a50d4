package com.cydara.mmi.launchapp.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.print.PrintHelper;

/**
 * Prints a bitmap as one page through the print framework; the support library's PrintHelper does
 * the work. Modes are PrintHelper's: scale 1 fit, 2 fill; color 1 monochrome, 2 color; orientation
 * 1 landscape, 2 portrait. PrintHelper lays a bitmap out as fit for any mode but fill, and takes a
 * bitmap's orientation from its sides.
 */
public class LaunchAppPrintHelper
{
	private final PrintHelper mPrintHelper_;

	/**
	 * @param context an Activity: the print framework shows its dialog over it
	 */
	public LaunchAppPrintHelper(Context context)
	{
		mPrintHelper_ = new PrintHelper(context);
	}

	public void setScaleMode(int scaleMode)
	{
		mPrintHelper_.setScaleMode(scaleMode);
	}

	public void setColorMode(int colorMode)
	{
		mPrintHelper_.setColorMode(colorMode);
	}

	public void setOrientation(int orientation)
	{
		mPrintHelper_.setOrientation(orientation);
	}

	public void printBitmap(String jobName, Bitmap bitmap)
	{
		mPrintHelper_.printBitmap(jobName, bitmap);
	}
}
