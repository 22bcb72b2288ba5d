/*
 * STAND-IN. This is not the maker's packer. The real com.yl.pack.YLPacker opens the maker's
 * licence files and hmacs with keys that cannot be had, so this stand-in opens nothing:
 * unpack always returns null. Every licence file is therefore refused (initSdk ends in
 * ERROR_INIT_FILE) and every hmac is invalid. Tests start behind that check.
 */
package com.yl.pack;

/**
 * Stand-in for the maker's licence packer: {@link #unpack(String)} always returns null.
 */
public final class YLPacker {

    private YLPacker() {
    }

    /** Always null: the packer's keys are not available. */
    public static String unpack(String packed) {
        return null;
    }
}
