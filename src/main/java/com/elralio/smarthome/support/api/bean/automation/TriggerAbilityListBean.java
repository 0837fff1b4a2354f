/*
 * Holds the trigger abilities list.
 */
package com.elralio.smarthome.support.api.bean.automation;

import java.util.ArrayList;
import java.util.List;

public class TriggerAbilityListBean {
    public List<TriggerAbilityBean> abilities;

    /**
     * Stores an empty list when abilities is null and returns that same list.
     */
    public List<TriggerAbilityBean> getAbilities() {
        if (abilities == null) {
            abilities = new ArrayList<>();
        }
        return abilities;
    }
}
