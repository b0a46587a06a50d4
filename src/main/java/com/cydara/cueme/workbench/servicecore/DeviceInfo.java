package com.cydara.cueme.workbench.servicecore;

/**
 * What the DM server is told about this device and app; filled by ServiceUtils.getDeviceInfo.
 */
public class DeviceInfo {

  public String os;
  public String osVersion;
  public String deviceId;
  public String imei;
  public String phoneNumber;
  public String resolution;
  public String model;
  public String containerId;
  public String userAgent;
  public String memory;
  public String deviceName;
  public String appId;
  public String appName;
  public String appVersion;
}
