/*
 * Carries one eight-electrode measurement as a plain serializable bean. The implicit no-argument
 * constructor leaves every number at zero. Each setter stores its argument unchecked, so a zero,
 * negative or out-of-range value is kept exactly as given.
 */
package com.dravanex.scale.model;

import java.io.Serializable;

/**
 * One eight-electrode measurement: the weight, the resistances (ohms) of the five segments
 * (right hand, left hand, trunk, right foot, left foot) at 20 kHz and at 100 kHz, and the
 * measurement time in seconds since the epoch.
 */
public class EightResistanceData implements Serializable {

    /**
     * Fixed at 1, so objects serialized earlier still deserialize after this class is edited. A
     * change to the fields that breaks compatibility with stored objects needs a new value here.
     */
    private static final long serialVersionUID = 1L;

    /**
     * No rounding or unit conversion happens in this class; getWeight returns exactly what was
     * set.
     */
    private double weight;
    /**
     * These are the 20 kHz values, one whole-ohm int per segment. Zero is both the starting value
     * and a valid argument, so it cannot tell a segment that was never set from one set to zero.
     */
    private int resistanceRH20;
    private int resistanceLH20;
    private int resistanceT20;
    private int resistanceRF20;
    private int resistanceLF20;
    /**
     * These 100 kHz values mirror the 20 kHz ones segment for segment, so filling in both
     * frequencies takes ten separate setter calls.
     */
    private int resistanceRH100;
    private int resistanceLH100;
    private int resistanceT100;
    private int resistanceRF100;
    private int resistanceLF100;
    /**
     * Seconds, not milliseconds: a value taken from System.currentTimeMillis() has to be divided
     * by 1000 before it is set.
     */
    private long timestamp;

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public int getResistanceRH20() {
        return resistanceRH20;
    }

    public void setResistanceRH20(int resistanceRH20) {
        this.resistanceRH20 = resistanceRH20;
    }

    public int getResistanceLH20() {
        return resistanceLH20;
    }

    public void setResistanceLH20(int resistanceLH20) {
        this.resistanceLH20 = resistanceLH20;
    }

    public int getResistanceT20() {
        return resistanceT20;
    }

    public void setResistanceT20(int resistanceT20) {
        this.resistanceT20 = resistanceT20;
    }

    public int getResistanceRF20() {
        return resistanceRF20;
    }

    public void setResistanceRF20(int resistanceRF20) {
        this.resistanceRF20 = resistanceRF20;
    }

    public int getResistanceLF20() {
        return resistanceLF20;
    }

    public void setResistanceLF20(int resistanceLF20) {
        this.resistanceLF20 = resistanceLF20;
    }

    public int getResistanceRH100() {
        return resistanceRH100;
    }

    public void setResistanceRH100(int resistanceRH100) {
        this.resistanceRH100 = resistanceRH100;
    }

    public int getResistanceLH100() {
        return resistanceLH100;
    }

    public void setResistanceLH100(int resistanceLH100) {
        this.resistanceLH100 = resistanceLH100;
    }

    public int getResistanceT100() {
        return resistanceT100;
    }

    public void setResistanceT100(int resistanceT100) {
        this.resistanceT100 = resistanceT100;
    }

    public int getResistanceRF100() {
        return resistanceRF100;
    }

    public void setResistanceRF100(int resistanceRF100) {
        this.resistanceRF100 = resistanceRF100;
    }

    public int getResistanceLF100() {
        return resistanceLF100;
    }

    public void setResistanceLF100(int resistanceLF100) {
        this.resistanceLF100 = resistanceLF100;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
