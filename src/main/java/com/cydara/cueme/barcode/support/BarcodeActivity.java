/*
 * An activity subclass whose creation hook ignores its parameters and does nothing.
 */
package com.cydara.cueme.barcode.support;

import com.cydara.mmi.gui.CuemeActivity;

import java.util.HashMap;

public final class BarcodeActivity extends CuemeActivity {

	@Override
	protected void onCreate(HashMap<String, Object> activityParams) {

	}

}
