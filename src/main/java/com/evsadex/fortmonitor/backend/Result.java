/*
 * Result pairs an integer status code with a payload of any type. SUCCESSFUL is 1000,
 * ERROR_UNKNOWN is 0, and the other errors are negative. The constructor is package-private, so
 * results can only be created inside this package.
 */
package com.evsadex.fortmonitor.backend;

public class Result<T> {
    public static final int SUCCESSFUL = 1000;
    public static final int ERROR_UNKNOWN = 0;
    /**
     * Shifting 1 into the sign bit gives Integer.MIN_VALUE, so this code is negative like the
     * other errors.
     */
    public static final int ERROR_NETWORK = 1 << 31;
    public static final int ERROR_SIGN_IN_DATA_NOT_VALID = -10;
    public static final int ERROR_TOKEN_NOT_VALID = -20;
    public static final int ERROR_CLIENT_NOT_VALID = -30;
    public static final int ERROR_SERVER_INTERNAL = -40;
    public static final int ERROR_NO_PERMISSION = -50;
    public static final int ERROR_INVALID_INPUT_DATA = -60;
    public static final int ERROR_NOT_ALLOWED_USING_MOBILE = -70;
    public static final int ERROR_BLOCKED_BY_BILLING = -80;
    public static final int ERROR_BLOCKED_BY_ADMIN = -90;

    public final int code;
    public final T data;

    Result(int code, T data) {
        this.code = code;
        this.data = data;
    }
}
