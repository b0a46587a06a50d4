package com.cydara.mmi.ink.gui;

import android.widget.SeekBar;

/**
 * The size bar: each new position becomes the chosen brush size and resizes the preview.
 */
final class BrushSizeListener implements SeekBar.OnSeekBarChangeListener
{
	private final ColorDialog dialog;

	BrushSizeListener(ColorDialog dialog)
	{
	    this.dialog = dialog;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
	    dialog.brushSize = progress;
	    dialog.updateSize(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}
}
