/*
 * Holds the list of slideshow banner entries returned by the server.
 */
package com.elralio.smarthome.support.api.bean;

import java.io.Serializable;
import java.util.List;

public class BannerListBean implements Serializable {
    public List<BannerDataBean> slideshows;
}
