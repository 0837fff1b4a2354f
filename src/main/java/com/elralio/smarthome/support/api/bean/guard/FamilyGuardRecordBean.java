/*
 * Carries one guard record from the API (content, uid, id, creation time), plus display-only
 * fields that fastjson leaves out when serializing.
 */
package com.elralio.smarthome.support.api.bean.guard;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class FamilyGuardRecordBean implements Serializable {
    public String content;
    public String uid;
    public int id;
    public String createTime;


    //非API字段
    @JSONField(serialize = false)
    public String dateText;//日期
    @JSONField(serialize = false)
    public String timeText;//时间
    @JSONField(serialize = false)
    public int showType = 0;// 仅供显示用的type,0:无，1:显示dateText，2:显示timeText
}
