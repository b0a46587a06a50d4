package com.cydara.mmi.ink.gui;

import android.view.View;
import android.widget.Button;

/**
 * Shared by the eight swatches: the tapped swatch's colour becomes the chosen one and the preview
 * shows its name and colour.
 */
final class ColorClickListener implements View.OnClickListener
{
	private static final String[] NAMES = {"White", "Black", "Green", "Red", "Blue", "Orange", "Purple", "Yellow"};

	private final ColorDialog dialog;

	ColorClickListener(ColorDialog dialog)
	{
	    this.dialog = dialog;
	}

	@Override
	public void onClick(View v)
	{
	    Button[] swatches = {dialog.whiteButton, dialog.blackButton, dialog.greenButton, dialog.redButton,
		    dialog.blueButton, dialog.orangeButton, dialog.purpleButton, dialog.yellowButton};
	    for (int i = 0; i < swatches.length; i++)
	    {
		if (v == swatches[i])
		{
		    dialog.colorName = NAMES[i];
		    dialog.brushColor = ((Integer) dialog.colorsByName.get(NAMES[i])).intValue();
		    dialog.logger.debug("ColorDialog : color clicked : %s", dialog.colorName);
		    dialog.updatePreview(dialog.colorName, dialog.brushColor);
		}
	    }
	}
}
