package com.cydara.cueme.barcode.provider.zxing;

import android.content.Context;
import android.util.Base64;
import android.view.View;

import com.cydara.cueme.barcode.provider.IBarcodeScannerConsumer;
import com.cydara.cueme.barcode.provider.IBarcodeScannerProvider;
import com.cydara.cueme.barcode.provider.IBarcodeUIDelegate;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;

import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * This class implements the IBarcodeScannerProvider. It is used to provide the
 * barcodes scanning service to the custom barcode integrator. Launch's the
 * Barcode Scanner Window and sends the BarcodeData and Error callbacks to the
 * consumer.
 * 
 */
public class ZXingScannerProvider implements IBarcodeScannerProvider {

	/**
	 * Application context of the container
	 */

	private IApplicationContext mAppContext_ = null;

	/**
	 * Logger to display the debug data in console
	 */
	private Logger mLogger_ = null;

	/**
	 * Barcode capture activity instance
	 */
	private CaptureActivity mCurrentActivity_ = null;

	/**
	 * Consumer that receives the barcode events
	 */
	private IBarcodeScannerConsumer mConsumerHandler_ = null;

	/**
	 * source ID sent by container
	 */
	private String mSrcId_ = null;

	/**
	 * Delegate used by provider for barcode related actions
	 */
	private IBarcodeUIDelegate mBarcodeUIDelegate_ = null;

	/**
	 * Config data sent by container
	 */
	private JSONObject mConfigData_ = null;

	/**
	 * validate barcode scan is in progress
	 */
	private boolean mIsScanning_ = false;

	/**
	 * Name of the current barode provider
	 */
	private String mProviderName_;

	/**
	 * Error code returned when user stops the barcode scanning.
	 */

	private static int ERROR_CODE_USER_CANCELED = 3001;
	/**
	 * Error code returned when user Selected keyboard option in the barcode
	 * window.
	 */

	private static int ERROR_CODE_USER_SELECTED_MANUAL_INPUT = 3002;

	/**
	 * Error code returned when user Selected info button option in the barcode
	 * window.
	 */

	private static int ERROR_CODE_USER_SELECTED_INFO_BUTTON = 3003;

	/**
	 * To set the activity instance
	 * 
	 * @param pCurrentActivity_
	 */
	protected void registerBarcodeScannerActivity(
			CaptureActivity pCurrentActivity_) {
		// This is the activity that cleanUp finishes; while it is null, cleanUp and
		// executeOnUIThread do nothing.
		this.mCurrentActivity_ = pCurrentActivity_;
	}

	/**
	 * To get instance of logger
	 */
	@Override
	public Logger getLogger(String pTag) {
		return mLogger_;
	}

	// ---------------------------------------------------------------------------
	// Interface methods
	// ---------------------------------------------------------------------------

	/**
	 * Initialize the config data required for the Provider
	 */
	@Override
	public void init(String pProviderName,
			Hashtable<String, Object> pProviderConfig, Context pActivityContext) {

		try {
			this.mProviderName_ = pProviderName;
			// A value of the wrong type throws ClassCastException here, which skips onInitSuccess
			// and reports an init error instead.
			mLogger_ = (Logger) pProviderConfig.get("logger");
			mAppContext_ = (IApplicationContext) pProviderConfig.get("appContext");
			mSrcId_ = (String) pProviderConfig.get("sourceId");
			mBarcodeUIDelegate_ = (IBarcodeUIDelegate) pProviderConfig.get("delegate");
			// registerListener must run before init, because both the success and error paths call
			// the consumer.
			mConsumerHandler_.onInitSuccess(this);
		} catch (Exception e) {
			mLogger_.error("ZXingScannerProvider : init() error : ", e);            
			mConsumerHandler_.onBarcodeError(mProviderName_, constructErrorJson(
					"Unable to initialize provider", "init"));
		}

		// This line runs whether init succeeded or failed.
		mLogger_.debug("ZXingScannerProvider : initialized");

	}

	@Override
	public void setConfig(JSONObject pConfig) {
		mLogger_.debug("ZXingScannerProvider : setConfig() :  %s", pConfig);
	}

	/**
	 * Returns the name of this provider.
	 */
	@Override
	public String getName() {
		return mProviderName_;
	}

	@Override
	public void registerListener(IBarcodeScannerConsumer providerConsumer) {
		this.mConsumerHandler_ = providerConsumer;
	}

	@Override
	public boolean enable() {
		// Enable and disable always report an error and return false.
		mConsumerHandler_
				.onBarcodeError(
						mProviderName_,
						constructErrorJson("enable is not supported", "enable"));
		return false;
	}

	@Override
	public boolean disable() {
		mConsumerHandler_
				.onBarcodeError(
						mProviderName_,
						constructErrorJson("disable is not supported", "disable"));
		return false;
	}

	/**
	 * Push the configuration data into Intent to Barcode Capture Activity
	 */
	@Override
	public void startScan(JSONObject pConfigData) {
		mLogger_.debug("Scanner : init camera.");
		// The config is kept so the foreground callbacks can relaunch the scan with the same
		// settings.
		this.mConfigData_ = pConfigData;

		try {
			// Prepare the session parameters for the activity to be launched
			HashMap<String, Object> sessionParameters = new HashMap<String, Object>();
			sessionParameters.put("config", pConfigData);
			sessionParameters.put("logger", mLogger_);
			// The "provider" entry gives the launched activity a route back to this instance for
			// results and button events.
			sessionParameters.put("provider", this);
			sessionParameters.put("sourceId", mSrcId_);
			sessionParameters.put("delegate", mBarcodeUIDelegate_);

			// Launch the barcode scanner window
			mAppContext_.startActivity(mSrcId_, CaptureActivity.class, null,
					sessionParameters);

		} catch (Exception ioe) {
			mLogger_.error("initCamera Exception", ioe);
			mConsumerHandler_.onBarcodeError(mProviderName_,
					constructErrorJson("Unable to start the barcode scanner",
							"scan"));

		}
	}

	@Override
	public boolean cancelScan() {

		boolean l_retVal_ = false;

		try {
			// Finish the barcode scanner activity
			cleanUp(false);
			// The return value reflects only whether cleanUp threw; the cancel error event is sent
			// either way.
			l_retVal_ = true;
		} catch (Exception e) {
			mLogger_.error(
					"ZXingScannerProvider : cancelScan() :  exception %s", e);

		}
		mConsumerHandler_
				.onBarcodeError(
						mProviderName_,
						constructErrorJson("User canceled barcode scanning.",
								"scan", ERROR_CODE_USER_CANCELED));

		return l_retVal_;

	}

	@Override
	public boolean onKeyboardInputSelect() {
		mLogger_.debug("ZXingScannerProvider : onKeyboardInputSelect() : begin");
		boolean l_retVal_ = false;

		try {
			// Finish the barcode scanner activity
			cleanUp(false);
			l_retVal_ = true;
		} catch (Exception e) {
			mLogger_.error(
					"ZXingScannerProvider : onKeyboardInputSelect() :  exception %s",
					e);
		}

		// The consumer receives the custom UI event first, then the error carrying code 3002.
		mConsumerHandler_.onCustomUIEvent(mProviderName_, "keyboardButton",
				"Keyboard button clicked.");
		mConsumerHandler_.onBarcodeError(mProviderName_, constructErrorJson(
				"User selected to enter barcode manually.", "scan",
				ERROR_CODE_USER_SELECTED_MANUAL_INPUT));
		return l_retVal_;
	}

	@Override
	public boolean onCutomButtonClicked(String target, String msg) {

		mLogger_.debug("ZXingScannerProvider : onCustomButtonClicked() : target="
				+ target + " msg=" + msg);
		boolean l_retVal_ = false;
		try {
			// Finish the barcode scanner activity
			cleanUp(false);
			l_retVal_ = true;
		} catch (Exception e) {
			mLogger_.error(
					"ZXingScannerProvider : onCustomButtonClicked() :  exception %s",
					e);

		}
		// Unlike cancel and keyboard input, a custom button sends no error event, only the UI
		// event.
		mConsumerHandler_.onCustomUIEvent(mProviderName_, target, msg);
		return l_retVal_;

	}

	@Override
	public boolean hasView() {
		return false;
	}

	@Override
	public View getView() {
		return null;
	}

	@Override
	public boolean hasOwnViewController() {
		return true;
	}

	@Override
	public boolean isCameraBased() {
		return true;
	}

	/**
	 * Uninitializes the barcode scanner provider
	 */
	@Override
	public void uninit() {

		// Clean-up
		cleanUp(false);
		// cleanUp runs first, while its fields are still set. The provider name, config and
		// delegate are kept.
		mAppContext_ = null;
		mLogger_ = null;
		mConsumerHandler_ = null;
		mSrcId_ = null;
	}

	/**
	 * To cleanup the activity instance
	 */
	private void cleanUp(boolean pState) {
		// true marks a scan cut short by backgrounding, so the next foreground callback relaunches
		// it; false marks an intentional end.
		this.mIsScanning_ = pState;
		if (mCurrentActivity_ != null) {
			mCurrentActivity_.cleanup();
			mCurrentActivity_ = null;
		}

	}

	@Override
	public boolean onApplicationBackground() throws Exception {
		mLogger_.debug("ZXingScannerProvider : onApplicationBackground :: start");
		boolean bRaiseAborted = false;
		// Aborted is reported only when an activity was live. Otherwise the scanning flag is left
		// unchanged.
		if (mCurrentActivity_ != null) {
			cleanUp(true);
			bRaiseAborted = true;
		}
		mLogger_.debug("ZXingScannerProvider : onApplicationBackground :: end");
		return bRaiseAborted;
	}

	@Override
	public void onApplicationForeground() throws Exception {
		mLogger_.debug("ZXingScannerProvider : onApplicationForeground()");
		// Relaunch with the saved config only if backgrounding interrupted the scan, and only once
		// when both foreground callbacks come.
		if (mIsScanning_) {
			mIsScanning_ = false;
			startScan(mConfigData_);
		}

	}

	@Override
	public boolean onContainerBackground() throws Exception {
		mLogger_.debug("ZXingScannerProvider : onContainerBackground()");
		boolean bRaiseAborted = false;
		if (mCurrentActivity_ != null) {
			cleanUp(true);
			bRaiseAborted = true;
		}
		return bRaiseAborted;
	}

	@Override
	public void onContainerForeground() throws Exception {

		mLogger_.debug("ZXingScannerProvider : onContainerForeground() ");
		if (mIsScanning_) {
			mIsScanning_ = false;
			startScan(mConfigData_);
		}

	}

	@Override
	public JSONObject onSaveState() throws Exception {
		mLogger_.debug("ZXingScannerProvider : onSaveState Raised");
		return null;
	}

	@Override
	public boolean onRestoreState(Hashtable<String, Object> pProviderConfig,
			JSONObject pState) throws Exception {
		mLogger_.debug("ZXingScannerProvider : onRestoreState Raised");
		return true;
	}

	/**
	 * Raises an error or data event.
	 * 
	 * @param pIsSuccess
	 *            - True for data event, false for error.
	 * @param pData
	 *            - The string to send as data.
	 */
	public void raiseResult(boolean pIsSuccess, String pData) {
		mLogger_.debug("ZXingScannerProvider : raiseResult Raised");
		// The scanner closes before the consumer is told. Clearing the scanning flag also stops a
		// later foreground callback from relaunching it.
		cleanUp(false);
		JSONObject l_eventDataJson_ = new JSONObject();
		JSONUtils.addValue(l_eventDataJson_, "data", pData, mLogger_);

		// If successful, send an onBarcodeData event.
		if (pIsSuccess) {
			mConsumerHandler_.onBarcodeData(mProviderName_, l_eventDataJson_);
		}

		// Otherwise, send an onBarcode error event.
		else {
			mConsumerHandler_.onBarcodeError(mProviderName_, l_eventDataJson_);
		}

	}

	public void raiseResult(boolean pIsSuccess, String pData, byte[] buffvalue) {
		mLogger_.debug("ZXingScannerProvider : raiseResult Raised");
		cleanUp(false);
		JSONObject l_eventDataJson_ = new JSONObject();
		JSONUtils.addValue(l_eventDataJson_, "data", pData, mLogger_);
		// Base64.DEFAULT wraps lines at 76 characters; for example, 100 bytes encode to 136
		// characters, split over two lines.
		String failedImage = Base64.encodeToString(buffvalue, Base64.DEFAULT);

		JSONUtils.addValue(l_eventDataJson_, "image", failedImage, mLogger_);

		// If successful, send an onBarcodeData event.
		if (pIsSuccess) {
			mConsumerHandler_.onBarcodeData(mProviderName_, l_eventDataJson_);
		}

		// Otherwise, send an onBarcode error event.
		else {
			mConsumerHandler_.onBarcodeError(mProviderName_, l_eventDataJson_);
		}

	}

	@Override
	public void executeOnUIThread(Runnable pRunnable) {
		// The runnable is dropped when no activity is registered.
		if (mCurrentActivity_ != null) {
			mCurrentActivity_.runOnUiThread(pRunnable);
		}

	}

	/**
	 * Returns an error object. The error is packed into a JSONObject as
	 * follows:<br>
	 * 
	 * <pre>
	 * {
	 *     request: {request action that caused the error},
	 *     provider: {provider name},
	 *     errorMessage: {error message},
	 *     errorCode: {any known error code},
	 *     vendorErrorCode: {vendor specific error code},
	 *     vendorErrorMessage: {vendor specific error message}
	 * }
	 * </pre>
	 * 
	 * @param pMessage
	 *            - The error message.
	 * @param pParams
	 *            - Optional information to retrieve the request action, error
	 *            code, vendor error code and vendor error message.
	 */
	protected JSONObject constructErrorJson(String pMessage, Object... pParams) {
		JSONObject l_retVal_ = new JSONObject();

		try {

			l_retVal_.putOpt("provider", mProviderName_);
			l_retVal_.putOpt("errorMessage", pMessage);

			// If optional parameters were passed, add them to the error
			// object.
			if (pParams != null && pParams.length > 0) {
				l_retVal_.putOpt("request", pParams[0]);

				if (pParams.length > 1) {
					l_retVal_.putOpt("errorCode", pParams[1]);
				}

				if (pParams.length > 2) {
					l_retVal_.putOpt("vendorErrorCode", pParams[2]);
				}

				if (pParams.length > 3) {
					l_retVal_.putOpt("vendorErrorMessage", pParams[3]);
				}
			}
		} catch (Exception e) {

		}

		// JSON exceptions are swallowed, so the object holds whatever fields were added before the
		// failure.
		return l_retVal_;
	}

}
