/*
 * One entry in a scene template list, with display fields and int flags.
 */
package com.elralio.smarthome.support.api.bean.automation;

import java.io.Serializable;

public class TemplateBean implements Serializable {
    public String id;
    public String name;
    public int deviceFlag;
    public String time;
    public String icon;
    public int type;
}
