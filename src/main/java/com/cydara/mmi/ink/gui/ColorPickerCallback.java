package com.cydara.mmi.ink.gui;

/**
 * Told by ColorDialog when the person taps OK. Backing out of the dialog tells it nothing.
 */
public interface ColorPickerCallback
{
	void onColorSelected(int color, int size);
}
