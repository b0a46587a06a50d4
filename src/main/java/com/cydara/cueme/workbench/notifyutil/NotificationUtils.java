/*
 * Starts push-notification registration by one of two paths, chosen by the boolean property
 * notification.enableFCM. With the property set, it sends a broadcast that only this app's
 * permission holders receive, asking for an FCM registration token. Otherwise it starts the
 * service in gsfPackage with a PendingIntent that points back at RegistrationReceiver.
 * isUsingNotifications decides whether notifications are active from the manifest receivers or the
 * same property, and keeps a true result in a static flag. The token itself is stored in a static
 * field through setNotifToken and read back through getNotifToken.
 */
package com.cydara.cueme.workbench.notifyutil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cydara.cueme.workbench.notification.RegistrationReceiver;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.PropertyReader;

public final class NotificationUtils{

	/**
	 * Registration token handed in through setNotifToken; null until that is called, since nothing
	 * else in this class assigns it.
	 */
	private static String notifToken;
	
	/**
	 * Action of the service intent used when FCM is off; the intent is addressed explicitly to
	 * gsfPackage.
	 */
	private static  String registerAction="com.google.android.c2dm.intent.REGISTER";
	
	private static final String gsfPackage = "com.google.android.gsf";
	
	/**
	 * Extra keys: "app" carries the PendingIntent that identifies this app, and "sender" carries
	 * the comma-joined sender ids.
	 */
	private static  String extraApp = "app";
	private static  String extraSender = "sender";
	
	private static Logger logger=CuemeLogger.getLogger("com.cydara");
	
	/**
	 * Set by isUsingNotifications; nothing in this class sets it back to false, so a true result
	 * lasts for the rest of the process.
	 */
	private static boolean notificationsEnabled = false;
	
	/**
	 * Action of the FCM token request broadcast; it is sent with the package name as category and
	 * needs the FCM_REGISTRATION permission derived from that name.
	 */
	private static final String fcmRegistrationAction = "cueme.android.fcm.intent.REGISTRATION";
	
	/**
	 * Reads the single sender id from the properties, joins it, and dispatches either the FCM
	 * broadcast or the service registration; the result arrives asynchronously to whichever
	 * receiver handles the reply.
	 */
	public static void registerForNotifications(Activity activity){
		
		logger.debug("NotificationUtils : registerForNotifications() : begin");
		
		String senderId = PropertyReader.getProperty("notification.sender.id");
        // A missing or whitespace-only sender id fails with a RuntimeException before any intent
        // is built or sent.
        if(senderId == null || senderId.trim().length() <= 0) {
            throw new RuntimeException("notification.sender.id property not set. Disable notifications or set the property");
        }
        // Wrapped as a one-element array, so the join below yields the property value unchanged,
        // e.g. "12345" stays "12345".
        String[] senderIds = new String[] {senderId};
         
        logger.debug("NotificationUtils: register :: Register dynamic receivers Started..");
       
        logger.debug("Register dynamic receivers Done");
        
        // Defaults to false when the property is absent, which selects the service registration
        // path.
        boolean enableFCM = PropertyReader.getBooleanProperty("notification.enableFCM", false);
        
        if(senderIds==null || senderIds.length==0){
			throw new IllegalArgumentException("No senderIds");
		}

		// Joins ids with commas and no spaces, e.g. {"11","22"} becomes "11,22".
		StringBuilder sendersBuilder = new StringBuilder(senderIds[0]);
		
		for(int i=1;i<senderIds.length;++i){
			sendersBuilder.append(',').append(senderIds[i]);
		}
		
		String senders= sendersBuilder.toString();
		
		if(enableFCM) {
			
			logger.debug("Notification : internalRegister() : raising event requesting fcm registration token...");
			
			String pkgName = activity.getApplicationContext().getPackageName();
			
			// Receivers must hold this permission to get the broadcast, e.g. package "a.b" gives
			// "a.b.permission.FCM_REGISTRATION".
			String permission = pkgName + ".permission.FCM_REGISTRATION";
			
			Intent intent = new Intent(fcmRegistrationAction);
			// The intent has no target package, so the category equal to the package name is what
			// receivers can filter on to match this app's request.
			intent.addCategory(pkgName);
			intent.putExtra(extraSender, senders);
			
			activity.sendBroadcast(intent,permission);
			
			logger.debug("Notification : internalRegister() : raising event requesting fcm registration token...done");
			
		} else {
			
			logger.debug("Registering app %s  of senders %s", activity.getPackageName(), senders);

			Intent intent = new Intent(registerAction);
			intent.setPackage(gsfPackage);
			
			// From Android 12 (API level 31) a PendingIntent must declare its mutability, so
			// FLAG_IMMUTABLE is passed there; older releases get flags 0.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
			
			// Request code 0 with an explicit RegistrationReceiver intent; the service uses this
			// PendingIntent to identify the calling app.
			intent.putExtra(extraApp, PendingIntent.getBroadcast(activity, 0,
					new Intent(activity, RegistrationReceiver.class),
					PendingIntent.FLAG_IMMUTABLE));
			intent.putExtra(extraSender, senders);

			activity.startService(intent);
			}else{
				intent.putExtra(extraApp, PendingIntent.getBroadcast(activity, 0,
						new Intent(activity, RegistrationReceiver.class), 0));
				intent.putExtra(extraSender, senders);

				activity.startService(intent);
			}
		}
		
		logger.debug("NotificationUtils : registerForNotifications() : end");	
          
	}
	
    /**
     * Lists the receivers in this app's manifest and returns true when RegistrationReceiver is
     * among them. Otherwise it falls back to the notification.enableFCM property; either result is
     * stored in notificationsEnabled.
     */
    public static boolean isUsingNotifications() {
        
        try {
            PackageInfo packageInfo = Application
                    .getContext()
                    .getPackageManager()
                    .getPackageInfo(Application.getContext().getPackageName(), PackageManager.GET_RECEIVERS);
            if (packageInfo != null && packageInfo.receivers!=null) {
                for(ActivityInfo ai:packageInfo.receivers){
                    logger.debug("NotificationUtils: isUsingNotifications :: Receiver : %s",ai.name);
                    // Compares the fully qualified class name, so a receiver declared under a
                    // different name does not count.
                    if(ai.name!=null && ai.name.equals(RegistrationReceiver.class.getName())){
                        notificationsEnabled=true;
                        break;
                    }                   
                    
                }             
                
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the receiver check is skipped and the property fallback
            // below decides.
            logger.error("NotificationUtils: Exception in usingNotification : ",e);
        }
        
        // The property is consulted only while the flag is still false, so a receiver found
        // earlier wins.
        if(!notificationsEnabled) {
        	notificationsEnabled = PropertyReader.getBooleanProperty("notification.enableFCM", false);
        	logger.debug("NotificationUtils : isUsingNotifications() : FCM notification enabled=%s", notificationsEnabled);
        }
        
        logger.debug("NotificationUtils : isUsingNotifications() : isEnabled=%s", notificationsEnabled);
        
        return notificationsEnabled;
            
        
    }

	/**
	 * Same join-and-dispatch flow as registerForNotifications from the property check onwards, but
	 * takes the sender ids as arguments and works on any Context.
	 */
	private static void register(Context context, String... senderIds){
		
		logger.debug("NotificationUtils: register :: Register dynamic receivers Started..");
		
		logger.debug("Register dynamic receivers Done");
		
		boolean enableFCM = PropertyReader.getBooleanProperty("notification.enableFCM", false);
		
		if(senderIds==null || senderIds.length==0){
			throw new IllegalArgumentException("No senderIds");
		}

		StringBuilder sendersBuilder = new StringBuilder(senderIds[0]);
		
		for(int i=1;i<senderIds.length;++i){
			sendersBuilder.append(',').append(senderIds[i]);
		}
		
		String senders= sendersBuilder.toString();
		
		if(enableFCM) {
			
			logger.debug("Notification : internalRegister() : raising event requesting fcm registration token...");
			
			String pkgName = context.getApplicationContext().getPackageName();
			
			String permission = pkgName + ".permission.FCM_REGISTRATION";
			
			Intent intent = new Intent(fcmRegistrationAction);
			intent.addCategory(pkgName);
			intent.putExtra(extraSender, senders);
			
			context.sendBroadcast(intent,permission);
			
			logger.debug("Notification : internalRegister() : raising event requesting fcm registration token...done");
			
		} else {
			
			logger.debug("Registering app %s  of senders %s", context.getPackageName(), senders);

			Intent intent = new Intent(registerAction);
			intent.setPackage(gsfPackage);
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
				intent.putExtra(extraApp, PendingIntent.getBroadcast(context, 0,
						new Intent(context, RegistrationReceiver.class),
						PendingIntent.FLAG_IMMUTABLE));
				intent.putExtra(extraSender, senders);

				context.startService(intent);
			}else{
				intent.putExtra(extraApp, PendingIntent.getBroadcast(context, 0,
						new Intent(context, RegistrationReceiver.class), 0));
				intent.putExtra(extraSender, senders);

				context.startService(intent);
			}
		}
	}

	/**
	 * Same flow as register without its opening log lines: it throws IllegalArgumentException for
	 * null or empty ids, then either broadcasts the FCM request or starts the registration
	 * service.
	 */
	private static void internalRegister(Context context, String... senderIds){
		
		boolean enableFCM = PropertyReader.getBooleanProperty("notification.enableFCM", false);
		
		if(senderIds==null || senderIds.length==0){
			throw new IllegalArgumentException("No senderIds");
		}

		StringBuilder sendersBuilder = new StringBuilder(senderIds[0]);
		
		for(int i=1;i<senderIds.length;++i){
			sendersBuilder.append(',').append(senderIds[i]);
		}
		
		String senders= sendersBuilder.toString();
		
		if(enableFCM) {
			
			logger.debug("Notification : internalRegister() : raising event requesting fcm registration token...");
			
			String pkgName = context.getApplicationContext().getPackageName();
			
			String permission = pkgName + ".permission.FCM_REGISTRATION";
			
			Intent intent = new Intent(fcmRegistrationAction);
			intent.addCategory(pkgName);
			intent.putExtra(extraSender, senders);
			
			context.sendBroadcast(intent,permission);
			
			logger.debug("Notification : internalRegister() : raising event requesting fcm registration token...done");
			
		} else {
			
			logger.debug("Registering app %s  of senders %s", context.getPackageName(), senders);

			Intent intent = new Intent(registerAction);
			intent.setPackage(gsfPackage);
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
				intent.putExtra(extraApp, PendingIntent.getBroadcast(context, 0,
						new Intent(context, RegistrationReceiver.class),
						PendingIntent.FLAG_IMMUTABLE));
				intent.putExtra(extraSender, senders);

				context.startService(intent);
			}else{
				intent.putExtra(extraApp, PendingIntent.getBroadcast(context, 0,
						new Intent(context, RegistrationReceiver.class), 0));
				intent.putExtra(extraSender, senders);

				context.startService(intent);
			}
		}
	}

	/**
	 * Throws IllegalArgumentException for null or empty input; otherwise joins with commas, e.g.
	 * {"a","b","c"} gives "a,b,c", and {"a"} gives "a".
	 */
	private static String joinSenderIds(String... senderIds){
		if(senderIds==null || senderIds.length==0){
			throw new IllegalArgumentException("No senderIds");
		}

		StringBuilder sendersBuilder = new StringBuilder(senderIds[0]);
		
		for(int i=1;i<senderIds.length;++i){
			sendersBuilder.append(',').append(senderIds[i]);
		}
		
		return sendersBuilder.toString();
	}
     
	 public static void setNotifToken(String notifToken) {
		 NotificationUtils.notifToken = notifToken;
	 }
	 
	 public static String getNotifToken(){
		 // Logs the token value itself at debug level before returning it, which may be null.
		 logger.debug(" Returning getNotifToken : %s", notifToken);
		 return notifToken;
	 }
	 
	}
