/*
 * Holds a list of image strings.
 */
package com.elralio.smarthome.support.api.bean.automation;

import java.util.ArrayList;
import java.util.List;

public class ImageListBean {
    public List<String> list;

    /**
     * Exposes the list field under the name getItems and stores an empty list when it is null.
     */
    public List<String> getItems() {
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }

}
