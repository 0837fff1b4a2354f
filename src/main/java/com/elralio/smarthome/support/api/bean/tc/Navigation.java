/*
 * A name and url pair behind plain getters and setters; neither value is checked, so either may be
 * null.
 */
package com.elralio.smarthome.support.api.bean.tc;

/**
 * 导航栏项
 */
public class Navigation {

    private String name;
    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
