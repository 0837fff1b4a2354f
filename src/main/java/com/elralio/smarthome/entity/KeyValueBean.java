package com.elralio.smarthome.entity;

/**
 * A label shown to the user and the protocol value it stands for, e.g. ("低", 1) for a wind speed.
 * Lists of these are shown in ListSelectDialog, which shows the label.
 */
public class KeyValueBean {
    public String name;
    public int value;

    public KeyValueBean(String name, int value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name;
    }
}
