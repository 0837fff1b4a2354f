/*
 * Serializable holder for one home banner image's URL.
 */
package com.elralio.smarthome.support.api.bean;

import java.io.Serializable;

/**
 * 首页轮播图
 */
public class BannerDataBean implements Serializable {
    public String imageUrl;
}
