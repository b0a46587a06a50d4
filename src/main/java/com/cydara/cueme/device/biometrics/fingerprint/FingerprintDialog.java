/*
 * Builds a fingerprint prompt dialog entirely in code: a title, a subtitle, a fingerprint image
 * beside a status message, and cancel and fallback buttons, all sized in density-scaled pixels.
 * The constructor only stores the texts, listener and logger. onCreate builds the views and must
 * run before the message and button methods, which find their views by id (top for the message,
 * orange for the fallback button). showError, showSuccess and showErrorMessage recolor and replace
 * the message text, then post a runnable to that view after a delay. Whether the fallback button
 * can ever appear is decided once in onCreate from the fallback text.
 */
package com.cydara.cueme.device.biometrics.fingerprint;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydara.android.view.ViewHelper;
import com.cydara.cueme.device.biometrics.res.R;
import com.cydara.mmi.log.Logger;

public final class FingerprintDialog extends Dialog {

    /**
     * Hex color strings, parsed with Color.parseColor each time they are applied; colorGrey also
     * backs defaultTextColor.
     */
    private static String colorWhite = "#FFFFFF";
    private static String colorBlack = "#000000";
    private static String colorGrey = "#3C3C3C";
    private static String colorError = "#F4511E";
    private static String colorSuccess = "#009688";
    private static String colorButton = "#1866A3";

    /**
     * Parsed once when the class loads and used both for the first message and by resetMessage, so
     * the message returns to the grey it started with.
     */
    private static int defaultTextColor = Color.parseColor(colorGrey);

    /**
     * onCreate, loadDrawable and showFallbackButton log through this without a null check, so
     * callers must pass a non-null logger.
     */
    Logger logger = null;

    /**
     * Only stores its arguments; no views exist yet, and onCreate reads these values when it
     * builds the layout.
     */
    public FingerprintDialog(Context context, String title, String subtitle, String defaultMessage, String fallbackText, FingerprintDialogListener listener, Logger logger) {
        super(context);
        this.context = context;
        this.logger = logger;
        this.title = title;
        this.subtitle = subtitle;
        this.defaultMessage = defaultMessage;
        this.listener = listener;
        this.fallbackText = fallbackText;
    }

    private String title = null;
    private String subtitle = null;
    /**
     * Field initializers run before the constructor body, and the constructor always assigns
     * defaultMessage, so this default is replaced even when null is passed.
     */
    private String defaultMessage = "Touch the sensor";
    private String fallbackText = null;
    /**
     * Set only in onCreate, from fallbackText; until then it is false, so showFallbackButton does
     * nothing before the dialog is created.
     */
    private boolean fallbackEnabled = false;

    private Context context = null;
    FingerprintDialogListener listener = null;

    /**
     * Callbacks the owner implements and passes to the constructor, kept in the listener field;
     * one covers a cancel and one a fallback, each taking a boolean argument.
     */
    public interface FingerprintDialogListener {
        void onFingerprintDialogCanceled(boolean userClickedCancel);

        void onFingerprintDialogFallback(boolean userClickedFallback);
    }

    /**
     * Converts dp to px and adds 0.5 before the int cast, so positive values round to nearest: 20
     * dp at density 2.625 gives 52.5 + 0.5 = 53.0, so 53 px; 16 dp at 1.5 gives 24.5, truncated to
     * 24.
     */
    private static int toPixels(int dips, float scale) {
        return (int) (dips * scale + 0.5f);
    }

    /**
     * Loads an image through ViewHelper using this module's R class; any exception is logged and
     * printed and null is returned, so a failed load leaves the fingerprint button without an
     * image instead of stopping onCreate.
     */
    private BitmapDrawable loadDrawable(String resourceLoc, boolean applyDensityRule) {
        BitmapDrawable bimg = null;
        try {
            bimg = ViewHelper.getBitmapDrawable(resourceLoc, R.class, context, applyDensityRule);
            logger.debug("InkComponent#ResourceUtil :  getBitmapDrawable() : resourceLoc=" + resourceLoc + " applyDensityRule=" + applyDensityRule + " image=" + bimg);
        } catch (Exception e) {
            logger.debug("InkComponent#ResourceUtil :  getBitmapDrawable() : exception while loading image=" + resourceLoc + " exception " + e.toString());
            e.printStackTrace();
        }
        return bimg;
    }


    /**
     * Restores the message view (id top) to defaultMessage in the default grey; like the other
     * message methods it needs the view that onCreate builds.
     */
    public final void resetMessage() {
        TextView message = (TextView) this.findViewById(com.cydara.mmi.ink.res.R.id.top);
        message.setTextColor(defaultTextColor);
        message.setText(defaultMessage);
    }

    /**
     * Shows the text in the error color and posts a ResetMessageRunnable on the message view to
     * run 2000 ms later on that view's thread.
     */
    public final void showError(String errorMessage) {
        TextView message = (TextView) this.findViewById(com.cydara.mmi.ink.res.R.id.top);
        message.setTextColor(Color.parseColor(colorError));
        message.setText(errorMessage);
        message.postDelayed(new ResetMessageRunnable(this), 2000);
    }

    /**
     * Shows the text in the success color and posts a SuccessMessageRunnable, built with true, to
     * run 1000 ms later.
     */
    public final void showSuccess(String successMessage, boolean authCalled) {
        TextView message = (TextView) this.findViewById(com.cydara.mmi.ink.res.R.id.top);
        message.setTextColor(Color.parseColor(colorSuccess));
        message.setText(successMessage);
        message.postDelayed(new SuccessMessageRunnable(this, true), 1000);
    }

    /**
     * Same recoloring as showError, but the runnable posted after 2000 ms is an ErrorResetRunnable
     * built with false.
     */
    public final void showErrorMessage(String errorMessage, boolean authCalled) {
        TextView message = (TextView) this.findViewById(com.cydara.mmi.ink.res.R.id.top);
        message.setTextColor(Color.parseColor(colorError));
        message.setText(errorMessage);
        message.postDelayed(new ErrorResetRunnable(this, false), 2000);
    }

    /**
     * Changes visibility only when onCreate found a non-blank fallback text and a view with id
     * orange exists; otherwise it only logs.
     */
    public final void showFallbackButton(boolean show) {
        logger.debug("FingerprintDialog : showFallbackButton() : begin : show=" + show + " isFallbackButtonEnabled=" + fallbackEnabled);

        if (fallbackEnabled) {
            Button button = (Button) this.findViewById(com.cydara.mmi.ink.res.R.id.orange);
            if (button != null) {
                if (show) {
                    logger.debug("FingerprintDialog : showFallbackButton() : showing fallback button...");
                    button.setVisibility(View.VISIBLE);
                    logger.debug("FingerprintDialog : showFallbackButton() : showing fallback button...done");
                } else if (button != null) {
                    logger.debug("FingerprintDialog : showFallbackButton() : hiding fallback button...done");
                    // INVISIBLE rather than GONE keeps the button's space in the layout while
                    // hiding it.
                    button.setVisibility(View.INVISIBLE);
                    logger.debug("FingerprintDialog : showFallbackButton() : hiding fallback button...done");
                }
            }
        }
        logger.debug("FingerprintDialog : showFallbackButton() : end");
    }

    /**
     * Builds the view tree: a vertical white panel holding, in order, the title row, the subtitle
     * row, the image-and-message row and the button row. Each child is added to its parent before
     * its layout params are read and cast, because the parent creates those params during addView
     * and getLayoutParams would otherwise return null.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        logger.debug("Dialog : oncreate() :  begin");
        super.onCreate(savedInstanceState);
        // Only outside touches are blocked. The dialog stays cancelable by other means, such as
        // the back key, and such a cancel reaches the listener.
        this.setCanceledOnTouchOutside(false);
        this.setOnCancelListener(new CancelClickListener(this));
        // A window feature has to be requested before content is set, so this call stays ahead of
        // setContentView below.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        this.getWindow().setDimAmount(.4f);
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        this.getWindow().setAttributes(lp);
        // A fully transparent window background (color 0), so only the white panel with its side
        // margins shows over the dimmed screen.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        float scale = getContext().getResources().getDisplayMetrics().density;

        LinearLayout processPanel = new LinearLayout(context);
        this.setContentView(processPanel);

        // setContentView gives the panel params of the content parent's type; this cast relies on
        // that parent being a FrameLayout.
        FrameLayout.LayoutParams processLayout = (FrameLayout.LayoutParams) processPanel.getLayoutParams();
        processLayout.width = ViewGroup.LayoutParams.MATCH_PARENT;
        processLayout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // 20 dp left and right margins keep the panel off the screen edges; 0 dp converts to 0 px
        // at any density.
        processLayout.setMargins(toPixels(20, scale), toPixels(0, scale), toPixels(20, scale), toPixels(0, scale));

        //Panel background color
        processPanel.setBackgroundColor(Color.parseColor(colorWhite));
        processPanel.setOrientation(LinearLayout.VERTICAL);
        processPanel.setPadding(toPixels(24, scale), toPixels(24, scale), toPixels(24, scale), toPixels(8, scale));

        //Panel Title
        LinearLayout title1 = new LinearLayout(context);
        processPanel.addView(title1);

        LinearLayout.LayoutParams title1Layout = (LinearLayout.LayoutParams) title1.getLayoutParams();
        title1Layout.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        title1Layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        title1Layout.setMargins(toPixels(0, scale), toPixels(0, scale), toPixels(0, scale), toPixels(20, scale));

        TextView titleTextView = new TextView(context);
        title1.addView(titleTextView);
        titleTextView.setId(com.cydara.mmi.ink.res.R.id.purple);
        titleTextView.setText(title);
        // setTextAppearance(int) exists only from API 23, so older devices get an explicit size
        // and weight instead of the Material style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            titleTextView.setTextAppearance(android.R.style.TextAppearance_Material_Title);
        } else {
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            titleTextView.setTypeface(null, Typeface.BOLD);
        }
        // The color is set after the appearance because applying a text appearance can also set
        // the style's color, which would otherwise take effect.
        titleTextView.setTextColor(Color.parseColor(colorBlack));

        //Subtitle
        LinearLayout title2 = new LinearLayout(context);
        processPanel.addView(title2);
        LinearLayout.LayoutParams title2Layout = (LinearLayout.LayoutParams) title2.getLayoutParams();
        title2Layout.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        title2Layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        title2Layout.setMargins(toPixels(0, scale), toPixels(0, scale), toPixels(0, scale), toPixels(20, scale));

        TextView subtitleTextView = new TextView(context);
        subtitleTextView.setId(com.cydara.mmi.ink.res.R.id.blue);
        subtitleTextView.setText(subtitle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            subtitleTextView.setTextAppearance(android.R.style.TextAppearance_Material_Subhead);
        } else {
            subtitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            subtitleTextView.setTypeface(null, Typeface.NORMAL);
        }
        subtitleTextView.setTextColor(Color.parseColor(colorGrey));
        // Added after its settings and its params are never read, so this view keeps the
        // LinearLayout's default params.
        title2.addView(subtitleTextView);

        //Fingerprint Image
        RelativeLayout fingerPrintPanel = new RelativeLayout(context);
        processPanel.addView(fingerPrintPanel);
        LinearLayout.LayoutParams fingerPrintPanelLayout = (LinearLayout.LayoutParams) fingerPrintPanel.getLayoutParams();
        fingerPrintPanelLayout.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        fingerPrintPanelLayout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        fingerPrintPanelLayout.setMargins(toPixels(0, scale), toPixels(0, scale), toPixels(0, scale), toPixels(16, scale));

        ImageButton fingerprintImage = new ImageButton(context);
        // The message view places itself after this id with an END_OF rule, so the image must keep
        // the id white.
        fingerprintImage.setId(com.cydara.mmi.ink.res.R.id.white);
        fingerPrintPanel.addView(fingerprintImage);

        fingerprintImage.setImageDrawable(loadDrawable("/drawable/fingerprint.png", true));
        // Removing the button background leaves only the image; the 16 dp right padding below is
        // the gap between image and message.
        fingerprintImage.setBackgroundDrawable(null);
        RelativeLayout.LayoutParams imageLayout = (RelativeLayout.LayoutParams) fingerprintImage.getLayoutParams();
        imageLayout.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        imageLayout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        imageLayout.addRule(RelativeLayout.ALIGN_PARENT_START);
        imageLayout.addRule(RelativeLayout.CENTER_VERTICAL);

        fingerprintImage.setPadding(toPixels(0, scale), toPixels(0, scale), toPixels(16, scale), toPixels(0, scale));

        TextView fingerprintMessage = new TextView(context);
        fingerprintMessage.setId(com.cydara.mmi.ink.res.R.id.top);
        fingerPrintPanel.addView(fingerprintMessage);

        fingerprintMessage.setText(defaultMessage);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintMessage.setTextAppearance(android.R.style.TextAppearance_Material_Body1);
        } else {
            fingerprintMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            fingerprintMessage.setTypeface(null, Typeface.NORMAL);
        }
        // The minimum size keeps the row at least 54 dp tall and 120 dp wide when the message is
        // short or empty.
        fingerprintMessage.setMinimumWidth(toPixels(120, scale));
        fingerprintMessage.setMinHeight(toPixels(54, scale));
        fingerprintMessage.setTextColor(defaultTextColor);
        RelativeLayout.LayoutParams footerTextLayout = (RelativeLayout.LayoutParams) fingerprintMessage.getLayoutParams();
        footerTextLayout.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        footerTextLayout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        footerTextLayout.addRule(RelativeLayout.END_OF, com.cydara.mmi.ink.res.R.id.white); //id of image which will be before text view
        footerTextLayout.addRule(RelativeLayout.CENTER_VERTICAL);
        fingerprintMessage.setGravity(Gravity.CENTER_VERTICAL);

        //Buttons
        RelativeLayout buttonPanel = new RelativeLayout(context);
        processPanel.addView(buttonPanel);
        // These two assignments and the cast below all work on the same params object the
        // LinearLayout created in addView.
        buttonPanel.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        buttonPanel.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        LinearLayout.LayoutParams buttonPanelLayout = (LinearLayout.LayoutParams) buttonPanel.getLayoutParams();
        buttonPanelLayout.setMargins(toPixels(0, scale), toPixels(0, scale), toPixels(0, scale), toPixels(0, scale));

        //Cancel button
        Button cancelButton = new Button(getContext(), null, android.R.attr.buttonBarNegativeButtonStyle);
        buttonPanel.addView(cancelButton);
        RelativeLayout.LayoutParams cancelButtonLayout = (RelativeLayout.LayoutParams) cancelButton.getLayoutParams();
        // The cancel button carries id ok, which the fallback button's LEFT_OF rule refers to.
        cancelButton.setId(com.cydara.mmi.ink.res.R.id.ok);
        cancelButton.setText("CANCEL");
        cancelButton.setHeight(toPixels(48, scale));
        cancelButton.setPadding(toPixels(16, scale), toPixels(0, scale), toPixels(0, scale), toPixels(0, scale));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cancelButton.setTextAppearance(android.R.style.TextAppearance_Material_Button);
        }
        cancelButton.setTextColor(Color.parseColor(colorButton));
        cancelButton.setTypeface(null, Typeface.BOLD);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        cancelButton.setBackgroundDrawable(null);
        // Aligned to the right edge of the button panel; the fallback button is then placed to its
        // left.
        cancelButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // Uses the same listener class that was registered as the dialog's cancel listener at the
        // start of onCreate.
        cancelButton.setOnClickListener(new CancelClickListener(this));

        //Fallback button
        Button fallbackButton = new Button(getContext(), null, android.R.attr.buttonBarNegativeButtonStyle);
        buttonPanel.addView(fallbackButton);
        RelativeLayout.LayoutParams fallbackButtonLayout = (RelativeLayout.LayoutParams) fallbackButton.getLayoutParams();
        fallbackButton.setId(com.cydara.mmi.ink.res.R.id.orange);
        // Starts INVISIBLE in every case; only showFallbackButton(true) with fallbackEnabled set
        // makes it visible.
        fallbackButton.setVisibility(View.INVISIBLE);

        // Null, empty or whitespace-only text disables the fallback: "  " trims to "" and takes
        // the else branch, leaving the button blank and showFallbackButton without effect.
        if (fallbackText != null && !fallbackText.trim().equals("")) {
            logger.debug("FingerprintDialog : fallbackButton#setOnClickListener() : fallback button is enabled.");

            fallbackButton.setText(fallbackText);
            fallbackEnabled = true;
        } else {
            logger.debug("FingerprintDialog : fallbackButton#setOnClickListener() : fallback button is disabled.");

            fallbackButton.setText("");
            fallbackEnabled = false;
        }


        fallbackButton.setHeight(toPixels(48, scale));
        fallbackButton.setPadding(toPixels(0, scale), toPixels(0, scale), toPixels(0, scale), toPixels(0, scale));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fallbackButton.setTextAppearance(android.R.style.TextAppearance_Material_Button);
        }
        fallbackButton.setTextColor(Color.parseColor(colorButton));
        fallbackButton.setTypeface(null, Typeface.BOLD);
        fallbackButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        fallbackButton.setBackgroundDrawable(null);


        fallbackButtonLayout.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Placed left of the cancel button (id ok) rather than at a fixed edge, so it sits beside
        // it whatever the width of its text.
        fallbackButtonLayout.addRule(RelativeLayout.LEFT_OF, com.cydara.mmi.ink.res.R.id.ok);

        // Attached even when the fallback is disabled; the button then stays invisible, and an
        // invisible view receives no clicks.
        fallbackButton.setOnClickListener(new FallbackClickListener(this));

        logger.debug("FingerprintDialog : oncreate() :  end.");

    }

}
