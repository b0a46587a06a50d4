/*
 * Routes barcode-scanning requests that arrive as IM events to a pluggable scanner provider, and
 * reports the results back as IM events under the source id "x-barcode". handleEvent only queues
 * each event; doProcessEvent later dispatches it by type name, and init must have run first
 * because it sets the logger and application context used there. Provider classes are loaded by
 * name from configuration, checked against IBarcodeScannerProvider and kept in a name-to-class
 * map, with a "default" alias that falls back to ZXing. A provider becomes active only when it
 * calls onInitSuccess on the delegate registered in initializeProvider. That same delegate turns
 * scan data, errors and UI events into outgoing IM events.
 */
package com.cydara.mmi.barcode.platform;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cydara.cueme.barcode.provider.IBarcodeScannerConsumer;
import com.cydara.cueme.barcode.provider.IBarcodeScannerProvider;
import com.cydara.cueme.barcode.provider.IBarcodeUI;
import com.cydara.cueme.barcode.provider.IBarcodeUIDelegate;
import com.cydara.cueme.barcode.provider.zxing.ZXingScannerProvider;
import com.cydara.cueme.barcode.support.BarcodeActivity;
import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.IRuntimePermissionsResult;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.ApplicationUtil;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.MapUtils;
import com.cydara.mmi.util.StringUtil;

import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeScannerComponent implements IIMComponent,MessageProcessor
{

	public static final String BARCODE_COMPONENT_LOGGER = "com.cydara.mmi.barcode.platform";

	private static final String S_EventBarcode = "barcode";
	private static final String S_EventBarcodeData = "barcodeData";
	private static final String S_EventBarcodeScanFail = "barcodeScanFail";
	private static final String S_EventGetProviderListResponse = "getProviderListResponse";
	private static final String S_EventUIEvent = "UIEvent";
	private static final String S_EventSetProviderSuccess = "setProviderSuccess";
	private static final String S_EventScanAborted = "scanAborted";
	private static final String S_EventScanComplete = "barcodeScanComplete";
	/**
	 * Request code handed to Application.requestPermissions for the camera check made before
	 * scanning with a camera-based provider.
	 */
	private static final int BARCODE_CAMERA_PERMISSION_REQUEST_CODE = 6001;



	/**
	 * Source id stamped on every event raised through raiseIMEvent, and passed to providers and to
	 * the scan activity in their init data.
	 */
	private static final String SOURCE_ID = "x-barcode";
	private static final String PROVIDER = "provider";



	private IM mIMHandler_ = null;
	private IApplicationContext mAppContext_;
	private Logger mLogger_ = null;

	/**
	 * Maps provider name to provider class and is filled by initializeConfiguration. Once init or
	 * restore has run, it also holds a "default" key, so it is not empty from then on.
	 */
	private  HashMap<String, Class<?>> mProviderClasses_ = null;

	/**
	 * Active provider. Only BarcodeScannerConsumer.onInitSuccess assigns it, so building and
	 * initializing an instance does not by itself make that instance active.
	 */
	private IBarcodeScannerProvider  mProviderHandler_ = null;
	/**
	 * Custom UI registered by a provider through setBarcodeUI. UIEvent requests are silently
	 * dropped while it is null.
	 */
	private IBarcodeUI mUIHandler_  =  null;

	private MessageQueue mEventsQueue_;


	public BarcodeScannerComponent()
	{
		// The queue is built with this component as its MessageProcessor, so events queued by
		// handleEvent come back later through processMessage.
		mEventsQueue_ = new MessageQueue(this);
		mEventsQueue_.startRunning();
	}


	@Override
	public String getBase() {
		// No base is tracked, and setBase ignores its argument.
		return null;
	}

	@Override
	public String getSourceId() {
		return SOURCE_ID;
	}

	/**
	 * Constants match incoming event type strings exactly, including case. get maps a null or
	 * unknown name to NONE, because valueOf throws for both. NONE falls through to the default
	 * branch, which only logs.
	 */
	private static enum InEventName 
	{
		setProvider,enable,disable,scan,cancel,getProvidersList,UIEvent,NONE;
		public static InEventName get(String name)
		{
			InEventName en;
			try 
			{
				en =  InEventName.valueOf(name);
			}
			catch (Exception e) 
			{
				en = NONE;
			}
			return en;
		}
	}


	/**
	 * Only enqueues the event, so the caller returns at once and the work runs later in
	 * doProcessEvent.
	 */
	public void handleEvent(IMEvent evt)
	{
		mEventsQueue_.addMessageToQueue(evt);
	}

	/**
	 * Exceptions thrown here are caught and logged by processMessage. Each branch that needs a
	 * provider raises barcodeScanFail when none is active, with an error JSON whose request field
	 * names the event, e.g. {"errorMessage":"There is no…","request":"scan"}.
	 */
	private void doProcessEvent(IMEvent event)  throws Exception
	{
		mLogger_.debug("BarcodeScannerComponent : doProcessEvent : %s" , event);

		InEventName eventName =  InEventName.get(event.getTypeStr());
		switch (eventName) 
		{
		case setProvider:
			mLogger_.error("BarcodeScannerComponent : doProcessEvent()#setProvider : setting provider...");
			try {
				// Event data is the provider config as JSON text, and the target is the provider
				// name.
				String config = (String) event.getData();
				String providerName = event.getTarget();
				// The returned instance is not used here. The success event reports whichever
				// provider is active after the call, which is the new one only if it has already
				// called onInitSuccess.
				setProvider(providerName, config);
				raiseIMEvent(S_EventSetProviderSuccess, mProviderHandler_.getName(), null);
			} 
			catch (Exception e) {
				mLogger_.error(e);
				raiseIMEvent(S_EventBarcodeScanFail, null, constructErrorJson(e.getMessage(), "setProvider"));
			}

			break;


		case scan:

			if(mProviderHandler_ == null)
			{
				JSONObject e =  constructErrorJson("There is no barcode provider configured. Use 'setProvider' event to set provider.", "scan");
				raiseIMEvent(S_EventBarcodeScanFail,null, e);
			}
			else
			{
				// Only camera-based providers need the CAMERA runtime permission. When it is
				// missing, scanning resumes from the permission callback with the same target and
				// data instead of here.
				if(mProviderHandler_.isCameraBased())
				{
					mLogger_.debug("CameraComponent : doProcessEvent()#startPictureCapture :   capturing photo...");
					String[] requiredRuntimePermissions = new String[] {
							android.Manifest.permission.CAMERA
					};
					if (shouldAskPermission(requiredRuntimePermissions)) {
						mLogger_.error("CameraComponent : doProcessEvent()#startPictureCapture : requires camera permissions : "+requiredRuntimePermissions);

						requestRuntimePermissions(
								BARCODE_CAMERA_PERMISSION_REQUEST_CODE,
								requiredRuntimePermissions,
								event.getTarget(),
								(String) event.getData()
								);
					}
					else
					{
						startScanning(event.getTarget() , (String) event.getData());
					}
				}
				else
				{
					startScanning(event.getTarget() , (String) event.getData());
				}
			}
			break;

		case cancel:

			if(mProviderHandler_ == null)
			{
				JSONObject e =  constructErrorJson("There is no barcode provider configured. Use 'setProvider' event to set provider.", "cancel");
				raiseIMEvent(S_EventBarcodeScanFail, null, e);
			}
			else
			{
				try 
				{
					mProviderHandler_.cancelScan();
				} 
				catch (Exception e) 
				{
					mLogger_.error(e);
					JSONObject ei = constructErrorJson(e.toString(), "cancel");
					raiseIMEvent(S_EventBarcodeScanFail, null, ei);
				}
			}
			break;
		case disable:
			if(mProviderHandler_ == null)
			{
				JSONObject e =  constructErrorJson("There is no barcode provider configured. Use 'setProvider' event to set provider.", "disable");
				raiseIMEvent(S_EventBarcodeScanFail, null, e);
			}
			else
			{
				try 
				{
					mProviderHandler_.disable();
				} 
				catch (Exception e) 
				{
					mLogger_.error(e);
					JSONObject ei = constructErrorJson(e.toString(), "disable");
					raiseIMEvent(S_EventBarcodeScanFail, null, ei);
				}
			}
			break;

		case enable:
			if(mProviderHandler_ == null)
			{
				JSONObject e =  constructErrorJson("There is no barcode provider configured. Use 'setProvider' event to set provider.", "enable");
				raiseIMEvent(S_EventBarcodeScanFail, null, e);
			}
			else
			{
				try 
				{
					mProviderHandler_.enable();
				} 
				catch (Exception e) 
				{
					mLogger_.error(e);
					JSONObject ei = constructErrorJson(e.toString(), "enable");
					raiseIMEvent(S_EventBarcodeScanFail, null, ei);
				}
			}

			break;

		case getProvidersList:

			// A null or empty map gives a null payload. Otherwise names() of a JSONObject built
			// from the map yields a JSONArray of the keys, including the "default" alias, in
			// hash-map order.
			if(!MapUtils.isNotEmpty(mProviderClasses_))
			{
				raiseIMEvent(S_EventGetProviderListResponse, null, null); 
			}
			else
			{
				raiseIMEvent(S_EventGetProviderListResponse, null, new JSONObject(mProviderClasses_).names()); 
			}

			break;

		case UIEvent:
			if(mUIHandler_ != null)
			{
				// Target and data pass to the provider's custom UI unchanged.
				mUIHandler_.handleUIEvent(event.getTarget(),event.getData());
			}
			break;

		default:
			mLogger_.error("Unknown Event : %s" , event.getTypeStr());
			break;
		}
	}

	/**
	 * After validating the name against mProviderClasses_, it either reconfigures the active
	 * provider or builds a new one. Example: with "default" active, a request for "DEFAULT"
	 * matches ignoring case and only calls setConfig on the current instance. A request for
	 * "scanB" creates and initializes a new object, whose activation waits for its onInitSuccess.
	 */
	private IBarcodeScannerProvider  setProvider(String provider, String config) throws Exception
	{
		mLogger_.debug("BarcodeScnnerComponent : setProvider() : start");
		// Rejects a blank or null provider name before any lookup.
		if(StringUtil.isBlankOrNull(provider))
		{
			throw new Exception("Invalid provider name : "+provider);
		}
		if(MapUtils.isEmpty(mProviderClasses_))
		{
			throw new Exception("No barcode providers are configured.");
		}
		if(!mProviderClasses_.containsKey(provider))
		{
			throw new Exception("Provider is not available/configured.");
		}
		if(mProviderClasses_.containsKey(provider))
		{
			Class<?> cls = mProviderClasses_.get(provider);
			if(cls == null)
			{
				throw new Exception("Provider clazz is null. " + cls);
			}
		}

		IBarcodeScannerProvider  retVal = null;
		if(mProviderHandler_ != null && StringUtil.equalsIgnoreCase(provider, mProviderHandler_.getName()))
		{
			mLogger_.debug("BarcodeScannerComponent : setProvider() : config data : %s",config);
			retVal = mProviderHandler_;
			retVal.setConfig(JSONUtils.getJsonObject(config,mLogger_));
		}
		else
		{
			Class<?> clazz = mProviderClasses_.get(provider);
			mLogger_.debug("BarcodeScannerComponent : setProvider() : Found provider name=%s  class=%s ",provider,clazz);	

			// newInstance needs an accessible no-argument constructor. Failures propagate to the
			// setProvider branch, which reports barcodeScanFail.
			retVal = (IBarcodeScannerProvider) clazz.newInstance();

			initializeProvider(provider, retVal, config);

			mLogger_.debug("BarcodeScannerComponent : setProvider : end ");
		}
		return retVal;
	}

	/**
	 * Registers a fresh BarcodeScannerConsumer before calling init, so callbacks made during init,
	 * such as onInitSuccess, already reach this component. config may be null, as on the default
	 * and restore paths, and is parsed by JSONUtils.getJsonObject.
	 */
	private  void initializeProvider(String name, IBarcodeScannerProvider provider , String config) throws Exception
	{
		mLogger_.debug("BarcodeScnnerComponent : initializeProvider() : Begin");

		if(provider == null)
		{
			throw new Exception("Provider instance is null.");
		}

		// Hashtable rejects null values, so init must already have set the logger and application
		// context when this runs.
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("logger" ,mLogger_);
		data.put("appContext" ,mAppContext_);
		data.put("sourceId" , getSourceId());

		BarcodeScannerConsumer delegate = new BarcodeScannerConsumer();
		data.put("delegate", delegate);
		provider.registerListener(delegate);

		provider.init(name,data,Application.getContext());
		provider.setConfig(JSONUtils.getJsonObject(config,mLogger_));

		mLogger_.debug("BarcodeScnnerComponent : initializeProvider() : End");
	}


	/**
	 * The provider decides how the scan is shown. A provider with its own view controller, or with
	 * no view at all, scans straight from the event data parsed as JSON. One that has a view but
	 * no controller is shown in BarcodeActivity, which receives the logger, context, source id and
	 * parsed config. target is not used. Callers check for an active provider first, and any
	 * failure becomes barcodeScanFail with request "scan".
	 */
	private  void startScanning(String target, String data) 
	{
		mLogger_.debug("BarcodeScannerComponent :  startScanning() : begin" );	

		try 
		{
			if(mProviderHandler_.hasOwnViewController())
			{
				mProviderHandler_.startScan(JSONUtils.getJsonObject(data,mLogger_));
			}
			else
			{
				if(mProviderHandler_.hasView())
				{
                    HashMap<String, Object> addlParams = new HashMap<String, Object>();

					addlParams.put("logger", mLogger_);
					addlParams.put("appContext", mAppContext_);
					addlParams.put("sourceId", getSourceId());
					addlParams.put("config" , JSONUtils.getJsonObject(data, mLogger_));

					mAppContext_.startActivity(SOURCE_ID,BarcodeActivity.class,null,addlParams);
				}
				else
				{
					mProviderHandler_.startScan(JSONUtils.getJsonObject(data,mLogger_));
				}
			}
		} 
		catch (Exception e) 
		{
			mLogger_.error("BarcodeScannerComponent :  startScanning() : exception %s", e);
			raiseIMEvent(S_EventBarcodeScanFail, null, constructErrorJson(e.getMessage(), "scan"));
		}
		mLogger_.debug("BarcodeScannerComponent :  startScanning() : end" );	
	}

	private void raiseIMEvent(String type,String target,Object data)
	{
		// Needs setIMHandler to have been called. Every outgoing event carries SOURCE_ID as its
		// source.
		mIMHandler_.addEvent(SOURCE_ID, type, target, data);
	}

	//IMComponent Methods START

	public boolean removeEventListener(String event1, String event2)
	{
		// Listener registration is not tracked. This method and the other listener methods return
		// true without storing anything.
		return true;
	}

	public void setBase(String base)
	{

	}

	public void setIMHandler(IM pImHandler)
	{
		mIMHandler_ = pImHandler;
	}

	@Override
	public void unInit() throws Exception 
	{
		// Stops the event queue, then uninitializes the active provider if one exists.
		// mProviderHandler_ keeps its reference afterwards.
		mLogger_.debug("uninit :: BarcodeScannerComponent");		
		mEventsQueue_.stopQueue();
		if(mProviderHandler_ != null)
		{
			mProviderHandler_.uninit();		
		}
	}
	//IMComponent Methods END

	private synchronized void setCuemeReady(boolean pCuemeReady)
	{    
		mLogger_.debug("setCuemeReady() : isCuemeReady flag=%b",pCuemeReady);
	}

	@Override
	public int processMessage(Object message) 
	{
		// Any exception from casting or processing is logged here and not passed on to the queue.
		// The result is always 0.
		try 
		{
			IMEvent ev = (IMEvent)message;
			this.doProcessEvent(ev);
		} 
		catch (Exception e) 
		{
			mLogger_.error(e);
		}
		return 0;
	}

	@Override
	public boolean addEventListener(String event, String sourceID) 
	{
		return true;
	}

	@Override
	public boolean removeEventListeners()
	{
		return true;
	}

	@Override
	public void clearStateInfo() 
	{
	}

	@Override
	public void imReady() 
	{
		// Readiness only produces log output, so no behaviour waits on this call.
		mLogger_.debug("BarcodeScannerComponent : imReady() : arrived");
		setCuemeReady(true);
		mLogger_.debug("BarcodeScannerComponent : imReady() : setCuemeReady() raised.");
	}


	@Override
	public void init(Hashtable<String, Object> config) throws Exception 
	{
		// Full initialization, including the default provider. onRestoreState takes the same path
		// with isRestoring set to true.
		initialize(config, false);
	}


	private  void initialize(Hashtable<String, Object> config , boolean isRestoring) throws Exception
	{
		// config must hold an IApplicationContext under "appContext". The component logger is
		// obtained from it.
		mAppContext_ = (IApplicationContext) config.get("appContext");

		mLogger_ = mAppContext_.getLogger(BARCODE_COMPONENT_LOGGER);

		initializeConfiguration(config , isRestoring);
	}

	private void initializeConfiguration(Hashtable<String, Object> config,boolean isRestoring) 
	{
		// Example: if addlInfo's provider map is {"scanA":"<class name>"} and the top-level
		// configuration.provider is "scanA", the map becomes {scanA, default → same class}. A new
		// instance is then initialized under the name "scanA". Without a matching, loadable entry,
		// the map gains default → ZXingScannerProvider instead, and the ZXing instance is
		// initialized as "default".
		JSONObject customProviders = getCustomProviderConfiguration(config);
		mLogger_.debug("Barcode : All CustomProviders : %s", customProviders);

		mProviderClasses_  = validateCustomProvders(customProviders, IBarcodeScannerProvider.class);

		mLogger_.debug("Barcode : Valid CustomProviders : %s", mProviderClasses_);

		IBarcodeScannerProvider provider = null;
		String providerName = null;

		// "default" is added as an alias for the app default class. If no custom provider
		// validates, ZXing is used under "default".
		if(MapUtils.isNotEmpty(mProviderClasses_))
		{
			String dp = getAppDefaultProvider(config, customProviders);

			// dp is null when no app default matched. HashMap.containsKey(null) is then false, and
			// the ZXing fallback below applies.
			if(mProviderClasses_.containsKey(dp))
			{
				Class<?> clazz = mProviderClasses_.get(dp);
				if(clazz != null)
				{
					try
					{
						provider = (IBarcodeScannerProvider) clazz.newInstance();
						providerName = dp; 
						mProviderClasses_.put("default",clazz);
					}
					catch(Exception ex)
					{
						mLogger_.error(ex);	
					}
				}
			}
		}

		// When the app default could not be built, "default" maps to ZXing instead.
		if(provider ==  null)
		{
			mLogger_.error("BarcodeScannerComponent : initializeConfiguration() : Using default barcode scanner provider");
			provider = new ZXingScannerProvider(); 
			providerName = "default";

			mProviderClasses_.put("default",ZXingScannerProvider.class);
		}
		// When restoring, the instance is built but never initialized, so no delegate is
		// registered and it never becomes active. onRestoreState initializes the saved provider
		// instead.
		if(!isRestoring)
		{
			try
			{
				mLogger_.debug("BarcodeScannerComponent : initializeConfiguration() : Initializing provider : %s." , providerName);
				// Initialization failures are only logged. No provider is active then until a
				// setProvider event succeeds.
				initializeProvider(providerName, provider, null);
			}
			catch(Exception ex)
			{
				mLogger_.error(ex);	
			}
		}
	}


	@Override
	public void onApplicationBackground() throws Exception 
	{
		mLogger_.debug("BarcodeScannerComponent : onApplicationBackground :: start");
		if(mProviderHandler_ != null)
		{
			// The provider decides whether going to the background aborted its scan. Only a true
			// return raises scanAborted.
			boolean raiseAborted = mProviderHandler_.onApplicationBackground();
			if(raiseAborted)
			{
				raiseIMEvent(S_EventScanAborted, null, null);
			}
		}
		mLogger_.debug("BarcodeScannerComponent : onApplicationBackground :: end");
	}

	@Override
	public void onApplicationForeground() throws Exception 
	{
		if(mProviderHandler_ != null)
		{
			// Forwarded only when a provider is active. No event is raised on return to the
			// foreground.
			mProviderHandler_.onApplicationForeground();
		}
	}

	@Override
	public void onContainerBackground() throws Exception 
	{
		mLogger_.debug("BarcodeScannerComponent : onContainerBackground()");
		if(mProviderHandler_ != null)
		{
			// Same rule as for the application background: a true return from the provider raises
			// scanAborted.
			boolean raiseAborted = mProviderHandler_.onContainerBackground();
			if(raiseAborted)
			{
				raiseIMEvent(S_EventScanAborted, null, null);
			}
		}
	}

	@Override
	public void onContainerForeground() throws Exception 
	{
		mLogger_.debug("BarcodeScannerComponent : onContainerForeground()");
		if(mProviderHandler_ != null)
		{
			mProviderHandler_.onContainerForeground();
		}
	}

	@Override
	public JSONObject onSaveState() throws Exception 
	{
		// With no active provider the result is an empty object. onRestoreState then reads a blank
		// provider name and activates nothing.
		JSONObject retVal = new JSONObject();
		if(mProviderHandler_ != null)
		{
			retVal.put("providerConfig" ,mProviderHandler_.onSaveState());
			retVal.put(PROVIDER, mProviderHandler_.getName());
		}
		return retVal;
	}

	/**
	 * Rebuilds the provider map without initializing the default, then initializes the saved
	 * provider by name. With no custom providers, the saved "default" is ZXing. Provider state is
	 * passed on only if a provider became active. Always returns true.
	 */
	@Override
	public boolean onRestoreState(Hashtable<String, Object> config,JSONObject payload) throws Exception 
	{
		//saved provider name,provider config
		this.initialize(config, true);
		// optString gives an empty string when the key is missing, which the blank check below
		// treats as nothing saved.
		String provider = payload.optString(PROVIDER);
		if(!StringUtil.isBlankOrNull(provider))
		{
			IBarcodeScannerProvider tempProviderHandler = null;

			try
			{

				if(MapUtils.isEmpty(mProviderClasses_))
				{
					//scanner provider is reset to default zxing provider.
					tempProviderHandler = new ZXingScannerProvider();
				}
				else
				{
					// A saved name that is absent from the rebuilt map gives a null class.
					// newInstance then fails inside the try and is only logged, and no provider
					// becomes active.
					Class<?> clazz = mProviderClasses_.get(provider);
					tempProviderHandler = (IBarcodeScannerProvider) clazz.newInstance();
				}

				// Initialized with a null config. It becomes active only through onInitSuccess,
				// and only then is its saved state passed on below.
				initializeProvider(provider, tempProviderHandler, null);


			}
			catch(Exception ex)
			{
				mLogger_.error(ex);	
			}
		}
		if(mProviderHandler_ != null)
		{
			JSONObject pconfig = payload.optJSONObject("providerConfig");

			mProviderHandler_.onRestoreState(config, pconfig);
		}
		return true;
	}

	


	/**
	 * Tries Class.forName first, then falls back to ApplicationUtil's class-path lookup. The
	 * fallback may return null, which validateCustomProvders treats as an unavailable provider.
	 */
	private Class<?> getProviderClass(String clazz) 
	{
		mLogger_.debug("BarcodeScannerComponent : getProviderClass() : begin : class=%s", clazz);	
		Class<?> cls = null;
		try 
		{
			cls = Class.forName(clazz);
			if(cls != null)
			{
				mLogger_.debug("BarcodeScannerComponent : getProviderClass() : provider class loaded successfully from same component bundle. clazz="+cls);
				return cls;
			}
		}
		catch(Exception ex)
		{
			mLogger_.error("BarcodeScannerComponent : getProviderClass() : provider class not found in component bundle. Exception %s",ex.toString());
		}

		mLogger_.debug("BarcodeScannerComponent : getProviderClass() :  Trying to load from other bundles.", clazz);	
		cls = ApplicationUtil.getClassFromClassPath("PROVIDER_CLASS", clazz, mLogger_);
		return cls;
	}


	private static final String CONFIGURATION = "configuration";
	private static final String PROVIDER_TAG= "provider";
	/**
	 * Reads config["addlInfo"]["configuration"]["provider"], a JSON object mapping provider names
	 * to class names. A missing addlInfo gives null. A missing configuration makes get throw,
	 * which is caught and also gives null. A provider value that is not an object gives null as
	 * well.
	 */
	private JSONObject getCustomProviderConfiguration(Hashtable<String, Object> config) 
	{
		JSONObject retVal = null;
		try 
		{
			if(config.containsKey("addlInfo"))
			{
				JSONObject addlInfo = (JSONObject) config.get("addlInfo");
				mLogger_.debug("addlInfo: %s",addlInfo);

				JSONObject configuration = (JSONObject) addlInfo.get(CONFIGURATION);
				retVal = configuration.optJSONObject(PROVIDER_TAG);
			}
		}
		catch(Exception ex)
		{
			mLogger_.error(ex);	
		}
		mLogger_.debug("DMUtils : getCustomProviderConfiguration(). %s", retVal);

		return retVal;
	}

	/**
	 * Keeps only entries whose value is a class name that loads and is assignable to parentCls.
	 * Otherwise asSubclass throws ClassCastException. Throwable is caught, so linkage errors and
	 * non-string values also just skip that entry. The result is never null, only possibly empty.
	 */
	private HashMap<String, Class<?>> validateCustomProvders(JSONObject provdiers, Class<?> parentCls) 
	{
		HashMap<String, Class<?>> viewMaps = new HashMap<String, Class<?>>();

		if(JSONUtils.isNotEmpty(provdiers))
		{	      
			for (String key : JSONUtils.getKeys(provdiers)) 
			{
				try 
				{
					String keyvalue = (String) provdiers.get(key);
					Class<?> tempCls = getProviderClass(keyvalue);
					if(tempCls != null)
					{
						tempCls.asSubclass(parentCls);
						viewMaps.put(key,tempCls);
					}
				} 
				catch(Throwable e )
				{
					mLogger_.error(e);
				}
			}
		}

		return viewMaps; 
	}

	/**
	 * The name comes from the top-level config["configuration"], not from addlInfo. It is returned
	 * only if the addlInfo provider map also has it as a key, and otherwise null. When providers
	 * is null, the map is read again from addlInfo.
	 */
	private String getAppDefaultProvider(Hashtable<String, Object> config,JSONObject providers) 
	{
		String retVal= null;
		try 
		{
			if(config.containsKey(CONFIGURATION))
			{
				JSONObject configuration = (JSONObject) config.get(CONFIGURATION);
				String dvName = configuration.optString(PROVIDER_TAG);

				if(StringUtil.isNotBlank(dvName))
				{
					if(providers == null)
					{
						providers = getCustomProviderConfiguration(config);
					}
					if(StringUtil.isNotBlank(dvName))
					{
						if(providers != null && providers.has(dvName)) 
						{
							retVal = dvName;
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			mLogger_.error(ex);	
		}

		mLogger_.debug("BarcodeScannerComponent getAppDefaultProvider  : %s", retVal);
		return retVal;
	}

	/**
	 * Positional extras become request, errorCode, vendorErrorCode and vendorErrorMessage, and
	 * putOpt skips null values. Example: ("boom", "scan") with no active provider gives
	 * {"errorMessage":"boom","request":"scan"}, with no provider key.
	 */
	protected JSONObject constructErrorJson(String pErrorMessage, Object... pExtraInfo)
	{
		JSONObject errorInfo = new JSONObject();
		try
		{
			errorInfo.putOpt(PROVIDER,  mProviderHandler_ != null ? mProviderHandler_.getName() : null);
			errorInfo.putOpt(BarcodeScannerComponentException.KEY_ERROR_MESSAGE, pErrorMessage);
			if (pExtraInfo != null && pExtraInfo.length > 0)
			{
				errorInfo.putOpt("request", pExtraInfo[0]);
				if (pExtraInfo.length > 1)
				{
					errorInfo.putOpt("errorCode", pExtraInfo[1]);
				}
				if (pExtraInfo.length > 2)
				{
					errorInfo.putOpt("vendorErrorCode", pExtraInfo[2]);
				}
				if (pExtraInfo.length > 3)
				{
					errorInfo.putOpt("vendorErrorMessage", pExtraInfo[3]);
				}
			}
		}
		catch(Exception pE)
		{
		}
		return errorInfo;
	}

	/**
	 * Error descriptor holding a numeric code, a short message key and a description. It is used
	 * here through its JSON forms.
	 */
	static class BarcodeScannerComponentException extends Exception
	{

		public BarcodeScannerComponentException(int code, String msg, String description, Throwable cause) 
		{
			// The description doubles as the exception message, so getMessage returns it.
			super(description, cause);
			this.errorCode = code;
			this.errorMessage = msg;
			this.errorDescription = description;
		}

		public JSONObject toJson()
		{
			JSONObject fb = new JSONObject();
			try {
				fb.putOpt(KEY_ERROR_CODE, errorCode);
				fb.putOpt(KEY_ERROR_MESSAGE, errorMessage);
				fb.putOpt(KEY_ERROR_DESCRIPTION, errorDescription);

			} catch (Exception e) {

			}
			return fb;
		}
		/**
		 * A non-null description overrides the stored one in the JSON only. The exception's own
		 * fields are final and stay unchanged.
		 */
		public JSONObject toJson(String description)
		{
			JSONObject fb = new JSONObject();
			try {
				fb.putOpt(KEY_ERROR_CODE, errorCode);
				fb.putOpt(KEY_ERROR_MESSAGE, errorMessage);
				fb.putOpt(KEY_ERROR_DESCRIPTION, description == null ? errorDescription : description);

			} catch (Exception e) {

			}
			return fb;
		}
		/**
		 * Adds a request object with eventName when requestEvent is non-null. eventData is stored
		 * as a string or JSONObject as given, and any other type is stored as its string form.
		 */
		public JSONObject toJson(String description, String requestEvent , Object requestData)
		{
			JSONObject fb = toJson(description);
			try {
				if(requestEvent != null)
				{
					JSONObject request = new JSONObject();
					request.putOpt("eventName",requestEvent);
					if(requestData != null)
					{
						if(requestData instanceof String)
						{
							request.putOpt("eventData",(String) requestData);
						}
						
						else if(requestData instanceof JSONObject)
						{
							request.putOpt("eventData"	, (JSONObject) requestData);
						}
						else
						{
							request.putOpt("eventData", ""+requestData);
						}
					}
					fb.putOpt("request" , request);
				}

			} catch (Exception e) {

			}
			return fb;
		}

		public String toJsonString()
		{
			return this.toJson().toString();
		}

		@Override
		public String toString()
		{
			// The text starts with the "CameraComponentException: " prefix, followed by the JSON
			// from toJson().
			return "CameraComponentException: " + this.toJsonString();
		}


		private static BarcodeScannerComponentException componentEx(int code, String msg, String description)
		{
			return new BarcodeScannerComponentException(code, msg, description, null);
		}

		/**
		 * Shared instances. toJson builds a new object on each call, so callers can add fields to
		 * its result without changing these constants.
		 */
		static final class General
		{
			public static final BarcodeScannerComponentException INVALID_EVENT_TARGET = BarcodeScannerComponentException
					.componentEx(1000, "invalid_event_target", "Invalid event target");

			public static final BarcodeScannerComponentException INVALID_EVENT_DATA = BarcodeScannerComponentException
					.componentEx(1001, "invalid_event_data", "Invalid event data.");

			public static final BarcodeScannerComponentException SDK_ERROR = BarcodeScannerComponentException
					.componentEx(1002, "sdk_error", "SDK error.");

			public static final BarcodeScannerComponentException CAMERA_ERROR = BarcodeScannerComponentException
					.componentEx(1003, "camera_error", "camera error");

			public static final BarcodeScannerComponentException PERMISSIONS_ERROR = BarcodeScannerComponentException
					.componentEx(8888, "permission_error", "User denied requested permissions.");

			public static final BarcodeScannerComponentException UNKNOWN_ERROR = BarcodeScannerComponentException
					.componentEx(9999, "unknown_error", "unknown error.");
		}

		private static final long serialVersionUID = 1L;

		static final String KEY_ERROR_CODE = "errorCode";

		static final String KEY_ERROR_MESSAGE = "errorMessage";

		static final String KEY_ERROR_DESCRIPTION = "errorDescription";

		public final int errorCode;
		public final String errorMessage;
		public final String errorDescription;
	}

	/**
	 * Runtime permissions apply only from API 23 (M). Below that, or with no context or no
	 * permissions given, the result is false. Otherwise it is true as soon as one permission is
	 * not granted.
	 */
	@SuppressLint("NewApi")
	public boolean shouldAskPermission(String[] pPermissions) {
		boolean retVal = false;					

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Context ctx = Application.getContext();
			if ((ctx != null) && pPermissions != null && pPermissions.length > 0) {
				for (int iCnt = 0; iCnt < pPermissions.length; iCnt++) {
					int permissionResult = ctx.checkSelfPermission(pPermissions[iCnt]);
					if (permissionResult != PackageManager.PERMISSION_GRANTED) {
						retVal = true;
						break;
					}
				}
			}
		}
		return retVal;
	}


	/**
	 * The callback decides the outcome. If all permissions are granted, scanning resumes;
	 * otherwise barcodeScanFail goes to target with PERMISSIONS_ERROR (code 8888) and
	 * per-permission details. A null or empty result array raises nothing. If the request itself
	 * throws, the fail event carries the exception text as its description.
	 */
	private void requestRuntimePermissions(int pRequestCode,String[] pPermissions,String target,String data) 
	{
		try 
		{
			HashMap<String,Object> cData = new HashMap<>();
			Application.requestPermissions(pRequestCode, pPermissions, cData,
					new IRuntimePermissionsResult() 
			{
				@Override
				public void onRequestPermissionsResult(int requestCode,
						String[] permissions, int[] grantResult,HashMap<String,Object> contextData) 
				{
					if (permissions != null && permissions.length > 0 && grantResult != null
							&& grantResult.length > 0)
					{
						// Cumulative flag, so the value logged for each permission is the result
						// so far, not that permission's own result.
						boolean isAllGranted = true;
						for (int iCnt = 0; iCnt < permissions.length; iCnt++)
						{
							String name = permissions[iCnt];
							int currentResult = grantResult[iCnt];

							if (currentResult != PackageManager.PERMISSION_GRANTED)
							{
								isAllGranted = false;
							}
							mLogger_.debug(
									"BarcodeScannerComponent : requestRuntimePermissions#onRequestPermissionsResult : permission [%s] : %b",
									name,isAllGranted);

						}

						final String requestData = (String) contextData.get("data"); 
						if (isAllGranted)
						{
							// resume codeScanning.
							new Thread(new Runnable() 
							{
								@Override
								public void run() 
								{
									mLogger_.debug(
											"BarcodeScannerComponent : activate()#onRequestPermissionsResult() : User granted requested permissions.");

									try 
									{
										Thread.sleep(1000);
									} 
									catch (Exception ex) 
									{
									}
									mLogger_.debug(
											"BarcodeScannerComponent : activate()#onRequestPermissionsResult() : resuming picture capture...");

									startScanning(target,data);
								}
							}).start();

						} 
						else 
						{
							mLogger_.error(
									"BarcodeScannerComponent : activate()#onRequestPermissionsResult() : User denied permission.");

							JSONObject error = BarcodeScannerComponentException.General.PERMISSIONS_ERROR.toJson();
							JSONArray perm = new JSONArray();
							if (permissions != null && permissions.length > 0
									&& grantResult != null && grantResult.length > 0) 
							{
								for (int iCnt = 0; iCnt < grantResult.length; iCnt++) 
								{
									try 
									{
										JSONObject jsonObject = new JSONObject();
										String name = permissions[iCnt];
										int currentResult = grantResult[iCnt];
										boolean isPermissionGranted = (currentResult == PackageManager.PERMISSION_GRANTED);

										jsonObject.putOpt("permission", name);
										jsonObject.putOpt("isPermissionGranted",isPermissionGranted);

										if (!isPermissionGranted) 
										{
											try 
											{
												// For a denied permission, a false rationale flag is
												// reported as the user having chosen "do not ask
												// again", the inverse of that flag.
												boolean shouldShowRequestPermissionRationale = Application.getContext().shouldShowRequestPermissionRationale(name);
												jsonObject.putOpt("shouldShowRequestPermissionRationale",shouldShowRequestPermissionRationale);
												jsonObject.putOpt("isDoNotAskAgainCheckedByUser",!shouldShowRequestPermissionRationale);
											} 
											catch (Exception ex) 
											{
											}
										}
										perm.put(jsonObject);
									} 
									catch (Exception e) 
									{
									}

								}
							}
							try 
							{
								error.putOpt("requiredPermissions", perm);
							}
							catch (JSONException e) 
							{
							}
							// The fail event goes to the scan event's target, unlike the other
							// failures in this class, which use a null target.
							raiseIMEvent(S_EventBarcodeScanFail, target, error);
						}
					}
				}
			},
			mLogger_);
		} catch (Exception ex) {
			mLogger_.error("CameraComponent : requestRuntimePermissions() : requesting permission failed : exception : %s",ex           
					);
			mLogger_.error(ex);
			raiseIMEvent(S_EventBarcodeScanFail, target, BarcodeScannerComponentException.General.PERMISSIONS_ERROR.toJson(ex.toString()));

		}

	}

	//BarcodeDelegate consumer

	private  class BarcodeScannerConsumer implements IBarcodeUIDelegate, IBarcodeScannerConsumer
	{

		/**
		 * Re-reporting the current instance keeps it. A different instance first uninitializes the
		 * previous provider, with any failure only logged, and then replaces it.
		 */
		@Override
		public void onInitSuccess(IBarcodeScannerProvider provider)
		{
			//check if the new object is different from the current object. if so close the current provider and assign the
			//new one.
			if(mProviderHandler_ !=null &&  mProviderHandler_ != provider)
			{
				String pname = mProviderHandler_.getName();

				try
				{
					mLogger_.debug("BarcodeScannerConsumer : onBarcodeProviderInitSuccess() :  closing previous provider : %s ... ",pname);
					mProviderHandler_.uninit();
				}
				catch(Exception ex)
				{
					mLogger_.error(ex);
				}
			}

			mProviderHandler_ = provider;
		}

		/**
		 * Each scan raises two events. barcodeData carries the full JSON. barcode carries its
		 * "data" field (the code read), or the whole JSON text when that field is absent. Null
		 * data sends null for both.
		 */
		@Override
		public void onBarcodeData(String provider, JSONObject data)
		{
			raiseIMEvent(S_EventBarcodeData, null, data);
			String barcodeMsg = (data != null?data.optString("data", data.toString()):null);
			raiseIMEvent(S_EventBarcode, null, barcodeMsg);
		}

		@Override
		public void onBarcodeError(String provider, JSONObject error)
		{
			// The provider's error JSON is forwarded unchanged as the barcodeScanFail payload.
			raiseIMEvent(S_EventBarcodeScanFail, null, error);
		}

		@Override
		public void onCustomUIEvent(String provider, String name,String data)
		{
			//raising event for any custom UI events from the provider
			raiseUIEvent(name,data);
		}

		@Override
		public void setBarcodeUI(IBarcodeUI customUI)
		{
			// Replaces any UI set by an earlier provider. A null argument disables UIEvent
			// forwarding.
			mUIHandler_ = customUI;
		}

		@Override
		public void raiseUIEvent(String event, String data)
		{
			// All provider UI events share the UIEvent type, and listeners tell them apart by the
			// target.
			raiseIMEvent(S_EventUIEvent, event, data);
		}

		@Override
		public void raiseBarcodeScanComplete(String event, String data) 
		{
			// event becomes the target of barcodeScanComplete, and data is sent as given.
			raiseIMEvent(S_EventScanComplete, event, data);
		}
	}
}
