package com.elralio.smarthome.support.api.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The widgets the user has put on the home page, in the order saved.
 */
public class HomeWidgetInfoListBean {
    public List<HomeWidgetInfoBean> widgets;

    /**
     * Never returns null: a missing list is replaced by an empty one.
     */
    public List<HomeWidgetInfoBean> getWidgets() {
        if (widgets == null) {
            widgets = new ArrayList<>();
        }
        return widgets;
    }
}
