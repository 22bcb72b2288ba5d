package com.qn.device.constant;

/**
 * State of the phone's Bluetooth, as reported to {@code QNBleStateListener}.
 * {@code QNBleApi.getCurSystemBleState()} returns the ordinal, so the order is part of the API.
 */
public enum QNBLEState {
    Unknown,
    Resetting,
    Unsupported,
    Unauthiorized,
    PoweredOff,
    PoweredOn
}
