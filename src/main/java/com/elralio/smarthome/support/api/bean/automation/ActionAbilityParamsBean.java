/*
 * Describes one parameter of an action ability.
 */
package com.elralio.smarthome.support.api.bean.automation;

public class ActionAbilityParamsBean {
    public String identifier;
    public String uri;
    public String dataType;
    public String name;
    public String categoryType;

    /**
     * Replaces a null categoryType with the empty string and stores it, so callers never see null.
     */
    public String getCategoryType() {
        if (categoryType == null) {
            categoryType = "";
        }
        return categoryType;
    }

}
