/*
 * Wraps the condition list of a scene.
 */
package com.elralio.smarthome.support.api.bean.automation;

import java.util.ArrayList;
import java.util.List;

public class ConditionListBean {

    public List<ConditionBean> items;

    /**
     * Stores an empty list when items is null, so additions are kept in this bean.
     */
    public List<ConditionBean> getItems() {
        if (items == null) {
            items = new ArrayList<>();
        }
        return items;
    }
}
