/*
 * One property comparison: the property name, the kind of comparison and the value.
 */
package com.elralio.smarthome.support.api.bean.automation;

import java.io.Serializable;

public class CompareBean implements Serializable {
    public String propertyName;
    public String compareType;
    public String compareValue;
}
