/*
 * Describes one action ability: its identifier, uri, name and parameter list.
 */
package com.elralio.smarthome.support.api.bean.automation;

import java.util.ArrayList;
import java.util.List;

public class ActionAbilityBean {
    public String identifier;
    public String uri;
    public String name;
    public List<ActionAbilityParamsBean> params;

    /**
     * Stores an empty list in the field when none was sent, so items a caller adds are kept.
     */
    public List<ActionAbilityParamsBean> getParams() {
        if (params == null) {
            params = new ArrayList<>();
        }
        return params;
    }

}
