/*
 * Models one node of an administrative area tree, with its code, name, parent code, level and
 * child nodes. It can copy a whole subtree.
 */
package com.elralio.smarthome.support.api.bean.area;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AreaBean implements Serializable {
    public String code, name, parentCode;
    public int level;
    public List<AreaBean> child;

    /**
     * showLevel and isExpanded are view state and are left out of serialization.
     */
    @JSONField(serialize = false)
    public int showLevel;
    @JSONField(serialize = false)
    public boolean isExpanded = false;

    /**
     * Copies code and name, then recurses into each child, so the copy shares no list with the
     * original. parentCode, level, showLevel and isExpanded start at their defaults in the copy. A
     * null child list stays null.
     */
    public AreaBean deepClone() {
        AreaBean item = new AreaBean();
        item.code = this.code;
        item.name = this.name;
        if (this.child != null) {
            item.child = new ArrayList<>();
            for (AreaBean child : this.child) {
                item.child.add(child.deepClone());
            }
        }
        return item;
    }
}
