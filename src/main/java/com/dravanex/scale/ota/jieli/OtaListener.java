package com.dravanex.scale.ota.jieli;

import com.dravanex.scale.model.BleScale;

/**
 * Hears the stages of an OTA on a VA scale, as reported by {@link OtaEventUtil}. The scale is the
 * one being upgraded, or null when none is known.
 */
public interface OtaListener {

    void onOtaStart(BleScale scale);

    void onOtaUpgrading(BleScale scale);

    void onOtaProgress(BleScale scale, int progress, JieLiOtaStep step);

    void onOtaFail(BleScale scale, int errorCode);

    void onOtaEnd(BleScale scale);
}
