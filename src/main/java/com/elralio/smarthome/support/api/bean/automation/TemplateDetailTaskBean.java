/*
 * One task type row within a template detail.
 */
package com.elralio.smarthome.support.api.bean.automation;

public class TemplateDetailTaskBean {
    public String type;
    public String name;
    public String des;
    public int total;
}
