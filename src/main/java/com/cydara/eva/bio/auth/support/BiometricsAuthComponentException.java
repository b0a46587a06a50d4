/*
 * Carries a biometric component error as a numeric code, a short snake_case message and a readable
 * description, and renders it as a JSON object. The three toJson overloads build on one another:
 * the description-taking form can replace only the description, and the request form adds a nested
 * request object holding the event name and data. toJsonString and toString both use the plain
 * form. The nested General class holds preset instances created at class initialization with no
 * root cause.
 */
package com.cydara.eva.bio.auth.support;

import org.json.JSONObject;

public class BiometricsAuthComponentException extends Exception {
    private static final long serialVersionUID = 1L;
    static final String KEY_ERROR_CODE = "errorCode";
    static final String KEY_ERROR_MESSAGE = "errorMessage";
    static final String KEY_ERROR_DESCRIPTION = "errorDescription";

    public final int errorCode;
    public final String errorMessage;
    public final String errorDescription;

    public BiometricsAuthComponentException(int code, String error, String errorDescription, Throwable rootCause) {
        // The description becomes the Throwable message, so getMessage returns it rather than the
        // short error string.
        super(errorDescription, rootCause);
        this.errorCode = code;
        this.errorMessage = error;
        this.errorDescription = errorDescription;
    }

    public JSONObject toJson() {
        JSONObject error = new JSONObject();
        // putOpt skips null values, so a null message or description leaves that key out, while
        // the int code is always written; any exception is swallowed and the partial object
        // returned.
        try {
            error.putOpt(KEY_ERROR_CODE, errorCode);
            error.putOpt(KEY_ERROR_MESSAGE, errorMessage);
            error.putOpt(KEY_ERROR_DESCRIPTION, errorDescription);
        } catch (Exception e) {
        }
        return error;
    }

    public JSONObject toJson(String description) {
        JSONObject error = new JSONObject();
        try {
            error.putOpt(KEY_ERROR_CODE, errorCode);
            error.putOpt(KEY_ERROR_MESSAGE, errorMessage);
            // Example: toJson(null) matches toJson(), while toJson("Face not found") keeps code
            // and message but replaces the description.
            error.putOpt(KEY_ERROR_DESCRIPTION, description != null ? description : errorDescription);
        } catch (Exception e) {
        }
        return error;
    }

    public JSONObject toJson(String description, String requestEvent, Object requestData) {
        JSONObject error = toJson(description);
        try {
            // Without a requestEvent no request object is added, even when requestData is given.
            if (requestEvent != null) {
                JSONObject request = new JSONObject();
                request.putOpt("eventName", requestEvent);
                if (requestData != null) {
                    // A String or JSONObject is stored as is; any other type goes through string
                    // concatenation, so a map lands as its toString text rather than nested JSON.
                    if (requestData instanceof String) {
                        request.putOpt("eventData", (String) requestData);
                    } else if (requestData instanceof JSONObject) {
                        request.putOpt("eventData", (JSONObject) requestData);
                    } else {
                        request.putOpt("eventData", "" + requestData);
                    }
                }
                error.putOpt("request", request);
            }
        } catch (Exception cerr) {
        }
        return error;
    }

    public String toJsonString() {
        return toJson().toString();
    }

    public String toString() {
        // Prefixes the plain JSON text, for example BiometricsAuthComponentException: followed by
        // the object with code, message and description.
        return "BiometricsAuthComponentException: " + toJsonString();
    }

    // Exceptions
    private static BiometricsAuthComponentException componentEx(int code, String error, String description) {
        // No root cause is attached, so getCause returns null for every preset.
        return new BiometricsAuthComponentException(code, error, description, null);
    }

    /**
     * Each constant is a single shared exception object reused wherever it is thrown, and its
     * stack trace is the one filled in when General was initialized.
     */
    public static final class General {
        public static final BiometricsAuthComponentException INVALID_EVENT_TARGET = componentEx(
                1000, "invalid_event_target", "Invalid event target");

        public static final BiometricsAuthComponentException INVALID_EVENT_DATA = componentEx(
                1001, "invalid_event_data", "Invalid event data.");

        public static final BiometricsAuthComponentException SDK_ERROR = componentEx(
                1002, "sdk_error", "SDK error.");

        public static final BiometricsAuthComponentException ENROLL_ERROR = componentEx(
                1003, "enroll_error", "enroll error");

        public static final BiometricsAuthComponentException TIMEOUT_ERROR = componentEx(
                1004, "timeout", "timeout");

        public static final BiometricsAuthComponentException AUTHENTICATE_ERROR = componentEx(
                1005, "authenticate_error", "authentication error");

        public static final BiometricsAuthComponentException USER_NOT_ENROLLED = componentEx(
                1006, "user_not_enrolled", "User not enrolled");

        public static final BiometricsAuthComponentException SYSTEM_CANCELED = componentEx(
                1007, "system_canceled", "System canceled.");

        public static final BiometricsAuthComponentException USER_CANCELED = componentEx(
                1008, "user_canceled", "User canceled");

        /**
         * Codes run 1000 to 1008 for operation errors, with 8888 and 9999 kept apart for
         * permission and unknown errors.
         */
        public static final BiometricsAuthComponentException PERMISSIONS_ERROR = componentEx(
                8888, "permission_error", "User denied requested permissions.");

        public static final BiometricsAuthComponentException UNKNOWN_ERROR = componentEx(
                9999, "unknown_error", "unknown error.");


    }
}
