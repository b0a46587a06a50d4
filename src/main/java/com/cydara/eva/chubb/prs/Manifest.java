/*
 * Holds the FCM message and registration permission names as string constants in a nested class.
 */
package com.cydara.eva.chubb.prs;

public final class Manifest {
  public static final class permission {
    public static final String FCM_MESSAGE="com.chubb.na.agentmobile.permission.FCM_MESSAGE";
    public static final String FCM_REGISTRATION="com.chubb.na.agentmobile.permission.FCM_REGISTRATION";
  }
}
