package com.qn.device.listener;

/**
 * The app's own Bluetooth transport, used by {@code QNBleProtocolHandler}: the SDK asks it to
 * write and read characteristics; the app feeds what it receives back to the handler.
 */
public interface QNBleProtocolDelegate {
    void writeCharacteristicValue(String service, String characteristic, byte[] data);
}
