package com.qn.device.out;

/**
 * Firmware that a user or WSP scale installs over Bluetooth during the connection: the image and
 * its version number.
 */
public class QNBleOTAConfig {

    private byte[] OTAData;
    private int OTAVer;

    /** @return the firmware image */
    public byte[] getOTAData() {
        return OTAData;
    }

    public void setOTAData(byte[] OTAData) {
        this.OTAData = OTAData;
    }

    /** @return the firmware's version number */
    public int getOTAVer() {
        return OTAVer;
    }

    public void setOTAVer(int OTAVer) {
        this.OTAVer = OTAVer;
    }
}
