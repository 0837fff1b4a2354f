/*
 * Caches devices by deviceId in a static Hashtable that every DeviceCache instance shares. add
 * either stores a new device and computes its pinyin sort key, or copies selected fields onto the
 * device already held, so references handed out earlier see the update. Removal works by single id
 * or by gateway. Lookups return the stored objects themselves, not copies.
 */
package com.elralio.smarthome.support.device;

import android.text.TextUtils;

import com.elralio.smarthome.support.util.Trans2PinYin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

public class DeviceCache {

    private static Hashtable<String, Device> hashTable = new Hashtable<>();

    public void add(Device device) {
        // A device without an id is dropped without notice.
        if (TextUtils.isEmpty(device.deviceId)) {
            return;
        }
        Device deviceRet = hashTable.get(device.deviceId);

        if (deviceRet == null) {
            deviceRet = device;
            hashTable.put(deviceRet.deviceId, deviceRet);
            //获取别称
            if (deviceRet.getAlias() != null) {
                // Sets sortStr directly instead of calling setAlias; getAlias resolves the name
                // through DeviceInfoMap first.
                deviceRet.sortStr = Trans2PinYin.trans2PinYin(deviceRet.getAlias().trim()).toLowerCase();
            } else {
                deviceRet.sortStr = "";
            }
        } else {
            mergeDeviceInfo(deviceRet, device);
        }

        // Runs after either branch. Device defaults cat to 0, so a category lookup by type happens
        // only when cat arrives as -1.
        if (deviceRet.cat == -1) {
            deviceRet.cat = DeviceInfoMap.getCategoryByType(deviceRet.type);
        }
    }

    // 将现在的设备数据信息更新到之前存储的一份上
    private void mergeDeviceInfo(Device deviceOrigin, Device device) {
        // Only these fields are copied; type, version, relationFlag, thingData and the rest keep
        // their stored values. setAlias also rebuilds the sort key.
        deviceOrigin.setAlias(device.getAlias());
        deviceOrigin.gwID = device.gwID;
        deviceOrigin.areaName = device.areaName;
        deviceOrigin.areaCode = device.areaCode;
        deviceOrigin.status = device.status;
        deviceOrigin.inner = device.inner;
        deviceOrigin.extData = device.extData;
    }

    public void remove(Device device) {
        if (device != null && device.deviceId != null) {
            // The null check on deviceId matters because Hashtable throws NullPointerException for
            // null keys.
            remove(device.deviceId);
        }
    }

    public void remove(String devID) {
        Device device = hashTable.get(devID);
        deleteDatabaseCache(device);
        hashTable.remove(devID);
    }

    public void removeByGatewayID(String gwID) {
        // 遍历副本，避免遍历时修改集合
        for (Device device : new ArrayList<>(getDevices())) {
            if (TextUtils.equals(device.gwID, gwID)) {
                hashTable.remove(device.deviceId);
            }
        }
    }

    public void addDatabaseCache(Device device) {
    }

    public void deleteDatabaseCache(Device device) {
    }

    public void clearDatabaseCache(String gwID) {
    }

    public void saveDatabaseCache() {
    }

    public Device get(String deviceId) {
        // Answers null itself because Hashtable rejects null keys; contains depends on this.
        if (deviceId == null) return null;
        return hashTable.get(deviceId);
    }

    public Collection<Device> getDevices() {
        // This is a live view of the table, not a copy, and it changes with every add or remove.
        return hashTable.values();
    }

    public boolean contains(String deviceID) {
        return get(deviceID) != null;
    }

    public void clear() {
        hashTable.clear();
    }

    public void loadDatabaseCache(String gwID, String json) {
    }
}
