/*
 * Describes one lock credential, such as a password, fingerprint, card, real key, remote or knob,
 * tied to a user and a thing, with a role and a start and end time. Fields marked serialize =
 * false hold list display state (item type, underline and no-data flags) that fastjson leaves out
 * when writing JSON.
 */
package com.elralio.smarthome.support.api.bean.lock;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 门锁密钥
 */
public class LockKeyBean implements Serializable {

    public static final int KEY_TYPE_PASSWORD = 1;
    public static final int KEY_TYPE_FINGERPRINT = 2;
    public static final int KEY_TYPE_CARD = 3;
    public static final int KEY_TYPE_REALKEY = 4;
    public static final int KEY_TYPE_REMOTE = 5;
    public static final int KEY_TYPE_FASTENER = 6;//门锁上的旋钮

    /**
     * SOURCE retention means KeyType only tags keyType for readers and tools; it is gone at
     * runtime and limits no values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface KeyType {
    }

    public String userId;

    public String keyId;

    public String thingId;

    @KeyType
    public int keyType;

    public int keyRole;

    public String name;

    public long startTime;

    public long endTime;

    public String avatar;

    @JSONField(serialize = false)
    public String keyName;

    @JSONField(serialize = false)
    public int itemType = 0;

    @JSONField(serialize = false)
    public boolean showUnderline;//是否显示下划线

    @JSONField(serialize = false)
    public boolean showNoData;//是否显示暂无数据

    /**
     * Each new key shows its underline and hides the no-data placeholder until list code changes
     * them.
     */
    public LockKeyBean() {
        showUnderline = true;
        showNoData = false;
    }
}
