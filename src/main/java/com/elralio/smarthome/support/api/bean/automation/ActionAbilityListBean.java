/*
 * Holds the action abilities list for automation.
 */
package com.elralio.smarthome.support.api.bean.automation;

import java.util.ArrayList;
import java.util.List;

public class ActionAbilityListBean {
    public List<ActionAbilityBean> abilities;

    /**
     * Puts an empty list into the field when it is null and returns that same list.
     */
    public List<ActionAbilityBean> getAbilities() {
        if (abilities == null) {
            abilities = new ArrayList<>();
        }
        return abilities;
    }


}
