/*
 * Plain holder for the newest release's version code, version name and url.
 */
package com.elralio.smarthome.support.api.bean;

/**
 * 最新版本信息
 */
public class AppVersionBean {
    public int versionCode;
    public String versionName;
    public String url;
}
