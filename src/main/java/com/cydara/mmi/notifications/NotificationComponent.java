/*
 * Bridges the IM to Android notification features: channel create, read, list and delete on
 * Android O and later, toasts, the notification-permission check, clearing shown notifications,
 * and the DM service's notification store. Replies go out through sendEvent, each with a fixed
 * success or failure event name. A remote notification that arrives before imReady is held in one
 * field and sent once the IM is ready. That field also survives onSaveState and onRestoreState.
 * TSR start and stop messages switch the app log level between DEBUG and ERROR and announce the
 * change.
 */
package com.cydara.mmi.notifications;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.widget.Toast;

import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.launcher.ApplicationContext;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.DMService;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notification bridge for the IM: inbound IMEvents are queued and handled one at a time in
 * processMessage, and results go back as events under the "x-notification" source. setIMHandler
 * must run before init or onRestoreState, which read the IM's app context and the DM service.
 */
public class NotificationComponent implements IIMComponent , MessageProcessor{

	private static final String LOGGER_NAME = "com.cydara.mmi.notifications";

	/**
	 * Source id stamped on every outbound event by sendEvent and returned by getSourceId.
	 */
	private static final String NOTIFICATION_SOURCE_ID = "x-notification";

	private static final String REMOTE_NOTIFICATION_EVENT = "remoteNotification";
	
	private static final String GET_NOTIFICATIONS_RESPONSE = "getNotificationsResponse";
	private static final String GET_NOTIFICATION_BY_ID_RESPONSE = "getNotificationByIdResponse";
	
	private static final String TSR_STARTED = "tsrStarted";
	private static final String TSR_COMPLETED = "tsrCompleted";

	private static final String CREATE_CHANNEL_SUCCESS = "createNotificationChannelSuccess";
	private static final String CREATE_CHANNEL_FAIL = "createNotificationChannelFail";

	private static final String DELETE_CHANNEL_SUCCESS = "deleteNotificationChannelSuccess";
	private static final String DELETE_CHANNEL_FAIL = "deleteNotificationChannelFail";

	private static final String GET_CHANNEL_SUCCESS = "getNotificationChannelSuccess";
	private static final String GET_CHANNEL_FAIL = "getNotificationChannelFail";

	private static final String GET_ALL_CHANNELS_SUCCESS = "getAllNotificationChannelsSuccess";
	private static final String GET_ALL_CHANNELS_FAIL = "getAllNotificationChannelsFail";

	private static final String SHOW_TOAST_SUCCESS = "showToastSuccess";
	private static final String SHOW_TOAST_FAIL = "showToastFail";

	private static final String GET_SETTINGS_SUCCESS = "getNotificationSettingsSuccess";

	/**
	 * Supplied by initServices from the "serviceProxy" property; null until init or onRestoreState
	 * has run.
	 */
	private DMService dmService;

	/**
	 * Holds at most one notification; a second one received before ready replaces the first.
	 */
	private String pendingNotification = null;
	/**
	 * Set by imReady through markReady and reset by clearStateInfo; onNotificationReceived reads
	 * it to choose between sending and holding.
	 */
	private boolean ready = false;
	Logger logger = null;
	/**
	 * App context string read from the IM in initServices and passed to every DM service call.
	 */
	private String appContext = null;
	private IM imHandler;
	private ApplicationContext applicationContext;
	
	private MessageQueue messageQueue;
	
	/**
	 * Inbound event types; the event's type string must match a constant exactly, case included,
	 * for doProcessEvent to act on it.
	 */
	enum InEventName {
		getNotifications, 
		getNotificationById, 
		updateNotificationStatus,
		removeFromNotificationCenter,
		removeAllFromNotificationCenter,
		createNotificationChannel,
		getAllNotificationChannel,
		getNotificaitonChannel,
		deleteNotificationChannel,
		showToast,
		getNotificationSettings,
		NONE;

		/**
		 * valueOf throws for unknown or null names, and that is caught here, so any unmatched type
		 * such as "GetNotifications" maps to NONE and reaches the default branch.
		 */
		public static InEventName get(String method) {
			InEventName e = NONE;
			try {
				e = InEventName.valueOf(method);
			} catch (Exception ex) {
			}
			return e;
		}

	}
	
	


	/**
	 * Starts the queue at once, so events handed to handleEvent before init are already queued;
	 * processing them needs dmService and imHandler to be set.
	 */
	public NotificationComponent(ApplicationContext ctx) {
		super();
		this.applicationContext = ctx;
		this.logger = ctx.getLogger(LOGGER_NAME);
		messageQueue = new MessageQueue(this);
		
		messageQueue.startRunning();
	}

	/**
	 * Synchronized so that flushing the held notification and clearing the field happen as one
	 * step. After imReady, onNotificationReceived sees ready as true and sends immediately.
	 */
	private synchronized void markReady(boolean ready) {
		this.ready = ready;
		if (this.pendingNotification != null) {
			onNotificationReceived(this.pendingNotification);
			this.pendingNotification = null;
		}
	}
	
	/**
	 * Returns null below Android O or when the system call fails; callers treat null as the
	 * failure case.
	 */
	private List getAllNotificationChannels(Context appContext) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				logger.debug("NotificationComponent : getNotificationChannel() : reading all channels...");
				NotificationManager notificationManager = appContext.getSystemService(NotificationManager.class);
				List<NotificationChannel> channels = notificationManager.getNotificationChannels();
				
				logger.debug("NotificationComponent : getNotificationChannel() : reading all channels...done: " + (channels!=null?channels.size():0));
				
				return channels;
			} catch (Exception e) {
				logger.error("NotificationComponent : getNotificationChannel() : getting all notification channels exception : " + e.toString());
			} catch (Error e) {
				logger.error("NotificationComponent : getNotificationChannel() :  getting all notification channels errors : " + e.toString());
			} 
		}

		return null;
	}

	/**
	 * Returns null for a null channel, so a missing channel becomes the failure branch in
	 * doProcessEvent. Importance and visibility map back to the same words
	 * createNotificationChannel accepts. Values other than high or low read as "default", and
	 * values other than private or secret read as "public".
	 */
	private JSONObject toChannelJson(NotificationChannel channel) {
		try {
			if (null != channel) {
				JSONObject channelJsonObj = new JSONObject();
				channelJsonObj.putOpt("id", channel.getId());
				channelJsonObj.putOpt("name", channel.getName());
				channelJsonObj.putOpt("description", channel.getDescription());
				channelJsonObj.putOpt("group", channel.getGroup());

				if (channel.getImportance() == NotificationManager.IMPORTANCE_HIGH) {
					channelJsonObj.putOpt("importance", "high");
				} else if (channel.getImportance() == NotificationManager.IMPORTANCE_LOW) {
					channelJsonObj.putOpt("importance", "low");
				} else {
					channelJsonObj.putOpt("importance", "default");
				}

				int visibility = channel.getLockscreenVisibility();
				if (visibility == Notification.VISIBILITY_PRIVATE) {
					channelJsonObj.putOpt("visibility", "private");
				} else if (visibility == Notification.VISIBILITY_SECRET) {
					channelJsonObj.putOpt("visibility", "secret");
				} else {
					channelJsonObj.putOpt("visibility", "public");
				}

				// lightColor is written only when lights are enabled, matching
				// createNotificationChannel, which turns lights on only when a color is given.
				if (channel.shouldShowLights()) {
					try {
						// ARGB hex in the Color.parseColor form that createNotificationChannel
						// reads, for example "#ffff0000" for opaque red.
						String lightColor = "#" + Integer.toHexString(channel.getLightColor());
						channelJsonObj.putOpt("lightColor", lightColor);
					} catch (Exception e) {
						
					}
				}

				if (channel.shouldVibrate()) {
					channelJsonObj.putOpt("vibrate", true);
				} else {
					channelJsonObj.putOpt("vibrate", false);
				}

				if (channel.canShowBadge()) {
					channelJsonObj.putOpt("showBadge", true);
				} else {
					channelJsonObj.putOpt("showBadge", false);
				}

				return channelJsonObj;
			}
		} catch (Exception e) {
			logger.error("NotificationComponent : getNotificationChannel() : constructing notification channel info exception " + e.toString());
		}

		return null;
	}

	/**
	 * Deletes only when the channel exists. Returns true on every path, including below Android O
	 * or after a logged failure, so the caller's result depends only on whether the options
	 * parsed.
	 */
	private boolean deleteNotificationChannel(Context appContext, String channelId) {
		logger.debug("NotificationComponent : getNotificationChannel() : begin");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				NotificationManager notificationManager = appContext.getSystemService(NotificationManager.class);
				if (notificationManager.getNotificationChannel(channelId) != null) {
					notificationManager.deleteNotificationChannel(channelId);
					logger.debug("NotificationComponent : getNotificationChannel() : deleted channel '%s' successfully.", channelId);
				}
			} catch (Exception e) {
				logger.error("NotificationComponent : getNotificationChannel() : channedlId=" + channelId + " exception : " + e.toString());
			} catch (Error e) {
				logger.error("NotificationComponent : getNotificationChannel() : channedlId=" + channelId + " error : " + e.toString());
			}
		}
		logger.debug("NotificationComponent : getNotificationChannel() : end");
		return true;
	}

	/**
	 * Returns true only when the system accepted the channel. Below Android O, or after any
	 * exception, it returns false. Recreating an existing id goes to
	 * NotificationManager.createNotificationChannel, which updates that channel.
	 */
	private boolean createNotificationChannel(Context appContext, String channelId, JSONObject options) {
		logger.debug("NotificationComponent : createNotificationChannel() : begin : channelId=" + channelId + "options=" + options);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				String name = options.optString("name", channelId);
				String description = options.optString("description");
				String group = options.optString("group", null);
				String importanceStr = options.optString("importance", "default");
				String visibility = options.optString("visibility", null);
				String lightColor = options.optString("lightColor", null);
				String showBadge = options.optString("showBadge", null);
				String vibrate = options.optString("vibrate", null);

				// Importance matching ignores case: "HIGH" gives IMPORTANCE_HIGH, "low" gives
				// IMPORTANCE_LOW, and any other word, such as "urgent", stays at
				// IMPORTANCE_DEFAULT.
				int importance = NotificationManager.IMPORTANCE_DEFAULT;
				if (importanceStr.equalsIgnoreCase("high")) {
					importance = NotificationManager.IMPORTANCE_HIGH;
				} else if (importanceStr.equalsIgnoreCase("low")) {
					importance = NotificationManager.IMPORTANCE_LOW;
				}

				NotificationChannel channel = new NotificationChannel(channelId, name, importance);
				channel.setDescription(description);
				if (group != null && group.trim().length() > 0) {
					channel.setGroup(group);
				}

				// Unrecognised visibility words fall through to PUBLIC, but a missing key leaves
				// the system default untouched.
				if (visibility != null) {
					if (visibility.trim().equalsIgnoreCase("private")) {
						channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
					} else if (visibility.trim().equalsIgnoreCase("secret")) {
						channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
					} else {
						channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
					}
				}

				// Case-sensitive: "true" or "false" sets the badge, while "TRUE" or any other text
				// leaves the default. optString turns a JSON boolean into "true" or "false".
				if (showBadge != null) {
					if (showBadge.trim().equals("true")) {
						channel.setShowBadge(true);
					} else if (showBadge.trim().equals("false")) {
						channel.setShowBadge(false);
					}
				}

				// A color Color.parseColor rejects, such as "red-ish", throws and is swallowed
				// here, so lights stay off and the channel is still created.
				if (lightColor != null) {
					try {
						int color = Color.parseColor(lightColor);
						channel.enableLights(true);
						channel.setLightColor(color);
					} catch (Exception e) {
						
					}
				}

				// Only "true" enables vibration; anything else leaves the system default rather
				// than disabling it.
				if (vibrate != null && vibrate.trim().equals("true")) {
					channel.enableVibration(true);
				}

				appContext.getSystemService(NotificationManager.class).createNotificationChannel(channel);
				return true;
			} catch (Exception e) {
				logger.error("NotificationComponent : createNotificationChannel() : channedlId=" + channelId + " exception : " + e.toString());
			} catch (Error e) {
				logger.error("NotificationComponent : createNotificationChannel() : channedlId=" + channelId + " error : " + e.toString());
			}
		}
		logger.debug("NotificationComponent : createNotificationChannel() : end");
		return false;
	}

	/**
	 * Returns null below Android O, on a logged failure, or when no channel has that id.
	 */
	private NotificationChannel getNotificationChannel(Context appContext, String channelId) {
		logger.debug("NotificationComponent : getNotificationChannel() : begin");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				return appContext.getSystemService(NotificationManager.class).getNotificationChannel(channelId);
			} catch (Exception e) {
				logger.error("NotificationComponent : getNotificationChannel() : channedlId=" + channelId + " exception : " + e.toString());
			} catch (Error e) {
				logger.error("NotificationComponent : getNotificationChannel() : channedlId=" + channelId + " error : " + e.toString());
			}
		}
		logger.debug("NotificationComponent : getNotificationChannel() : end");
		return null;
	}

	/**
	 * Stops the running queue and puts in a fresh one, so a later init or onRestoreState can start
	 * it again through initServices.
	 */
	private void cleanup() {
		logger.debug("cleanup :: NotificationComponent");

		try {
			messageQueue.stopQueue();
			messageQueue = new MessageQueue(this);
		} catch (Exception ex) {
			logger.error("Exception in NotificationComponent cleanup call.", ex);
		}


	}


	@Override
	public boolean addEventListener(String nodeId, String eventType) {
		return true;
	}


	/**
	 * The result defaults to true, so it stays true below KitKat and whenever the reflective
	 * lookup below fails.
	 */
	public boolean areNotificationsEnabled() {
		final String CHECK_OP_NO_THROW = "checkOpNoThrow";
		final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

		Activity context = Application.getContext();
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		boolean checkEnabled = true;
		// From Android N the manager answers directly. On KitKat through M the check goes through
		// AppOpsManager.checkOpNoThrow, found by reflection.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			checkEnabled = mNotificationManager.areNotificationsEnabled();
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			ApplicationInfo appInfo = context.getApplicationInfo();
			String pkg = context.getApplicationContext().getPackageName();
			int uid = appInfo.uid;

			@SuppressWarnings("rawtypes")
			Class appOpsClass = null;
		
			try {
				appOpsClass = Class.forName(AppOpsManager.class.getName());
				Method checkOpNoThrowMethod;
				try {
					checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
					// OP_POST_NOTIFICATION is a static field, so the object passed to Field.get is
					// ignored.
					Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);
					int value = (int) opPostNotificationValue.get(Integer.class);
					// Enabled only when the app-op mode for this uid and package is MODE_ALLOWED.
					// Any other mode, such as MODE_IGNORED, yields false.
					checkEnabled = ((int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
				} catch (Exception e) {
			
				} 


			} catch (ClassNotFoundException e) {
				
			}
		}
		
		return checkEnabled;
	}


	@Override
	public void clearStateInfo() {
		this.ready = false;
		
	}


	@Override
	public String getBase() {

		return null;
	}


	@Override
	public String getSourceId() {
		return NOTIFICATION_SOURCE_ID;
	}


	/**
	 * Processing is asynchronous: the event is only queued here, and processMessage handles it
	 * later on the queue's thread.
	 */
	@Override
	public void handleEvent(IMEvent event) {
		messageQueue.addMessageToQueue(event);
		
	}


	@Override
	public void imReady() {
		markReady(true);
		
	}


	/**
	 * setIMHandler must already have been called, because initServices reads the IM's app context.
	 */
	@Override
	public void init(Hashtable props) {
		initServices(props);
		
	}


	@Override
	public void onApplicationBackground() {
		logger.debug("NotificationComponent : onApplicationBackground() :  inside");
	}


	@Override
	public void onApplicationForeground() {
		logger.debug("NotificationComponent : onApplicationForeground() :  inside");
		
	}


	@Override
	public void onContainerBackground() {
		logger.debug("NotificationComponent : onContainerBackground() : inside");
		
	}


	@Override
	public void onContainerForeground() {
		logger.debug("NotificationComponent : onContainerForeground(): inside");
		
	}

	public void onNotificationReceived(String message) {
		// Forward as an event once the IM is ready, otherwise keep it pending
		logger.debug("Notification component: onNotificationReceived() start");
		if (this.ready) {
			sendEvent(REMOTE_NOTIFICATION_EVENT, null, message);
		} else {
			this.pendingNotification = message;
		}
		logger.debug("Notification component: onNotificationReceived() end");
	}


	/**
	 * Restores only the held notification. It is sent after the next imReady, because ready is not
	 * restored here.
	 */
	@Override
	public boolean onRestoreState(Hashtable props, JSONObject state) throws JSONException {
		initServices(props);
		logger.debug("Notification component: onRestoreState() start: %s", state);
		if ((null != state) && (state.has("PendingNotifications"))) {
			this.pendingNotification = state.getString("PendingNotifications");
		}
		logger.debug("Notification component: onRestoreState() end");
		return true;
	}


	@Override
	public JSONObject onSaveState() {
		logger.debug("NotificationComponent: onSaveState() start");
		JSONObject obj = new JSONObject();
		try {
			obj.put("PendingNotifications", this.pendingNotification);
		} catch (JSONException e) {
			
		}
		cleanup();
		logger.debug("NotificationComponent: onSaveState()  end: %s",obj);
		return obj;
	}	
	
		/**
		 * Matching ignores case. On start, DEBUG logging is enabled before tsrStarted is sent. On
		 * stop, tsrCompleted is sent while DEBUG is still in force, then the level drops to ERROR.
		 * Any other data does nothing.
		 */
		public void onTsrNotificationReceived(JSONObject notification) {	
			logger.debug("Notification component: onTsrNotificationReceived() start");
			try	{
				if (notification.optString("data").equalsIgnoreCase("tssession=start")) {
					applicationContext.setLogLevel(null,Logger.DEBUG);
					sendEvent(TSR_STARTED, null, null);
				} else if (notification.optString("data").equalsIgnoreCase("tssession=stop")) {
					sendEvent(TSR_COMPLETED, null, null);
					applicationContext.setLogLevel(null,Logger.ERROR);
				}
			} catch (Exception ex) {
				logger.error("NotificationComponent Handle Event : ", ex);
			}
			logger.debug("Notification component: onTsrNotificationReceived() end");
		}

		
		/**
		 * Runs on the queue thread. Data is cast to String for most types, so a non-string payload
		 * throws ClassCastException, which is logged by the catch below, and no reply event is
		 * sent. NoSuchMethodError is caught separately because it is an Error and not an
		 * Exception.
		 */
		private void doProcessEvent(final IMEvent evt) {
			
			logger.debug("NotificationComponent doProcessEvent : %s", evt);
			
			if (evt != null) {
				String evtType = evt.getTypeStr();
				String id = evt.getTarget();
				final Object data = evt.getData();
				try{
					final InEventName eventName = InEventName.get(evtType);
					switch (eventName) {
						
						case getNotifications:
						{
							logger.debug("getNotifications event raised");
							// A null result from the DM service is sent as null data rather than
							// an empty array.
							JSONArray eventData = this.dmService.getNotifications(appContext,(String)data);
							sendEvent(GET_NOTIFICATIONS_RESPONSE,null,(eventData!=null)?eventData.toString():null);
							break;
						}
						case getNotificationById:
						{
							logger.debug("getNotificationById event raised");
							JSONArray eventData = this.dmService.getNotificationsById(appContext,(String)data);
							sendEvent(GET_NOTIFICATION_BY_ID_RESPONSE,null,(eventData!=null)?eventData.toString():null);
							break;
						}
						case updateNotificationStatus:
						{
							logger.debug("updateNotificationStatus event raised");
							
							// No reply event is sent for a status update.
							this.dmService.updateNotificationStatus(appContext,(String)data);
							break;
							
						}							
						case getNotificationSettings: {
							logger.debug("getNotificationSettings event raised");
							
							JSONObject settings=new JSONObject();
							boolean isAuthorized = areNotificationsEnabled();							
							JSONUtils.addValue(settings,"authorized", isAuthorized,logger); 
							
							sendEvent(GET_SETTINGS_SUCCESS, null, settings.toString());
							break;
							
						} case showToast: {
							// Toast calls must run on the UI thread, so the work is posted and
							// this case returns at once. The success or failure event is sent
							// later from the UI thread, carrying the inbound target id.
							Application.runOnUiThread(new Runnable() {
								public void run() {
									try {
										logger.debug("NotificationComponent : doProcessEvent()#showToast : showing toast...");
										showToast(data);
										sendEvent(SHOW_TOAST_SUCCESS, id, "success");
										logger.debug("NotificationComponent : doProcessEvent()#showToast : showing toast...done");

									} catch (Exception ex) {
										logger.error("NotificationComponent : doProcessEvent()#showToast : showing toast...exception %s", ex);
										sendEvent(SHOW_TOAST_FAIL, id, ex.getMessage());
										
									}
									
								}
							});
							
							break;
							
						} case createNotificationChannel: {
							// The data is a JSON object: the channel's "id" and its options.
							JSONObject options = JSONUtils.getJsonObject((String) data, logger);
							// A payload without "id" fails before any system call is made. The
							// reply carries the channel id, which is null when absent.
							String channelId = (options != null) ? options.optString("id", null) : null;
							boolean created = channelId != null && createNotificationChannel(Application.getContext(), channelId, options);
							sendEvent(created ? CREATE_CHANNEL_SUCCESS : CREATE_CHANNEL_FAIL, id, channelId);
							break;

						} case getNotificaitonChannel: {
							JSONObject options = JSONUtils.getJsonObject((String) data, logger);
							JSONObject channel = (options != null) ? toChannelJson(getNotificationChannel(Application.getContext(), options.optString("id"))) : null;
							// On failure the original request data is echoed back in place of
							// channel JSON.
							sendEvent((channel != null) ? GET_CHANNEL_SUCCESS : GET_CHANNEL_FAIL, id, (channel != null) ? channel.toString() : data);
							break;

						} case getAllNotificationChannel: {
							List channels = getAllNotificationChannels(Application.getContext());
							if (channels != null) {
								JSONArray array = new JSONArray();
								// A channel that toChannelJson cannot convert is added as a null
								// entry, so the array length still equals the channel count.
								for (Object channel : channels) {
									array.put(toChannelJson((NotificationChannel) channel));
								}
								sendEvent(GET_ALL_CHANNELS_SUCCESS, id, array.toString());
							} else {
								sendEvent(GET_ALL_CHANNELS_FAIL, id, null);
							}
							break;

						} case deleteNotificationChannel: {
							JSONObject options = JSONUtils.getJsonObject((String) data, logger);
							boolean deleted = options != null && deleteNotificationChannel(Application.getContext(), options.optString("id"));
							// Success here only means the payload parsed as JSON, since
							// deleteNotificationChannel always returns true.
							sendEvent(deleted ? DELETE_CHANNEL_SUCCESS : DELETE_CHANNEL_FAIL, id, data);
							break;

						} case removeFromNotificationCenter: {
							// The data is the id of the shown notification.
							NotificationManager manager = (NotificationManager) Application.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
							// Surrounding spaces are trimmed, so " 42 " cancels id 42. A
							// non-numeric id throws NumberFormatException, which the outer catch
							// logs.
							manager.cancel(Integer.parseInt(((String) data).trim()));
							break;

						} case removeAllFromNotificationCenter: {
							NotificationManager manager = (NotificationManager) Application.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
							manager.cancelAll();
							break;

						} default: {
							logger.debug("Unknown NotificationComponent event :: %s", evt.getTypeStr());
						}
						
	
					}
					
				}catch (Exception e) {
					logger.error(e);
				} catch (java.lang.NoSuchMethodError ex) {
					logger.error(ex);
				}
			}
		}
		


	@SuppressWarnings("rawtypes")
	private void initServices(Hashtable props) {
		this.logger = this.applicationContext.getLogger(LOGGER_NAME);
		this.dmService = ((DMService) props.get("serviceProxy"));
		this.appContext = this.imHandler.getAppContext();
		this.messageQueue.startRunning();
		
	}


	@Override
	public int processMessage(Object message) {
		logger.debug("Notification component: processMessage() start");
		try {
			doProcessEvent((IMEvent)message);
		} catch (Throwable ex) {
			this.logger.error(ex);
		}
		
		logger.debug("Notification component: processMessage() end");
		return 0;
	}


	@Override
	public boolean removeEventListener(String nodeId, String eventType) {
		return true;
	}


	@Override
	public boolean removeEventListeners() {
		return true;
	}


	@Override
	public void setBase(String base) {
		
	}


	@Override
	public void setIMHandler(IM imHandler) {
		this.imHandler = imHandler;
	}


	@Override
	public void unInit() {
		logger.debug("uninit :: NotificationComponent");
		cleanup();
	}
	
	/**
	 * Data may be a JSONObject, a JSON string, or plain text. Any other type fails the String
	 * cast, and the runnable reports showToastFail. Example:
	 * {"text":"Hi","duration":"long","align":"topRight","offset-x":10} gives LENGTH_LONG, gravity
	 * TOP|RIGHT, x offset 10 and y offset 0.
	 */
	private void showToast(Object data) {
		
		logger.error("NotificationComponent : showToastMessage() : begin");
		
		String text = null;
		String duration = "short";
		String position = "bottom";
		int offsetX = 0;
		int offsetY = 0;
		
		JSONObject json = null;
		if (data instanceof JSONObject) {
			json = (JSONObject)data;
		} else if (data instanceof String && JSONUtils.isJSON((String)data)) {
			json = JSONUtils.getJsonObject((String)data, logger);
		} else {
			text = (String)data;
		}
		
		
		
		if (json != null) {
			text = json.optString("text", null);
			duration = json.optString("duration", "short");
			position = json.optString("align", "bottom");
			offsetX = json.optInt("offset-x", 0);
			offsetY = json.optInt("offset-y", 0);
		}
		
		
		// The delegate activity is preferred when one is set; otherwise the main activity is used.
		Activity context = Application.getDelegateContext();
		if (context == null) {
			context = Application.getContext();
		}

    	// Any duration other than "long", in any case, gives LENGTH_SHORT.
    	Toast toast = Toast.makeText(context, text, duration.equalsIgnoreCase("long")?Toast.LENGTH_LONG:Toast.LENGTH_SHORT);
    	
    	// Alignment names ignore case. "bottom" and unknown names set no gravity, so the toast
    	// keeps its default placement and the offsets go unused.
    	if (position.equalsIgnoreCase("center")) {
    		toast.setGravity(Gravity.CENTER, offsetX, offsetY);
    	} else if (position.equalsIgnoreCase("center")) {
    		toast.setGravity(Gravity.CENTER, offsetX, offsetY);
    	} else if (position.equalsIgnoreCase("topLeft")) {
    		toast.setGravity(Gravity.TOP|Gravity.LEFT, offsetX, offsetY);
    	} else if (position.equalsIgnoreCase("topRight")) {
    		toast.setGravity(Gravity.TOP|Gravity.RIGHT, offsetX, offsetY);
    	} else if (position.equalsIgnoreCase("bottomLeft")) {
    		toast.setGravity(Gravity.BOTTOM|Gravity.LEFT, offsetX, offsetY);
    	} else if (position.equalsIgnoreCase("bottomRight")) {
    		toast.setGravity(Gravity.BOTTOM|Gravity.RIGHT, offsetX, offsetY);
    	} 
    	
    	toast.show();
    	
    	logger.error("NotificationComponent : showToastMessage() : end");
		
	}
	/**
	 * id is the inbound event's target for channel and toast replies and null for the other
	 * replies. imHandler must be set before any event is sent.
	 */
	private void sendEvent(String event, String id, Object data) {
		this.imHandler.addEvent(NOTIFICATION_SOURCE_ID, event, id, data);

	}


}
