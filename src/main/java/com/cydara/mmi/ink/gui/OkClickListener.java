package com.cydara.mmi.ink.gui;

import android.view.View;

/**
 * OK hands the chosen colour and brush size to the caller's callback and closes the dialog.
 */
final class OkClickListener implements View.OnClickListener
{
	private final ColorDialog dialog;

	OkClickListener(ColorDialog dialog)
	{
	    this.dialog = dialog;
	}

	@Override
	public void onClick(View v)
	{
	    dialog.logger.debug("ColorDialog : ok : color=%d size=%d", dialog.brushColor, dialog.brushSize);
	    dialog.dismiss();
	    dialog.listener.onColorSelected(dialog.brushColor, dialog.brushSize);
	}
}
