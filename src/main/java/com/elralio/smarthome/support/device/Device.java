/*
 * Models one device record from the server; fastjson maps the JSON names thingId and productCode
 * to deviceId and type. Fields marked serialize = false hold local state: the payload, a cached
 * sort key, parsed thing data and cacheData. The display name comes from DeviceInfoMap using type
 * and alias. The sort key is that name turned into lowercase pinyin, built either when setAlias
 * runs or lazily in getSortStr.
 */
package com.elralio.smarthome.support.device;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.device.bean.ThingData;
import com.elralio.smarthome.support.util.Trans2PinYin;

public class Device {
    @JSONField(name = "thingId")
    public String deviceId;
    public String version;
    public String password;
    @JSONField(name = "productCode")
    public String type;
    public String gwID;
    /**
     * The default of 1 means a device whose JSON has no status counts as online; only 0 means
     * offline.
     */
    public int status = 1;
    public String alias;
    public int cat = 0;
    public String protocolVersion;
    public String relationFlag;
    public String areaName;
    public String areaCode;
    public int inner;
    public String softVersion;
    public String parentThing;
    public int childThingMode;
    public String shareSource;
    public String extData;
    public String time;

    @JSONField(serialize = false)
    public String data;//数据的payload

    @JSONField(serialize = false)
    public String sortStr;
    @JSONField(serialize = false)
    public ThingData thingData;

    // 返回thing的数据，payload，避免空指针
    public ThingData getThingData() {
        if (thingData == null) {
            thingData = new ThingData();
        }
        return thingData;
    }

    public boolean isOnLine() {
        return status != 0;
    }

    public void setAlias(String alias) {
        this.alias = alias;
        if (alias != null) {
            // The key is built from getAlias, the name resolved by DeviceInfoMap, and not from the
            // raw argument.
            sortStr = Trans2PinYin.trans2PinYin(getAlias().trim()).toLowerCase();
        } else {
            sortStr = "";
        }
    }

    @JSONField(serialize = false)
    public Object cacheData;

    public String getAlias() {
        String aliasFinal = DeviceInfoMap.getNameByTypeAndName(type, alias);
        return aliasFinal;
    }

    // sortStr 为空时在本地生成
    public String getSortStr() {
        // Only null triggers generation; the empty string that setAlias(null) stores is kept as it
        // is.
        if (sortStr == null) {
            sortStr = Trans2PinYin.trans2PinYin(getAlias().trim()).toLowerCase();
        }
        return sortStr;
    }

    public String getAreaName() {
        if (TextUtils.isEmpty(areaName)) {
            // A null or empty area name falls back to the localized no-area string.
            return MainApplication.getApplication().getString(R.string.no_area);
        }
        return areaName;
    }

    /**
     * Only relationFlag "1" counts as not shared; null, "0" or any other value counts as shared.
     */
    public boolean isShared() {
        return !TextUtils.equals("1", relationFlag);
    }

    /**
     * A null flag or "0" gives false; any other value, including "1", gives true.
     */
    public boolean isHad() {
        if (relationFlag == null)
            return false;
        return !TextUtils.equals("0", relationFlag);
    }
}
