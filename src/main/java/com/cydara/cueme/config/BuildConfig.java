package com.cydara.cueme.config;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean ENABLE_WEBVIEW_DEBUG = DEBUG;
  public static final boolean ENABLE_LOGCAT_DEBUG = DEBUG;
  public static final String APPLICATION_ID = "com.cydara.cueme.config";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";

  public static final String DM_SERVER_URL = "https://agentmobile.acme.example/MobileDMWeb/dmserver";
  public static final String DM_SERVER_DELAY_MESSAGE = "ACME MOBILE seems to be taking longer than usual. Thank you for your patience.";
  public static final String CONTAINER_ID = "com.acme.na.agentmobile";
  public static final String NOTIFICATION_SENDER_ID = "YOUR_FCM_SENDER_ID";
  public static final String FILE_PROVIDER_PATH = "com.acme.na.agentmobile.fileprovider";

}
