/*
 * Defines plain string event names: three request names (enroll, authenticate, delete), then the
 * success and failure outcome names for each.
 */
package com.cydara.eva.bio.auth.support;

public class BioAuthEvents {
    public static final String S_EventEnroll = "enroll";
    public static final String S_EventAuthenticate = "authenticate";
    public static final String S_EventDelete = "delete";

    public static final String S_EventEnrollSuccess = "enrollSuccess";
    public static final String S_EventEnrollFailed = "enrollFailed";

    public static final String S_EventAuthenticateSuccess = "authenticateSuccess";
    /**
     * Authentication has two failure names with different string values, so matching one does not
     * match the other.
     */
    public static final String S_EventAuthenticateFailure = "authenticateFailure";
    public static final String S_EventAuthenticateFailed = "authenticateFailed";

    public static final String S_EventDeleteSuccess = "deleteSuccess";
    public static final String S_EventDeleteFail = "deleteFail";
}
