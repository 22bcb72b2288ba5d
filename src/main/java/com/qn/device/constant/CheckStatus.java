/*
 * Enumerates every result an SDK call can report, each constant pairing a fixed code with an
 * English message. Callers receive the code, not the ordinal, so reordering constants leaves
 * results unchanged, while editing a number changes what callers see.
 */
package com.qn.device.constant;

/**
 * Result of an SDK call, handed to {@code QNResultCallback.onResult(getCode(), getMsg())}.
 * {@link #OK} has code 1; every error has its own code from 1001 up.
 */
public enum CheckStatus {
    /**
     * The single success value: every other constant lies in 1001 to 1026, so code == 1 alone
     * tells success from failure.
     */
    OK(1, "ok"),
    ERROR_NOT_INIT_SDK(1001, "the SDK is not initialised"),
    ERROR_FIRST_DATA_FILE_URI(1002, "the licence file path is wrong or the file is empty"),
    ERROR_INIT_FILE(1003, "the licence file could not be read"),
    ERROR_INVALIDATE_APP_ID(1004, "the appId does not match the licence"),
    ERROR_PACKAGE_NAME(1005, "the package name is not in the licence"),
    ERROR_BLUETOOTH_UNSUPPORTED(1006, "Bluetooth LE is not supported on this phone"),
    ERROR_BLUETOOTH_CLOSED(1007, "Bluetooth is switched off"),
    ERROR_LOCATION_PERMISSION(1008, "the location permission is missing"),
    ERROR_ILLEGAL_ARGUMENT(1009, "illegal argument"),
    ERROR_MISS_DISCOVERY_LISTENER(1010, "no discovery listener is set"),
    ERROR_MISS_DATA_LISTENER(1011, "no data listener is set"),
    ERROR_USER_GENDER(1012, "the gender must be male or female"),
    ERROR_USER_SHAPE_GOAL_TYPE(1013, "no algorithm matches this shape and goal"),
    ERROR_DEVICE_TYPE(1014, "this device type does not support the operation"),
    /**
     * These use the same ranges as the plain user-scale checks below (secret 1 to 9999, index 1 to
     * 8) but separate codes, 1015 and 1016 against 1017 and 1018, so the two kinds of scale report
     * their rejections apart.
     */
    ERROR_WSP_USER_SECRET(1015, "the Wi-Fi scale user secret must be 1 to 9999"),
    ERROR_WSP_USER_INDEX(1016, "the Wi-Fi scale user index must be 1 to 8"),
    ERROR_USER_SECRET(1017, "the user scale secret must be 1 to 9999"),
    ERROR_USER_INDEX(1018, "the user scale index must be 1 to 8"),
    ERROR_USER_ID_EMPTY(1019, "the user id is empty"),
    ERROR_USER_BIRTHDAY(1020, "the birthday is missing or in the future"),
    ERROR_USER_ATHLETE_TYPE(1021, "the athlete type must be 0 or 1"),
    ERROR_REGISTER_DEVICE(1022, "the device could not be registered"),
    ERROR_WIFI_PARAMS(1023, "the Wi-Fi parameters are invalid"),
    /**
     * The last three drop the ERROR_ prefix but are still failures, with codes above 1000.
     */
    SHOULD_ENABLE_RES_ENCRYPT(1024, "resistance encryption must be enabled in the licence"),
    INVALIDATE_HMAC(1025, "the hmac is invalid"),
    DATA_VALIDATION_FAILED(1026, "the data does not match the hmac");

    private final int code;
    private final String msg;

    CheckStatus(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
