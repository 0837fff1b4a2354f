package com.elralio.smarthome.support.device.bean;

/**
 * One endpoint (key, gang) of a device: its 1-based number as a string, the alias the user gave
 * it and the scene bound to it, if any.
 */
public class Endpoint {
    public String epNum;
    public String alias;
    public String bindId;
    public String bindName;
}
