package com.elralio.smarthome.support.api.bean.lock;

/**
 * SIP account of a camera lock (LockApiUnit.getCameraLockSipInfo): the camera that answers the
 * video call, the SIP user and password the app registers with, the SIP server's domain and the
 * camera's own domain. All five are empty while the camera has not been put on WiFi.
 */
public class ICamGetSipInfoBean {
    public String cameraId;
    public String suid;
    public String spassword;
    public String sipDomain;
    public String deviceDomain;
}
