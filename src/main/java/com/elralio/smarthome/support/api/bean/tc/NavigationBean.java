/*
 * Carries navigation data as three lists, app function models, index templates and navigation
 * bars, through plain getters and setters. Each getter returns the stored list itself, and a list
 * stays null until it is set.
 */
package com.elralio.smarthome.support.api.bean.tc;

import java.util.List;

/**
 * 导航信息对象
 *
 */
public class NavigationBean {

    private List<Object> appFunctionModels;
    private List<Object> indexTemplates;
    private List<Navigation> navBars;

    public List<Object> getAppFunctionModels() {
        return appFunctionModels;
    }

    public void setAppFunctionModels(List<Object> appFunctionModels) {
        this.appFunctionModels = appFunctionModels;
    }

    public List<Object> getIndexTemplates() {
        return indexTemplates;
    }

    public void setIndexTemplates(List<Object> indexTemplates) {
        this.indexTemplates = indexTemplates;
    }

    public List<Navigation> getNavBars() {
        return navBars;
    }

    public void setNavBars(List<Navigation> navBars) {
        this.navBars = navBars;
    }
}
