/*
 * Connects IM events to a biometric enrollment and authentication SDK. init registers with the IM
 * handler, starts a message queue and builds the enroll and auth parameter objects. A failure
 * there is kept as a message rather than thrown. handleEvent only enqueues, and processMessage
 * dispatches "enroll", "authenticate" and "delete". The first two check camera and microphone
 * runtime permissions; if either is missing they request them and resume from the permission
 * callback. Each ends by launching DirectEnrollActivity or DirectAuthActivity with a parameter
 * map, and outcomes go back to the IM as events raised under ViewID.
 */
package com.cydara.eva.bio.auth;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.eva.bio.auth.support.BiometricsAuthComponentException;
import com.cydara.eva.bio.auth.support.DirectAuthActivity;
import com.cydara.eva.bio.auth.support.DirectEnrollActivity;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.IRuntimePermissionsResult;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.PropertyReader;
import com.veldenia.smma.MultiAuthenticator;
import com.veldenia.smma.enrollment.EnrollmentStore;
import com.veldenia.smma.param.AuthParams;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.result.AuthSessionResult;
import com.veldenia.smma.result.EnrollSessionResult;

import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class BiometricsAuthComponent implements IIMComponent,MessageProcessor {

	/**
	 * Taken from init's hash under "appContext"; it supplies the logger and starts the enroll and
	 * auth activities.
	 */
	private IApplicationContext mAppContext_;
	/**
	 * Set through setIMHandler and used by init's register call and by every raiseIMEvent; it is
	 * also handed to the activities as IM_HANDLER.
	 */
	private IM mIMHandler_;
	///////////////////////////////////////////////////////////
	//Message Queue and Loggers
	/////////////////////////////////////////////////////////
	private MessageQueue mQueue_;

	/**
	 * Fixed user id set on the enroll params and compared with the recognized user in
	 * onActivityResult.
	 */
	protected static final String USERID = "user01";
	private static Logger logger;
	public static final String LOGGER_NAME = "com.cydara.eva.bio.auth.BiometricsAuthComponent";
	public static final String ViewID = "x-biometricsauth";

	/**
	 * Fallback passphrase when the property "eva.biometricauth.enrollment.passphrase" is absent; a
	 * "passphrase" key in the event's JSON config overrides both.
	 */
	private static String DEFAULT_PASSWORD_PHRASE = "EVA, its me";
	/**
	 * The two permission request codes let the shared permission callback tell whether to resume
	 * enrollment or authentication.
	 */
	private static int ENROLL_PERMISSION_REQUEST_CODE = 1001;
	private static int AUTHENTICATE_PERMISSION_REQUEST_CODE = 1002;

	/**
	 * Request codes matched in onActivityResult to tell an enroll result from an auth result.
	 */
	protected final static int ENROLL_REQUEST_CODE = 1;
    protected final static int AUTH_REQUEST_CODE = 2;

	/**
	 * Passed to setModes by customizeParams before every enroll or auth launch; it is protected so
	 * subclasses can change it.
	 */
	protected int _modes = 3;
	protected EnrollParams _enrollParams;
    protected AuthParams _authParams;
	protected SharedPreferences _prefs;

	/**
	 * Message from an exception or error caught in init; it is appended to the failure payload
	 * when processMessage finds the params missing.
	 */
	private String mInitializationErrorMessage_ = null;

	@Override
	public boolean addEventListener(String arg0, String arg1) {
		return false;
	}

	@Override
	public void clearStateInfo() {}

	@Override
	public String getBase() {
		return null;
	}

	@Override
	public String getSourceId() {
		return ViewID;
	}

	@Override
	public void handleEvent(IMEvent event) {
		// The static logger is assigned in init, so this call relies on init having run first.
		logger.debug("Biometric auth : handleEvent() : "+event.getTypeStr());
		this.logger.debug("Biometric auth : handleEvent() : "+event.getTypeStr());

		// Events that arrive before init has created the queue are silently dropped; the work
		// itself happens later in processMessage.
		if( this.mQueue_ != null ) {
			this.mQueue_.addMessageToQueue(event);
		}

	}

	@Override
	public void imReady() {}

	@Override
	public void init(Hashtable<String, Object> hash) throws Exception {
		System.out.println("******* Biometric auth Initialize start ************");
		// Needs setIMHandler to have been called already, because register is invoked on
		// mIMHandler_ before anything else.
		this.mIMHandler_.register(this);
		this.mAppContext_ = (IApplicationContext) hash.get("appContext");
		this.logger = (this.mAppContext_ != null) ? this.mAppContext_.getLogger(LOGGER_NAME) : null;
		logger.error(BiometricsAuthComponent.class.getSimpleName()+" : init() : begin");
		// The queue is given this object as its MessageProcessor, so queued events come back
		// through processMessage.
		this.mQueue_ = new MessageQueue(this);
		this.mQueue_.startRunning();

		// Exception and Error are both caught, so a failing SDK constructor leaves the params null
		// instead of aborting init. processMessage checks for null and reports
		// mInitializationErrorMessage_ in the failure event.
		try{
			logger.debug(BiometricsAuthComponent.class.getSimpleName()+" : init() : initializing enrollParams...");
			_enrollParams = new EnrollParams(Application.getContext());
			logger.debug(BiometricsAuthComponent.class.getSimpleName()+" : init() : initializing enrollParams...done");
			logger.debug(BiometricsAuthComponent.class.getSimpleName()+" : init() : initializing enrollParams...");
			_enrollParams.setUserId(USERID);
			_enrollParams.setLiveness(true);
			// Read once here for both parameter objects; processEnroll and processAuthenticate
			// resolve it again on every request.
			String passphrase = PropertyReader.getProperty("eva.biometricauth.enrollment.passphrase",DEFAULT_PASSWORD_PHRASE);
			_enrollParams.setPassphrase(passphrase);
			logger.debug(BiometricsAuthComponent.class.getSimpleName()+" : init() : initializing enrollParams...");
			logger.debug(BiometricsAuthComponent.class.getSimpleName()+" : init() : initializing authParams...");
			_authParams = new AuthParams(Application.getContext());
			_authParams.setLiveness(true);
			_authParams.setPassphrase(passphrase);
			logger.debug(BiometricsAuthComponent.class.getSimpleName()+" : init() : initializing authParams...done");
			logger.debug(BiometricsAuthComponent.class.getSimpleName()+" : init() : initializing sharedPrefs...");
			_prefs = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
			logger.debug(BiometricsAuthComponent.class.getSimpleName()+" : init() : initializing sharedPrefs...done");
		}catch(Exception e){
			this.mInitializationErrorMessage_ = e.getMessage();
			logger.error(BiometricsAuthComponent.class.getSimpleName()+" : init() : exception %s",e);
			logger.error(e);
		}catch(Error e){
			this.mInitializationErrorMessage_ = e.getMessage();
			logger.error(BiometricsAuthComponent.class.getSimpleName()+" : init() : error %s",e);
			logger.error(e);
		}
		logger.error(BiometricsAuthComponent.class.getSimpleName()+" : init() : end");
	}

	/**
	 * Protected hook applied to both EnrollParams and AuthParams just before an activity is
	 * launched.
	 */
	protected void customizeParams(SmmaParams params) {
		//Set modes of authentication or enrollment.
		params.setModes(_modes);
	}

	@Override
	public boolean removeEventListener(String arg0, String arg1) {
		return false;
	}

	@Override
	public boolean removeEventListeners() {
		return false;
	}

	@Override
	public void setBase(String arg0) {}

	@Override
	public void setIMHandler(IM arg0) {
		this.mIMHandler_ = arg0;
	}

	/**
	 * A trimmed, case-insensitive "authenticateFailed" also fires "authenticateFailure" first,
	 * with the same fieldId and data, so listeners on either name get it. For example, "
	 * AuthenticateFailed " raises both, while "enrollFailed" raises only itself.
	 */
	private void raiseIMEvent(String event, String fieldId, Object data) {
        if(event != null && event.trim().equalsIgnoreCase("authenticateFailed")) {
            this.mIMHandler_.addEvent(ViewID, "authenticateFailure", fieldId, data);
        }
		this.mIMHandler_.addEvent(ViewID, event, fieldId, data);
	}

	/**
	 * Only stops the queue; the params and the IM registration stay as they are.
	 */
	@Override
	public void unInit() throws Exception {
		logger.debug("Biometric auth : uninit() : Begin");
		if( this.mQueue_ != null ) {
			this.mQueue_.stopQueue();
		}
		logger.debug("Biometric auth : uninit() : End");
	}

	/**
	 * Always returns 0. Any exception or error from one message is caught and logged so it never
	 * reaches the queue. A message that is not an IMEvent fails the cast and ends in that outer
	 * handler, as does a null event type at the first equals.
	 */
	@Override
	public int processMessage(Object message) {
		String eventType = null;
		try {
			IMEvent event = (IMEvent) message;
			eventType = event.getTypeStr();
			logger.debug("Biometric auth : processMessage() : Begin : eventType=" + eventType+", event data : "+event.getData());

			if(eventType.equals("enroll")){
				logger.debug(BiometricsAuthComponent.class.getSimpleName()+" : processMessage()#enroll : request enrolling...");
				// The null check covers a failed init; the failure event carries the ENROLL_ERROR
				// JSON plus the stored init message.
				if(this._enrollParams == null){
					logger.error(BiometricsAuthComponent.class.getSimpleName()+" : processMessage()#enroll : request enrolling...failed, failed to initialize enroll params : "+this.mInitializationErrorMessage_);
					this.raiseIMEvent("enrollFailed", event.getTarget(), BiometricsAuthComponentException.General.ENROLL_ERROR.toJson("Failed to initialize enroll params. "+this.mInitializationErrorMessage_));
				}else{
					// Both camera and record-audio must be granted for enrollment and
					// authentication alike.
					String[] requiredRuntimePermissions = new String[]{Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO};
					if( shouldAskPermission(requiredRuntimePermissions) ){
						logger.error(BiometricsAuthComponent.class.getSimpleName()+" : processMessage()#enroll : shouldAskPermissions : "+requiredRuntimePermissions);
						// Returns right away; enrollment continues in the permission callback
						// using the target and data stored there.
						requestRuntimePermissions(BiometricsAuthComponent.ENROLL_PERMISSION_REQUEST_CODE,requiredRuntimePermissions,event.getTarget(),event.getData());
					}else{
						// The event data must be a String; when it yields no JSON object an empty
						// config is used, so defaults apply.
						JSONObject config = JSONUtils.getJsonObject((String)event.getData(), logger);
						if(config == null){
							config = new JSONObject();
						}
						this.processEnroll(config);
						logger.debug(BiometricsAuthComponent.class.getSimpleName()+" : processMessage()#enroll : request enrolling...done");
					}
				}
			}else if (eventType.equals("authenticate")){
                logger.debug(BiometricsAuthComponent.class.getSimpleName()+" : processMessage()#authenticate : request authenticating...");
                if(this._authParams == null){
                    logger.error(BiometricsAuthComponent.class.getSimpleName()+" : processMessage()#authenticate : request authenticating...failed, failed to initialize enroll params : "+this.mInitializationErrorMessage_);
                    this.raiseIMEvent("authenticateFailed", event.getTarget(), BiometricsAuthComponentException.General.AUTHENTICATE_ERROR.toJson("Failed to authenticate. "+this.mInitializationErrorMessage_));
                }else{
					String[] requiredRuntimePermissions = new String[]{Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO};
					if( shouldAskPermission(requiredRuntimePermissions) ){
						logger.error(BiometricsAuthComponent.class.getSimpleName()+" : processMessage()#authenticate : shouldAskPermissions : "+requiredRuntimePermissions);
						requestRuntimePermissions(BiometricsAuthComponent.AUTHENTICATE_PERMISSION_REQUEST_CODE,requiredRuntimePermissions,event.getTarget(),event.getData());
					}else{
						// Check if user is enrolled or not
						String errorMessage = null;
						MultiAuthenticator recognizer = null;
						try{
							logger.debug(BiometricsAuthComponent.class.getSimpleName()+" : processMessage()#authenticate : checking for enrollment...");
							recognizer = _authParams.makeRecognizer();
							recognizer.start();
						}catch(Exception e){
							logger.error(BiometricsAuthComponent.class.getSimpleName()+" : processMessage()#authenticate : starting authenticating...exception %s",e);
							errorMessage = e.getMessage();
						}catch(Error e){
							logger.error(BiometricsAuthComponent.class.getSimpleName()+" : processMessage()#authenticate : starting authenticating...error %s",e);
							errorMessage = e.getMessage();
						}finally{
							try{
								if(recognizer != null){
									recognizer.stop();
								}
							}catch(Exception | Error e){}
						}
						if(errorMessage != null){
							this.raiseIMEvent("authenticateFailed", event.getTarget(), BiometricsAuthComponentException.General.USER_NOT_ENROLLED.toJson(errorMessage));
						}else{
							// String concatenation turns null event data into the text "null"
							// before it reaches processAuthenticate.
							this.processAuthenticate(""+event.getData());
							logger.debug(BiometricsAuthComponent.class.getSimpleName()+" : processMessage()#authenticate : request authenticating...done");
						}
					}
                }
			} else if (eventType.equals("delete")) {
				logger.debug(BiometricsAuthComponent.class.getSimpleName()+" : processMessage()#delete : request authenticating...");
                if(this._enrollParams == null){
                    logger.error(BiometricsAuthComponent.class.getSimpleName()+" : processMessage()#delete : request enrolling...failed, failed to initialize enroll params : "+this.mInitializationErrorMessage_);
                    this.raiseIMEvent("deleteFail", event.getTarget(), BiometricsAuthComponentException.General.SDK_ERROR.toJson("Biometric authentication sdk is not initialized. "+this.mInitializationErrorMessage_));
                }else{
					// The enrollment store is deleted before the media store; if the first delete
					// throws, the second is skipped and deleteFail carries UNKNOWN_ERROR with the
					// message.
					try {
						logger.error("BiometricAuthComponent : processMessage()#delete :  deleting old enrollment...");
						this._enrollParams.getEnrollmentStore().delete();
						this._enrollParams.getMediaStore().delete();
						logger.error("BiometricAuthComponent : processMessage()#delete :  deleting old enrollment...done");
						this.raiseIMEvent("deleteSuccess", event.getTarget(), "Successfully deleted.");
					} catch (Exception e) {
						logger.error("BiometricAuthComponent : processMessage()#delete :  deleting old enrollment...exception %s", e);
                        this.raiseIMEvent("deleteFail", event.getTarget(), BiometricsAuthComponentException.General.UNKNOWN_ERROR.toJson(e.getMessage()));
					} catch (Error e) {
						logger.error("BiometricAuthComponent : processMessage()#delete :  deleting old enrollment...error %s", e);
                        this.raiseIMEvent("deleteFail", event.getTarget(), BiometricsAuthComponentException.General.UNKNOWN_ERROR.toJson(e.getMessage()));
					}
                }
            }else{
				// Unknown event types are only logged; no IM event is raised for them.
				logger.error(BiometricsAuthComponent.class.getSimpleName()+" : processMessage()#"+eventType+" : error unknown event : "+eventType);
            }
		} catch (Exception e) {
			this.logger.error(BiometricsAuthComponent.class.getSimpleName()+" : processMessage() :  excepiton " + e.toString());
			this.logger.error(e);
			e.printStackTrace();
		} catch (Error e) {
			this.logger.error(BiometricsAuthComponent.class.getSimpleName()+" : processMessage() :  error " + e.toString());
			this.logger.error(e);
			e.printStackTrace();
		}
		return 0;
	}

	private void requestRuntimePermissions(int reqCode,String[] permission,String target,Object data){
		try {
			// Target and data travel to the callback in this map; data is stored as a String, so
			// null becomes "null".
			HashMap<String, Object> contextData = new HashMap<String, Object>();
			contextData.put("target", target);
			contextData.put("data", "" + data);
			Application.requestPermissions(reqCode, permission, contextData, new IRuntimePermissionsResult() {
				@Override
				public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult, HashMap<String, Object> contextData) {
					// Results for other request codes, or with empty permission or grant arrays,
					// are ignored without raising any event.
					if (requestCode == ENROLL_PERMISSION_REQUEST_CODE
						|| requestCode == AUTHENTICATE_PERMISSION_REQUEST_CODE
						) {
						if (permissions != null && permissions.length > 0 && grantResult != null && grantResult.length > 0) {
							// Ends false if any single grant is not PERMISSION_GRANTED. For
							// example, camera granted and record-audio denied gives false, and the
							// denied branch runs.
							boolean success = true;
							for (int i = 0; i < permissions.length; i++) {
								String permission = permissions[i];
								int grant = grantResult[i];
								if (grant == PackageManager.PERMISSION_GRANTED) {

								} else {
									success = false;
								}
								logger.debug(BiometricsAuthComponent.class.getSimpleName() + " : requestRuntimePermissions#onRequestPermissionsResult : permission [%s] : %b", permission, success);
							}
							String target = (String) contextData.get("target");
							String eventData = (String) contextData.get("data");
							// On full grant the request resumes exactly as processMessage would
							// have continued. Authentication resumes without the enrollment probe
							// that processMessage runs.
							if (success) {
								logger.debug("OKEVAPhraseDetector : activate()#onRequestPermissionsResult() : User granted all requested permissions.");
								if(requestCode == ENROLL_PERMISSION_REQUEST_CODE){
									logger.debug("OKEVAPhraseDetector : activate()#onRequestPermissionsResult() : resuming enroll...");
									JSONObject config = JSONUtils.getJsonObject(eventData, logger);
									if(config == null){
										config = new JSONObject();
									}
									processEnroll(config);
								}else if(requestCode == AUTHENTICATE_PERMISSION_REQUEST_CODE){
									logger.debug("OKEVAPhraseDetector : activate()#onRequestPermissionsResult() : resuming authenticate...");
									processAuthenticate(eventData);
								}
							}else{
								logger.error("OKEVAPhraseDetector : activate()#onRequestPermissionsResult() : User denied permission.");
								// Builds a PERMISSIONS_ERROR payload with a "requiredPermissions"
								// array holding one entry per grant result. Each entry has the
								// permission name and whether it was granted. A denied entry also
								// gets shouldShowRequestPermissionRationale and its negation as
								// isDoNotAskAgainCheckedByUser.
								JSONObject error = BiometricsAuthComponentException.General.PERMISSIONS_ERROR.toJson();
								JSONArray entries = new JSONArray();
								if (permissions != null && permissions.length > 0 && grantResult != null && grantResult.length > 0) {
									for (int i = 0; i < grantResult.length; i++) {
										try {
											JSONObject entry = new JSONObject();
											String name = permissions[i];
											boolean isGranted = (grantResult[i] == PackageManager.PERMISSION_GRANTED);
											entry.putOpt("permission", name);
											entry.putOpt("isPermissionGranted", isGranted);
											if (!isGranted) {
												try {
													boolean shouldShowRequestPermissionRationale = Application.getContext().shouldShowRequestPermissionRationale(name);
													entry.putOpt("shouldShowRequestPermissionRationale", shouldShowRequestPermissionRationale);
													entry.putOpt("isDoNotAskAgainCheckedByUser", (!shouldShowRequestPermissionRationale));
												} catch (Exception e) {
												}
											}
											entries.put(entry);
										} catch (Exception e) {
										}
									}
								}
								try {
									error.putOpt("requiredPermissions", entries);
								} catch (Exception e) {
								}
								// The failure event name follows the request code, so enrollment
								// and authentication listeners each see only their own denial.
								if(requestCode == ENROLL_PERMISSION_REQUEST_CODE){
									raiseIMEvent("enrollFailed", target, error);
								}else if(requestCode == AUTHENTICATE_PERMISSION_REQUEST_CODE){
									raiseIMEvent("authenticateFailed", target, error);
								}
							}
						}
					}
				}
			},logger);
		}catch (Exception e){
			// If the request itself throws, the matching failure event carries PERMISSIONS_ERROR
			// with the exception's toString.
			logger.error("OKEVAPhraseDetector : capturePicture() : requesting permission failed : exception : %s",e);
			logger.error(e);
			if(reqCode == ENROLL_PERMISSION_REQUEST_CODE){
				raiseIMEvent("enrollFailed", target, BiometricsAuthComponentException.General.PERMISSIONS_ERROR.toJson(e.toString()));
			}else if(reqCode == AUTHENTICATE_PERMISSION_REQUEST_CODE){
				raiseIMEvent("authenticateFailed", target, BiometricsAuthComponentException.General.PERMISSIONS_ERROR.toJson(e.toString()));
			}
		}
	}

	/**
	 * Always starts from a clean slate: the previous enrollment and media are deleted first.
	 * Failures there are only logged, so a missing earlier enrollment does not block a new one.
	 * Passphrase priority is the config key, then the property, then the default; for example
	 * {"passphrase":"open sesame"} uses "open sesame", while {} falls back to the property or
	 * default.
	 */
	private void processEnroll(JSONObject config) {

		//clear current enrollment
		logger.error("BiometricAuthComponent : processEnroll() :  begin");
		try {
			logger.error("BiometricAuthComponent : processEnroll() :  deleting old enrollment...");
			this._enrollParams.getEnrollmentStore().delete();
			this._enrollParams.getMediaStore().delete();
			logger.error("BiometricAuthComponent : processEnroll() :  deleting old enrollment...done");
		} catch (Exception e) {
			logger.error("BiometricAuthComponent : processEnroll() :  deleting old enrollment...exception %s", e);
		} catch (Error e) {
			logger.error("BiometricAuthComponent : processEnroll() :  deleting old enrollment...error %s", e);
		}
		if (config == null) {
			config = new JSONObject();
		}

		customizeParams( this._enrollParams );
		
		String passphrase = PropertyReader.getProperty("eva.biometricauth.enrollment.passphrase",DEFAULT_PASSWORD_PHRASE);
		passphrase = config.optString("passphrase", passphrase);
		logger.debug("BiometricAuthComponent : processEnroll() : pass phrase = %s",passphrase);
		this._enrollParams.setPassphrase(passphrase);
		
		
		// Everything the enroll activity needs is passed in this map under fixed keys, including
		// the shared EnrollParams instance itself.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("IM_HANDLER", this.mIMHandler_);
		params.put("LOGGER", this.logger);
		params.put("ENROLLMENT_PARAMS", this._enrollParams);
		params.put("CONFIGURATION", config);
		try {
			// A failure to start the activity is only logged; no enrollFailed event is raised
			// here.
			this.mAppContext_.startActivity(this.getSourceId(), DirectEnrollActivity.class, null, params);
		} catch (Exception e) {
			this.logger.error("BiometricAuthComponent : processEnroll() :  exception %s",e.toString());
			this.logger.error(e);
		}
		logger.error("BiometricAuthComponent : processEnroll() :  end");
	}

    /**
     * Unlike processEnroll, this receives the raw data string and parses it itself, falling back
     * to an empty config when there is no JSON object. The same _authParams instance is mutated on
     * every call before being passed on.
     */
    private void processAuthenticate( String data) {
		this.logger.error("BiometricAuthComponent : processAuthenticate() :  begin :: data=%s",data);
		// Set before customizeParams on every call, so each authentication uses combination method
		// 2 and the current _modes.
		this._authParams.setCombinationMethod(2);
		this.customizeParams( this._authParams );
		
		JSONObject config = JSONUtils.getJsonObject(data, this.logger);
		if( config == null ) {
			config = new JSONObject();
		}
		
		String passphrase = PropertyReader.getProperty("eva.biometricauth.enrollment.passphrase",DEFAULT_PASSWORD_PHRASE);
		passphrase = config.optString("passphrase", passphrase);
		logger.debug("BiometricAuthComponent : processAuthenticate() : pass phrase = %s",passphrase);
		this._authParams.setPassphrase(passphrase);
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("IM_HANDLER", this.mIMHandler_);
		params.put("LOGGER", this.logger);
		params.put("AUTH_PARAMS", this._authParams);
		params.put("CONFIGURATION", config);
		try {
			// As with enrollment, a launch failure is only logged and no failure event is raised.
			this.mAppContext_.startActivity(this.getSourceId(), DirectAuthActivity.class, null, params);
		} catch (Exception e) {
			this.logger.error("BiometricAuthComponent : processAuthenticate() :  exception %s",e.toString());
			this.logger.error(e);
		}
		this.logger.error("BiometricAuthComponent : processAuthenticate() :  end");
	}

    /**
     * Turns activity results into IM events raised with null fieldId and data.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.debug("onActivityResult requestCode={} resultCode={}", requestCode, resultCode);

        //////////////////
        // Enroll return
        //////////////////
        if (requestCode == ENROLL_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				// On a successful enroll, the enrollment store from the result is given to
				// _authParams, so later authentications check against the fresh enrollment.
				EnrollSessionResult enrollSessionResult = data.getParcelableExtra(EnrollSessionResult.FIELD_NAME);
				EnrollmentStore enrollStore = enrollSessionResult.getParams().getEnrollmentStore();
				// update authenticate parameters with the enrollment store.
				_authParams.setEnrollmentStore(enrollStore);
				this.raiseIMEvent("enrollSuccess", null, null);
            } else {
				this.raiseIMEvent("enrollFailed", null, null);
            }
        //////////////////
        // Auth return
        //////////////////
        } else if (requestCode == AUTH_REQUEST_CODE && data != null) {
            AuthSessionResult authSessionResult =data.getParcelableExtra(AuthSessionResult.FIELD_NAME);
            String user = authSessionResult.getRecognizer().getAuthenticationResult().getUser();
            // Success needs both RESULT_OK and a recognized user equal to USERID. For example,
            // RESULT_OK with user "user02" raises authenticateFailed, and raiseIMEvent then adds
            // authenticateFailure.
            if (resultCode == Activity.RESULT_OK && user.equals(USERID)) {
				this.raiseIMEvent("authenticateSuccess",null,null);
            } else {
				this.raiseIMEvent("authenticateFailed",null,null);
            }
        }
    }
	
	
	@Override
	public void onApplicationBackground() throws Exception {}

	@Override
	public void onApplicationForeground() throws Exception {}

	public void onApplicationPaused() throws Exception {}

	public void onApplicationResumed() throws Exception {}

	@Override
	public boolean onRestoreState(Hashtable<String, Object> arg0, JSONObject arg1) throws Exception {
		return false;
	}

	@Override
	public JSONObject onSaveState() throws Exception {
		return null;
	}

	@Override
	public void onContainerBackground() throws Exception {}

	@Override
	public void onContainerForeground() throws Exception {}
	
	/**
	 * Returns true at the first permission whose check is not PERMISSION_GRANTED. It returns false
	 * below API 23, where runtime checks do not apply, and false when the context is null or the
	 * array is empty.
	 */
	public boolean shouldAskPermission(String[] permissions){
		if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M){
			Context context = Application.getContext();
			if( context != null && permissions != null && permissions.length > 0) {
				for(int i = 0; i < permissions.length; i++){
					int permissionResult = context.checkSelfPermission(permissions[i]);
					if(permissionResult != PackageManager.PERMISSION_GRANTED){
						return true;
					}
				}
			}
		}
		return false;
	}
}
