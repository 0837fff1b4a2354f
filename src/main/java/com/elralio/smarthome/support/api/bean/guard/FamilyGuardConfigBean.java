/*
 * Holds a family guard setup as integer settings per device kind, a push type, a creation time and
 * a list of thing IDs, and can make a copy of itself.
 */
package com.elralio.smarthome.support.api.bean.guard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FamilyGuardConfigBean implements Serializable {
    public int curtain;
    public int doorLock;
    public int doorMagnetic;
    public int peopleSensor;
    public int powerSwitch;
    public int pushType;
    public long createTime;
    public List<String> thingIds;

    public FamilyGuardConfigBean cloneData() {
        FamilyGuardConfigBean bean = new FamilyGuardConfigBean();
        bean.curtain = curtain;
        bean.doorLock = doorLock;
        bean.doorMagnetic = doorMagnetic;
        bean.peopleSensor = peopleSensor;
        bean.powerSwitch = powerSwitch;
        bean.pushType = pushType;
        bean.createTime = createTime;
        // Copies the IDs into the clone's own list, so later adds or removes on one list leave the
        // other alone.
        bean.getThingIds().addAll(getThingIds());
        return bean;
    }

    /**
     * Lazily creates the list, so callers never get null and cloneData can add to it directly.
     */
    public List<String> getThingIds() {
        if (thingIds == null)
            thingIds = new ArrayList<>();
        return thingIds;
    }
}
