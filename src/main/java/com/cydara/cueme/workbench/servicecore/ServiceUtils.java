/*
 * Static helpers around the workbench's exchange with its server and the device it runs on.
 * Responses are decrypted, falling back to plain text only for error events. Event XML is wrapped
 * and parsed, a startup cookie is stored in the WebView cookie store, and a DeviceInfo record is
 * assembled that includes a slash-separated user-agent string. A log file can be uploaded through
 * HttpAgent, carrier details read into JSON, and a stream copied to an output. Shared static state
 * connects these: serverUrl backs the cookie URL, the prepackaged component version feeds
 * getWorkbenchVersion, and the IMEI and phone-number caches hold marker strings until their first
 * lookup.
 */
package com.cydara.cueme.workbench.servicecore;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.cydara.cueme.workbench.felix.Launcher;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.FileUtils;
import com.cydara.mmi.util.HttpAgent;
import com.cydara.mmi.util.PlatformService;
import com.cydara.mmi.util.PropertyReader;
import com.cydara.mmi.util.StringUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

import org.json.JSONObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public final class ServiceUtils {
	
    /**
     * Base URL that loadStartupCookies falls back to; it must be assigned before that call for the
     * fallback to yield a usable URL.
     */
    public static String serverUrl ;
    /**
     * Marker values meaning "not read yet"; getDeviceInfo compares the caches against them
     * case-insensitively.
     */
    private static String imeiReadMarker                = "firstTimeImeiRead";
    private static String phoneNumberReadMarker         = "firstTimePhoneNumberRead";
    
	private static Logger logger=CuemeLogger.getLogger("com.cydara");

    //initially null; when component updates are disabled,
    //getWorkbenchVersion() always returns this value.
	private static String workbenchComponentVersion = null;
	
	/**
	 * Call before getDeviceInfo when component updates are disabled, since the user agent takes
	 * its Workbench- suffix from this value.
	 */
	public static void setPrepackageWorkbenchComponentVersion(String versionStr) {
	    logger.debug("ServiceUtils: setPrepackageWorkbenchComponentVersion() : workbenchComponent version = %s ", versionStr);
	    workbenchComponentVersion = versionStr;	    
	}
	
    /**
     * Each cache starts as its marker and is replaced by the first lookup in getDeviceInfo. A null
     * lookup result fails the non-null test, so null is then kept and never re-read.
     */
    private static String imeiCache                     = imeiReadMarker;
    private static String phoneNumberCache              = phoneNumberReadMarker;
    
    /**
     * With a null key the bytes are returned as text unchanged. If decryption fails, the raw text
     * is kept only when it holds an error event, and null is returned otherwise, so callers must
     * handle null.
     */
    public static String decryptResponse(byte[] data, byte decryptKey[], byte initVector[]) {
        
    	String response = null;
        if(decryptKey!=null) {
        	try{
        		response = com.cydara.cueme.workbench.crypto.CryptoUtils.decrypt(decryptKey, data, initVector);
        	
        	}catch (Exception e) {
                // Do not throw; an unencrypted error response is still accepted.
                
        	 	logger.debug("decrptResponse() :: Decrypting the DM response failed, %s", new String(data));
        		// Decodes with the platform default charset.
        		response = new String(data);
        		 //convert the data to string and try to check if the content contains ERROR
                if (response.toLowerCase().indexOf("<event name=\"error\"") != -1) {
                    logger.debug("Un encrypted message is an Error response");
                }else{
                    logger.debug("Invalid reponse, so ignoring the same.");
                    response=null;
                }
            }
        }else{
        	logger.debug("Encryption key is null, so processing data as simple string");
        	response = new String(data);            
        }
        return response;
    }

    public static String buildEventXml( EventNode element ) {
        // Produces a declaration followed by <events>, the element's own XML, and </events>;
        // nothing here escapes what toXml returns.
        StringBuffer xml = new StringBuffer();
        xml.append( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" )
                .append( "<events>" )
                .append( element.toXml() )
                .append( "</events>" );

        return xml.toString();
    }

    /**
     * Returns null instead of throwing when parsing fails; the text is turned into bytes with the
     * platform default charset.
     */
    public static EventNode[] parseEvents( String xmlData ) {
        EventNode[] events = null;

        try {
            EventParser xmlParser = new EventParser();           
                        
            events = xmlParser.parse(xmlData.getBytes());

        } catch ( Exception e ) {
            logger.error("Error while paring event xml",e);
           logger.error("XMLdata: %s",xmlData);            
        }
        return events;
    }
    
    public static void loadStartupCookies() {
    	
    	String startupCookieName = PropertyReader.getProperty("app.cookie.name");
    	String startupCookieValue = PropertyReader.getProperty("app.cookie.value");
    	String startupCookieURL = PropertyReader.getProperty("app.cookie.url");
    	String startupCookiePath = PropertyReader.getProperty("app.cookie.path");
    	
    	// Nothing is stored when the cookie name is blank.
    	if(StringUtil.isNotBlank(startupCookieName)) {
    		String defaultPath = "/";
    		// A missing URL or the literal placeholder "$cueme.update.url" means the cookie goes
    		// to serverUrl.
    		if(startupCookieURL == null || startupCookieURL.equals("$cueme.update.url")) {
    			startupCookieURL = serverUrl;
    		}
    		String serviceHost, cookieDomain;
    		try {
    			String cookiePath = startupCookiePath != null ? startupCookiePath : defaultPath;
    			
				serviceHost = new URL (startupCookieURL).getHost();
				StringTokenizer tok = new StringTokenizer(serviceHost, ".");
	        	// A host with more than two labels drops the first and keeps the dot, e.g.
	        	// "api.example.com" gives ".example.com". A two-label host such as "example.com"
	        	// is used as is.
	        	if (tok.countTokens() > 2) {
	        		cookieDomain = serviceHost.substring(serviceHost.indexOf("."));
	        	} else {
	        		cookieDomain = serviceHost;
	        	}
				CookieManager cookieManager = CookieManager.getInstance();
				String cookieStr = startupCookieName+"="+startupCookieValue+"; domain="+cookieDomain+"; Path="+cookiePath+";";
				logger.debug("ServiceUtils: loadStartupCookies :: Storing cookie: %s", cookieStr);   
				cookieManager.setCookie(startupCookieURL,  cookieStr);
				// CookieSyncManager.getInstance needs an earlier createInstance call and otherwise
				// throws IllegalStateException, which the catch below does not handle.
				CookieSyncManager.getInstance().sync();
				
			} catch (MalformedURLException e) {
				logger.error(e);
			}		
    	}
    }

    /**
     * An exception partway through is logged and the partly filled DeviceInfo is still returned,
     * with fields set so far kept; the result is null only if the constructor itself throws.
     */
    public static DeviceInfo getDeviceInfo() {
        
        logger.debug("ServiceUtils: getDeviceInfo :: begin");
        DeviceInfo deviceInfo = null;
        try {
        	deviceInfo = new DeviceInfo();
        	
        	deviceInfo.os = PlatformService.getDeviceOS();
        	deviceInfo.osVersion = PlatformService.getDeviceOSVersion();
        	
        	deviceInfo.deviceId=PlatformService.getCuemeDeviceIdentifier(logger);

            logger.debug("Device Identifier = %s",deviceInfo.deviceId);
	        
            // The platform lookup runs once per process; later calls reuse the cached value.
            if( imeiCache != null  && imeiCache.equalsIgnoreCase(imeiReadMarker)) {
               imeiCache = PlatformService.getIMEI(logger); 

            }
          	  deviceInfo.imei = imeiCache;
            if( phoneNumberCache != null  && phoneNumberCache.equalsIgnoreCase(phoneNumberReadMarker)) {
                phoneNumberCache = PlatformService.getPhoneNumber(logger);
            } 
              deviceInfo.phoneNumber = phoneNumberCache;
             
        	deviceInfo.resolution = PlatformService.getResolution(logger);
        	
        	// With no phone number, the device id is used instead, and an empty string if that is
        	// null too.
        	if( deviceInfo.phoneNumber == null) {
                if(deviceInfo.deviceId != null) {
            	   deviceInfo.phoneNumber = deviceInfo.deviceId;
                } else {
            	   deviceInfo.phoneNumber = "";
                }
            }
	        deviceInfo.model = PlatformService.getModel();

	        String contanerID= ResourceFlagCodec.getValue("ContainerId");

	        deviceInfo.containerId= contanerID;
	        // Built as
	        // Cue-me-3.50/label/package/versionName/model/os/osVersion/containerId/Workbench-version.
	        // A blank container id leaves an empty segment between two slashes.
	        StringBuffer userAgent = new StringBuffer();
	        
	        try{

	            ApplicationInfo app =  Application.getContext().getApplicationInfo();
	            PackageManager appManager = Application.getContext().getPackageManager();
	            PackageInfo pInfo = appManager.getPackageInfo(Application.getContext().getPackageName(), 0);
	           String version = "Cue-me-3.50/";

	           userAgent.append(version);
	           userAgent.append(appManager.getApplicationLabel(app).toString()).append("/");        
	           userAgent.append(Application.getContext().getPackageName()).append("/");
	           userAgent.append(pInfo.versionName).append("/");
	           userAgent.append(deviceInfo.model).append("/");
	           userAgent.append(deviceInfo.os).append("/");
	           userAgent.append(deviceInfo.osVersion).append("/");

            if(StringUtil.isNotBlank(contanerID)){
               userAgent.append(contanerID);
            }

            userAgent.append("/");
	            // May be null, in which case the suffix reads "Workbench-null".
	            String refVersion = getWorkbenchVersion();
	            userAgent.append("Workbench-").append(refVersion);
	        }
	        catch (Exception e){
	            logger.error("ServiceUtils: getDeviceInfo :: constructing DMUser-Agent exception : "+e.toString());
	            logger.error(e);
	        }

        	deviceInfo.userAgent = userAgent.toString();
        	
        	deviceInfo.memory = PlatformService.getDeviceMemory(logger);

	       deviceInfo.deviceName= PlatformService.getDeviceName(deviceInfo.deviceId, logger);
           
	       logger.debug("device name = %s ",deviceInfo.deviceName);
	       
	       JSONObject appPackageInfo = PlatformService.getAppPackageInfo(logger);
           // When the package info is null the app fields stay unset; missing keys become empty
           // strings.
           if (appPackageInfo != null) {
              deviceInfo.appId = appPackageInfo.optString("id", "");
              deviceInfo.appName = appPackageInfo.optString("name", "");
              deviceInfo.appVersion= appPackageInfo.optString("version", "");
           }

        } catch( Exception e) {
        	logger.debug("ServiceUtils: GetDeviceinfo Exception : %s", e);
        	logger.error(e);
        }
        
        
        logger.debug("ServiceUtils: getDeviceInfo :: end :: %s", deviceInfo);
        return deviceInfo;
    }
        
    /**
     *
     * @return the workbench component version as loaded in felix, null value possible
     *         if the workbench component bundle is not found
     */
     static String getWorkbenchVersion() {    	
        logger.debug("ServiceUtils: getWorkbenchVersion() :  Begin");
    	Version versionobj = null;
        try{
        	//when the system is set to disable the CU, simply return the prepackaged component
        	//version.
        	if (ResourceFlagCodec.isComponentUpdateDisabled()) {
        	    logger.debug("ServiceUtils: getWorkbenchVersion() :  component updates are disabled. returning prepackaged component version = %s"
        	                 ,workbenchComponentVersion);    
        	    return workbenchComponentVersion;
        	}
            // Needs Launcher.context to be set; any exception here is caught below and the method
            // returns null.
            Bundle[] bundles= Launcher.context.getBundle().getBundleContext().getBundles();
            
            // Getting the version of the first installed WorkbenchComponent bundle
            for(int i=0;i<bundles.length;i++){
                // Uninstalled bundles are skipped, and the first installed bundle with that
                // symbolic name decides the version.
                if(bundles[i].getState()==Bundle.UNINSTALLED){
                    continue;
                }
                if(bundles[i].getSymbolicName().equals("WorkbenchComponent")) {
                versionobj=bundles[i].getVersion();                  
                    break;
                }
            }
        }catch(Exception e){
            logger.debug("ServiceUtils: getWorkbenchVersion() :  exception "+e.toString());
            }
        String version = null;
        
        if(versionobj!=null){
            // Trimmed text of the OSGi Version, e.g. "1.2.3".
            version = versionobj.toString().trim();
        }
        return version;
    }
     
     /**
      * Sends the file as a binary body with event headers and returns true for any 2xx status and
      * false for others. FileNotFoundException from opening the file propagates, and the stream
      * and client are released in the finally block either way.
      */
     public static boolean uploadLogFile(String eventXML,String logFilePath,String url,String cookie,boolean isTsrGeneration)
     throws FileNotFoundException{
    	 
 		logger.debug("ServiceUtils : uploadLogFile :: file- %s",logFilePath); 
		   
        InputStream[] files = new InputStream[1];
        boolean result=true;
        HttpAgent client = null;
		try{
		    
		    files[0] = new FileInputStream(logFilePath);
		    
		    client=new HttpAgent(url,2,logger);
		    if (cookie != null) {
		    	client.setCookie(cookie);
            }
		    client.addHeader("dmEventName", "DeviceLog");
		    // The event XML travels as a header value, not in the body.
		    client.addHeader("EventData", eventXML);
		    client.addHeader("protocolVer", ResourceFlagCodec.getProtocolVersion());
            client.addHeader("TSR", Boolean.toString(isTsrGeneration));
		    
		    client.setProcessOutput(false);
		    
		    client.setBinaryStream(files);		    
		    client.execute();
		    
		    int responseCode=client.getStatus();		    
		    // Integer division groups status codes, e.g. 204 gives 2 (success) while 302 gives 3
		    // and returns false.
		    if(responseCode/100==2){
		    	logger.debug("ServiceUtils : uploadLogFile :: successfull");
		    }else{
		    	logger.debug("ServiceUtils : uploadLogFile :: failed : Invalid response code = %d",responseCode);
		    	result=false;
		    }
		}finally{
			
			// Closes the file stream before the HTTP client is released.
			for (int index = 0; index <= 0; index++) {
				FileUtils.closeQuitely(files[index],logger);
			}
			
			if(client!=null){
				client.cleanup();
			}
			
		}
			
		return result;
    }
     
     /**
      * Returns an object with "name" only when the operator name is non-blank. "id" is the SIM
      * operator code with "-" and the country ISO appended, e.g. "310260" and "us" give
      * "310260-us". Exceptions are logged and the partly filled object is returned.
      */
     public static JSONObject getCarrierInfo(Context context) {
         
         logger.error("ServiceUtils : getCarrierInfo() : begin");
         JSONObject carrierInfo = new JSONObject();
                 
         try {
             TelephonyManager telephorManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
             
             String name = telephorManager.getNetworkOperatorName();
             if(name != null && name.trim().length() > 0) {
                 carrierInfo.putOpt("name",name);
             }
             String id = telephorManager.getSimOperator();
             if(id == null || id.trim().length() <= 0) {
                 id = null;
             }
             String code = telephorManager.getNetworkCountryIso();
             
             if(id != null && code != null && code.trim().length() > 0) {
                 id += "-"+code;
             }
             
             // putOpt with a null id leaves the "id" key out.
             carrierInfo.putOpt("id",id);
             
         } catch(Exception e) {
             logger.error("ServiceUtils : getCarrierInfo() : exception %s", e);
         }
         
         logger.error("ServiceUtils : getCarrierInfo() : end");
         
         return carrierInfo;
     }
     
    /**
     * Writes additionalData first and counts it toward the total, then copies the stream in
     * 1024-byte chunks. Both streams are closed in the finally block, so callers must not reuse
     * them. On an error it returns the bytes counted so far.
     */
    protected static long saveAsFile(InputStream inputStream, OutputStream out,byte[] additionalData,Logger log) {
         
    	long totalBytesRead = 0;
    	// A null logger falls back to the class logger.
    	if(log==null){
    		log=logger;
    	}
        log.debug("ServiceUtils : saveAsFile() :  begin");
        try {
            if(additionalData!=null){
                out.write(additionalData);
                totalBytesRead+=additionalData.length;
            }
            byte [] buffer = new byte[1024];
            
            int bytesRead = -1;
            // Example: a 10-byte prefix plus a 2500-byte stream reads 1024, 1024 and 452 bytes,
            // and returns 2510.
            while((bytesRead = inputStream.read(buffer)) != -1) {
            	totalBytesRead+=bytesRead;
                out.write(buffer, 0, bytesRead);
            }
            
             out.flush();
        } catch(Exception e) {
            log.error("ServiceUtils : saveAsFile() : totalBytesRead=%d exception %s ", totalBytesRead,e);
            } finally {
            FileUtils.closeQuitely(inputStream, log);
            FileUtils.closeQuitely(out, log);
        }
        log.debug("ServiceUtils : saveAsFile() :  end : totalBytesRead=%d",totalBytesRead);
        return totalBytesRead;
    }
 
}
