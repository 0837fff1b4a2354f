/*
 * Holds one remote-control brand with its names, group initial and id. getPinyin stores an empty
 * string in place of a null pinyin, so sorting callers never get null.
 */
package com.elralio.smarthome.support.api.bean.remotecontrol;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class BrandBean implements Serializable {

    public String ename;// 品牌名字母
    public String cname;// 品牌中文名
    public String initial;// 品牌所属的分组名
    public String pinyin;// 拼音
    public int brandid;//品牌id

    @JSONField(serialize = false)
    public int itemType = 0;

    public String getPinyin() {
        if (pinyin == null) {
            pinyin = "";
        }
        return pinyin;
    }
}
