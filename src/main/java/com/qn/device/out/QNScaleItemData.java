package com.qn.device.out;

/**
 * One indicator of a measurement: its type (a QNScaleData.TYPE_ constant), its name and its
 * value in the unit the type names.
 */
public class QNScaleItemData {

    private final int type;
    private final String name;
    private final double value;

    QNScaleItemData(int type, String name, double value) {
        this.type = type;
        this.name = name;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public double getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
