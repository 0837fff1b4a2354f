/*
 * Describes one trigger ability, whose parameter list arrives as a JSON string and is parsed when
 * it is asked for.
 */
package com.elralio.smarthome.support.api.bean.automation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.List;

public class TriggerAbilityBean {
    public String identifier;
    public String uri;
    public String dataType;
    public String categoryType;
    public String name;
    public String params;

    /**
     * Replaces a null categoryType with the empty string and stores it.
     */
    public String getCategoryType() {
        if (categoryType == null) {
            categoryType = "";
        }
        return categoryType;
    }

    /**
     * Parses params again on every call and keeps no result, so changes to the returned list are
     * lost. Unlike the other getters here, it leaves the field untouched.
     */
    public List<TriggerAbilityParamsBean> getParams() {
        List<TriggerAbilityParamsBean> paramsBeans;
        if (params == null) {
            paramsBeans = new ArrayList<>();
        } else {
            try {
                paramsBeans = JSON.parseObject(
                        params,
                        new TypeReference<ArrayList<TriggerAbilityParamsBean>>() {
                        }
                );
            } catch (Exception e) {
                e.printStackTrace();
                paramsBeans = new ArrayList<>();
            }
        }
        return paramsBeans;
    }

}
