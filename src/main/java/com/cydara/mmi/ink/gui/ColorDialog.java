/*
 * Lets the user pick one of eight fixed brush colours and a brush width from 0 to 30, and shows
 * the choice in a preview strip and label. The constructor finds the palette name for the incoming
 * colour by value. If the colour matches no palette entry, it uses the colour's decimal integer
 * text instead. onCreate then inflates the layout from a classpath resource and looks up and sizes
 * every control. It also wires the colour buttons, seek bar and OK button to listener objects that
 * are given this dialog. updatePreview and updateSize write into views found in onCreate, so
 * neither may run before onCreate has finished.
 */
package com.cydara.mmi.ink.gui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.cydara.android.view.LayoutInflator;
import com.cydara.mmi.ink.res.R;
import com.cydara.mmi.log.Logger;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class ColorDialog extends Dialog
{
	private Context context ;
	/**
	 * Palette entries in #RRGGBB form; Color.parseColor turns each into an opaque ARGB int, and
	 * blackHex is also reused as the text colour of the separator, size label and OK button.
	 */
	private static String whiteHex    = "#FFFFFF";
	private static String blackHex    = "#000000";
	private static String greenHex    = "#669900";
	private static String redHex      = "#CC0000";
	private static String blueHex     = "#0099CC";
	private static String orangeHex   = "#FF8800";
	private static String purpleHex   = "#AA66CC";
	private static String yellowHex   = "#FFFF00";
	
	/**
	 * Maps palette name to opaque colour int, boxed as Integer; it is filled once in the
	 * constructor and searched by value to name the starting colour.
	 */
	Hashtable colorsByName = new Hashtable();
	
	ColorPickerCallback listener;
	
	Logger logger = null;
	
	Button whiteButton  = null;
	Button blackButton  = null;
	Button greenButton  = null;
	Button redButton    = null;
	Button blueButton   = null;
	Button orangeButton = null;
	Button purpleButton = null;
	Button yellowButton = null;

	private TextView previewLabel = null;
	private TextView sizeLabel = null;

	private View previewView = null;
	
	/**
	 * Brush state; the constructor overwrites all three, and onCreate uses them to seed the seek
	 * bar and the preview.
	 */
	int brushColor  = Color.BLACK;
	int brushSize   = 2;
	String colorName = "Black";
	
	/**
	 * Runs before the dialog has any views, so it only records state and builds the colour table;
	 * the brush colour and size are stored as given, with no range checks.
	 */
	public ColorDialog(Context context, ColorPickerCallback listener, int brush, int size, Logger logger) 
	{
	    super(context);
	    
	    this.context = context;
	    this.logger = logger;
	    this.listener = listener;
	    this.brushColor = brush;
	    this.brushSize = size;
	    logger.debug("ColorDialog : constructor() : begin");
		
	    try
	    {
		colorsByName.put("White",  Color.parseColor(whiteHex));
		colorsByName.put("Black",  Color.parseColor(blackHex));
		colorsByName.put("Green",  Color.parseColor(greenHex));
		colorsByName.put("Red",    Color.parseColor(redHex));
		colorsByName.put("Blue",   Color.parseColor(blueHex));
		colorsByName.put("Orange", Color.parseColor(orangeHex));
		colorsByName.put("Purple", Color.parseColor(purpleHex));
		colorsByName.put("Yellow", Color.parseColor(yellowHex));
	    }
	    catch (Exception e)
	    {
		logger.error("", brush);
	    }
	
	    // Hashtable.contains tests values, not keys, so this asks whether the autoboxed brush
	    // colour is one of the palette colours; the eight palette colours are distinct, so the
	    // loop below finds exactly one name.
	    if (colorsByName.contains(brushColor))
	    {
		Enumeration keys = colorsByName.keys();
		while (keys.hasMoreElements())
		{
		   String key =  (String) keys.nextElement();
		    int keyColor = ((Integer)colorsByName.get(key)).intValue();
		    if (keyColor == brushColor)
		    {
			colorName = key;
			break;
		    }
		}
	    }
	    else 
		colorName = brushColor + "";
		
	    logger.debug("ColorDialog : constructor() : from inkshell : brush color=%d  colorName=%s  size=%d ", brushColor, colorName, brushSize);
	}

	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating; at density 1.5, 5dp gives 8.0 →
	 * 8 and 10dp gives 15.5 → 15.
	 */
	private static int dpToPx(int dp, float density) 
	{
	    return (int)(dp * density + 0.5f);
	}
	
	/**
	 * Sets the preview strip's height to size raw pixels, not dp, so a seek bar value of 10 is 10
	 * pixels at every screen density; the label echoes the same number.
	 */
	final void updateSize(int size)
	{
	    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size);
	    previewView.setLayoutParams(lp);

	    sizeLabel.setText("Brush Size : " + size);
	}

	/**
	 * Makes a colour button a square of size dp with a 5dp margin on every side; at density 2.0,
	 * 48dp gives 96 pixels and the margin gives 10 pixels. TableRow.LayoutParams are used, so each
	 * button's parent is expected to be a TableRow.
	 */
	private static void styleButton(Button b, int size, float density) 
	{
		int pixelSize = (int) (size * density + 0.5f);
	
		TableRow.LayoutParams lp = new TableRow.LayoutParams( pixelSize, pixelSize );
		int margin = (int) (5 * density + 0.5f);
		lp.setMargins(margin, margin, margin, margin);
		b.setLayoutParams(lp);
	}

	/**
	 * Shows the chosen colour twice: as the text colour of the name label and as the background of
	 * the preview strip.
	 */
	void updatePreview(String name, int color)
	{
	    previewLabel.setText(name);
	    previewLabel.setTextColor(color);
	    previewView.setBackgroundColor(color);
	}
	/**
	 * A single listener object, built with this dialog, is shared by all eight colour buttons.
	 */
	private View.OnClickListener colorClickListener = new ColorClickListener(this);
	
	@Override
	protected final void onCreate(Bundle savedInstanceState) 
	{			
		logger.debug("ColorDialog : oncreate() :  begin");
		super.onCreate(savedInstanceState);
		// Must come before setContentView below, because Android rejects window feature requests
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Leaves the screen behind the dialog undimmed.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		// Set gravity to position this where we want
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.gravity = Gravity.CENTER;
		getWindow().setAttributes(params);

		// This is needed to make the background of the dialog transparent
		getWindow().setBackgroundDrawable(new ColorDrawable(0));

		// Inflate the layout
		logger.debug("ColorDialog : oncreate() : loading /layout/color_picker.xml ...");
		// The layout is read as a classpath stream rather than an Android resource, and the ids
		// looked up below come from the R class handed to the inflater.
		InputStream is = this.getClass().getResourceAsStream("/layout/color_picker.xml");
		logger.debug("ColorDialog : oncreate() : loading /layout/color_picker.xml ...done: is=" + is);
		LayoutInflator li = new LayoutInflator(this.context, this.getClass());
		logger.debug("ColorDialog : oncreate() : inflaing layout xml...");
		View view = li.inflate(is, null, R.class, false);
		logger.debug("ColorDialog : oncreate() : inflaing layout xml...done : view=" + view);
		setContentView(view);

		// Set display density for dp to pixel conversion
		float density = getContext().getResources().getDisplayMetrics().density;

		// findViewById only finds views after setContentView; each colour button gets the shared
		// listener and a 48dp square size.
		whiteButton  = (Button)findViewById(R.id.white);
		whiteButton.setOnClickListener(colorClickListener);
		styleButton(whiteButton, 48,  density);

		blackButton  = (Button)findViewById(R.id.black);
		blackButton.setOnClickListener(colorClickListener);
		styleButton(blackButton, 48,  density);

		greenButton  = (Button)findViewById(R.id.green);
		greenButton.setOnClickListener(colorClickListener);
		styleButton(greenButton, 48,  density);

		redButton    = (Button)findViewById(R.id.red);
		redButton.setOnClickListener(colorClickListener);
		styleButton(redButton, 48,  density);

		blueButton   = (Button)findViewById(R.id.blue);
		blueButton.setOnClickListener(colorClickListener);
		styleButton(blueButton, 48,  density);

		orangeButton = (Button)findViewById(R.id.orange);
		orangeButton.setOnClickListener(colorClickListener);
		styleButton(orangeButton, 48,  density);

		purpleButton = (Button)findViewById(R.id.purple);
		purpleButton.setOnClickListener(colorClickListener);
		styleButton(purpleButton, 48,  density);

		yellowButton = (Button)findViewById(R.id.yellow);
		yellowButton.setOnClickListener(colorClickListener);
		styleButton(yellowButton, 48,  density);

		// Margins are set by editing the params the inflater created, cast to LinearLayout params;
		// if the parent of any of these views were another layout type, these casts would throw.
		View top =  findViewById(R.id.top);
		
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)top.getLayoutParams();
		layoutParams.setMargins(dpToPx(5,density), dpToPx(5,density), dpToPx(5,density), dpToPx(5,density));
		
		TextView sep1 =  (TextView)findViewById(R.id.sep1);
		sep1.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
		sep1.setTextColor(Color.parseColor(blackHex));

		previewLabel =  (TextView)findViewById(R.id.preview_label);
		previewLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);

		sizeLabel =  (TextView)findViewById(R.id.size_label);
		sizeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
		sizeLabel.setTextColor(Color.parseColor(blackHex));
		layoutParams = (LinearLayout.LayoutParams)sizeLabel.getLayoutParams();
		layoutParams.setMargins(dpToPx(5,density), dpToPx(5,density), dpToPx(5,density), dpToPx(5,density));
		
		// The container around the preview strip is fixed at 10dp tall, with 25dp side margins and
		// 10dp top and bottom margins.
		View preview =  findViewById(R.id.custom);
		layoutParams = (LinearLayout.LayoutParams)preview.getLayoutParams();
		layoutParams.height = dpToPx(10,density);
		layoutParams.setMargins(dpToPx(25,density), dpToPx(10,density), dpToPx(25,density), dpToPx(10,density));
		
		previewView =  findViewById(R.id.preview_view);
	
		SeekBar sizeSeek = (SeekBar)findViewById(R.id.seekbar);
		sizeSeek.setProgress(this.brushSize);
		sizeSeek.setMax(30);
		layoutParams = (LinearLayout.LayoutParams)sizeSeek.getLayoutParams();
		layoutParams.setMargins(dpToPx(5,density), dpToPx(5,density), dpToPx(5,density), dpToPx(5,density));

		sizeSeek.setOnSeekBarChangeListener(new BrushSizeListener(this));

		Button ok = (Button)findViewById(R.id.ok);
		ok.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
		// setWidth takes pixels, so the 72dp width is converted first.
		ok.setWidth(dpToPx(72,density));
		ok.setTextColor(Color.parseColor(blackHex)); 
		layoutParams = (LinearLayout.LayoutParams)ok.getLayoutParams();
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		ok.setOnClickListener(new OkClickListener(this));
		
		// Draws the starting colour and size only now, because previewLabel, previewView and
		// sizeLabel stay null until the lookups above.
		updatePreview(colorName, brushColor);
		updateSize(this.brushSize);
		logger.debug("ColorDialog : oncreate() :  end.");
	}
}
