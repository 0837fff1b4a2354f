/*
 * Holds the template list returned by the server.
 */
package com.elralio.smarthome.support.api.bean.automation;

import java.util.List;

public class TemplateListBean {

    public List<TemplateBean> scenes;
}
