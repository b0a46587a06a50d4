package com.cydara.cueme.config;

import com.datatheorem.android.trustkit.TrustKit;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONObject;

/**
 * Configuration for Cueme application.<br>
 *
 * <p>{@code CuemeConfigurator} provides bundle of config properties to Cueme
 * Application, these properties are grouped into the following categories</p>
 *
 * <ul>
 *   <li>Cueme Workbench Properties</li>
 *   <li>Log Properties</li>
 *   <li>MMI Browser Properties</li>
 *   <li>Error Codes</li>
 *   <li>Container Plugins</li>
 * </ul>
 *
 */
public class CuemeConfigurator {


  public CuemeConfigurator() {

  }

  /**
   * Protocol name given to SSLContext.getInstance. A name the platform does not support raises
   * NoSuchAlgorithmException, which the pinning factory below turns into IllegalStateException.
   */
  private static String SSL_PROTOCOL = "TLSv1.2";

  /**
   * Gets the URL of DM Server.
   *
   * @param additionalParams bundle of additional parameters used for the call
   * @return URL of the cueme dmserver
   */
  public static String getDMServerUrl(JSONObject additionalParams) {
    // Returns this fixed URL whatever additionalParams holds, null included. It equals
    // BuildConfig.DM_SERVER_URL but is a separate literal, so changing one leaves the other as it
    // was.
    return "https://agentmobile.acme.example/MobileDMWeb/dmserver";
  }


  /**
   * Gets bundle of Workbench Properties.<br>
   *
   * <p>May be useful to change configuration of properties of MMI Container/Workbench.</p>
   *
   * @return properties bundle
   */
  public static Hashtable<String, String> getCuemeWorkbenchProperties() {
    // Each call builds a new table, so a caller may change the result without affecting later
    // calls. Every value is a string, numbers and flags included.
    Hashtable<String, String> workbenchProperties = new Hashtable<String, String>();

    workbenchProperties.put("MultiUserAuthentication", "true");
    workbenchProperties.put("offline.authentication", "true");
    // Read as milliseconds, 300000 is 5 minutes and the token validation interval of 1800000 below
    // is 30 minutes.
    workbenchProperties.put("offline.authentication.interval", "300000");
    workbenchProperties.put("disable.component.updates", "true");
    workbenchProperties.put("disable.resource.updates", "false");
    workbenchProperties.put("disable.all.updates", "false");
    workbenchProperties.put("notifications.poll.enable", "true");
    workbenchProperties.put("notifications.poll.interval", "300000");
    workbenchProperties.put("tokenvalidation.interval", "1800000");
    workbenchProperties.put("clearCache.onLogout", "true");
    workbenchProperties.put("clearCache.onExit","true");
    workbenchProperties.put("report.events.waiting.time","1000");
    // Same value as BuildConfig.CONTAINER_ID, repeated here as a literal.
    workbenchProperties.put("ContainerId", "com.acme.na.agentmobile");
    workbenchProperties.put("container.optimization.extractPrepackageOnStartup", "true");
    workbenchProperties.put("container.optimization.disableComponentStatusReporting", "true");
    workbenchProperties.put("container.optimization.useTransactionsForWorkbenchDb", "true");
    workbenchProperties.put("container.optimization.reAttemptOnPartialDownloadError", "true");
    // Read as milliseconds, 15000 is 15 seconds. The message on the next line repeats
    // BuildConfig.DM_SERVER_DELAY_MESSAGE as a literal.
    workbenchProperties.put("container.optimization.serverDelayLimit", "15000");
    workbenchProperties.put("container.optimization.serverDelayMessage", "ACME MOBILE seems to be taking longer than usual. Thank you for your patience.");
    System.out.println("getCuemeWorkbenchProperties. success ");
    return workbenchProperties;
  }


  /**
   * Gets bundle of Logging Properties.<br>
   *
   * <p>May be useful to change configuration of properties of MMI Logger.</p>
   *
   * @return properties bundle
   */
  public static Hashtable<String, String> getLogProperties() {
    Hashtable<String, String> logProperties = new Hashtable<String, String>();
    logProperties.put("log.level", "2");
    logProperties.put("log.file.size", "1024");
    logProperties.put("log.file.count", "3");
    logProperties.put("log.upload.interval", "60000");
    logProperties.put("log.package.root", "com.cydara");
    System.out.println("getLogProperties. success ");
    return logProperties;
  }

  /**
   * Gets bundle of MMI Browser Properties.<br>
   *
   * <p>These are generic properties that are used by MMI Container/Workbench/MMI Browser internally.</p>
   *
   * @return properties bundle
   */
  public static Hashtable<String, String> getMMIBrowserProperties() {
    // Built fresh on each call like the other bundles. Several values here also appear in
    // BuildConfig and are kept in step by hand.
    Hashtable<String, String> mmibrowserProperties = new Hashtable<String, String>();
    mmibrowserProperties.put("workbench.titlebar.visible", "false");
    mmibrowserProperties.put("workbench.notificationbar.visible", "true");
    mmibrowserProperties.put("screenshot.enable", "true");
    mmibrowserProperties.put("security.cookie", "SMSESSION");
    mmibrowserProperties.put("container.splash.enable", "true");
    mmibrowserProperties.put("container.splash.startOnContainerLaunch", "true");
    mmibrowserProperties.put("container.splash.stopOnAppLaunch", "false");
    mmibrowserProperties.put("container.splash.type", "webview");
    mmibrowserProperties.put("container.splash.backgroundColor", "#131417");
    mmibrowserProperties.put("container.analytics.enable", "false");
    mmibrowserProperties.put("container.analytics.plugin", "com.cydara.container.analytics.adobe.CuemeAnalyticsAgent");
    mmibrowserProperties.put("container.security.maskApplicationScreenOnBackground", "true");
    // The pinned socket factory for this setting comes from getSSLSocketFactoryWithSSLPinning
    // below.
    mmibrowserProperties.put("container.security.enableSSLPinning","true");
    mmibrowserProperties.put("container.security.cleartextTrafficPermitted", "false");
    mmibrowserProperties.put("container.security.im.inmemory.encrypt", "true");
    mmibrowserProperties.put("disable.workbench.database.encryption", "false");
    mmibrowserProperties.put("disable.application.database.encryption", "false");
    // The limit of 5 is set while workbench.multiple.applications is "false".
    mmibrowserProperties.put("multiple.applications.limit", "5");
    mmibrowserProperties.put("workbench.multiple.applications", "false");
    mmibrowserProperties.put("AppPauseSupported", "false");
    mmibrowserProperties.put("recorder.encoding", "THREEGPP");
    mmibrowserProperties.put("recorder.bits", "8");
    // The recorder is set to 8000 Hz, 8 bits, one channel. TTS uses the same rate and channel
    // count but 16 bits.
    mmibrowserProperties.put("recorder.rate", "8000");
    mmibrowserProperties.put("recorder.channel", "1");
    mmibrowserProperties.put("tts.encoding", "PCM");
    mmibrowserProperties.put("tts.bits", "16");
    mmibrowserProperties.put("tts.rate", "8000");
    mmibrowserProperties.put("tts.channel", "1");
    mmibrowserProperties.put("dmserver.timeout", "60000");
    mmibrowserProperties.put("dmserver.readTimeout", "60000");
    mmibrowserProperties.put("use.bluetooth.for.deviceName", "false");
    // Equals BuildConfig.FILE_PROVIDER_PATH. The path entry after it keeps its trailing slash.
    mmibrowserProperties.put("file.provider.authority", "com.acme.na.agentmobile.fileprovider");
    mmibrowserProperties.put("file.provider.authority.path", "sharefolder/");
    // Equals BuildConfig.NOTIFICATION_SENDER_ID.
    mmibrowserProperties.put("notification.sender.id", "YOUR_FCM_SENDER_ID");
    mmibrowserProperties.put("notification.useAppLabelAsTitle", "false");
    mmibrowserProperties.put("notification.enableFCM", "true");
    mmibrowserProperties.put("disable.application.backButton", "true");
    mmibrowserProperties.put("eva.biometricauth.enrollment.liveness", "true");
    mmibrowserProperties.put("eva.biometricauth.enrollment.passphrase", "Acme, its me");
    mmibrowserProperties.put("eva.biometricauth.enrollment.instruction.message", "You can say \"Acme it's me\" three times to enroll.");
    mmibrowserProperties.put("eva.biometricauth.enrollment.timeout", "60000");
    mmibrowserProperties.put("eva.biometricauth.authentication.timeout", "15000");
    // Format is extension, a colon, then the content type.
    mmibrowserProperties.put("file.ext.content.type", "pdf:application/pdf");
    mmibrowserProperties.put("doc.extensions", "doc,docx");
    mmibrowserProperties.put("excel.extensions", "xls,xlsx");
    mmibrowserProperties.put("ppt.extensions", "ppt,pptx");
    mmibrowserProperties.put("image.ext.content.type", "png:image/png,jpg:image/jpeg,jpeg:image/jpeg,gif:image/gif,bmp:image/bmp");
    mmibrowserProperties.put("browser.allowThirdpartyCookies", "true");
    mmibrowserProperties.put("browser.enableCache", "true");
    mmibrowserProperties.put("browser.loadResourcesUsingFileProtocol", "false");
    System.out.println("getMMIBrowserProperties. success ");
    return mmibrowserProperties;
  }

  /**
   * Gets a map of Workbench Error Codes.<br>
   *
   * <p>This provides opportunity to customize error messages that are thrown by MMI Workbench.
   * The application can show this message directly to the end user or you may choose to create your own
   * custom messages.</p>
   *
   * @return error codes as map
   */
  public static Hashtable<String, String> getErrorCodes() {
    // Codes 116 and 126 have no entry, so Hashtable.get returns null for them.
    Hashtable<String, String> errorCodes = new Hashtable<String, String>();
    errorCodes.put("101", "Invalid response");
    errorCodes.put("102", "Connection Failure");
    errorCodes.put("103", "Update Failed. Contact admin.");
    errorCodes.put("104", "Invalid response from server.");
    errorCodes.put("105", "Invalid Content-Type");
    errorCodes.put("106", "Internal Error");
    errorCodes.put("107", "Failed download");
    errorCodes.put("108", "Failed to open Workbench Datastore.");
    errorCodes.put("109", "DM server url is not set.");
    errorCodes.put("110", "Connection Failure. Offline login is not allowed.");
    errorCodes.put("111", "Invalid offline code.");
    errorCodes.put("112", "Authentication failed. Please do online login.");
    errorCodes.put("113", "OfflineLogin not allowed. Reason : Date Expired.");
    errorCodes.put("114", "Token Validation Failure.");
    errorCodes.put("115", "Protocol version not supported.");
    errorCodes.put("117", "delete Component failed.");
    errorCodes.put("118", "Application Uninstall failed.");
    errorCodes.put("119", "Installation of Application/Component failed.");
    errorCodes.put("120", "Another Update in progress.");
    errorCodes.put("121", "Workbench Resource Not found.");
    errorCodes.put("122", "Page Load Error.");
    errorCodes.put("123", "Application Launch Failed : Application is marked for deletion.");
    errorCodes.put("124", "Application Launch Failed : Maximum application launch limit exceeded.");
    errorCodes.put("125", "Application Launch Failed : Application is an Online app.");
    errorCodes.put("127", "Application Launch Failed");
    errorCodes.put("128", "Unique ID generation failed.");
    errorCodes.put("129", "Container Login Extension Error: Unhandled preLogin result data.");
    errorCodes.put("130", "Failed to migrate MAC address change.");
    System.out.println("getErrorCodes. success ");
    return errorCodes;
  }


  /**
   * Gets bundle of Plugin Classes.<br>
   *
   * <p>May be useful to specify plugins that extends MMI Container</p>
   *
   * @return plugins class name as bundle
   */
  public static Hashtable<String, String> getContainerPlugins() {

    // Returns an empty table rather than null, so no plugins are registered and callers can
    // iterate without a null check.
    Hashtable<String, String> extensionPlugins = new Hashtable<String, String>();
    return extensionPlugins;
  }

  /**
   * Gets sslsocket factory with certificate pinning.<br>
   * @param hostName host name
   * @return SSLSocketFactory 
   */
  public static SSLSocketFactory getSSLSocketFactoryWithSSLPinning(String hostName) {
    // Gets an instance of TrustManager from TrustKit
    TrustManager trustManager;
    // Only the two SSLContext exceptions are caught. Anything thrown while getting the TrustKit
    // instance or its trust manager propagates unchanged.
    try {
      trustManager = TrustKit.getInstance().getTrustManager(hostName);
      // Creates a standard SSLContext
      SSLContext sslContext = SSLContext.getInstance(SSL_PROTOCOL);
      // Null key managers mean no client certificate is offered. Null randomness selects the
      // default source. The one TrustKit manager for hostName decides which server certificates
      // are accepted.
      sslContext.init(null, new TrustManager[] {trustManager}, null);

      // Returns a standard SSLSocketFactory
      return sslContext.getSocketFactory();
    } catch (NoSuchAlgorithmException | KeyManagementException e) {
      e.printStackTrace();
      // Wraps the checked exceptions in an unchecked one so callers need not declare them. The
      // stack trace is printed first.
      throw new IllegalStateException("Should not happen");
    }

  }

}
