/*
 * Bridges named IM events to Android activities: launching URLs and described intents, sharing
 * links and files, adding contacts, showing, setting and dismissing alarms, composing email and
 * SMS, printing images and PDFs, opening settings pages, showing a browser tab, probing which apps
 * handle a URL, and requesting an in-app review. handleEvent only queues an event; the queue,
 * given this object as its processor, hands it to processMessage, and doProcessEvent routes it by
 * InEventName to a helper and raises result events through the IM handler under this component's
 * source id. File payloads, read from app storage or from base64 data, are written into a provider
 * folder under internal storage and shared as FileProvider content URIs, and init and unInit empty
 * that folder. init must run before handleEvent, since it creates the queue, and setIMHandler must
 * supply the handler before any result is raised.
 */
package com.cydara.mmi.launchapp;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.AlarmClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.FileProvider;
import android.support.v4.print.PrintHelper;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.TypedValue;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.ICuemeStartActivityForResultCallback;
import com.cydara.mmi.launchapp.support.CuemeCustomTabManager;
import com.cydara.mmi.launchapp.support.LaunchAppPrintHelper;
import com.cydara.mmi.launchapp.support.PrintPdfAdapter;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.FileUtils;
import com.cydara.mmi.util.HttpAgent;
import com.cydara.mmi.util.IURLHandler;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.PropertyReader;
import com.cydara.mmi.util.StringUtil;
import com.cydara.mmi.util.UrlAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the component contract the IM layer drives (setIMHandler, init, handleEvent, unInit
 * and the lifecycle hooks) and MessageProcessor, so its own queue can call back into
 * processMessage. Many hooks are empty or return fixed values; the real work lies in
 * doProcessEvent and the private helpers it calls.
 */
public class LaunchAppComponent implements IIMComponent, MessageProcessor
{
	/**
	 * Created in init from the application context; the event path logs through it at every step,
	 * so no event may be handled before init has run.
	 */
	private Logger 				mLogger_				= null;
	private static final String LAUNCH_COMPONENT_LOGGER = "com.cydara.mmi.launchapp";
	/**
	 * Source id passed with every event this component raises, whether through raiseIMEvent or a
	 * direct addEvent call.
	 */
	private static String 		SOURCE_ID 				= "x-launchapp";
	/**
	 * Request codes passed with startActivityForResult so results can be told apart; the two
	 * settings callbacks act only when the returned code equals their own.
	 */
	private static int 			RC_OPEN_APP_SETTINGS	= 1001;
	private static int 			RC_OPEN_DEVICE_SETTINGS	= 2001;
	private static int 			RC_RATE_APP	  			= 2002;
	private static int 			RC_OPEN_BROWSER			= 3001;
	private static int 			RC_CLOSE_BROWSER		= 3002;

	/**
	 * Host context taken from init's config under "appContext"; it supplies the logger and reads
	 * app files by path for attachments, printed files and ringtones.
	 */
	private IApplicationContext mAppContext_ 			= null;
	/**
	 * Handler set through setIMHandler; all result events, including those raised later from
	 * activity-result and review callbacks, go to it.
	 */
	private IM 					mIMHandler_ 			= null;
	/**
	 * Created and started in init and stopped in unInit; handleEvent only appends to it, so an
	 * event's work runs when the queue hands it to processMessage, not inside handleEvent.
	 */
	private MessageQueue 		mEventsQueue_;
	/**
	 * Property keys read through PropertyReader: the FileProvider authority used to build content
	 * URIs, and the folder, relative to the app's files directory, where shared files are written.
	 */
	private static String 		FILE_PROVIDER_AUTHORITY 	= "file.provider.authority";
	private static String 		FILE_PROVIDER_AUTHORITY_PATH = "file.provider.authority.path";
	/**
	 * Created and bound on the first openBrowser request and reused by later ones; unInit disposes
	 * it.
	 */
	private CuemeCustomTabManager mCustomTabManager_    = null;
	
	/**
	 * MIME types treated as images, compared exactly and case-sensitively by List.contains:
	 * sendEmail converts such attachments to PDF when they are to be sent as a .pdf, and printFile
	 * uses the list to choose the bitmap path. Example: "image/jpeg" matches, while "image/JPEG"
	 * and "image/jpg" do not.
	 */
	static List<String> 	imageContentType = new ArrayList<>();

	static
	{
		imageContentType.add("image/png");
		imageContentType.add("image/gif");
		imageContentType.add("image/jpeg");
		imageContentType.add("image/bmp");
	}

	@Override
	public void setBase(String base)
	{

	}

	@Override
	public String getBase()
	{
		return null;
	}

	@Override
	public String getSourceId()
	{
		return SOURCE_ID;
	}

	/**
	 * Only enqueues the event; it is handled later when the queue passes it to processMessage. The
	 * queue exists only after init, so this must not be called earlier.
	 */
	@Override
	public void handleEvent(IMEvent evt)
	{
		mEventsQueue_.addMessageToQueue(evt);
	}

	/**
	 * Sends an outgoing event under the source id; the data is a String, JSONObject or JSONArray
	 * depending on the event.
	 */
	private void raiseIMEvent(String event, String target, Object data)
	{
		mIMHandler_.addEvent(getSourceId(), event, target, data);
	}

	// Processes an IM event taken from the events queue
	public void doProcessEvent(IMEvent event)
	{
		// Runs one queued event: the type string picks an InEventName case, and each case parses
		// the event data, calls a helper and raises a result event. Exceptions are caught per case
		// and turned into the failure event that case defines, with the exception text or message
		// as data.
		mLogger_.debug("LaunchAppComponent : handleEvent() :  begin");
		mLogger_.debug("LaunchAppComponent : handleEvent() :  eventName=" + event.getTypeStr() + " data=" + event.getData());
		if (event != null)
		{
			// Most cases address their result events to this target; the launch case uses the
			// launched data string as the target instead.
			String target = event.getTarget();
			// Flattened string form for the string-based cases; cases that also accept a
			// JSONObject inspect event.getData() directly.
			String data = event.getData() == null ? null : event.getData().toString();
			
			// InEventName.get maps unknown or null type names to NONE, which reaches the default
			// branch and is only logged.
			switch (InEventName.get(event.getTypeStr()))
			{
			// launch: data that looks like JSON (see isJson) is parsed as an intent description
			// for launchAppJson; anything else is treated as a URL string for launchApp. Both
			// outcomes are reported with the data string as the event target.
			case launch:
				try
				{
					mLogger_.debug("LaunchAppComponent : handleEvent()#launch : launching...");
					boolean success_;
					// check if the data is JSON intent info
					if(isJson(event.getData()))
					{
						JSONObject intentInfo = new JSONObject(data);
						success_ = launchAppJson(intentInfo, Application.getContext());
					}
					else
					{
						success_ = launchApp(data, Application.getContext());
					}
					// A false result comes from the spreadsheet download path or an intent URI
					// that did not parse to an intent; other problems throw and are reported by
					// the catch below with the exception text.
					if (success_)//Launching application success
					{
						mIMHandler_.addEvent(getSourceId(), S_EventDidLaunchSuccess, data, success_+"");
					}
					else
					{
						mIMHandler_.addEvent(getSourceId(), S_EventDidLaunchFail, data, "Failed to launch url.");
					}
					
					mLogger_.debug("LaunchAppComponent : handleEvent()#launch :  launching...done : success=" + success_);
				}
				catch (Exception e)
				{
					mLogger_.error("LaunchAppComponent : handleEvent()#launch :  exception : " + e.toString());
					mLogger_.error(e);

					mIMHandler_.addEvent(getSourceId(), S_EventDidLaunchFail, data, e.toString());

				}
				break;
			// share: data must be a JSON object with a non-blank "type", compared
			// case-insensitively after trimming. "link" goes to shareLink; image words (image,
			// images, photos, pictures) and file words (file, files, document, documents) both go
			// to shareFiles. Example: {"type":" Photos ","files":[...]} is shared as files, and
			// {"type":"video"} gets shareFail with "Invalid share type : video".
			case share:
				try
				{
					mLogger_.debug("LaunchAppComponent : handleEvent()#share : launching...");
					boolean success_ = false;
					JSONObject config = null;
					// check if the data is JSON
					if (isJson(event.getData()))
					{
						config = JSONUtils.getJsonObject(data, mLogger_);
					}
					
					// Data that is not JSON leaves config null; the break inside this try leaves
					// the whole switch, not just the if.
					if(config == null) {
						raiseIMEvent(S_EventShareFail, target, "Invalid data json, empty/null.");
						break;
					}
					
					// optString returns an empty string for a missing key, so the length test is
					// what rejects an absent type.
					String type = config.optString("type");
					if(type == null || type.trim().length() <= 0) {
						raiseIMEvent(S_EventShareFail, target, "Invalid data json, empty/null.");
						break;
					}
					
					if(type != null && type.trim().equalsIgnoreCase("link"))
					{
						success_ = shareLink(config);
					}
					else if(type != null && (type.trim().equalsIgnoreCase("image") || type.trim().equalsIgnoreCase("images") || type.trim().equalsIgnoreCase("photos") || type.trim().equalsIgnoreCase("pictures") ))
					{
						success_ = shareFiles(config);
					}
					else if(type != null && (type.trim().equalsIgnoreCase("file") || type.trim().equalsIgnoreCase("files") || type.trim().equalsIgnoreCase("document") || type.trim().equalsIgnoreCase("documents") ))
					{
						success_ = shareFiles(config);
					}
					
					// A type outside the three groups leaves success_ false and is reported as an
					// invalid share type; helpers that fail throw instead and reach the catch.
					if (success_)
					{
						raiseIMEvent(S_EventShareSuccess, target, success_+"");
					}
					else
					{
						raiseIMEvent(S_EventShareFail, target, "Invalid share type : " + type);
					}
					mLogger_.debug("LaunchAppComponent : handleEvent()#share :  launching...done : success=" + success_);
				}
				catch (Exception e)
				{
					mLogger_.error("LaunchAppComponent : handleEvent()#share :  exception : " + e.toString());
					mLogger_.error(e);

					mIMHandler_.addEvent(getSourceId(), S_EventShareFail, target, e.toString());

				}
				break;
			// addContact: opens the system insert-or-edit contact screen. Data must be a JSON
			// object string; each key is copied as a string extra of the same name, so keys must
			// be the extra names the contacts app reads, such as "name", "phone" or "email".
			// Non-string data fails the cast and raises addContactFail.
			case addContact:
				try
				{
					mLogger_.debug("LaunchAppComponent : handleEvent()#addContact : adding contact...");
					Intent addContactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
					addContactIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
					JSONObject contact = new JSONObject((String)event.getData());
					if(contact != null) {
						Iterator<String> keys = contact.keys();
						while(keys.hasNext()) {
							String name = keys.next();
							addContactIntent.putExtra(name, contact.optString(name,""));
						}
					}					
			    	mLogger_.debug("LaunchAppComponent : launchAppJson()#addContact :  starting activity...");
			    	Application.getContext().startActivity(addContactIntent);
			    	mLogger_.debug("LaunchAppComponent : launchAppJson():  starting activity...done");
			    	mLogger_.debug("LaunchAppComponent : handleEvent()#addContact : adding contact...");
				}
				catch (Exception e)
				{
					mLogger_.error("LaunchAppComponent : handleEvent()#addContact : adding contact...exception "+e);
					mLogger_.error(e);
					mIMHandler_.addEvent(getSourceId(), S_EventAddContactFail, event.getTarget(), e.toString());
				}
			    break;
			// showAlarm: opens the clock app's alarm list. The config is optional: a null result
			// from getJsonObject is replaced by an empty object, so the list still opens. Success
			// is raised once startActivity returns, not after the user acts.
			case showAlarm:
			{
				try
				{
					JSONObject config = JSONUtils.getJsonObject((String) event.getData(), mLogger_);
					if (config == null)
					{
						config = new JSONObject();
					}

					Intent alarmIntent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
					String title = config.optString("title");

					// IF user gave a valid title then let's search set that search parameter.
					// If user didn't set a title then blindly open the native clock app
					if (!StringUtil.isBlankOrNull(title))
					{
						alarmIntent.putExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE, AlarmClock.ALARM_SEARCH_MODE_LABEL);
						alarmIntent.putExtra(AlarmClock.EXTRA_MESSAGE, title);
					}

					mLogger_.debug("LaunchAppComponent : launchAppJson()" + "#showAlarm :  starting activity...");
					Application.getContext().startActivity(alarmIntent);
					mLogger_.debug("LaunchAppComponent : launchAppJson():  starting activity...done");
					mLogger_.debug("LaunchAppComponent : handleEvent()#showAlarm : adding alarm...");
					mIMHandler_.addEvent(getSourceId(), S_EventShowAlarmSuccess, event.getTarget(), "success");
				}
				catch (Exception e)
				{
					mLogger_.error("LaunchAppComponent : handleEvent()#setAlarm : adding alarm...exception " + e);
					mLogger_.error(e);
					mIMHandler_.addEvent(getSourceId(), S_EventShowAlarmFail, event.getTarget(), e.toString());
				}
			}
			break;
			// deleteAlarm: same config handling and reporting as showAlarm, but sends the
			// dismiss-alarm action instead of the show-alarms one.
			case deleteAlarm:
			{
				try
				{
					JSONObject config = JSONUtils.getJsonObject((String) event.getData(), mLogger_);
					if (config == null)
					{
						config = new JSONObject();
					}

					// ACTION_DISMISS_ALARM
					Intent alarmIntent = new Intent(AlarmClock.ACTION_DISMISS_ALARM);
					String title = config.optString("title");

					// IF user gave a valid title then let's search the alarm by that label.
					// If user didn't set a title then blindly open the native clock app
					if (!StringUtil.isBlankOrNull(title))
					{
						alarmIntent.putExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE, AlarmClock.ALARM_SEARCH_MODE_LABEL);
						alarmIntent.putExtra(AlarmClock.EXTRA_MESSAGE, title);
					}

					mLogger_.debug("LaunchAppComponent : launchAppJson()" + "#deleteAlarm :  starting activity...");
					Application.getContext().startActivity(alarmIntent);
					mLogger_.debug("LaunchAppComponent : launchAppJson():  starting activity...done");
					mLogger_.debug("LaunchAppComponent : handleEvent()#deleteAlarm : adding alarm...");
					mIMHandler_.addEvent(getSourceId(), S_EventDeleteAlarmSuccess, event.getTarget(), "success");
				}
				catch (Exception e)
				{
					mLogger_.error("LaunchAppComponent : handleEvent()#deleteAlarm : adding alarm...exception " + e);
					mLogger_.error(e);
					mIMHandler_.addEvent(getSourceId(), S_EventDeleteAlarmFail, event.getTarget(), e.toString());
				}
			}
			break;
			// setAlarm: data must be a JSON object string; builds a set-alarm intent from title,
			// hour, minute, am_pm, skip_ui, vibrate, silent, repeatOn and ringtone, and raises
			// setAlarmSuccess once the clock activity starts.
			case setAlarm:
				try
				{
					mLogger_.debug("LaunchAppComponent : handleEvent()#setAlarm : adding alarm...");
					Intent alarmIntent = new Intent(AlarmClock.ACTION_SET_ALARM);
					JSONObject alarm = new JSONObject((String)event.getData());
					String title = alarm.optString("title");
					// optInt yields 0 for a missing or non-numeric value, so an empty object asks
					// for an alarm at 0:00.
					int hour = alarm.optInt("hour");
					int minute = alarm.optInt("minute");
					
					// Only the word "pm" (any case, trimmed) sets EXTRA_IS_PM; "am", any other
					// text or a missing key leave it false.
					String am_pm = alarm.optString("am_pm", "am");
					boolean isPM = false;
					if (am_pm != null)
					{
						isPM = am_pm.trim().toLowerCase().equals("pm") ? true : false;
					}
					
					boolean skipUI = alarm.optBoolean("skip_ui", false);
					boolean vibrate = alarm.optBoolean("vibrate", true);
					String ringtone = alarm.optString("ringtone", null);
					boolean silent = alarm.optBoolean("silent", false);
					boolean ignoreRingtoneErrors = alarm.optBoolean("ignoreRingtoneErrors", false);
					alarmIntent.putExtra(AlarmClock.EXTRA_MESSAGE, title);
					alarmIntent.putExtra(AlarmClock.EXTRA_HOUR, hour);
					alarmIntent.putExtra(AlarmClock.EXTRA_MINUTES, minute);
					alarmIntent.putExtra(AlarmClock.EXTRA_IS_PM, isPM);
					alarmIntent.putExtra(AlarmClock.EXTRA_SKIP_UI, skipUI);

					// Day names are trimmed, upper-cased and mapped to Calendar constants (SUNDAY
					// 1 through SATURDAY 7); entries that match no full day name are dropped.
					// Example: ["monday", " Sat", "FRIDAY"] yields [2, 6], since "SAT" is not a
					// full name. An empty or missing array sets no repeat days.
					JSONArray repeatOn = alarm.optJSONArray("repeatOn");
					if (repeatOn != null && repeatOn.length() > 0)
					{
						ArrayList<Integer> repeatingDays = new ArrayList<>();
						for (int i = 0; i < repeatOn.length(); i++)
						{
							String day = repeatOn.optString(i);
							if (day != null && day.trim().toUpperCase().equals("SUNDAY"))
							{
								repeatingDays.add(Calendar.SUNDAY);
							}
							else if (day != null && day.trim().toUpperCase().equals("MONDAY"))
							{
								repeatingDays.add(Calendar.MONDAY);
							}
							else if (day != null && day.trim().toUpperCase().equals("TUESDAY"))
							{
								repeatingDays.add(Calendar.TUESDAY);
							}
							else if (day != null && day.trim().toUpperCase().equals("WEDNESDAY"))
							{
								repeatingDays.add(Calendar.WEDNESDAY);
							}
							else if (day != null && day.trim().toUpperCase().equals("THURSDAY"))
							{
								repeatingDays.add(Calendar.THURSDAY);
							}
							else if (day != null && day.trim().toUpperCase().equals("FRIDAY"))
							{
								repeatingDays.add(Calendar.FRIDAY);
							}
							else if (day != null && day.trim().toUpperCase().equals("SATURDAY"))
							{
								repeatingDays.add(Calendar.SATURDAY);
							}
						}
						alarmIntent.putExtra(AlarmClock.EXTRA_DAYS, repeatingDays);
					}

					// vibration is turned off only when both 'vibrate' is false and 'silent' is true
					if (!vibrate && silent)
					{
						vibrate = false;
					}
					else
					{
						vibrate = true;
					}

					alarmIntent.putExtra(AlarmClock.EXTRA_VIBRATE, vibrate);
					// The delegate activity is preferred when one is set; this context serves only
					// getUriForFile below, while the alarm activity itself is started from
					// Application.getContext().
					Context ctx = Application.getDelegateContext() != null ? Application.getDelegateContext() : Application
							.getContext();
					// A ringtone in the app's own data scheme is read through mAppContext_, copied
					// into the provider folder under its last path segment, and handed over as a
					// content URI. A name that would leave the folder makes resolveInFolder throw,
					// and ignoreRingtoneErrors does not cover that case, so setAlarmFail is
					// raised.
					if(ringtone != null && ringtone.trim().length() > 0 && ringtone.trim().toLowerCase().startsWith("cuemedata://"))
					{
						InputStream is = mAppContext_.readFile(ringtone.trim(), null, mLogger_);

						mLogger_.debug("FileServiceComponent : setAlarm() :  saving onto content provider folder...");
						File fileProviderFolder = getFileProviderFolder();
						String fileName = getFileName(ringtone);
						File file = resolveInFolder(fileProviderFolder, fileName);
						FileUtils.writeToFile(is, file, mLogger_);
						mLogger_.debug("FileServiceComponent : setAlarm() :  saving onto content provider folder...done");

						String fileProviderAuthority_ = PropertyReader.getProperty(FILE_PROVIDER_AUTHORITY);

						if (fileProviderAuthority_ != null && fileProviderAuthority_.trim().length() > 0)
						{
							mLogger_.debug("LaunchAppComponent : setAlarm() : attaching file : %s ...", file.getName());
							Uri contentUri = FileProvider.getUriForFile(ctx, fileProviderAuthority_, file);
							alarmIntent.putExtra(AlarmClock.EXTRA_RINGTONE, contentUri.toString());
							// The grant covers the intent's clip data, so the clock app may read the file.
							alarmIntent.setClipData(ClipData.newRawUri(null, contentUri));
							alarmIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							mLogger_.debug("LaunchAppComponent : setAlarm() : attaching file : %s ...done", file.getName());
						}
						else
						{
							mLogger_.error("LaunchAppComponent : doProcessEvent() : Failed to perform email attachment as 'file.provider.authority' property is missing in CuemeConfigurator properties.");
							// Without an authority no content URI can be built; with
							// ignoreRingtoneErrors true the alarm is still set without a ringtone,
							// otherwise the throw below raises setAlarmFail.
							if (!ignoreRingtoneErrors)
							{
								throw new Exception(
										"Failed to perform email attachment as 'file.provider.authority' property is missing in CuemeConfigurator properties.");
							}
						}
					}
					else if(ringtone != null && ringtone.trim().toLowerCase().startsWith("content://")) {
						alarmIntent.putExtra(AlarmClock.EXTRA_RINGTONE, ringtone);
					}					
					
			    	mLogger_.debug("LaunchAppComponent : launchAppJson()"+"#setAlarm :  starting activity...");
			    	Application.getContext().startActivity(alarmIntent);
			    	mLogger_.debug("LaunchAppComponent : launchAppJson():  starting activity...done");
			    	
			    	mLogger_.debug("LaunchAppComponent : handleEvent()#setAlarm : adding alarm...");
					mIMHandler_.addEvent(getSourceId(), S_EventSetAlarmSuccess, event.getTarget(), "success");
				}
				catch (Exception e)
				{
					mLogger_.error("LaunchAppComponent : handleEvent()#setAlarm : adding alarm...exception "+e);
					mLogger_.error(e);
					mIMHandler_.addEvent(getSourceId(), S_EventSetAlarmFail, event.getTarget(), e.toString());
				}
			    break;
			// email: data may arrive as a JSONObject or as JSON text; any other type leaves
			// emailInfo null and gives emailFail, and malformed text throws in the JSONObject
			// constructor and is reported with its message.
			case email:
				try
				{
					mLogger_.debug("LaunchAppComponent : handleEvent()#email : opening email...");
					JSONObject emailInfo = null;

					if (event.getData() instanceof JSONObject)
					{
						emailInfo = (JSONObject) event.getData();
					}
					else if (event.getData() instanceof String)
					{
						emailInfo = new JSONObject((String) event.getData());
					}

					if (emailInfo == null)
					{
						mLogger_.debug("LaunchAppComponent : handleEvent()#email : Invalid email input json.");
						raiseIMEvent(S_EventEmailFail, target, "Invalid email json data.");
						break;
					}

					boolean success = sendEmail(emailInfo);
					
					if(!success)
					{
						raiseIMEvent(S_EventEmailFail, target, "Invalid email data null/emptry.");
					}
					else
					{
						raiseIMEvent(S_EventEmailSuccess, target, "Success");
					}

					mLogger_.debug("LaunchAppComponent : handleEvent()#email : opening email....done : sucess=" + success);

				}
				catch (Exception e)
				{
					mLogger_.error("LaunchAppComponent : handleEvent()#email : opening email...exception %s", e);
					mLogger_.error(e);
					
					raiseIMEvent(S_EventEmailFail, target, e.getMessage());

				}
				break;
			// sms: same data handling as email; sendSmsIntent returns true or throws, so failures
			// such as a missing 'to' number arrive through the catch with their message.
			case sms:
				try
				{
					mLogger_.debug("LaunchAppComponent : handleEvent()#sms : composing sms...");
					JSONObject smsInfo = null;

					if (event.getData() instanceof JSONObject)
					{
						smsInfo = (JSONObject) event.getData();
					}
					else if (event.getData() instanceof String)
					{
						smsInfo = new JSONObject((String) event.getData());
					}

					if (smsInfo == null)
					{
						mLogger_.debug("LaunchAppComponent : handleEvent()#email : Invalid sms input json.");
						raiseIMEvent(S_EventSmsFail, target, "Invalid sms json data.");
						break;
					}

					boolean success = sendSmsIntent(target, smsInfo);
					
					if(success)
					{
						raiseIMEvent(S_EventSmsSuccess, target, "Success");
					}
					else
					{
						raiseIMEvent(S_EventSmsFail, target, "Failed to compose sms.");
					}

					mLogger_.debug("LaunchAppComponent : handleEvent()#sms : composing sms....done : sucess=" + success);

				}
				catch (Exception e)
				{
					mLogger_.error("LaunchAppComponent : handleEvent()#sms : composing sms...exception %s", e);
					mLogger_.error(e);
					
					raiseIMEvent(S_EventSmsFail, target, e.getMessage());

				}
				break;
			// print: same data handling as email; printFile returns true once the print job or
			// dialog has been requested, and unsupported types or unreadable sources throw into
			// the catch.
			case print:
				try
				{
					mLogger_.debug("LaunchAppComponent : handleEvent()#print : printing file...");
					JSONObject printInfo = null;

					if (event.getData() instanceof JSONObject)
					{
						printInfo = (JSONObject) event.getData();
					}
					else if (event.getData() instanceof String)
					{
						printInfo = new JSONObject((String) event.getData());
					}

					if (printInfo == null)
					{
						mLogger_.debug("LaunchAppComponent : handleEvent()#print : Invalid print json data.");
						raiseIMEvent(S_EventPrintFail, target, "Invalid print json data.");
						break;
					}

					boolean success = printFile(printInfo);
					
					if(!success)
					{
						raiseIMEvent(S_EventPrintFail, target, "Failed to print file.");
					}
					else
					{
						raiseIMEvent(S_EventPrintSuccess, target, "Success");
					}

					mLogger_.debug("LaunchAppComponent : handleEvent()#print : pening email....done : sucess=" + success);

				}
				catch (Exception e)
				{
					mLogger_.error("LaunchAppComponent : handleEvent()#print : opening email...exception %s", e);
					mLogger_.error(e);
					
					raiseIMEvent(S_EventPrintFail, target, e.getMessage());

				}			
				break;
			// openAppSettings: opens this app's details page in system settings through a package:
			// URI built from the running package name, such as package:com.example.app. The result
			// callback turns whatever the settings activity returns into {"data":...,
			// "extras":{...}}; with no returned intent the payload is an empty object.
			case openAppSettings:
				try
				{
					mLogger_.debug("LaunchAppComponent : handleEvent()#openAppSettings : showAppSettings...");
					Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

					String packageName = Application.getContext().getApplicationContext().getPackageName();
					Uri uri = Uri.fromParts("package", packageName, null);
					settingsIntent.setData(uri);
					// The callback runs when the settings activity returns, after this case has
					// finished, so it works from the target captured from this event.
					Application.startActivityForResult(settingsIntent, RC_OPEN_APP_SETTINGS, new ICuemeStartActivityForResultCallback() {
						@Override public void onActivityResult(int requestCode, int resultCode, Intent intent)
						{
								if(RC_OPEN_APP_SETTINGS == requestCode)
								{
									mLogger_.debug("LaunchAppComponent : openAppSettings()#onActivityResult : requestCode=%d resultCode=%d intent=%s", requestCode, resultCode, intent);
									JSONObject result = new JSONObject();
									if(intent != null)
									{
										try
										{
											Uri data = intent.getData();
											result.putOpt("data", data);

											Bundle bundle = intent.getExtras();
											if(bundle != null)
											{
												JSONObject extras = new JSONObject();
												Set<String> keys = bundle.keySet();
												Iterator<String> itr = keys.iterator();
												while(itr.hasNext())
												{
													String key = itr.next();
													try
													{
														// Each extra is copied on its own; a value
														// JSONObject.put rejects, such as a non-finite
														// double, is skipped without losing the others.
														extras.put(key, bundle.get(key));
													}catch(Exception ignored){}
												}
												result.putOpt("extras", extras);
											}
											
										}catch(Exception ignored){}
									}
									raiseIMEvent(S_EventOpenAppSettingsSuccess, target, result);
								}
						}
					});
				}
				catch (Exception e)
				{
					mLogger_.error("LaunchAppComponent : handleEvent()#openAppSettings : opening app settings...exception %s", e);
					mLogger_.error(e);
					
					// The failure payload is SHOW_APP_SETTINGS_ERROR as JSON with the exception
					// message as description, e.g. errorCode 1005, errorMessage "settings_error"
					// and errorDescription set to that message.
					raiseIMEvent(S_EventOpenAppSettingsFail, target, LaunchAppComponentException.General.SHOW_APP_SETTINGS_ERROR.toJson(e.getMessage()));
				}			
			break;
			// openDeviceSettings: data, when present, is a string such as
			// {"android":{"action":"android.settings.WIFI_SETTINGS","extras":{"k":"v"}}}; without
			// it, or without its "android" object, the general settings screen opens. Extras are
			// put as strings.
			case openDeviceSettings:
				try
				{
					mLogger_.debug("LaunchAppComponent : handleEvent()#openDeviceSettings : showDeviceSettings ...");
					JSONObject deviceSettingsInfo = null;
					// The cast requires String data; a JSONObject here throws ClassCastException
					// and yields openDeviceSettingsFail.
					String config = (String) event.getData();
					
					if(!StringUtil.isBlankOrNull(config))
					{
						deviceSettingsInfo = JSONUtils.getJsonObject(config, mLogger_);
					}
					
					String action_ = Settings.ACTION_SETTINGS;
				    Bundle bundle_ = null;
					// check if there are extra parameters and put them into a bundle
			    	if(deviceSettingsInfo != null)
			    	{
			    		JSONObject androidSettings = deviceSettingsInfo.optJSONObject("android");
			    		if(androidSettings != null)
			    		{
			    			action_    = androidSettings.optString("action", action_);
			    			JSONObject extra = androidSettings.optJSONObject("extras");
			    			if(extra != null)
			    			{
								bundle_ = new Bundle();
				            	Iterator<String> itr = extra.keys();
				            	while(itr.hasNext())
				            	{
				            		try
				            		{
				            			String key = itr.next();
				            			bundle_.putString(key, extra.optString(key, ""));
				            		}catch(Exception ignored){}
				            	}
			    			}
			    		}
			    	}
			    	mLogger_.debug("LaunchAppComponent : handleEvent()#openDeviceSettings : action=%s", action_);
					Intent settingsIntent = new Intent(action_);
			    	if(bundle_ != null){
			    		settingsIntent.putExtras(bundle_);
			    	}
					// Result handling mirrors openAppSettings: the returned intent's data and
					// extras become the success payload.
					Application.startActivityForResult(settingsIntent, RC_OPEN_DEVICE_SETTINGS, new ICuemeStartActivityForResultCallback() {
						@Override public void onActivityResult(int requestCode, int resultCode, Intent intent)
						{
								if(RC_OPEN_DEVICE_SETTINGS == requestCode)
								{
									mLogger_.debug("LaunchAppComponent : openDeviceSettings()#onActivityResult : requestCode=%d resultCode=%d intent=%s", requestCode, resultCode, intent);
									JSONObject result = new JSONObject();
									if(intent != null)
									{
										try
										{
											Uri data = intent.getData();
											result.putOpt("data", data);

											Bundle bundle = intent.getExtras();
											if(bundle != null)
											{
												JSONObject extras = new JSONObject();
												Set<String> keys = bundle.keySet();
												Iterator<String> itr = keys.iterator();
												while(itr.hasNext())
												{
													String key = itr.next();
													try
													{
														extras.put(key, bundle.get(key));
													}catch(Exception ignored){}
												}
												result.putOpt("extras", extras);
											}
											
										}catch(Exception ignored){}
									}
									raiseIMEvent(S_EventOpenDeviceSettingsSuccess, target, result);
								}
						}
					});
				}
				catch (Exception e)
				{
					mLogger_.error("LaunchAppComponent : handleEvent()#openDeviceSettings : opening email...exception %s", e);
					mLogger_.error(e);
					
					raiseIMEvent(S_EventOpenDeviceSettingsFail, target, LaunchAppComponentException.General.SHOW_DEVICE_SETTINGS_ERROR.toJson(e.getMessage()));
				}			
			break;
			// openBrowser: accepts a JSONObject or JSON text. openBrowserSuccess is raised inside
			// openBrowser right after the tab activity is requested, so only failure is raised
			// here, and browserClosed follows later from the result callback.
			case openBrowser:
				try
				{
					mLogger_.debug("LaunchAppComponent : handleEvent()#openBrowser : opening browser...");
					JSONObject customTabConfig_ = null;

					if (event.getData() instanceof JSONObject)
					{
						customTabConfig_ = (JSONObject) event.getData();
					}
					else if (event.getData() instanceof String)
					{
						customTabConfig_ = JSONUtils.getJsonObject((String) event.getData(), mLogger_);
					}

					if (customTabConfig_ == null)
					{
						mLogger_.debug("LaunchAppComponent : handleEvent()#openBrowser : Invalid browser json data.");
						raiseIMEvent(S_EventOpenBrowserFail, target, "Invalid browser json data.");
						break;
					}

					boolean success = openBrowser(target, customTabConfig_);
					
					if(!success)
					{
						raiseIMEvent(S_EventOpenBrowserFail, target, "Failed to open browser.");
					}

					mLogger_.debug("LaunchAppComponent : handleEvent()#openBrowser : open browser....done : sucess=" + success);

				}
				catch (Exception e)
				{
					mLogger_.error("LaunchAppComponent : handleEvent()#openBrowser : open browser...exception %s", e);
					
					raiseIMEvent(S_EventOpenBrowserFail, target, e.getMessage());

				}
				catch (Error e)
				{
					// Errors such as NoClassDefFoundError are caught as well, so they too produce
					// openBrowserFail instead of escaping the queue's call.
					mLogger_.error("LaunchAppComponent : handleEvent()#openBrowser : open browser...error %s", e);
					
					raiseIMEvent(S_EventOpenBrowserFail, target, e.getMessage());

				}
			break;
			// closeBrowser: asks the tab activity to close the tab for this target;
			// closeBrowserSuccess arrives later from a result callback. Exceptions and errors here
			// are only logged, without a result event.
			case closeBrowser:
				try
				{
					mLogger_.error("LaunchAppComponent : handleEvent()#closeBrowser : closing browser...");

					boolean success = closeBrowser(target);
					
					mLogger_.error("LaunchAppComponent : handleEvent()#closeBrowser : closing browser...done : "+success);
					if(!success)
					{
						raiseIMEvent(S_EventCloseBrowserFail, target, "Failed to close browser.");
					}
					
					mLogger_.error("LaunchAppComponent : handleEvent()#closeBrowser : closing browser...done");

				}
				catch (Exception e)
				{
					mLogger_.error("LaunchAppComponent : handleEvent()#closeBrowser : closing browser...exception %s", e);
					
				}
				catch (Error e)
				{
					mLogger_.error("LaunchAppComponent : handleEvent()#closeBrowser : closing browser...error %s", e);
					
				}
			break;
			case getLaunchSupport:
				try
				{
					mLogger_.error("LaunchAppComponent : handleEvent()#getLaunchSupport : closing browser...");

					// Data must be a JSON array string of {"url": ...} requests; the per-URL
					// answer array becomes the response event's data.
					JSONArray response = getLaunchSupport(target, (String)event.getData());
					
					mLogger_.error("LaunchAppComponent : handleEvent()#getLaunchSupport : closing browser...done : " + response);
					
					raiseIMEvent(S_EventGetLaunchSupportResponse, target, response);

				}
				catch (Exception e)
				{
					mLogger_.error("LaunchAppComponent : handleEvent()#getLaunchSupport : closing browser...exception %s", e);
					raiseIMEvent(S_EventGetLaunchSupportError, target, e.getMessage());
				}
				catch (Error e)
				{
					mLogger_.error("LaunchAppComponent : handleEvent()#getLaunchSupport : closing browser...error %s", e);
					raiseIMEvent(S_EventGetLaunchSupportError, target, e.getMessage());
				}
			break;
			// requestReview: the config is optional and defaults to an empty object; results
			// arrive later from rateApp's listeners as requestReviewSuccess or requestReviewFail.
			case requestReview:
				try
				{
					mLogger_.error("LaunchAppComponent : handleEvent()#requestReview : requesting rating app...");

					JSONObject config = JSONUtils.getJsonObject((String) event.getData(), mLogger_);
					if (config == null)
					{
						config = new JSONObject();
					}

					rateApp(target,config);
					
				}
				catch (Exception e)
				{
					mLogger_.error("LaunchAppComponent : handleEvent()#getLaunchSupport : closing browser...exception %s", e);
					raiseIMEvent(S_EventRequestReviewFail, target, e.getMessage());
				}
				catch (Error e)
				{
					mLogger_.error("LaunchAppComponent : handleEvent()#getLaunchSupport : closing browser...error %s", e);
					raiseIMEvent(S_EventRequestReviewFail, target, e.getMessage());
				}
			break;
			default:
				// Reached by NONE, snoozeAlarm and any other name without a case; nothing is
				// raised back to the requester.
				mLogger_.error("LaunchAppComponent : handleEvent()#unhandledEvent : event=%s", event.getTypeStr());
			}
		}

	}
	
	/**
	 * Names of the events raised back through the IM handler; changing one changes what listeners
	 * receive.
	 */
	private static final String			S_EventDidLaunchSuccess	= "didLaunchSuccess";
	private static final String			S_EventDidLaunchFail	= "didLaunchFail";
	
	private static final String			S_EventShareSuccess	= "shareSuccess";
	private static final String			S_EventShareFail	= "shareFail";
	
	private static final String			S_EventShowAlarmSuccess	= "showAlarmSuccess";
	private static final String			S_EventShowAlarmFail	= "showAlarmFail";
	private static final String			S_EventDeleteAlarmSuccess	= "deleteAlarmSuccess";
	private static final String			S_EventDeleteAlarmFail	= "deleteAlarmFail";
	private static final String			S_EventSetAlarmSuccess	= "setAlarmSuccess";
	private static final String			S_EventSetAlarmFail	= "setAlarmFail";
	
	private static final String			S_EventAddContactSuccess = "addContactSuccess";
	private static final String			S_EventAddContactFail    = "addContactFail";
	
	private static final String			S_EventEmailSuccess	= "emailSuccess";
	private static final String			S_EventEmailFail			= "emailFail";
	
	private static final String			S_EventSmsSuccess	= "smsSuccess";
	private static final String			S_EventSmsFail			= "smsFail";
	
	private static final String			S_EventPrintSuccess	= "printSuccess";
	private static final String			S_EventPrintFail			= "printFail";
	
	private static final String			S_EventOpenAppSettingsSuccess= "openAppSettingsSuccess";
	private static final String			S_EventOpenAppSettingsFail   = "openAppSettingsFail";
	private static final String			S_EventOpenDeviceSettingsSuccess= "openDeviceSettingsSuccess";
	private static final String			S_EventOpenDeviceSettingsFail   = "openDeviceSettingsFail";
	private static final String			S_EventRequestReviewSuccess = "requestReviewSuccess";
	private static final String			S_EventRequestReviewFail   = "requestReviewFail";
	
	private static final String			S_EventOpenBrowserSuccess= "openBrowserSuccess";
	private static final String			S_EventOpenBrowserFail   = "openBrowserFail";
	private static final String			S_EventCloseBrowserSuccess= "closeBrowserSuccess";
	private static final String			S_EventCloseBrowserFail   = "closeBrowserFail";
	/**
	 * Raised from the browser result callbacks when a tab closes, whether the user closed it or a
	 * closeBrowser request did.
	 */
	private static final String			S_EventBrowserClosed     = "browserClosed";
	private static final String         S_EventGetLaunchSupportResponse = "getLaunchSupportResponse";
	private static final String			S_EventGetLaunchSupportError    = "getLaunchSupportError";
	private static final String 		S_EventRequestReview    = "requestReview";
	
	/**
	 * Values accepted in the print request's "scale" field; any other number leaves the print
	 * helper's own default scale mode.
	 */
	private static final int     		PRINT_SCALE_NONE        = 0;
	private static final int     		PRINT_SCALE_FIT         = 1;
	private static final int     		PRINT_SCALE_FILL        = 2;
	
	
	/**
	 * Builds a multi-attachment send intent and shows a chooser. "to", "cc" and "bcc" are string
	 * arrays, "subject" and "body" default to empty strings, and "html": true parses the body as
	 * HTML and changes the type to text/html. Attachments are written into the provider folder and
	 * attached as content URIs. Returns true once the chooser starts; problems throw.
	 */
	private boolean sendEmail(JSONObject emailInfo) throws Exception
	{
		mLogger_.debug("LaunchAppComponent : sendEmail() : begin");
		
		Intent mailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		mailIntent.setType("message/rfc822");
    	
    	// Attachment failures are tolerated by default: with the flag true or absent a bad
    	// attachment is logged and skipped and the email still opens; with false the first failure
    	// aborts the whole request.
    	boolean ignoreAttachmentErrors = emailInfo.optBoolean("ignoreAttachmentErrors", true);
    	
    	// Address lists are copied element by element with optString, so non-string entries become
    	// their string form, and an empty or missing array adds no extra.
    	JSONArray toEmails = emailInfo.optJSONArray("to");
    	if(toEmails != null && toEmails.length() > 0)
    	{
    		String[] to = new String[toEmails.length()];
    		for(int i=0; i<toEmails.length(); i++)
    		{
    			to[i] = toEmails.optString(i);
    		}
    		mailIntent.putExtra(Intent.EXTRA_EMAIL  , to);
    	}
    	
    	JSONArray ccEmails = emailInfo.optJSONArray("cc");
    	if(ccEmails != null && ccEmails.length() > 0)
    	{
    		String[] cc = new String[ccEmails.length()];
    		for(int i=0; i<ccEmails.length(); i++)
    		{
    			cc[i] = ccEmails.optString(i);
    		}
    		mailIntent.putExtra(Intent.EXTRA_CC  , cc);
    	}
    	
    	JSONArray bccEmails = emailInfo.optJSONArray("bcc");
    	if(bccEmails != null && bccEmails.length() > 0)
    	{
    		String[] bcc = new String[bccEmails.length()];
    		for(int i=0; i<bccEmails.length(); i++)
    		{
    			bcc[i] = bccEmails.optString(i);
    		}
    		mailIntent.putExtra(Intent.EXTRA_BCC  , bcc);
    	}
    	
    	String subject = emailInfo.optString("subject");
    	mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    	
    	String body = emailInfo.optString("body");
    	// Html.fromHtml turns the markup into a Spanned carrying styling spans, which is what goes
    	// into EXTRA_TEXT; the plain branch passes the raw string.
    	if(emailInfo.optBoolean("html", false))
    	{
	    	mLogger_.debug("LaunchAppComponent : sendEmail() : setting body as html...");
	    	mailIntent.setType("text/html");

	    	Spanned parsedHtml = Html.fromHtml(body);
	    	mLogger_.debug("LaunchAppComponent : sendEmail() : setting body as html...");
	    	mailIntent.putExtra(Intent.EXTRA_TEXT, parsedHtml);
	    	mLogger_.debug("LaunchAppComponent : sendEmail() : setting body as html...done");
    	}
    	else
    	{
	    	mLogger_.debug("LaunchAppComponent : sendEmail() : setting body as plain text...");
	    	mailIntent.putExtra(Intent.EXTRA_TEXT, body);
	    	mLogger_.debug("LaunchAppComponent : sendEmail() : setting body as plain text...");
    	}
    	
    	ArrayList<Uri> uris_ = new ArrayList<Uri>();
    	
    	JSONArray attachments = emailInfo.optJSONArray("attachments");
    	if(attachments != null && attachments.length() > 0)
    	{
    		for(int i=0; i<attachments.length(); i++)
    		{
    			// Each attachment is an object with "src" (an app file path) or "data" (base64,
    			// optionally behind a data URL prefix), plus optional "fileName", "contentType"
    			// and "emailAs"; non-object entries are skipped without error.
    			JSONObject attachment = attachments.optJSONObject(i);
    			try{
    				if(attachment != null)
    		    	{
    		    		String src = attachment.optString("src", null);
    		    		String fileName = attachment.optString("fileName", null);
    		    		String contentType = attachment.optString("contentType", null);
    		    		String emailAs = attachment.optString("emailAs", null);
    		    		
    		    		// The name defaults to the last path segment of src, e.g.
    		    		// "docs/2/report.pdf" gives "report.pdf"; a data-only attachment has no
    		    		// src to derive a name from, so it needs its own fileName or emailAs.
    		    		if(fileName == null)
    		    		{
    		    			fileName = getFileName(src);
    		    		}
    		    		
    		    		boolean isBase64Src = false;
    		    		// "data" is read only when src is blank, so src wins when both are given.
    		    		if(src == null || src.trim().length() <= 0)
    		    		{
    		    			src = attachment.optString("data");
    		    			
    		    			if(src != null && src.trim().length() > 0)
    		    			{
    		    				isBase64Src = true;
    		    			}
    		    			
    		    		}
    		    		
    		    		Context context = Application.getContext();
    		    		// Null when the folder property is unset; resolveInFolder then checks the
    		    		// name against the process's current directory instead.
    		    		File fileProviderFolder = getFileProviderFolder();
    		    		mLogger_.debug("LaunchAppComponent : sendEmail() : provider.folder = %s", fileProviderFolder);
    		    		
    		    		byte[] fileData = null;
    		    		if(isBase64Src)
    		    		{
    		    			String base64Input = src;
    		    			// Everything up to the last comma is dropped, so a data URL such as
    		    			// "data:image/png;base64,AAAA" decodes only "AAAA", while plain base64
    		    			// without a comma is decoded whole.
    		    			int lIdx = base64Input.lastIndexOf(',');
    		    			if(lIdx != -1)
    		    			{
    		    				base64Input = base64Input.substring(lIdx+1);
    		    			}
    		    			fileData = Base64.decode(base64Input, Base64.DEFAULT);
    		    		}
    		    		else if (src != null && src.trim().length() > 0)
    		    		{
		    				// Reads the whole source into memory in 1 KB chunks; the loop ends at
		    				// the first read that returns 0 or -1.
		    				ByteArrayOutputStream bous = new ByteArrayOutputStream();
		    				InputStream  is = mAppContext_.readFile(src, null, mLogger_);
		    				byte buff[] = new byte[1024];
		    				int len = 0;
		    				while((len = is.read(buff)) > 0)
		    				{
		    					bous.write(buff,0,len);
		    				}
		    				bous.flush();
		    				fileData = bous.toByteArray();
		    				bous.close();
		    				FileUtils.closeQuitely(is, mLogger_);
		    			}
    		    		
    		    		
    		    		// emailAs renames the attachment, keeping only its last path segment, and
    		    		// a name ending in ".pdf" or ".PDF" converts image content to PDF.
    		    		// Example: contentType "image/png" and emailAs "scan.pdf" decode the PNG
    		    		// bytes to a bitmap and replace them with a one-page PDF saved as
    		    		// scan.pdf; a non-image contentType keeps the bytes as they are.
    		    		if(emailAs != null && emailAs.trim().length() > 0)
    		    		{
    		    			//get file name from 'emailAs'
    		    			emailAs = getFileName(emailAs);
    		    			mLogger_.debug("FileServiceComponent : sendEmail() : emailAs=%s  input.contentType=%s", emailAs, contentType);
    		    			fileName = emailAs;
    		    			
    		    			if(emailAs.trim().endsWith(".pdf") || emailAs.trim().endsWith(".PDF"))
    		    			{
    		    				
    		    				if (null != contentType && imageContentType.contains(contentType))
    		    				{
    		    					mLogger_.debug("FileServiceComponent : sendEmail() :  converting image to pdf file...");
    		    					
    		    					// Bytes that do not decode give a null bitmap, which becomes
    		    					// an exception, so ignoreAttachmentErrors decides whether the
    		    					// email still opens.
    		    					Bitmap bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
    		    				    if (bitmap != null)
    		    				    {
    		    				        fileData = convertImageToPdf(Application.getContext(),bitmap,contentType);
    		    				    }
    		    				    else
    		    				    {
    		    				        throw new Exception("Invalid image file. Unable to decode the file.");
    		    				    }
    		    				    
    		    					mLogger_.debug("FileServiceComponent : sendEmail() :  converting image to pdf file...done");
    		    				}
    		    				else
    		    				{
    		    					mLogger_.debug("FileServiceComponent : sendEmail() :  saving original pdf file as is.");
    		    				}
    		    			}
    		    		}
    		    		
	    				mLogger_.debug("FileServiceComponent : sendEmail() :  saving onto content provider folder...");
	    				// resolveInFolder refuses names that leave the provider folder, so a name
	    				// like "../x" throws for this attachment; writing replaces any earlier
	    				// file of the same name.
	    				File file = resolveInFolder(fileProviderFolder, fileName);
	    				FileOutputStream fous = new FileOutputStream(file);
	    				fous.write(fileData);
	    				fous.flush();
	    				fous.close();
	    				mLogger_.debug("FileServiceComponent : sendEmail() :  saving onto content provider folder...done");
		    		
		    		String fileProviderAuthority_ = PropertyReader.getProperty(FILE_PROVIDER_AUTHORITY);
		    		
		    		// Without an authority the file stays written but is not attached; the flag
		    		// decides whether that aborts the email.
		    		if(fileProviderAuthority_ != null && fileProviderAuthority_.trim().length() > 0)
		    		{
		    			mLogger_.debug("LaunchAppComponent : sendEmail() : attaching file : %s ...", file.getName());
			    		Uri contentUri = FileProvider.getUriForFile(context, fileProviderAuthority_, file);
			    		uris_.add(contentUri);
				    	mLogger_.debug("LaunchAppComponent : sendEmail() : attaching file : %s ...done", file.getName());	
		    		}
		    		else
		    		{
		    			mLogger_.error("LaunchAppComponent : doProcessEvent() : Failed to perform email attachment as 'file.provider.authority' property is missing in CuemeConfigurator properties.");
		    			if(!ignoreAttachmentErrors)
		    			{
		    				throw new Exception("Failed to perform email attachment as 'file.provider.authority' property is missing in CuemeConfigurator properties.");
		    			}
		    		}
    		    	
    		    	}
	    		}
	    		catch(Exception e)
	    		{
	    			mLogger_.error("LaunchAppComponent : doProcessEvent()#email : email attachment exception : %s", e);
	    			mLogger_.error(e);
	    			// Rethrows the original exception, whose message the email case reports as
	    			// emailFail.
	    			if(!ignoreAttachmentErrors)
	    			{
	    				throw e;
	    			}
	    		}
    		}
    	}
    	
    	// The stream list is always set, holding only the attachments that succeeded, and may be
    	// empty.
    	mailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris_);
		// Returns true as soon as the chooser starts; which app sends the mail and whether it is
		// sent are not reported.
		Application.getContext().startActivity(Intent.createChooser(mailIntent, "Compose email..."));

    	mLogger_.debug("LaunchAppComponent : sendEmail() : end");
    	return true;
	}
	
	/**
	 * Opens an SMS composer prefilled with "to" and "message", both required and non-blank. Tries
	 * an smsto: SENDTO intent first, then a VIEW intent on the sms MIME type as a fallback;
	 * returns true if either starts an activity, otherwise throws.
	 */
	private boolean sendSmsIntent(String target, JSONObject config)
		throws Exception
	{
		mLogger_.debug("LaunchAppComponent : sendSmsIntent() : begin");
		
		if(config == null){
			throw new Exception("Invalid data, empty/null.");
		}
		
		String to = config.optString("to", null);
		if(to == null || to.trim().length() <= 0){
			throw new Exception("Invalid data, sms 'to' phone number is missing.");
		}
		
		String message = config.optString("message");
		if(message == null || message.trim().length() <= 0){
			throw new Exception("Invalid data, sms 'message' is empty/null.");
		}
		
		// Optional package that restricts the first attempt to one app; the fallback does not use
		// it.
		String targetAppPackageName = config.optString("targetAppPackageName", null);
		
		// The delegate activity is preferred for the first attempt; the fallback always starts
		// from Application.getContext().
		Activity context = Application.getDelegateContext();
		if (context == null)
		{
			context = Application.getContext();
		}
		
		boolean resolved = false;
		PackageManager pm = context.getPackageManager();
		
		/*
		 * #1 compose through an 'smsto:' SENDTO intent
		 */
		Exception error = null;
		try
		{
			// The number is appended to smsto: as given, without URI encoding.
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + to));
			intent.putExtra("sms_body", message);
			
			if(targetAppPackageName != null)
			{
				intent.setPackage(targetAppPackageName);
			}

			// resolveActivity checks for a handler before starting, so a missing SMS app, or a
			// target package without one, moves on to the fallback instead of throwing.
			if (intent.resolveActivity(pm) != null)
			{
				mLogger_.debug("LaunchAppComponent : sendSmsIntent()#1 :  composing sms...");
				context.startActivity(intent);
				resolved = true;
				mLogger_.debug("LaunchAppComponent : sendSmsIntent()#1 :  composing sms...done");
			}
			else
			{
				mLogger_.debug("LaunchAppComponent : sendSmsIntent()#1 :  composing sms...no resolver for ACTION_SEND intent");
			}
		}
		catch (Exception e)
		{
			mLogger_.error("LaunchAppComponent : sendSmsIntent()#1 :  composing sms...exception %s", e);
			error = e;
			resolved = false;
		}
		
		/*
		 * #2 
		 * Fallback when the first sms intent could not be resolved or failed.
		 */
		if(!resolved)
		{
			// Clearing error here drops any failure of the first attempt; only the fallback's own
			// exception, if any, is thrown below.
			error = null;
			try
			{
				mLogger_.debug("LaunchAppComponent : sendSmsIntent()#2 :  composing sms...");
				// The fallback passes the number in an "address" extra and the text in EXTRA_TEXT,
				// with FLAG_ACTIVITY_NEW_TASK set.
				Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("sms:"), "vnd.android-dir/mms-sms");
		        intent.putExtra(Intent.EXTRA_TEXT, message);
		        intent.putExtra("address",to);
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        Application.getContext().startActivity(intent);
		        resolved = true;
				mLogger_.debug("LaunchAppComponent : sendSmsIntent()#2 :  composing sms...done");
			}
			catch (Exception e)
			{
				error = e;
				mLogger_.error("LaunchAppComponent : sendSmsIntent()#2 :  composing sms...exception %s", e);
			}	
		}
		
		// Reached only when neither attempt started an activity; the recorded exception is thrown
		// so its message becomes smsFail's data.
		if(!resolved)
		{
			if(error == null)
			{
				error = new Exception("Failed to compose sms, no intent resolver found.");
			}
			
			throw error;
		}
		
		return true;
	}
	
	/**
	 * Prints a PDF or image taken from an app file ("src") or base64 "data". PDFs go to
	 * PrintManager through PrintPdfAdapter; images are decoded and sent through
	 * LaunchAppPrintHelper with optional scale, monochrome and portrait settings. Returns true
	 * once printing has been requested; any other type throws.
	 */
	private boolean 	printFile(JSONObject printInfo) throws Exception
	{
		mLogger_.debug("LaunchAppComponent : print() : begin");
		
    	String src = printInfo.optString("src", null);
    	String fileName =  printInfo.optString("fileName", null);
    	String contentType =  printInfo.optString("contentType", null);
    	// "scale" takes 0, 1 or 2 for none, fit and fill; "monochrome" and "portrait" default to
    	// false and only ever switch those settings on.
    	int scaleMode = printInfo.optInt("scale", PRINT_SCALE_NONE);
    	boolean printInGrayscale = printInfo.optBoolean("monochrome", false);
    	boolean printInPortrait = printInfo.optBoolean("portrait", false);
    	
    	if(fileName == null)
    	{
    		fileName = getFileName(src);
    	}
    	
    	String fname = fileName != null? fileName.trim().toLowerCase() : "";
    	boolean isPdfDocument = false;
    	boolean isImage = false;
    	// The content type is checked first: a type containing "pdf" (any case) means PDF and an
    	// exact imageContentType entry means image; only then is the lower-cased file extension
    	// consulted. Example: contentType null and fileName "Scan.JPG" give an image, and
    	// contentType "text/plain" with fileName "a.pdf" still prints as PDF.
    	if(contentType != null && contentType.trim().toLowerCase().contains("pdf"))
    	{
    		isPdfDocument = true;
    	}
    	else if (contentType != null && imageContentType.contains(contentType))
    	{
    		isImage = true;
    	}
    	else if(fileName != null && fname.endsWith(".pdf"))
    	{
    		isPdfDocument = true;
    	}
    	else if(fileName != null && (fname.endsWith(".jpg") || fname.endsWith(".jpeg") || fname.endsWith(".png") || fname.endsWith(".bmp") || fname.endsWith(".gif")))
    	{
    		isImage = true;
    	}
    	
    	if(!isPdfDocument && !isImage)
    	{
    		throw new Exception("Invalid file contentType, printing is supported for images/pdf documents for now.");
    	}
    		
		boolean isBase64Src = false;
		// As in sendEmail, "data" is used only when src is blank, and a prefix up to the last
		// comma is stripped before decoding.
		if(src == null || src.trim().length() <= 0)
		{
			src = printInfo.optString("data");
			if(src != null && src.trim().length() > 0)
			{
				isBase64Src = true;
			}
		}
		InputStream source = null;
		if(isBase64Src)
		{
			byte[] data = null;
			String base64Input = src;
			int lIdx = base64Input.lastIndexOf(',');
			if(lIdx != -1)
			{
				base64Input = base64Input.substring(lIdx+1);
			}
			data = Base64.decode(base64Input, Base64.DEFAULT);
			source = new ByteArrayInputStream(data);
		}
		else if(src != null && src.trim().length() > 0)
		{
			// A null stream from readFile is turned into the exception below.
			source = mAppContext_.readFile(src, null, mLogger_);
		}
		
		if(source == null)
		{
			throw new Exception("Failed to read src file "+src);
		}
		
		if(isPdfDocument)
		{
			// Needs a file name: the document name is the last segment up to its first dot, e.g.
			// "Q3.report.pdf" gives "Q3".
			String documentName = stripFileExtension(fileName);
			PrintManager printManager = (PrintManager) Application.getContext().getSystemService(Context.PRINT_SERVICE);
			// The adapter receives the open stream and is left to read it; this method does not
			// close the PDF source.
			PrintDocumentAdapter printAdapter =  new PrintPdfAdapter(documentName, source);
			printManager.print(fileName, printAdapter, new PrintAttributes.Builder().build());
		}
		else
		{
			if(isImage)
			{
				
				// decodeStream consumes the whole stream, which is closed right after; a null
				// bitmap means the bytes were not a decodable image.
				Bitmap bitmap = BitmapFactory.decodeStream(source);
				source.close();
				if(bitmap == null)
				{
					throw new Exception("Failed to read image file Null/empty");
				}
				// Built on the activity chosen by getActivity.
				LaunchAppPrintHelper photoPrinter = new LaunchAppPrintHelper(getActivity());
				// Scale values outside the three constants set nothing, keeping the helper's
				// default mode.
				if(scaleMode == PRINT_SCALE_NONE)
				{
					photoPrinter.setScaleMode(0);
					mLogger_.debug("LaunchAppComponent : print() : set scale mode to 'SCALE_MODE_NONE'.");
				}
				else if(scaleMode == PRINT_SCALE_FIT)
				{
					photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
					mLogger_.debug("LaunchAppComponent : print() : set scale mode to 'SCALE_MODE_FIT'.");
				}
				else if(scaleMode == PRINT_SCALE_FILL)
				{
					photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FILL);
					mLogger_.debug("LaunchAppComponent : print() : set scale mode to 'SCALE_MODE_FIT'.");
				}
				
				if(printInGrayscale)
				{
					// monochrome color mode
					photoPrinter.setColorMode(PrintHelper.COLOR_MODE_MONOCHROME);
					mLogger_.debug("LaunchAppComponent : print() : set color mode to 'COLOR_MODE_MONOCHROME'.");
				}
				
				if(printInPortrait)
				{
					// portrait orientation
					photoPrinter.setOrientation(PrintHelper.ORIENTATION_PORTRAIT);
					mLogger_.debug("LaunchAppComponent : print() : set color orientation to 'ORIENTATION_PORTRAIT'.");
				}
				
			    //show initial print dialog
				String printingMsg = "Printing "+fileName+"...";
				// Starts the print flow under a job name such as "Printing photo.png..."; the user
				// still confirms in the system dialog.
				photoPrinter.printBitmap(printingMsg, bitmap);
			}
			
			mLogger_.debug("LaunchAppComponent : print() : end");
		}
		
		return true;
	}
	
	/**
	 * Opens an http(s) URL in a custom tab, shown through CustomTabManagementActivity so that
	 * closing it can be reported. Raises openBrowserSuccess as soon as the activity is requested;
	 * browserClosed, and closeBrowserSuccess for a close request, come later from the result
	 * callback.
	 */
	private boolean openBrowser(String target, JSONObject browserInfo)
			throws Exception
	{
		mLogger_.debug("LaunchAppComponent : openBrowser() : begin");
		
		String url = browserInfo.optString("url", null);
		if(url == null || url.trim().length() == 0){
			throw new Exception("Invalid url empty/null.");
		}
		
		url = url.trim();
		
		mLogger_.debug("LaunchAppComponent : openBrowser() : url="+url);
		
		if(!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")){
			throw new Exception("Invalid url. Url must be a valid HTTP(S) url.");
		}
		
		// Toolbar options: "showTitle" defaults to false, and "backgroundColor" is any string
		// Color.parseColor accepts, such as "#3366CC" or "red".
		JSONObject toolbarConfig = browserInfo.optJSONObject("toolbar");
		if(toolbarConfig == null)
		{
			toolbarConfig = new JSONObject();
		}
		
		boolean showTitle = toolbarConfig.optBoolean("showTitle", false);
		String  toolbarBackgroundColor = toolbarConfig.optString("backgroundColor", null);
		
	    Context context = Application.getContext();
	    
	    // The tab manager is created once and bound to the com.android.chrome package; later calls
	    // reuse it until unInit disposes it.
	    if(mCustomTabManager_ == null)
	    {
	    	mCustomTabManager_ = new CuemeCustomTabManager(context, mLogger_);
	    	mCustomTabManager_.bind("com.android.chrome");
	    }
	    
	    Uri uri = Uri.parse(url);
	    
	    CustomTabsIntent.Builder intentBuilder = mCustomTabManager_.createTabBuilder(uri);
	    intentBuilder.setShowTitle(showTitle);
	    
	    // A bad color string makes parseColor throw; it is logged and the toolbar keeps the
	    // builder's default rather than failing the request. Without a given color the theme's
	    // accent color is tried.
	    if(toolbarBackgroundColor != null)
	    {
				try
				{
					int bgColor = Color.parseColor(toolbarBackgroundColor);
					intentBuilder.setToolbarColor(bgColor);
				}
				catch (Exception e)
				{
					mLogger_.error("LaunchAppComponent : openBrowser() : setting custom background color failed : exception " + e.toString());
				}
				catch (Error e)
				{
					mLogger_.error("LaunchAppComponent : openBrowser() : setting custom background color failed : error " + e.toString());
				}
	    }
	    else //try theme color, if available lets use it
	    {
				try
				{
					int defaultBgColor = getAppAccentColor(context);
					intentBuilder.setToolbarColor(defaultBgColor);
				}
				catch (Exception e)
				{
					mLogger_.error("LaunchAppComponent : openBrowser() : setting default app theme background color failed : exception " + e.toString());
				}
				catch (Error e)
				{
					mLogger_.error("LaunchAppComponent : openBrowser() : setting default app theme background color failed : error " + e.toString());
				}
	    }
	    
	    //tells android to use chrome custom tabs
	    final Intent customTabIntent = intentBuilder.build().intent;
	    // The built tab intent is pinned to the same package the manager bound and given the URL
	    // again as its data.
	    customTabIntent.setPackage("com.android.chrome");
	    customTabIntent.setData(uri);
	    
	    // the tab is opened through the custom tab management activity
	    Intent tabIntent = new Intent(context, Class.forName("com.cydara.mmi.gui.CustomTabManagementActivity"));
	    // SINGLE_TOP with CLEAR_TOP makes an existing management activity receive this intent
	    // instead of a second instance being stacked above it.
	    tabIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    // The extras tell the management activity which tab intent to show, that this is an open
	    // rather than a close request, and which target to name when the tab closes.
	    tabIntent.putExtra("customTabIntent", customTabIntent);
	    tabIntent.putExtra("openRequest", true);
	    tabIntent.putExtra("targetName", target);
	    Application.startActivityForResult(tabIntent, RC_OPEN_BROWSER, new ICuemeStartActivityForResultCallback(){

				@Override public void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
				{
					mLogger_.debug("LaunchAppComponent : openBrowser()#onActivityResult  : begin");

					String targetName = null;
					boolean isCloseRequest = false;
					String closeRequestTargetName = null;

					// Target names come from the result intent rather than the captured target, so
					// they name whichever tab the activity reports as closed.
					if (resultIntent != null)
					{
						Bundle msg = resultIntent.getExtras();
						if (msg != null)
						{
							targetName = msg.getString("targetName", null);
							isCloseRequest = msg.getBoolean("closeRequest", false);
							closeRequestTargetName = msg.getString("closeRequestTargetName", null);
						}
					}
					
					mLogger_.debug("LaunchAppComponent : openBrowser()#onActivityResult : targetName="+targetName+ " custom tab closed.");
					// The payload tells a tab closed by a closeBrowser request ("Canceled.") from
					// one the user dismissed.
					String s = isCloseRequest ? "Canceled." : "User closed the browser";
					raiseIMEvent(S_EventBrowserClosed, targetName, s);
					
					// When the close came from a closeBrowser request, its requester is also told
					// the close succeeded, under its own target name.
					if(isCloseRequest)
					{
						mLogger_.debug("LaunchAppComponent : openBrowser()#onActivityResult : closeBrowser request success closeRequestTargetName="+closeRequestTargetName);
						raiseIMEvent(S_EventCloseBrowserSuccess, closeRequestTargetName, "Success");
					}
					
					mLogger_.debug("LaunchAppComponent : openBrowser()#onActivityResult  : end");
					
				}});
	    
		// Raised before the tab is visible; the result callback is the only later signal about it.
		raiseIMEvent(S_EventOpenBrowserSuccess, target, "success");//tab event callback will come later
		
		return true;
	}
	
	/**
	 * Asks the management activity to close the tab by sending a close request carrying the
	 * requester's target. Its result callback raises browserClosed for the tab's target when that
	 * is reported, then closeBrowserSuccess for closeRequestTargetName.
	 */
	private boolean closeBrowser(String target)
			throws Exception
	{
		mLogger_.debug("LaunchAppComponent : closeBrowser() : begin");
		
		Context context = Application.getContext();
		
		Intent intent = new Intent(context, Class.forName("com.cydara.mmi.gui.CustomTabManagementActivity"));
		intent.putExtra("closeRequest", true);
		intent.putExtra("closeRequestTargetName", target);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Application.startActivityForResult(intent, RC_CLOSE_BROWSER, new ICuemeStartActivityForResultCallback(){

				@Override public void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
				{
						mLogger_.debug("LaunchAppComponent : closeBrowser()#onActivityResult  : begin");
						
						String targetName = null;
						String closeRequestTargetName = null;
						
						if(resultIntent != null)
						{
							Bundle msg = resultIntent.getExtras();
							if(msg != null)
							{
								targetName = msg.getString("targetName", null);
								closeRequestTargetName = msg.getString("closeRequestTargetName", null);
							}
						}
						
						// Without a reported tab target only closeBrowserSuccess is raised; its
						// target is null when the result carried no extras.
						if(targetName != null)
						{
							mLogger_.debug("LaunchAppComponent : closeBrowser()#onActivityResult : targetName="+targetName+ " custom tab closed.");
							raiseIMEvent(S_EventBrowserClosed, targetName, "Canceled");
						}
						
						mLogger_.debug("LaunchAppComponent : closeBrowser()#onActivityResult : closeRequestTargetName="+closeRequestTargetName+". raising closeBrowserSuccess event.");
						raiseIMEvent(S_EventCloseBrowserSuccess, closeRequestTargetName, "Success");	
						
						mLogger_.debug("LaunchAppComponent : closeBrowser()#onActivityResult  : end");
						
				}});
	    
		mLogger_.debug("LaunchAppComponent : closeBrowser() : end");
		return true;
	}

/**
 * Answers, for each requested URL, whether an installed activity can handle it and which apps
 * those are. Input is a JSON array string such as [{"url":"tel:123"},{"url":"geo:0,0"}]; each
 * object entry yields one response object in the same order. Non-object entries are skipped, so
 * response positions can differ from input positions.
 */
private JSONArray getLaunchSupport(String target, String eventData)
	throws Exception
{
	mLogger_.debug("LaunchAppComponent : getLaunchSupport() : begin");
	
	Context context = Application.getContext();
	
	if(eventData == null || eventData.trim().equals(""))
	{
		throw new Exception("Invalid data empty/null.");
	}
	
	// Text that is not a JSON array makes the constructor throw, reported as
	// getLaunchSupportError; an empty array throws "Invalid json data.".
	JSONArray requests = new JSONArray(eventData);
	if(requests == null || requests.length() <= 0)
	{
		throw new Exception("Invalid json data.");
	}
	
	PackageManager pm = context.getPackageManager();
	JSONArray response = new JSONArray();
	for(int i=0; i < requests.length(); i++)
	{
		JSONObject request = requests.optJSONObject(i);
		if(request == null)
		{
			continue;
		}
		
		JSONObject support = new JSONObject();
		
		try
		{	
			String url = request.optString("url", null);
			if(url != null)
			{
				support.putOpt("url", url);
				mLogger_.debug("LaunchAppComponent : getLaunchSupport() :  checking url=%s", url);
				Intent intent = null;
				// intent: URLs are parsed into a full Intent, so their action, package and extras
				// count in the query; other URLs are tested as a plain VIEW intent on the parsed
				// URI.
				if(url.trim().startsWith("intent:"))
				{
					intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				}
				else
				{
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url)); 
				}
				
				boolean isSupported = false;
				
				// Flags 0 returns every matching activity, not only default-category ones; on
				// Android 11 and later results are limited to packages visible to this app.
				List<ResolveInfo> resolvedActivities = pm.queryIntentActivities(intent, 0);
				if (resolvedActivities.size() > 0)
				{
					isSupported = true;
					
					JSONArray resolvers = new JSONArray();
					for(int j=0; j < resolvedActivities.size(); j++)
					{
						//Get the resolver info
	        		    ResolveInfo rInfo = resolvedActivities.get(j);
	        		    if(rInfo != null)
	        		    {
		        		    JSONObject resolverInfo = new JSONObject();
		        		    // Each resolver entry records package, isDefault, label,
		        		    // preferredOrder and priority; the serviceInfo branch also marks
		        		    // isService.
		        		    if(rInfo.activityInfo != null)
		        		    {
		        		    	resolverInfo.putOpt("package", rInfo.activityInfo.packageName);
		        		    }
		        		    else if(rInfo.serviceInfo != null)
		        		    {
		        		    	resolverInfo.putOpt("isService", true);
		        		    	resolverInfo.putOpt("package", rInfo.serviceInfo.packageName);
		        		    }
		        		    resolverInfo.putOpt("isDefault", rInfo.isDefault);
		        		    resolverInfo.putOpt("label", rInfo.loadLabel(pm));
		        		    resolverInfo.putOpt("preferredOrder", rInfo.preferredOrder);
		        		    resolverInfo.putOpt("priority", rInfo.priority);
		        		    resolvers.put(resolverInfo);
	        		    }
					}
					support.putOpt("supportedApps", resolvers);
				}
				
				support.putOpt("support",  isSupported);
			}
			else
			{
				// A missing url gives support false with an error rather than dropping the entry.
				support.putOpt("support",  false);
				support.putOpt("error", "Invalid url empty/null");
			}
		}
		catch(Exception e)
		{
			// A per-entry exception, such as a malformed intent: URI, is recorded in that entry
			// and does not stop the remaining checks.
			support.putOpt("support",  false);
			support.putOpt("error", e.getMessage());
		}
		finally
		{
			// The finally block adds the entry whether its check succeeded or failed.
			response.put(support);
		}
	}
	
	mLogger_.debug("LaunchAppComponent : getLaunchSupport() : end");
	
	return response;
}
	
    /**
     * Resolves the theme's accent color: from Lollipop on the platform colorAccent attribute,
     * before that an app-defined "colorAccent" attribute looked up by name. The value is read from
     * TypedValue.data after resolving references, and serves as the tab toolbar color when none is
     * given.
     */
    private static int getAppAccentColor(Context context) {
        int attr ;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
        	// The accent color attribute is read. From Lollipop on, the platform attribute is used.
        	attr = android.R.attr.colorAccent;
        }
        else
        {
        	// getIdentifier returns 0 when the app defines no attribute of that name.
        	attr = context.getResources().getIdentifier("colorAccent", "attr", context.getPackageName());
        }

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(attr, outValue, true);
        return outValue.data;
    }
    
    /**
     * Wraps a bitmap as a single-page PDF whose page size equals the bitmap's pixel size, e.g. a
     * 1200x800 image gives one 1200x800 page, drawn at the origin. Returns the PDF bytes, or
     * rethrows any failure after logging it.
     */
    private byte[] convertImageToPdf(Context context,Bitmap bitmap, String mimeType) throws Exception
    {
    	byte[] retdata = null;
    	PdfDocument document = null;
    	Paint paint = null;
        try
        {
            document = new PdfDocument();
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(bitmap.getWidth(), bitmap.getHeight(), 1).create();

            PdfDocument.Page page = document.startPage(pageInfo);

            Canvas canvas = page.getCanvas();

            paint = new Paint();
            // The page is painted white first, so transparent areas of the image come out white.
            paint.setColor(Color.parseColor("#ffffff"));
            canvas.drawPaint(paint);

            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);

            paint.setColor(Color.BLACK);
            canvas.drawBitmap(bitmap, 0, 0, null);
            document.finishPage(page);

            ByteArrayOutputStream bous = new ByteArrayOutputStream();
            // writeTo serialises finished pages only, which is why finishPage runs first.
            document.writeTo(bous);
            mLogger_.debug("LaunchAppComponent : convertImageToPdf() : end");
            retdata = bous.toByteArray();
        }
        catch(Exception e)
        {
            mLogger_.debug("LaunchAppComponent : convertImageToPdf() : exception "+e);
            throw e;
        }
        finally
        {
        	// Cleanup runs on success and failure alike; each step swallows its own exception so
        	// one failing release does not skip the others.
        	if (bitmap != null)
        	{
        		try
        		{
        			bitmap.recycle();
        		}
        		catch(Exception e){}
        	}

        	if(paint != null)
        	{
        		try
        		{
        			paint.reset();
        		}
        		catch(Exception e){}
        	}

        	if(document != null)
        	{
        		try
        		{
        			document.close();
        		}
        		catch(Exception e){}
        	}

        	try
        	{
        		System.gc();
        	}
        	catch(Exception e){}
        }
		return retdata;
    }
    
	private static String getFileName(String src)
	{
		String fileName = null;
		if(src == null || src.trim().length() <= 0)
		{
			fileName = null;
		}
		else
		{
			// drop the trailing '/'
			if(src.endsWith("/"))
			{
				src = src.substring(0, src.length()-1);
			}
			int lIdx = src.lastIndexOf('/');
			if(lIdx != -1)
			{
				fileName = src.substring(lIdx+1);
			}
			else
			{
				fileName = src;
			}
		}
		return fileName;
	}
	
	/**
	 * Returns folder/name only if its canonical path, with ".." and symbolic links resolved, stays
	 * inside the folder; otherwise throws IOException. Example: folder /data/app/files/share and
	 * name "../prefs.xml" resolve to /data/app/files/prefs.xml, which lacks the
	 * "/data/app/files/share/" prefix and is rejected. A null folder uses the current working
	 * directory as the base.
	 */
	private static File resolveInFolder(File folder, String name) throws IOException
	{
		File file = new File(folder, name);
		File base = folder != null ? folder : new File("").getAbsoluteFile();
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The separator is appended before comparing, so a sibling such as "share2" does not count
		// as inside "share", and a name resolving to the folder itself is rejected.
		if (!filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator))
		{
			throw new IOException("Invalid file name : " + name);
		}
		return file;
	}
	
	/**
	 * Keeps the last path segment up to its first dot: "docs/a.b.pdf" gives "a", while ".pdf",
	 * whose only dot is leading, is kept whole. The name must yield a non-null segment.
	 */
	private static String stripFileExtension(String name)
	{
		String result = null;
		String fileName = getFileName(name);
		
		int idx = fileName.indexOf('.');
		if(idx > 0)
		{
			result = fileName.substring(0, idx);
		}
		else
		{
			result = fileName;
		}
		return result;
	}

	/**
	 * Launches a plain URL string. http URLs ending in a spreadsheet extension are downloaded and
	 * opened through launchExternalExcelApp, intent: URLs are parsed with Intent.parseUri, and
	 * anything else becomes a VIEW intent on the parsed URI. Blank input throws, and a URL no app
	 * handles makes startActivity throw, which the caller reports as didLaunchFail.
	 */
	private boolean launchApp(String url, Context ctx)
			throws Exception
	{
		mLogger_.debug("LaunchAppComponent : launchApp() :  begin : url="+url);
		boolean launchSuccess = false;

		if(url == null || url.trim().equals(""))
		{
			mLogger_.error("LaunchAppComponent : launchApp() : Invalid launchUri=%s", url);
			throw new Exception("Invalid launchUrl : "+url);
		}
		
		mLogger_.debug("LaunchAppComponent : launchAppJson()#url :  %s", url);
		// The "http" prefix test is case-sensitive and also covers https; the extensions checked
		// are xls, xlsx, xlsm, xlt, xltm, xltx and xlm.
		if(url != null && url.startsWith("http") && (StringUtil.endsWith(url, "xls") || StringUtil.endsWith(url, "xlsx") || StringUtil.endsWith(url, "xlsm") || StringUtil.endsWith(url, "xlt") || StringUtil.endsWith(url, "xltm") || StringUtil.endsWith(url, "xltx") || StringUtil.endsWith(url, "xlm")))
		{
			launchSuccess = launchExternalExcelApp(url, null, ctx);
		}
		else
		{
			//if intent scheme is used
			if (url.trim().startsWith("intent:"))
			{
				mLogger_.debug("LaunchAppComponent : launchApp() :  launching intent url...");
				Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				if (intent != null)
				{
					ctx.startActivity(intent);
					launchSuccess = true;
				}

				mLogger_.debug("LaunchAppComponent : launchApp() :  launching intent url...done");
			}
			else
			{
				mLogger_.debug("LaunchAppComponent : launchApp() :  launching url...");
				Intent extIntent = new Intent(Intent.ACTION_VIEW);
				extIntent.setData(Uri.parse(url));
				ctx.startActivity(extIntent);
				launchSuccess = true;
				mLogger_.debug("LaunchAppComponent : launchApp() :  launching url...done");
			}

			mLogger_.debug("LaunchAppComponent : launchApp() :  end");
		}
		return launchSuccess;
	}
	
	/**
	 * Shares a URL as text/plain through a chooser, with "title" as subject (defaulting to the
	 * URL) and string "extras" added to the intent. Packages named in "target" that can receive
	 * the share are pinned ahead of the chooser's list as initial intents, sorted by app label.
	 */
	private boolean shareLink(JSONObject config)
		throws Exception
	{
		mLogger_.debug("LaunchAppComponent : shareLink() : begin");
		
		if(config == null)
		{
			throw new Exception("Invalid data empty/null");
		}
		
		String url = config.optString("url", null);
		if(url == null || url.trim().length() == 0)
		{
			throw new Exception("Invalid data, sharing link is empty/null.");
		}
		
		String title = config.optString("title", url);
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
	    shareIntent.putExtra(Intent.EXTRA_TEXT, url);
	    shareIntent.setType("text/plain");
	    
	    JSONObject extras_ = config.optJSONObject("extras");
    	if(extras_ != null)
    	{
    		Iterator<String> keys = extras_.keys();
    		while(keys.hasNext())
    		{
    			String name = keys.next();
    			shareIntent.putExtra(name, extras_.optString(name, ""));	
    		}
    	}
    	
    	List<Intent> targetApps = new ArrayList<Intent>();
    	PackageManager pm = Application.getContext().getPackageManager(); 
		// Activities are queried once for the base share intent; "target" entries are compared
		// with their package names ignoring case, so an entry naming a package that cannot receive
		// text/plain contributes nothing.
		List<ResolveInfo> resInfos = pm.queryIntentActivities(shareIntent, 0);
		JSONArray target = config.optJSONArray("target");
		if(target != null && target.length() > 0)
		{
			for(int i=0; i < target.length(); i++)
			{
				String targetPackageId = target.optString(i);
				if(targetPackageId != null && targetPackageId.trim().length() > 0)
				{
					if (!resInfos.isEmpty())
					{
						 // A package with several matching activities adds one pinned intent per
						 // activity.
						 for (ResolveInfo resInfo : resInfos)
						 {
		                    String packageName = resInfo.activityInfo.packageName;
		                    
		                    if(targetPackageId.trim().equalsIgnoreCase(packageName))
		                    {
		                    	// Each pinned intent repeats the text, subject and type but not
		                    	// the custom extras; the "AppName" extra serves the sort below.
		                    	Intent targetIntent = new Intent();
		                    	targetIntent.setComponent(new ComponentName(packageName,resInfo.activityInfo.name));
		                    	targetIntent.putExtra("AppName", resInfo.loadLabel(pm).toString());
		                    	
		                    	targetIntent.setAction(Intent.ACTION_SEND);
		                    	targetIntent.setType("text/plain");
		                    	targetIntent.putExtra(Intent.EXTRA_TEXT, url);
		                    	targetIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		                    	
		                    	targetIntent.setPackage(packageName);
		                        targetApps.add(targetIntent);
		                    }
		                    
		                }
					}
				}
			}
		}
		
		if (!targetApps.isEmpty())
        {
			// Labels are compared with String.compareTo, which is case-sensitive, so "Zeta" sorts
			// before "alpha".
			Collections.sort(targetApps, new Comparator<Intent>() {
	            @Override  
	            public int compare(Intent o1, Intent o2) {
	              return o1.getStringExtra("AppName").compareTo(o2.getStringExtra("AppName"));  
	            }
	        }); 
			
			Intent chooserIntent = Intent.createChooser(shareIntent, "Share link...");
            // EXTRA_INITIAL_INTENTS places these entries ahead of the chooser's own handlers for
            // shareIntent.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetApps.toArray(new Parcelable[0]));
            Application.getContext().startActivity(chooserIntent);
        }
        else
        {
        	// Without any matching target the plain chooser is shown.
        	Application.getContext().startActivity(Intent.createChooser(shareIntent, "Share link..."));
        }
        
    	mLogger_.debug("LaunchAppComponent : shareLink() : end");
    	
    	return true;
	}
	
	/**
	 * Shares one or more files through a chooser. Each "files" entry is written into the provider
	 * folder like sendEmail's attachments (src or base64 data, optional fileName) and attached as
	 * a content URI, with "title" as subject. Packages from "target" are pinned as in shareLink.
	 * Returns true once the chooser starts.
	 */
	private boolean shareFiles(JSONObject config)
		throws Exception
	{
		mLogger_.debug("LaunchAppComponent : shareFiles() : begin");
		
		// contentType defaults to image/jpeg and is set only on the pinned target intents; the
		// base share intent is typed message/rfc822.
		String contentType = config.optString("contentType", "image/jpeg");
		String title = config.optString("title");
    	// Unlike sendEmail, failures abort by default: any bad file throws unless ignoreFilesError
    	// is true.
    	boolean ignoreFilesError = config.optBoolean("ignoreFilesError", false);
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.setType("message/rfc822");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		
		ArrayList<Uri> uris_ = new ArrayList<Uri>();
		
		// Non-object entries are skipped; an empty or missing array shares no files but still
		// opens the chooser.
		JSONArray attachments = config.optJSONArray("files");
    	if(attachments != null && attachments.length() > 0)
    	{
    		for(int i=0; i<attachments.length(); i++)
    		{
    			JSONObject attachment = attachments.optJSONObject(i);
    			try{
    				if(attachment != null)
    		    	{
    		    		String src = attachment.optString("src", null);
    		    		String fileName = attachment.optString("fileName", null);
    		    		// As in sendEmail, a data-only entry needs its own fileName.
    		    		if(fileName == null)
    		    		{
    		    			fileName = getFileName(src);
    		    		}
    		    		
    		    		boolean isBase64Src = false;
    		    		if(src == null || src.trim().length() <= 0)
    		    		{
    		    			src = attachment.optString("data");
    		    			
    		    			if(src != null && src.trim().length() > 0)
    		    			{
    		    				isBase64Src = true;
    		    			}
    		    			
    		    		}
    		    		
    		    		Context context = Application.getContext();
    		    		File fileProviderFolder = getFileProviderFolder();
    		    		mLogger_.debug("LaunchAppComponent : sendEmail() : provider.folder = %s", fileProviderFolder);
    		    		
    		    		byte[] data = null;
    		    		if(isBase64Src)
    		    		{
    		    			String base64Input = src;
    		    			int lIdx = base64Input.lastIndexOf(',');
    		    			if(lIdx != -1)
    		    			{
    		    				base64Input = base64Input.substring(lIdx+1);
    		    			}
    		    			data = Base64.decode(base64Input, Base64.DEFAULT);
    		    		}
    		    		else if (src != null && src.trim().length() > 0)
    		    		{
		    				ByteArrayOutputStream bous = new ByteArrayOutputStream();
		    				InputStream  is = mAppContext_.readFile(src, null, mLogger_);
		    				byte buff[] = new byte[1024];
		    				int len = 0;
		    				while((len = is.read(buff)) > 0)
		    				{
		    					bous.write(buff,0,len);
		    				}
		    				bous.flush();
		    				data = bous.toByteArray();
		    				bous.close();
		    			}
    		    		
	    				mLogger_.debug("FileServiceComponent : sendEmail() :  saving onto content provider folder...");
	    				// Same containment check and overwrite behaviour as sendEmail's
	    				// attachments.
	    				File file = resolveInFolder(fileProviderFolder, fileName);
	    				FileOutputStream fous = new FileOutputStream(file);
	    				fous.write(data);
	    				fous.flush();
	    				fous.close();
	    				mLogger_.debug("FileServiceComponent : sendEmail() :  saving onto content provider folder...done");
		    		
		    		String fileProviderAuthority_ = PropertyReader.getProperty(FILE_PROVIDER_AUTHORITY);
		    		
		    		if(fileProviderAuthority_ != null && fileProviderAuthority_.trim().length() > 0)
		    		{
		    			mLogger_.debug("LaunchAppComponent : sendEmail() : attaching file : %s ...", file.getName());
			    		Uri contentUri = FileProvider.getUriForFile(context, fileProviderAuthority_, file);
			    		uris_.add(contentUri);
				    	mLogger_.debug("LaunchAppComponent : sendEmail() : attaching file : %s ...done", file.getName());	
		    		}
		    		else
		    		{
		    			mLogger_.error("LaunchAppComponent : doProcessEvent() : Failed to perform email attachment as 'file.provider.authority' property is missing in CuemeConfigurator properties.");
		    			if(!ignoreFilesError)
		    			{
		    				throw new Exception("Failed to perform email attachment as 'file.provider.authority' property is missing in CuemeConfigurator properties.");
		    			}
		    		}
    		    	}
	    		}
	    		catch(Exception e)
	    		{
	    			mLogger_.error("LaunchAppComponent : doProcessEvent()#email : email attachment exception : %s", e);
	    			mLogger_.error(e);
	    			if(!ignoreFilesError)
	    			{
	    				throw e;
	    			}
	    		}
    		}
    	}
		
		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris_);
		
		List<Intent> targetApps = new ArrayList<Intent>();
    	PackageManager pm = Application.getContext().getPackageManager(); 
		// Handlers are queried for the base message/rfc822 intent, so only those can be pinned.
		List<ResolveInfo> resInfos = pm.queryIntentActivities(shareIntent, 0);
		JSONArray target = config.optJSONArray("target");
		if(target != null && target.length() > 0)
		{
			for(int i=0; i < target.length(); i++)
			{
				String targetPackageId = target.optString(i);
				if(targetPackageId != null && targetPackageId.trim().length() > 0)
				{
					if (!resInfos.isEmpty())
					{
						 for (ResolveInfo resInfo : resInfos)
						 {
		                    String packageName = resInfo.activityInfo.packageName;
		                    
		                    if(targetPackageId.trim().equalsIgnoreCase(packageName))
		                    {
		                    	Intent targetIntent = new Intent();
		                    	targetIntent.setComponent(new ComponentName(packageName,resInfo.activityInfo.name));
		                    	targetIntent.putExtra("AppName", resInfo.loadLabel(pm).toString());
		                    	
		                    	targetIntent.setAction(Intent.ACTION_SEND);
		                    	// Pinned intents use ACTION_SEND with the whole URI list as
		                    	// EXTRA_STREAM, while the base chooser intent uses
		                    	// ACTION_SEND_MULTIPLE.
		                    	targetIntent.setType(contentType);
		                    	targetIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		                    	targetIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris_);
		                    	
		                    	targetIntent.setPackage(packageName);
		                        targetApps.add(targetIntent);
		                    }
		                    
		                }
					}
				}
			}
		}
		
		if (!targetApps.isEmpty())
        {
			Collections.sort(targetApps, new Comparator<Intent>() {
	            @Override  
	            public int compare(Intent o1, Intent o2) {
	              return o1.getStringExtra("AppName").compareTo(o2.getStringExtra("AppName"));  
	            }
	        }); 
			
			Intent chooserIntent = Intent.createChooser(shareIntent, "Share files...");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetApps.toArray(new Parcelable[0]));
            Application.getContext().startActivity(chooserIntent);
        }
        else
        {
        	Application.getContext().startActivity(Intent.createChooser(shareIntent, "Share files..."));
        }
        
    	mLogger_.debug("LaunchAppComponent : shareFiles() : end");
    	
    	return true;
	}

	/**
	 * Launches an intent described by JSON: "action" (default VIEW), "package", "component",
	 * "url", "type", a "category" array and string "extras". Spreadsheet URLs or types are routed
	 * to launchExternalExcelApp instead. Example: {"package":"com.example.app"} starts that app's
	 * launcher activity, and {"action":"android.intent.action.DIAL","url":"tel:123"} opens the
	 * dialer.
	 */
	private boolean launchAppJson(JSONObject intent, Context ctx)
		throws Exception
	{
		mLogger_.debug("LaunchAppComponent : launchAppJson()#check1 :  begin");
		boolean launchSuccess = false;
		if(intent == null)
		{
			throw new Exception("Invalid intent JSON data. "+intent);
		}
		
		// excel documents are downloaded and opened in an external app
		String url = intent.optString("url");
		String contentType = intent.optString("type");
		mLogger_.debug("LaunchAppComponent : launchAppJson()#url :  %s", url);
		// The spreadsheet route needs an http URL plus either a spreadsheet extension or a type
		// containing application/vnd.ms-excel or the spreadsheetml sheet type, compared in lower
		// case.
		if(url != null && url.startsWith("http") && (StringUtil.endsWith(url, "xls") || StringUtil.endsWith(url, "xlsx") || StringUtil.endsWith(url, "xlsm") || StringUtil.endsWith(url, "xlt") || StringUtil.endsWith(url, "xltm") || StringUtil.endsWith(url, "xltx") || StringUtil.endsWith(url, "xlm") || !StringUtil.isBlankOrNull(contentType) && ((contentType.toLowerCase().indexOf("application/vnd.ms-excel")!=-1) || contentType.toLowerCase().indexOf("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")!=-1)))
		{
			launchSuccess = launchExternalExcelApp(url, contentType, ctx);
		}
		else
		{
			String intentAction_ = intent.optString("action", "android.intent.action.VIEW");
			String packageId 	= intent.optString("package", null);
			String type  	 	= intent.optString("type", null);
			String launchUri 	= intent.optString("url", null);
			String component 	= intent.optString("component", null);
			JSONArray categories_ = intent.optJSONArray("category");
			JSONObject extras_ = intent.optJSONObject("extras");

			Intent launchIntent_ = null;

			// With a package, "action" is not used: the launcher intent from
			// getLaunchIntentForPackage keeps its own action. That call returns null for a package
			// with no launcher activity, and the resulting NullPointerException reaches the caller
			// as didLaunchFail.
			if(packageId != null)
			{
				launchIntent_ = ctx.getPackageManager().getLaunchIntentForPackage(packageId.trim());
			}
			else
			{
				launchIntent_ = new Intent(intentAction_);
			}

			mLogger_.debug("LaunchAppComponent : launchAppJson() :  intent=" + launchIntent_.toString());

			if (launchUri != null && !launchUri.trim().equals("")) {
				launchIntent_.setData(Uri.parse(launchUri));
			}

			if(type != null && !type.trim().equals(""))
			{
				launchIntent_.setType(type);
			}

			if(packageId != null && !packageId.trim().equals("")){
				launchIntent_.setPackage(packageId);

				// A component is honoured only together with a non-blank package, since
				// ComponentName takes both.
				if(component != null && !component.trim().equals("")){
					launchIntent_.setComponent(new ComponentName(packageId, component));
				}
			}

			// Each entry is added as a category; non-string entries are added in their string
			// form.
			if(categories_ != null && categories_.length() > 0){
				for(int i=0; i < categories_.length(); i++)
				{
					launchIntent_.addCategory(categories_.optString(i, ""));
				}
			}

			// Extras are always put as strings: {"count":3} arrives as the string "3".
			if(extras_ != null)
			{
				Iterator<String> keys = extras_.keys();
				while(keys.hasNext())
				{
					String name = keys.next();
					launchIntent_.putExtra(name, extras_.optString(name, ""));
				}
			}

			mLogger_.debug("LaunchAppComponent : launchAppJson():  starting activity...");
			ctx.startActivity(launchIntent_);
			mLogger_.debug("LaunchAppComponent : launchAppJson():  starting activity...done");

			mLogger_.debug("LaunchAppComponent : launchAppJson():  end");
			launchSuccess = true;
		}
	    return launchSuccess;
	}
	
	
	/**
	 * Downloads a spreadsheet into the provider folder and opens it with a VIEW intent on its
	 * content URI, granting read access. The MIME type comes from the content resolver for that
	 * URI, or from the given contentType when the resolver has none. Any failure is logged and
	 * returns false instead of throwing.
	 */
	private boolean launchExternalExcelApp(String url, String contentType, Context ctx)
	{
		boolean launchSuccess = false;
		try
	    {
	    	mLogger_.debug("LaunchAppComponent : launchExternalExcelApp()#url :  %s", url);
	    	mLogger_.debug("LaunchAppComponent : launchExternalExcelApp()#contentType :  %s", contentType);
	    	File file = download(url);
	    	mLogger_.debug("LaunchAppComponent : launchExternalExcelApp()#download file  :  %s", file);	    	
	    	String fileProviderAuthority_ = PropertyReader.getProperty(FILE_PROVIDER_AUTHORITY);
	    	mLogger_.debug("LaunchAppComponent : launchExternalExcelApp() : attaching file : %s ...", file.getName());
    		// A null download result or a missing authority makes this line or the one above
    		// throw, ending in the catch with false.
    		Uri contentUri = FileProvider.getUriForFile(ctx, fileProviderAuthority_, file);
	    	String mime =  null;
	    	if(StringUtil.isNotBlank(ctx.getContentResolver().getType(contentUri)))
	    		mime =  ctx.getContentResolver().getType(contentUri);
	    	else
	    		mime = contentType;
	    	
	    	contentType = StringUtil.isBlankOrNull(contentType) ? "application/vnd.ms-excel" : contentType;
	    	mLogger_.debug("LaunchAppComponent : launchExternalExcelApp()#check1 :  uri %s mime %s contentType %s ",contentUri,mime,contentType);
	    	Intent launchIntent_ = new Intent();
	    	launchIntent_.setAction(Intent.ACTION_VIEW);
			launchIntent_.setDataAndType(contentUri, mime);
			// The read grant lets the receiving app open the private file through the content URI.
			launchIntent_.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			launchIntent_.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			

			mLogger_.debug("LaunchAppComponent : launchExternalExcelApp() starting activity ");
			ctx.startActivity(launchIntent_);
			launchSuccess = true;
	    	}
	    
	    catch(Exception e)
	    {
	    	mLogger_.debug("LaunchAppComponent : launchExternalExcelApp() :: Exception while launching external excel app %s ", e);
	    	mLogger_.error(e);
	    	launchSuccess = false;
	    }
	    return launchSuccess;
	}
	private boolean isLaunchable(Context context, Intent intent)
	{
		return false;
	}
	
	/**
	 * Returns the provider folder under the app's internal files directory, creating it when
	 * missing; a property of "share/docs" gives files/share/docs. Returns null when the property
	 * is unset or blank, or when building the folder throws.
	 */
	private File getFileProviderFolder()
	{
		try
		{
			String authorizedFileProviderPath = PropertyReader.getProperty(FILE_PROVIDER_AUTHORITY_PATH);
			mLogger_.debug("LaunchAppComponent : getFileProviderFolder() : FOLDER : %s", authorizedFileProviderPath);
			if (authorizedFileProviderPath != null && authorizedFileProviderPath.trim().length() > 0)
			{
				
				
				Context context = Application.getContext();
				File mailDir = new File(context.getFilesDir(), authorizedFileProviderPath);

				if (!mailDir.exists ()) {
					mLogger_.debug("LaunchAppComponent : getFileProviderFolder() : creating file provider path folder...");
					mailDir.mkdirs();
					mLogger_.debug("LaunchAppComponent : getFileProviderFolder() : creating file provider path folder...done");
				}
				
				return mailDir;
			}
		}
		catch(Exception e)
		{
			mLogger_.debug("LaunchAppComponent : getFileProviderFolder() : creating file provider path folder...exception %s", e);
		}
		return null;
	}
	
	/**
	 * Empties the provider folder: each child file or subfolder is deleted in turn, with a failure
	 * logged and skipped so the rest are still tried. A missing folder is created instead, and
	 * nothing happens when the path property is unset.
	 */
	private void clearFileProviderFolder()
	{
		mLogger_.debug("LaunchAppComponent : clearFileProviderFolder() : begin");
		try
		{
			
			String authorizedFileProviderPath = PropertyReader.getProperty(FILE_PROVIDER_AUTHORITY_PATH);
			mLogger_.debug("LaunchAppComponent : clearFileProviderFolder() : "+FILE_PROVIDER_AUTHORITY_PATH+" = "+authorizedFileProviderPath);
			if (authorizedFileProviderPath != null && authorizedFileProviderPath.trim().length() > 0)
			{
				Context context = Application.getContext();
				File f = new File(context.getFilesDir(), authorizedFileProviderPath);
				
				if (!f.exists ()) {
					mLogger_.debug("LaunchAppComponent : clearFileProviderFolder() : creating file provider path folder...");
					f.mkdirs();
					mLogger_.debug("LaunchAppComponent : clearFileProviderFolder() : creating file provider path folder...done");
				}
				else
				{
					mLogger_.debug("LaunchAppComponent : clearFileProviderFolder() : clearing file provider folder content...");
					File[] file = f.listFiles();
					if (file != null && file.length > 0)
					{
						for (int i = 0; i < file.length; i++)
						{
							try
							{
								mLogger_.debug("LaunchAppComponent : clearFileProviderFolder() :  deleting file : %s", file[i]);
								if (file[i].isDirectory())
								{
									FileUtils.deleteDirectory(file[i]);
								}
								else
								{
									FileUtils.deleteFile(file[i]);
								}
								mLogger_.debug("LaunchAppComponent : clearFileProviderFolder() :  deleting file : %s", file[i]);
							}
							catch (Exception e)
							{
								mLogger_.debug("LaunchAppComponent : clearFileProviderFolder() :  deleting file : %s : exception %s", file[i], e);
								
							}
						}
					}
					mLogger_.debug("LaunchAppComponent : clearFileProviderFolder() : clearing file provider folder content...done");

				}
			}
		}
		catch(Exception e)
		{
			mLogger_.error("LaunchAppComponent : clearFileProviderFolder() : exception %s", e);
			mLogger_.error(e);
		}
		mLogger_.debug("LaunchAppComponent : clearFileProviderFolder() : end");
	}
	
	/**
	 * Prefers the delegate activity when one is set, otherwise the main application activity.
	 */
	private Activity getActivity()
	{
		return Application.getDelegateContext() != null ? Application.getDelegateContext() : Application.getContext();
	}
	
	/**
	 * Requests the in-app review flow from the Play Core review API. Both steps are asynchronous:
	 * requestReviewFlow obtains a ReviewInfo, and on success launchReviewFlow shows the review on
	 * the current activity. Always returns true; outcomes arrive only as events from the listeners
	 * or the catch.
	 */
	private boolean rateApp(String target, JSONObject config)
			throws Exception
	{
		mLogger_.debug("LaunchAppComponent : rateApp() : begin 1234");

		try
		{
			String appPackageName = Application.getContext().getApplicationContext().getPackageName();
			mLogger_.debug("LaunchAppComponent : rateApp() : app packageName=" + appPackageName);

			ReviewManager manager = ReviewManagerFactory.create(Application.getContext());
			Task<ReviewInfo> request = manager.requestReviewFlow();
			request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>()
			{
				@Override
				public void onComplete(Task<ReviewInfo> task)
				{
					// A failed request raises requestReviewFail with a fixed message; the task's
					// exception is only logged.
					if(task.isSuccessful())
					{
						ReviewInfo reviewInfo = task.getResult();
						mLogger_.debug("LaunchAppComponent : rateApp() : app 1234 packageName="+reviewInfo.toString());

						Task<Void> flow = manager.launchReviewFlow(getActivity(), reviewInfo);
						// Raises requestReviewSuccess when the flow completes, without inspecting
						// the completed task.
						flow.addOnCompleteListener(new OnCompleteListener<Void>()
						{
							@Override
							public void onComplete(Task<Void> task)
							{
								mLogger_.debug("LaunchAppComponent : rateApp() : launchReviewFlow successfully.");
								raiseIMEvent(S_EventRequestReviewSuccess, target, "");
								mLogger_.debug("LaunchAppComponent : rateApp() : launchReviewFlow successfully. Done");
							}
						});
						mLogger_.debug("LaunchAppComponent : rateApp() : Raised successfully.");
					}
					else
					{
						mLogger_.debug("LaunchAppComponent : rateApp() : Exception ");
						mLogger_.error("LaunchAppComponent : rateApp() : Exception ", task != null? task.getException(): "Task null");
						raiseIMEvent(S_EventRequestReviewFail, target, "Rating couldn't completed");
					}
				}
			});

		}
		catch (Exception e)
		{
			mLogger_.error("LaunchAppComponent : rateApp() : opening app rating...exception %s", e);
			mLogger_.error(e);

			// Only synchronous failures, such as from creating the manager or starting the
			// request, reach here; the payload is SHOW_REQUEST_REVIEW_ERROR as JSON.
			raiseIMEvent(S_EventRequestReviewFail, target, LaunchAppComponentException.General.SHOW_REQUEST_REVIEW_ERROR.toJson(e.getMessage()));
		}
		return true;
	}
	
	/**
	 * Shape test, not a parse: JSONObject and JSONArray instances count, and any other value
	 * counts if its string form starts and ends with matching braces or brackets. " {}" with a
	 * leading space is false, while "{not json}" is true and fails later when parsed.
	 */
	private boolean isJson(Object data)
	{
		boolean result = false;
		if(data != null)
		{
			if((data instanceof JSONObject || data instanceof JSONArray))
			{
				result = true;
			}
			else
			{
				String sData = null;
				if(data instanceof String)
				{
					sData = (String)data;
				}
				else
				{
					sData = data.toString();
				}
				if((sData.startsWith("{") && sData.endsWith("}")) || (sData.startsWith("[") && sData.endsWith("]")))
				{
					result = true;
				}
			}
		}
		return result;
	}

    /**
     * Holds a numeric code, a short machine message and a description, and renders them as the
     * JSON error payloads sent with some failure events. General keeps shared preset instances;
     * each toJson call builds a new object, so the presets are never changed.
     */
    static class LaunchAppComponentException extends Exception
    {
    	private static final long serialVersionUID = 1L;
		public final int errorCode;
		public final String errorMessage;
		public final String errorDescription;

		/**
		 * Keys of the JSON error payload.
		 */
		static final String KEY_ERROR_CODE        = "errorCode";
		static final String KEY_ERROR_MESSAGE     = "errorMessage";
		static final String KEY_ERROR_DESCRIPTION = "errorDescription";
		
		public LaunchAppComponentException(int code, String error, String errorDescription, Throwable rootCause)
		{
			super(errorDescription, rootCause);
			this.errorCode        = code;
			this.errorMessage     = error;
			this.errorDescription = errorDescription;
		}

		public JSONObject toJson()
		{
			JSONObject error = new JSONObject();
			try
			{
				error.putOpt(KEY_ERROR_CODE, errorCode);
				error.putOpt(KEY_ERROR_MESSAGE, errorMessage);
				error.putOpt(KEY_ERROR_DESCRIPTION, errorDescription);

			} catch (Exception ignored) {}
			
			return error;
		}
		
		/**
		 * A null description falls back to the preset's own:
		 * SHOW_DEVICE_SETTINGS_ERROR.toJson(null) gives errorCode 1006, errorMessage
		 * "settings_error" and errorDescription "show device settings error".
		 */
		public JSONObject toJson(String description)
		{
			JSONObject error = new JSONObject();
			try
			{
				error.putOpt(KEY_ERROR_CODE, errorCode);
				error.putOpt(KEY_ERROR_MESSAGE, errorMessage);
				error.putOpt(KEY_ERROR_DESCRIPTION, description == null? errorDescription : description);
				
			} catch (Exception ignored) {}
			
			return error;
		}
		
		/**
		 * Adds a "request" object naming the event and its data; String and JSONObject data are
		 * stored as they are and anything else in string form, while a null requestEvent gives the
		 * same result as toJson(description).
		 */
		public JSONObject toJson(String description, String requestEvent, Object requestData)
		{
			JSONObject error = toJson(description);
			try
			{
				if(requestEvent != null)
				{
					JSONObject request = new JSONObject();
					request.putOpt("eventName", requestEvent);
					
					if(requestData != null)
					{
						if(requestData instanceof String)
						{
							request.putOpt("eventData", requestData);
						}
						else if(requestData instanceof JSONObject)
						{
							request.putOpt("eventData", requestData);
						}
						else
						{
							request.putOpt("eventData", ""+requestData);
						}
					}
					
					
					error.putOpt("request", request);
				}
				
			} catch (Exception ignored) {}
			
			return error;
		}

		public String toJsonString()
		{
			return toJson().toString();
		}

		@Override
		public String toString()
		{
			return "LaunchAppComponentException: "+ toJsonString();
		}

		/**
		 * Builds a preset without a root cause.
		 */
		private static LaunchAppComponentException componentEx(int code, String error, String description)
		{
			return new LaunchAppComponentException(code, error, description, null);
		}

		/**
		 * Preset errors used as templates for failure payloads; general codes start at 1000, with
		 * 8888 for permissions and 9999 for unknown errors.
		 */
		static final class General
		{
			public static final LaunchAppComponentException INVALID_EVENT_TARGET    = componentEx(1000, "invalid_event_target", "Invalid event target");
			public static final LaunchAppComponentException INVALID_EVENT_DATA      = componentEx(1001, "invalid_event_data", "Invalid event data.");
			public static final LaunchAppComponentException SDK_ERROR               = componentEx(1002, "sdk_error", "SDK error.");
			public static final LaunchAppComponentException PRINT_ERROR              = componentEx(1003, "print_error", "print error");
			public static final LaunchAppComponentException EMAIL_ERROR              = componentEx(1004, "email_error", "Email error.");
			public static final LaunchAppComponentException SHOW_APP_SETTINGS_ERROR              = componentEx(1005, "settings_error", "show app settings error");
			public static final LaunchAppComponentException SHOW_DEVICE_SETTINGS_ERROR              = componentEx(1006, "settings_error", "show device settings error");
			public static final LaunchAppComponentException SHOW_REQUEST_REVIEW_ERROR              = componentEx(1006, "request_review_error", "Showing app review error");

			public static final LaunchAppComponentException PERMISSIONS_ERROR       = componentEx(8888, "permission_error", "User denied requested permissions.");

			public static final LaunchAppComponentException UNKNOWN_ERROR           = componentEx(9999, "unknown_error", "unknown error.");
		}
		
    }
    
	/**
	 * Must be called before events are processed, since every result event goes through this
	 * handler.
	 */
	@Override
	public void setIMHandler(IM im)
	{
		mIMHandler_ = im;
	}

	/**
	 * Expects config to hold the IApplicationContext under "appContext"; without it the getLogger
	 * call fails. Creates the event queue with this object as its processor and starts it, then
	 * empties the provider folder of files left behind.
	 */
	@Override
	public void init(Hashtable<String, Object> pConfig) throws Exception
	{
		mAppContext_ = (IApplicationContext) pConfig.get("appContext");
		mLogger_ = mAppContext_.getLogger(LAUNCH_COMPONENT_LOGGER);
		mLogger_.debug("LaunchAppComponent : init() : begin");
		mEventsQueue_ = new MessageQueue(this);
		mEventsQueue_.startRunning();

		//clean the folder before processing any request
		clearFileProviderFolder();

		mLogger_.debug("LaunchAppComponent : init() : end");
	}

	/**
	 * Stops the queue, releases the tab manager if openBrowser created one, and deletes the shared
	 * files, so content URIs handed out earlier then point to files that no longer exist.
	 */
	@Override
	public void unInit() throws Exception
	{
		mLogger_.debug("LaunchAppComponent : unInit() : begin");
		mEventsQueue_.stopQueue();

		if (mCustomTabManager_ != null)
		{
			mCustomTabManager_.dispose();
		}

		//clean the file provider folder
		clearFileProviderFolder();

		mLogger_.debug("LaunchAppComponent : unInit() : end");
	}

	/**
	 * Called with each queued message; the cast assumes an IMEvent, and any exception escaping
	 * doProcessEvent is logged, so the return value is always 0.
	 */
	@Override
	public int processMessage(Object pMessage)
	{
		try
		{
			doProcessEvent((IMEvent) pMessage);
		}
		catch (Exception e)
		{
			mLogger_.error(e);
		}
		return 0;
	}

	/**
	 * Listener registration is accepted and ignored; results go to the IM handler regardless.
	 */
	@Override
	public boolean addEventListener(String nodeId, String eventType)
	{
		return true;
	}

	@Override
	public boolean removeEventListener(String nodeId, String eventType)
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

	/**
	 * Only logs; setCuemeReady records nothing beyond its log line.
	 */
	@Override
	public void imReady()
	{
	    mLogger_.debug("LaunchAppComponent : imReady() : arrived");
	    setCuemeReady(true);
	    mLogger_.debug("LaunchAppComponent : imReady() : setCuemeReady() raised.");
	}

	@Override
	public void onContainerForeground() throws Exception
	{
	}

	@Override
	public void onContainerBackground() throws Exception
	{
	}

	@Override
	public void onApplicationForeground() throws Exception
	{
	}

	@Override
	public void onApplicationBackground() throws Exception
	{
	}

	/**
	 * No state is saved or restored; the restore hook reports false.
	 */
	@Override
	public JSONObject onSaveState() throws Exception
	{
		return null;
	}

	@Override
	public boolean onRestoreState(Hashtable<String, Object> config, JSONObject stateInfo) throws Exception
	{
		return false;
	}
	
	public synchronized void setCuemeReady(boolean isReady)
	{
	    mLogger_.debug("setCuemeReady() : isCuemeReady flag=%b", isReady);
	}

	/**
	 * Fetches a URL into a file in the provider folder and returns it, or null on a status outside
	 * 2xx or any exception. http(s) URLs use HttpAgent and others a handler from UrlAgent. The
	 * file name comes from the Content-Disposition header, else the URL's last segment, else the
	 * current time in milliseconds followed by ".xlsx".
	 */
	private File download(String url)
	{
		File result = null;
		try
		{
			url = url.trim();
			IURLHandler agent = null;
			
			// 1 is the GET method
			if(url.toUpperCase().startsWith("HTTP") || url.toUpperCase().startsWith("HTTPS"))
			{
				agent = new HttpAgent(null, url, 1, true, mLogger_);
			}
			else
			{
				agent = UrlAgent.getUrlHandler(url, 1, mAppContext_, mLogger_);
			}
			
			agent.setProcessOutput(false);
			agent.execute();
			
			int respCode = agent.getStatus();
			mLogger_.debug("LaunchAppComponent :  download() : http response code = %d", respCode);
			
			// Integer division keeps only 200 to 299: 204 / 100 is 2 and accepted, while 302 / 100
			// is 3 and rejected.
			if(respCode / 100 == 2)
			{
				mLogger_.debug("LaunchAppComponent :  download() : reading response now..");
				InputStream is = agent.getResponseStream();
				int contentLength = agent.getContentLength();
				String contentType = agent.getContentType();
				mLogger_.debug("LaunchAppComponent :  download() :  contentType="+contentType+" contentLength="+contentLength);
				
				String remoteFileName = null;
				// Only HttpAgent exposes response headers, so other schemes always take the
				// URL-derived name.
				if(agent instanceof HttpAgent)
				{
					Map<String, String> responseHeaders = ((HttpAgent)agent).getResponseHeaders();
					String cdHeader = responseHeaders.get("Content-Disposition");
					if(StringUtil.isNotBlank(cdHeader))
					{
						mLogger_.debug("LaunchAppComponent :  download() : Reading response header 'Content-Disposition' value : %s", cdHeader);
						
						// Matches the whole header value, drops optional quotes around the name,
						// and needs exactly one space after the semicolon. Example: attachment;
						// filename="Q3.xlsx" yields Q3.xlsx.
						Pattern pattern = Pattern.compile("(.*?); filename\\s*=\"?'?(.*?)\"?'?", Pattern.CASE_INSENSITIVE);
						Matcher matcher = pattern.matcher(cdHeader);
						if(matcher.matches())
						{
							remoteFileName = matcher.group(2);
						}
					}
				}
				// A null folder here resolves the file against the working directory, as in
				// sendEmail.
				File fileProviderFolder = getFileProviderFolder();
				
				if(StringUtil.isBlank(remoteFileName))
				{
					String fileName = getFileName(url);
					mLogger_.debug("LaunchAppComponent :  download() : fileName = %s", fileName);
					
					if(StringUtil.isBlankOrNull(fileName))
					{
						remoteFileName = "" + new Date().getTime() + ".xlsx";
					}
					else
					{
						remoteFileName = fileName;
					}
				}
				
				mLogger_.debug("LaunchAppComponent :  download() : downloaded FileName=%s   contentType=%s  contentLength=%s", remoteFileName, contentType, contentLength);
				
				// A header name such as "../x.xlsx" is rejected by resolveInFolder, so the
				// download returns null.
				File file = resolveInFolder(fileProviderFolder, remoteFileName);
				FileUtils.writeToFile(is, file, mLogger_);
				mLogger_.debug("LaunchAppComponent :  saveDocument :  file=%s ...", file);
				result = file;
				mLogger_.debug("LaunchAppComponent :  saveDocument :  result= %s", result);

			}
			else
			{
				mLogger_.error("LaunchAppComponent :  download() : Failed to download document : %s :  http.status=%s", url, respCode);
			}
		}
		catch(Exception e)
		{
			mLogger_.error("LaunchAppComponent :  download() : Failed to download document : %s :  exception %s", url, e);
			mLogger_.error(e);
		}
		
		// Callers must handle null; launchExternalExcelApp turns it into a false result through
		// its catch.
		return result;
	}
	
	/**
	 * Incoming event names; a constant must equal the event's type string exactly, including case.
	 */
	private enum InEventName
	{
		launch,
		addContact,
		showAlarm,
		setAlarm,
		deleteAlarm,
		/**
		 * Has no case in doProcessEvent, so it reaches the default branch.
		 */
		snoozeAlarm,
		email,
		print,
		sms,
		openAppSettings,
		openDeviceSettings,
		openBrowser,
		closeBrowser,
		getLaunchSupport,
		share,
		requestReview,
		/**
		 * Returned by get for names that match no other constant.
		 */
		NONE;
		
		/**
		 * valueOf is case-sensitive, so "Launch" or "LAUNCH" map to NONE, as does null, whose
		 * NullPointerException is caught as well.
		 */
		public static InEventName get(String name)
		{
			InEventName name_ = null;
			try
			{
				name_ = InEventName.valueOf(name);
			}
			catch (Exception e)
			{
				name_ = NONE;
			}
			return name_;
		}
	}

}
