/*
 * Stand-in for the Lechange open-platform demo's business layer (com.calvarex.lechange.business),
 * which is not served: one channel (camera) of a Lechange device, as Business reads it from the
 * device lists of the Lechange open API.
 */
package com.calvarex.lechange.business.entity;

public class ChannelInfo {

    public enum ChannelState {
        Online, Offline
    }

    private final String uuid;
    private final String deviceCode;
    private final int index;
    private final ChannelState state;
    private final String encryptKey;

    /**
     * @param uuid       the channel's key within Business: index + "$" + deviceCode
     * @param deviceCode the device's serial number
     * @param index      the channel number on the device
     * @param encryptKey the key of an encrypted stream, or null
     */
    public ChannelInfo(String uuid, String deviceCode, int index, ChannelState state, String encryptKey) {
        this.uuid = uuid;
        this.deviceCode = deviceCode;
        this.index = index;
        this.state = state;
        this.encryptKey = encryptKey;
    }

    public String getUuid() {
        return uuid;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public int getIndex() {
        return index;
    }

    public ChannelState getState() {
        return state;
    }

    public String getEncryptKey() {
        return encryptKey;
    }
}
