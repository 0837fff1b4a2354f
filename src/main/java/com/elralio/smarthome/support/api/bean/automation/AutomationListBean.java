/*
 * Holds one page of automation scenes with its total, page number and page size.
 */
package com.elralio.smarthome.support.api.bean.automation;

import java.util.ArrayList;
import java.util.List;

public class AutomationListBean {
    public int total;
    public int pageNo;
    public int pageSize;

    public List<AutomationBean> scenes;

    /**
     * Stores an empty list when the server sent none, so callers can iterate without a null check.
     */
    public List<AutomationBean> getScenes() {
        if (scenes == null) {
            scenes = new ArrayList<>();
        }
        return scenes;
    }
}
