/*
 * Wraps the trigger list of a scene.
 */
package com.elralio.smarthome.support.api.bean.automation;

import java.util.ArrayList;
import java.util.List;

public class TriggerListBean {
    public List<TriggerBean> items;

    /**
     * Stores an empty list when items is null, so additions are kept in this bean.
     */
    public List<TriggerBean> getItems() {
        if (items == null) {
            items = new ArrayList<>();
        }
        return items;
    }
}
