/*
 * Describes one parameter of a trigger ability.
 */
package com.elralio.smarthome.support.api.bean.automation;

public class TriggerAbilityParamsBean {
    public String identifier;
    public String dataType;
    public String name;
    public String categoryType;

    /**
     * Replaces a null categoryType with the empty string and stores it.
     */
    public String getCategoryType() {
        if (categoryType == null) {
            categoryType = "";
        }
        return categoryType;
    }

}
