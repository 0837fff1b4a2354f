/*
 * Holds the area tree list from JSON, plus a lookup map that is not serialized and is not filled
 * here.
 */
package com.elralio.smarthome.support.api.bean.area;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.HashMap;
import java.util.List;

public class AreaListBean {
    public List<AreaBean> areas;
    @JSONField(serialize = false)
    public HashMap<String, AreaBean> areasMap;

}
