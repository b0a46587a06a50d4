package com.cydara.eva.cognitive.vision;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.eva.cognitive.vision.support.BlurDetector;
import com.cydara.eva.cognitive.vision.support.EVARemoteImageProcessor;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.PropertyReader;

import java.util.Hashtable;

import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;

/**
 * EVAVisionComponent handles various cognitive functions using EVA providers
 * 
 * <p>
 * Supported Functions:
 * <li>Blur/Low Light Detection
 * <li>OCR
 * 
 *
 */

public class EVAVisionComponent implements IIMComponent, MessageProcessor {

	/**
	 * Logger name for this component.
	 */
	public static final String VISION_COMPONENT_LOGGER = "com.cydara.eva.cognitive.vision";
	
	/**
	 * ID to be used for callback events.
	 */
	private static final String SOURCE_ID = "x-vision";

	/**
	 * Each request event is answered with exactly one matching Success or Fail event. The request
	 * names must match the InEventName constants exactly.
	 */
	private static final String S_EventDetectText = "detectText";
	private static final String S_EventDetectTextSuccess = "detectTextSuccess";
	private static final String S_EventDetectTextFail = "detectTextFail";

	private static final String S_EventSetup = "setup";
	private static final String S_EventSetupSuccess = "setupSuccess";
	private static final String S_EventSetupFail = "setupFail";

	private static final String S_EventDetectBlur = "detectBlur";
	private static final String S_EventDetectBlurSuccess = "detectBlurSuccess";
	private static final String S_EventDetectBlurFail = "detectBlurFail";

	private static final String S_EventGetImageProperties = "getImageProperties";
	private static final String S_EventGetImagePropertiesSuccess = "getImagePropertiesSuccess";
	private static final String S_EventGetImagePropertiesFail = "getImagePropertiesFail";

	/**
	 * Used until setup supplies thresholds. Scores are compared with strict less-than.
	 */
	private static final int DEFAULT_BLUR_THRESHOLD = 80;
	private static final int DEFAULT_LOW_LIGHT_THRESHOLD = 120;

	/**
	 * IM Handler to be used for event callbacks
	 */
	private IM mIMHandler_ = null;

	/**
	 * logger instance to be used
	 */
	private Logger mLogger_ = null;

	// parent application context
	private IApplicationContext mAppContext_;

	private String mDefaultOcrApiEndPoint_ = null;
	private String mDefaultOcrApiKey_ = null;
	private JSONObject mOcrConfig_ = null;

	private String mOcrApiKey = null;
	/**
	 * Both checks are off until setup enables them, so detectText does only OCR by default.
	 */
	private boolean mOcrBlurCheck = false;
	private boolean mOcrBrightnessCheck = false;
	private int mBlurThreshold = DEFAULT_BLUR_THRESHOLD;
	private int mBrightnessThreshold = DEFAULT_LOW_LIGHT_THRESHOLD;

	private JSONObject mBlurDetectionConfig_ = null;

	private EVARemoteImageProcessor mEvaRemoteImageProcessor_ = null;
	
	private boolean isOpenCvLoaded_ = false;

	/**
	 * Message queue for externally received events.
	 */
	private MessageQueue mEventsQueue_ = null;

	/**
	 * Create an instance of the vision component
	 */
	public EVAVisionComponent() {
		// Started here so events can be queued before init. processMessage is the processor this
		// queue calls back, and it needs the logger that init creates.
		mEventsQueue_ = new MessageQueue(this);
		mEventsQueue_.startRunning();
	}

	/**
	 * This method updates the base URL for this component. This is usually
	 * called when there is a flow from one application to another (cross
	 * application flows). The base is a URL which allows one to create fully
	 * qualified URL from any relative URLs
	 * 
	 * @param pcBase
	 *            the base url for this device
	 */
	@Override
	public void setBase(String pcBase) {

	}

	/**
	 * This method returns the base URL for this component. This is usually
	 * called when there is a flow from one application to another (cross
	 * application flows). The base is a URL which allows one to create fully
	 * qualified URL from any relative URLs
	 * 
	 * @return base the base url for this device
	 */
	@Override
	public String getBase() {
		return null;
	}

	/**
	 * This method returns the sourceId for this component.<br>
	 * The IA will use the source id to identify a message uniquely.
	 * 
	 * @return sourceId
	 */
	@Override
	public String getSourceId() {
		return SOURCE_ID;
	}

	/**
	 * This method will be called from the device/terminal to notify an IM event
	 * to the container.
	 * 
	 * <pre>
	 * <b>NOTE:-</b>
	 * 
	 * The implementation should be done such that the external event should not block
	 * the rest of the component operations to process the event. i.e. this call should be
	 * non-blocking.
	 * 
	 * </pre>
	 * 
	 * @param pIMEvent
	 *            the event object.
	 */
	@Override
	public void handleEvent(IMEvent pIMEvent) {

		// Only enqueues, so the caller never waits on decoding, scoring or the remote OCR call.
		mEventsQueue_.addMessageToQueue(pIMEvent);
	}

	/**
	 * This method processes events queued for this component.
	 * 
	 * @param event
	 *            the IMEvent to process
	 * @throws Exception
	 *             when failed to complete processing this event
	 */
	private void doProcessEvent(IMEvent event) throws Exception {

		mLogger_.debug("EVAVisionComponent : doProcessEvent() :  begin : event=%s",
				event.getTypeStr());

		// Event data must be a String or null. Any other type throws ClassCastException here;
		// processMessage only logs it, and no fail event is sent.
		String data = (String) event.getData();
		String target = event.getTarget();

		// Unknown or null event names map to NONE. They fall to the default branch, which logs and
		// sends no reply event.
		switch (InEventName.get(event.getTypeStr())) {
		case setup:
			try {
				mLogger_.debug("EVAVisionComponent : doProcessEvent()#setup : setting up...");
				
				// Setup data must be a JSON object in string form. A string that does not parse
				// ends the setup with setupFail.
				JSONObject ocrData = JSONUtils.getJsonObject(data, mLogger_);
				if (ocrData == null) {
					// emit error
					this.raiseIMEvent(S_EventSetupFail, target,
							EVAVisonComponentException.General.INVALID_EVENT_DATA.toJson());
					return; // prevent continuing with the flow
				}
				
				// first, apply ocr configurations
				JSONObject ocrConfig = ocrData.optJSONObject("ocrConfig");
				if (ocrConfig == null) {
					ocrConfig = new JSONObject();
				}
				
				this.mOcrConfig_ = ocrConfig;
				
				// get the api key, use default if key not found in passed config
				this.mOcrApiKey = ocrConfig.optString("apiKey", this.mDefaultOcrApiKey_);
				
				// get the feature states
				this.mOcrBlurCheck = ocrConfig.optBoolean("checkBlur", false);
				this.mOcrBrightnessCheck = ocrConfig.optBoolean("checkBrightness", false);
				
				// The OCR config fields, checkBlur and checkBrightness are assigned before this
				// check, so a setup that fails on a missing key still changes those values.
				// A setup that fails from here on leaves mOcrApiKey blank or null, and detectText then
				// rejects it.
				if (this.mOcrApiKey == null || this.mOcrApiKey.trim().length()<=0)	{
					// no api key configured, emit error
					this.raiseIMEvent(S_EventSetupFail, target,
							EVAVisonComponentException.General.INVALID_EVENT_DATA.toJson("Invalid data : evaapi key is missing."));
					return; // prevent continuing with the flow
				}
				else {
					// The configured key is Base64 text and is decoded to UTF-8 only here. After a
					// successful setup, mOcrApiKey holds the decoded key. Malformed Base64 makes
					// Base64.decode throw IllegalArgumentException, which the catch below reports
					// as setupFail.
					this.mOcrApiKey = new String(Base64.decode(this.mOcrApiKey, Base64.DEFAULT),"UTF-8");
				}
				
				// second, apply blur config
				JSONObject blurConfig = ocrData.optJSONObject("blurConfig");
				if (blurConfig == null) {
					blurConfig = new JSONObject();
				}
				// A missing blurConfig resets the threshold to 80, so every setup replaces earlier
				// thresholds unless it supplies them again.
				this.mBlurThreshold = blurConfig.optInt("threshold", DEFAULT_BLUR_THRESHOLD);
				
				
				// third, apply low light config
				JSONObject lowlightConfig = ocrData.optJSONObject("brightnessConfig");
				if (lowlightConfig == null) {
					lowlightConfig = new JSONObject();
				}
				this.mBrightnessThreshold = lowlightConfig.optInt("threshold", DEFAULT_LOW_LIGHT_THRESHOLD);
				
				// load the opencv	library
				if (!this.isOpenCvLoaded_)	{
					mLogger_.debug("EVAVisionComponent : doProcessEvent()#setup : loading openCV library...");
					
					// The flag is set only from initDebug's result. A failed load is therefore
					// retried on the next setup, and a successful one is never repeated.
					this.isOpenCvLoaded_ = OpenCVLoader.initDebug();
					
					mLogger_.debug("EVAVisionComponent : doProcessEvent()#setup : loading openCV library...done");
				}
				else	{
					mLogger_.debug("EVAVisionComponent : doProcessEvent()#setup : openCV library already opened.");
				}
				if (!this.isOpenCvLoaded_)	{
					this.mOcrApiKey = null;
					this.raiseIMEvent(S_EventSetupFail, target,
							EVAVisonComponentException.General.SDK_ERROR.toJson("Failed to load the openCV library."));
					return;
				}
				
				mLogger_.debug("EVAVisionComponent : doProcessEvent()#setup : setting up...done");
				
				this.raiseIMEvent(S_EventSetupSuccess, target, "success");
			}
			catch (Exception e)	{
				this.mLogger_.error("EVAVisionComponent :  doProcessEvent()#setup  : exception %s", e); 
				this.mOcrApiKey = null;
				this.raiseIMEvent(S_EventSetupFail, target,
						EVAVisonComponentException.General.INVALID_EVENT_DATA.toJson(e.getMessage()));
				
			}
			
			break;

		case detectText:
			// detect text in the given base64 image data
			try	{
				
				mLogger_.debug("EVAVisionComponent : doProcessEvent()#detectText : detect text...");
				
				if (data == null || data.trim().length()<=0)	{
					// invalid data
					this.raiseIMEvent(S_EventDetectTextFail, target,
							EVAVisonComponentException.General.INVALID_EVENT_DATA.toJson("Base64 image data is null/empty"));
					return; // prevent further execution
				}
				
				String base64InputData = data;
				
				// strip just in case of appended base64 image content type (ie. data:image/jpeg;base64,etc)
				int lIdx = base64InputData.lastIndexOf(',');
				if (lIdx != -1)	{
					base64InputData = base64InputData.substring(lIdx+1);
				}
				
				// perform api key validation
				if (this.mOcrApiKey == null || this.mOcrApiKey.trim().length()<=0)	{
				
					// no api key configured, emit error
					this.raiseIMEvent(S_EventDetectTextFail, target,
							EVAVisonComponentException.General.INVALID_EVENT_DATA.toJson("eva api key is missing."));
					
					return; // prevent continuing with the flow
				}
				
				// perform image quality check if configured to do so
				JSONObject ocrQuality = new JSONObject();
				// With both checks off, no bitmap is decoded and ocrQuality stays an empty object.
				// It is still attached as imageProperties.
				if (this.mOcrBlurCheck || this.mOcrBrightnessCheck)	{
					BlurDetector blurDetector = new BlurDetector();
					Double laplacianScore=0d, focusScore=0d, brightnessScore=0d;
					
					Bitmap imageBitmap = null;
					boolean isBlurred = false;
					boolean isLowlight = false;
					// Any failure while decoding or scoring is only logged, and OCR still runs.
					// ocrQuality then holds whatever entries were already added, for example
					// bluriness without brightness.
					try {
						mLogger_.debug("EVAVisionComponent : doProcessEvent()#detectText : performing additional check...");
						
						byte[] imgData = Base64.decode(base64InputData, Base64.DEFAULT);
						imageBitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length );
						
						// get blur score
						if (this.mOcrBlurCheck)	{
							mLogger_.debug("EVAVisionComponent : doProcessEvent()#detectText : checking blur...");
							
							laplacianScore = blurDetector.getLaplacianScore(imageBitmap);
							focusScore = blurDetector.getFocusScore(imageBitmap);
							
							// An image counts as blurred if either score is below the one shared
							// threshold. For example, with laplacian 95, focus 70 and threshold
							// 80, the result is blurred. Strict less-than means a score equal to
							// the threshold is not blurred.
							isBlurred = (laplacianScore < this.mBlurThreshold || focusScore < this.mBlurThreshold);

							JSONObject blurQuality = new JSONObject();
							blurQuality.putOpt("blur", isBlurred);
							// "score" duplicates focusScore; laplacianScore is reported only under
							// its own key.
							blurQuality.putOpt("score", focusScore);
							blurQuality.putOpt("laplacianScore", laplacianScore);
							blurQuality.putOpt("focusScore", focusScore);
							ocrQuality.putOpt("bluriness", blurQuality);
							
							mLogger_.debug("EVAVisionComponent : doProcessEvent()#detectText : checking blur...done");
						}
						
						// get brightness score
						if (this.mOcrBrightnessCheck)	{
							mLogger_.debug("EVAVisionComponent : doProcessEvent()#detectText : checking brightness...");
							
							brightnessScore = blurDetector.getBrightnessScore(imageBitmap);
							
							// Strict less-than means a brightness of 120 with threshold 120 is not
							// low light.
							isLowlight = (brightnessScore < this.mBrightnessThreshold);
							
							JSONObject lowlightQuality = new JSONObject();
							lowlightQuality.putOpt("lowlight", isLowlight);
							// Both spellings are written with the same value. Dropping either one
							// changes the output seen by whoever reads that key.
							lowlightQuality.putOpt("lowLight", isLowlight);
							lowlightQuality.putOpt("score", brightnessScore);
							ocrQuality.putOpt("brightness", lowlightQuality);
							
							mLogger_.debug("EVAVisionComponent : doProcessEvent()#detectText : checking brightness...done");
						}
						
						mLogger_.debug("EVAVisionComponent : doProcessEvent()#detectText : performing additional check...done");
						
						
						
					} catch (Throwable e) {
						// failed to get blur results
						mLogger_.error("EVAVisionComponent : doProcessEvent()#getImageProperties : getting blur score...exception %s", e);
					}
					finally	{
						// Done in finally so the pixel memory is released even when scoring
						// throws. Exceptions from recycle are ignored so they cannot replace the
						// outcome already reached.
						if (imageBitmap != null)	{
							try {
								imageBitmap.recycle();
								imageBitmap = null;
							} catch (Exception e) {}
						}
					}
				}
				
				
				EVARemoteImageProcessor remoteImageProcessor = new EVARemoteImageProcessor(this.mDefaultOcrApiEndPoint_,
																				this.mLogger_);
				
				// invoke ocr
				JSONObject resultObj = remoteImageProcessor.processImage(this.mOcrApiKey, base64InputData);
				
				resultObj.putOpt("imageProperties", ocrQuality);
				
				
				mLogger_.debug("EVAVisionComponent : doProcessEvent()#detectText : detect text...done : result=" + resultObj);
				
				this.raiseIMEvent(S_EventDetectTextSuccess, target, resultObj);
				
				
			}
			catch (EVAVisonComponentException e) {
				mLogger_.error("EVAVisionComponent : detectText() : EVAVisonComponentException : " + e.getMessage());
				this.raiseIMEvent(S_EventDetectTextFail, target, e.toJson());
            }
            catch (Exception | Error e) {
            	mLogger_.error("EVAVisionComponent : detectText() : error : " + e.getMessage());
            	this.raiseIMEvent(S_EventDetectTextFail, target, EVAVisonComponentException.OCR.TEXT_DETECT_ERROR.toJson());
            }
			
			break;

		case detectBlur:
			// detect blur in the given image
			
			Bitmap imageBitmap = null;
			
			try {
				
				mLogger_.debug("EVAVisionComponent : doProcessEvent()#detectBlur : detect blur...");
				
				if (data == null || data.trim().length()<=0)	{
					// invalid data
					this.raiseIMEvent(S_EventDetectBlurFail, target,
							EVAVisonComponentException.General.INVALID_EVENT_DATA.toJson("Base64 image data is null/empty"));
					return; // prevent further execution
				}

				// get image from the base64 data
				String base64InputData = data;
				
				// strip just in case of appended base64 image content type (ie. data:image/jpeg;base64,etc)
				int lIdx = base64InputData.lastIndexOf(',');
				if (lIdx != -1)	{
					base64InputData = base64InputData.substring(lIdx+1);
				}

				byte[] imgData = Base64.decode(base64InputData, Base64.DEFAULT );

				if (imgData == null)	{
					// no image data
					this.raiseIMEvent(S_EventDetectBlurFail, target,
							EVAVisonComponentException.General.INVALID_EVENT_DATA.toJson("Invalid Base64 formatted data."));
					
					return;
				}
				
				imageBitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length );
				
				// BitmapFactory.decodeByteArray returns null when the bytes are not a decodable
				// image format. Such input is reported as invalid data, not as a blur error.
				if (imageBitmap == null)	{
					// no image/not a image data
					
					this.raiseIMEvent(S_EventDetectBlurFail, target,
							EVAVisonComponentException.General.INVALID_EVENT_DATA.toJson("Invalid image data."));
					
					return;
				}

				boolean isBlurred = false;
				Double laplacianScore=0d;
				Double focusScore=0d;

				mLogger_.debug("EVAVisionComponent : doProcessEvent()#detectBlur : getting blur score...");
				
				BlurDetector blurDetector = new BlurDetector();
				laplacianScore = blurDetector.getLaplacianScore(imageBitmap);
				focusScore = blurDetector.getFocusScore(imageBitmap);
				
				mLogger_.debug("EVAVisionComponent : doProcessEvent()#detectBlur : getting blur score...done");

				isBlurred = (laplacianScore < this.mBlurThreshold || focusScore < this.mBlurThreshold);
				
				mLogger_.debug("EVAVisionComponent : doProcessEvent()#detectBlur :  laplacianScore=" + laplacianScore + 
																			" focusScore=" + focusScore + 
																			" threshold=" + this.mBlurThreshold +
																			" isBlurred=" + isBlurred);

				JSONObject result = new JSONObject();
				result.putOpt("blur", isBlurred);
				result.putOpt("score", focusScore);
				result.putOpt("laplacianScore", laplacianScore);
				result.putOpt("focusScore", focusScore);

				mLogger_.debug("EVAVisionComponent : doProcessEvent()#detectBlur : detect blur...done: result=" + result);
				
				this.raiseIMEvent(S_EventDetectBlurSuccess, target, result);
			}
			catch (Exception e) {
				mLogger_.error("EVAVisionComponent : doProcessEvent()#detectBlur : exception : %s",e); 
				
				this.raiseIMEvent(S_EventDetectBlurFail, target,
						EVAVisonComponentException.BLUR.BLUR_DETECT_ERROR.toJson());
			}
			catch (Error e){
				mLogger_.error("EVAVisionComponent : doProcessEvent()#detectBlur : error : %s",e); 
				
				this.raiseIMEvent(S_EventDetectBlurFail, target,
						EVAVisonComponentException.BLUR.BLUR_DETECT_ERROR.toJson());
				
			}
			finally	{
				if (imageBitmap != null)	{
					try {
						imageBitmap.recycle();
						imageBitmap = null;
					} catch (Exception e) {}
				}
			}
			break;
		
		case getImageProperties:
			// get properties of the given image
			
			imageBitmap = null;
			
			try {
				
				mLogger_.debug("EVAVisionComponent : doProcessEvent()#getImageProperties : getting image properties...");
				
				if (data == null || data.trim().length()<=0)	{
					// invalid data
					this.raiseIMEvent(S_EventGetImagePropertiesFail, target,
							EVAVisonComponentException.General.INVALID_EVENT_DATA.toJson("Base64 image data is null/empty"));
					return; // prevent further execution
				}

				// get image from the base64 data
				String base64InputData = data;
				
				// strip just in case of appended base64 image content type (ie. data:image/jpeg;base64,etc)
				int lIdx = base64InputData.lastIndexOf(',');
				if (lIdx != -1)	{
					base64InputData = base64InputData.substring(lIdx+1);
				}

				byte[] imgData = Base64.decode(base64InputData, Base64.DEFAULT );

				if (imgData == null)	{
					// no image data
					this.raiseIMEvent(S_EventGetImagePropertiesFail, target,
							EVAVisonComponentException.General.INVALID_EVENT_DATA.toJson("Invalid Base64 formatted data."));
					
					return;
				}
				
				imageBitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length );
				
				if (imageBitmap == null)	{
					// no image/not a image data
					
					this.raiseIMEvent(S_EventGetImagePropertiesFail, target,
							EVAVisonComponentException.General.INVALID_EVENT_DATA.toJson("Invalid image data."));
					
					return;
				}
				
				JSONObject result = new JSONObject();
				
				JSONObject imageSize = new JSONObject();
				// The size is added before scoring, so it is present even if scoring fails.
				imageSize .putOpt("width", imageBitmap.getWidth());
				imageSize .putOpt("height", imageBitmap.getHeight());
				result.putOpt("size", imageSize);
				
				BlurDetector blurDetector = new BlurDetector();
				
				Double focusScore=0d,laplacianScore=0d,brightnessScore=0d;
				
				// Scoring has its own try, so a scoring failure only drops the bluriness and
				// brightness entries. A success event with just the image size is still raised.
				try {
					
					mLogger_.debug("EVAVisionComponent : doProcessEvent()#getImageProperties : getting blur score...");
					
					laplacianScore = blurDetector.getLaplacianScore(imageBitmap);
					focusScore = blurDetector.getFocusScore(imageBitmap);
					brightnessScore = blurDetector.getBrightnessScore(imageBitmap);
					
					mLogger_.debug("EVAVisionComponent : doProcessEvent()#getImageProperties : focusScore=" + focusScore + 
																					" laplacianScore=" + laplacianScore +
																					" brightnessScore=" + brightnessScore);
					
					
					// All three scores are computed here regardless of checkBlur and
					// checkBrightness. Only the thresholds from setup apply.
					boolean isBlurred = (laplacianScore < this.mBlurThreshold || focusScore < this.mBlurThreshold);
					boolean isLowlight = (brightnessScore < this.mBrightnessThreshold);
					
					// get blur score
					JSONObject blurQuality = new JSONObject();
					blurQuality.putOpt("blur", isBlurred);
					blurQuality.putOpt("score", focusScore);
					blurQuality.putOpt("laplacianScore", laplacianScore);
					blurQuality.putOpt("focusScore", focusScore);
					
					result.putOpt("bluriness", blurQuality);
					
					// get brightness score
					JSONObject lowlightQuality = new JSONObject();
					lowlightQuality.putOpt("lowlight", isLowlight);
					lowlightQuality.putOpt("lowLight", isLowlight);
					lowlightQuality.putOpt("score", brightnessScore);
					result.putOpt("brightness", lowlightQuality);
					
					
					
					mLogger_.debug("EVAVisionComponent : doProcessEvent()#getImageProperties : getting blur score...done : " +
																				 "isBlurred=" + isBlurred + 
																				 "  focusScore=" + focusScore + 
																				 " laplacianScore=" + laplacianScore);
					
				} catch (Exception e) {
					// failed to get blur results
					mLogger_.error("EVAVisionComponent : doProcessEvent()#getImageProperties : getting blur score...exception %s", e);
					
				}
				
				mLogger_.debug("EVAVisionComponent : doProcessEvent()#getImageProperties : getting image properties...done: result=%s", result);

				this.raiseIMEvent(S_EventGetImagePropertiesSuccess, target, result);
				
			}
			catch (Exception e) {
				mLogger_.error("EVAVisionComponent : doProcessEvent()#detectBlur : exception : %s",e); 
				
				this.raiseIMEvent(S_EventGetImagePropertiesFail, target,
						EVAVisonComponentException.IMAGE.IMAGE_PROPERTY_ERROR.toJson());
			}
			catch (Error e){
				mLogger_.error("EVAVisionComponent : doProcessEvent()#detectBlur : error : %s",e); 
				
				this.raiseIMEvent(S_EventGetImagePropertiesFail, target,
						EVAVisonComponentException.IMAGE.IMAGE_PROPERTY_ERROR.toJson());
				
			}
			finally	{
				if (imageBitmap != null)	{
					try {
						imageBitmap.recycle();
						imageBitmap = null;
					} catch (Exception e) {}
				}
			}
			break;

		default:
			mLogger_.error("Unknown Event : %s", event.getTypeStr());
			break;
		}
	}

	/**
	 * Function to invoke when an IM event need to be raised for a component
	 * fragment.
	 * 
	 * @param pcEventName
	 *            Name of the event (from the component)
	 * @param pcTargetNode
	 *            Component fragment Id
	 * @param pcData
	 *            the data to be sent to the fragment as part of this event
	 */
	private void raiseIMEvent(String pcEventName, String pcTargetNode,
			Object pcData) {

		// Requires setIMHandler to have been called before any event is processed, since every
		// reply goes through this handler.
		mIMHandler_.addEvent(SOURCE_ID, pcEventName, pcTargetNode, pcData);

	}

	/**
	 * This method disables an event listener on the given nodeId to listen to
	 * any IMEvent with given type.
	 * 
	 * @param pcNodeId
	 *            the node Id(fragmentId) which needs to disable event
	 *            subscription.
	 * @param pcEvent
	 *            event to disable on the node.
	 * @return always true
	 */
	@Override
	public boolean removeEventListener(String pcNodeId, String pcEvent) {
		return true;
	}

	/**
	 * Setup the intermediate module.
	 * 
	 * @param pIMHandle
	 *            Handle to the context.
	 */
	@Override
	public void setIMHandler(IM pIMHandle) {
		this.mIMHandler_ = pIMHandle;
	}

	/**
	 * 
	 * This will be called when IA stops. Event queues have to be stopped
	 * explicitly.
	 */
	@Override
	public void unInit() throws Exception {
		mLogger_.debug("EVAVisionComponent : unInit() :  begin");

		// Stops the queue started in the constructor.
		mEventsQueue_.stopQueue();
	}

	
	/**
	 * Only logs the flag; nothing is stored.
	 */
	private synchronized void setCuemeReady(boolean pIsReady) {
		
		mLogger_.debug("setCuemeReady() : isCuemeReady flag=%b", pIsReady);
		
	}
	
	/**
	 * Callback for message queue message processor. All IMEvent will be routed
	 * to doProcessEvent.
	 */
	@Override
	public int processMessage(Object pMessage) {
		// Catches everything doProcessEvent throws, so one bad event does not escape into the
		// queue. It always returns 0.
		try {
			doProcessEvent((IMEvent) pMessage);
	
		} catch (Exception ex) {
			this.mLogger_.error(ex);
		}
		return 0;
	}

	/**
	 * This method enables an event listener on the given nodeId to listen to
	 * any IMEvent with given type.
	 * 
	 * @param pcNodeId
	 *            the node Id(fragmentId) which needs to enable event
	 *            subscription.
	 * @param pcEvent
	 *            event to enable on the node.
	 * @return always true
	 */
	@Override
	public boolean addEventListener(String pcNodeId, String pcEvent) {

		return true;
	}

	/**
	 * This method will be called to remove all listeners from the IA.
	 * 
	 * @return always true
	 */
	@Override
	public boolean removeEventListeners() {

		return true;
	}

	/**
	 * This method will be called to initialize a component integrated with an
	 * application. It reads the default OCR key and endpoint from the
	 * properties and overrides them with the component configuration if present.
	 * 
	 * @param pComponentConfig
	 *            the configuration details
	 */
	@Override
	public void init(Hashtable<String, Object> pComponentConfig)
			throws Exception {
		
		// first, get the environment that the component is running in
		mAppContext_ = (IApplicationContext) pComponentConfig.get("appContext");
		// Every other method logs through mLogger_, so init must run first. pComponentConfig must
		// contain an "appContext" entry.
		mLogger_ = mAppContext_.getLogger(VISION_COMPONENT_LOGGER);

		// Read the default values set in this component's properties file.
		// If there's a valid value in the component configuration, use 
		// that.
		this.mDefaultOcrApiKey_ = PropertyReader.getProperty("evavisioncomponent.apikey" , null); 
		this.mDefaultOcrApiEndPoint_ = 
			PropertyReader.getProperty("evavisioncomponent.endpoint" , null);

		// Get the component configuration passed in the init config
		JSONObject lAPIConfiguration = 
			this.getConfigurationFromDMServer(pComponentConfig);
		
		if (lAPIConfiguration != null) {
			
			JSONObject lOCRConfig = 
				lAPIConfiguration.optJSONObject("ocr");
			
			if (lOCRConfig != null) {
				// get the default key
				this.mDefaultOcrApiKey_ = 
					lOCRConfig.optString("evaapikey", this.mDefaultOcrApiKey_);
				
				// get the default endpoint
				this.mDefaultOcrApiEndPoint_ =
					lOCRConfig.optString("evaapi_endpoint", this.mDefaultOcrApiEndPoint_);
				
				
				
			}
			
		}

		
	}

	/**
	 * Returns null when addlInfo is absent or null, or has no "configuration" object. A
	 * non-JSONObject addlInfo throws ClassCastException, which is logged, and null is returned.
	 */
	private JSONObject getConfigurationFromDMServer(
			Hashtable<String, Object> componentConfig) {

		JSONObject config = null;

		if (componentConfig != null) {
			try {

				if (componentConfig.containsKey("addlInfo")) {

					JSONObject addlInfo = (JSONObject) componentConfig
							.get("addlInfo");
					
					if (addlInfo != null) {
						config = addlInfo.optJSONObject("configuration");
					}
				}
			} catch (Exception ex) {
				mLogger_.error(
						"EVAVisionComponent : getConfigurationFromDMServer() : exception %s",
						ex);
			}
		}

		mLogger_.debug("EVAVisionComponent : getCustomProviderConfiguration() : end configuation="
				+ config);

		return config;
	}

	/*****************************************************************
	 * 
	 * Application lifecycle events.
	 * 
	 ****************************************************************/

	/**
	 * This method will be called when the application goes into background.
	 */
	@Override
	public void onApplicationBackground() throws Exception {

	}

	/**
	 * This method will be called when the application moves into foreground.
	 */
	@Override
	public void onApplicationForeground() throws Exception {

	}

	/**
	 * This method will be called when fragment moves into background.
	 */
	@Override
	public void onContainerBackground() throws Exception {

	}

	/**
	 * This method will be called when fragment moves into foreground.
	 */
	@Override
	public void onContainerForeground() throws Exception {

	}

	/**
	 * Saves the component state; this component keeps none.
	 * 
	 * @return null
	 */
	@Override
	public JSONObject onSaveState() throws Exception {
		return null;
	}

	/**
	 * Restores the component state; this component keeps none.
	 * 
	 * @return false
	 */
	@Override
	public boolean onRestoreState(Hashtable<String, Object> arg0,
			JSONObject arg1) throws Exception {
		return false;
	}

	/**
	 * This method is used to clear state info when the
	 * Application/Fragment is terminated.
	 */
	@Override
	public void clearStateInfo() {
	}

	/**
	 * Called when IA (like taskflow/ fragment) is ready in IM.
	 */
	@Override
	public void imReady() {
		mLogger_.debug("BarcodeScannerComponent : imReady() : arrived");

		this.setCuemeReady(true);

		mLogger_.debug("BarcodeScannerComponent : imReady() : setCuemeReady() raised.");

	}

	private static enum InEventName {

		setup, detectBlur, detectText, getImageProperties,

		NONE;

		public static InEventName get(String pEventName) {

			InEventName lInEvent = NONE;
			try {

				// valueOf is case-sensitive and throws for unknown names and for null. Both cases
				// become NONE, and so does the literal name "NONE".
				lInEvent = InEventName.valueOf(pEventName);

			} catch (Exception e) {
				lInEvent = NONE;
			}

			return lInEvent;
		}

	}
	
	/**
	 * Exceptions that can be generated by the EVAVisionComponent
	 * 
	 *
	 */
	public static class EVAVisonComponentException extends Exception {

		private static final long serialVersionUID = 1L;

		/**
		 * Codes are grouped as 1xxx general, 4xxx OCR, 5xxx blur, 6xxx low light and 7xxx image.
		 * These shared instances are templates, and each toJson call builds a new object from
		 * them.
		 */
		static final class General {
			public static final EVAVisonComponentException INVALID_EVENT_TARGET = componentEx(1000, "invalid_event_target", "Invalid event target" );
			public static final EVAVisonComponentException INVALID_EVENT_DATA = componentEx(1001, "invalid_event_data", "Invalid event data." );
			public static final EVAVisonComponentException SDK_ERROR = componentEx(1002, "sdk_error", "SDK error." );
			public static final EVAVisonComponentException PERMISSIONS_ERROR = componentEx(8888, "permission_error", "User denied requested permissions." );
			public static final EVAVisonComponentException UNKNOWN_ERROR = componentEx(9999, "unknown_error", "unknown error." );
		}
		
		static final class IMAGE {
			public static final EVAVisonComponentException IMAGE_PROPERTY_ERROR = componentEx(7001, "image_properties_error", "Failed to get image properties" );
		}
		
		static final class LOW_LIGHT {
			public static final EVAVisonComponentException LOW_LIGHT_DETECT_ERROR = componentEx(6001, "detect_low_light_error", "Failed to detect low light" );
		}
		
		static final class BLUR {
			public static final EVAVisonComponentException BLUR_DETECT_ERROR = componentEx(5001, "detect_blur_error", "Failed to detect blur" );
		}
		
		public static final class OCR {
			public static final EVAVisonComponentException TEXT_DETECT_ERROR = componentEx(4001, "detect_text_error", "Failed to detect text" );
		}

		static final String KEY_ERROR_CODE = "errorCode";
		static final String KEY_ERROR_MESSAGE = "errorMessage";
		static final String KEY_ERROR_DESCRIPTION = "errorDescription";

		/**
		 * Error Code
		 */
		public final int errorCode;
		/**
		 * Error Message
		 */
		public final String errorMessage;
		/**
		 * Error Description
		 */
		public final String errorDescription;

		public EVAVisonComponentException(int errorCode, String errorMessage, String errorDescription, Throwable cause) {
			super(errorDescription, cause);
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
			this.errorDescription = errorDescription;
		}

		public JSONObject toJson() {

			JSONObject jsonError = new JSONObject();
			try {
				jsonError.putOpt(KEY_ERROR_CODE, errorCode);
				jsonError.putOpt(KEY_ERROR_MESSAGE, errorMessage);
				jsonError.putOpt(KEY_ERROR_DESCRIPTION, errorDescription);
			} catch (Exception e) {
				// no error
			}
			return jsonError;
		}

		/**
		 * A null override falls back to the default description. This matters where e.getMessage()
		 * returns null.
		 */
		public JSONObject toJson(String overrideErrorDescription) {

			JSONObject jsonError = new JSONObject();
			try {
				jsonError.putOpt(KEY_ERROR_CODE, errorCode);
				jsonError.putOpt(KEY_ERROR_MESSAGE, errorMessage);
				jsonError.putOpt(KEY_ERROR_DESCRIPTION,
						overrideErrorDescription != null ? overrideErrorDescription : errorDescription);
			} catch (Exception e) {
				// no error
			}
			return jsonError;
		}

		/**
		 * The request block is added only when request is non-null. eventData is stored as a
		 * String or JSONObject, and anything else is stored as its string form.
		 */
		public JSONObject toJson(String overrideErrorDescription, String request, Object requestData) {
			
			JSONObject jsonError = toJson( overrideErrorDescription );

			try {
				if( request != null ){
					
					JSONObject jsonItem = new JSONObject();
					jsonItem.putOpt("eventName", request );
					
					if( requestData != null ){										
						if( requestData instanceof String ){
							jsonItem.putOpt("eventData", (String) requestData );														
						}
						else if( requestData instanceof JSONObject ){
							jsonItem.putOpt("eventData", (JSONObject) requestData );	
						}
						else {
							// convert to string
							jsonItem.putOpt("eventData", requestData + "" );
						}
					}
					
					jsonError.putOpt("request",  jsonItem );
				}
			} catch (Exception e) {
				// no error
			}
			return jsonError;
		}


		

		public String toJsonString() {
			return toJson().toString();
		}

		@Override
		public String toString() {
			return "CameraComponentException: " + this.toJsonString();
		}

		private static EVAVisonComponentException componentEx(int errorCode,
				String errorMessage, String errorDescription) {
			return new EVAVisonComponentException(errorCode,
					errorMessage, errorDescription, null);
		}

	}

}
