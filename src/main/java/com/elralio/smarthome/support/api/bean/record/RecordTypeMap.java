/*
 * Maps record alarm codes to a list view type and to the payload class used to decode the record.
 * The static table is copied into a HashMap once, when the class loads. Both lookups fall back to
 * view type 0 and String.class for null or unknown codes.
 */
package com.elralio.smarthome.support.api.bean.record;

import java.util.HashMap;

public class RecordTypeMap {

    /**
     * Each row is {alarm code, view type, payload class}, and RecordTypeBean casts by position. A
     * row in another order or with other types throws ClassCastException while the class
     * initializes.
     */
    private static final Object[][] data = {
            {"Dev0201", 1, UnlockRecordArgs.class},
            {"Dev0202", 1, UnlockRecordArgs.class},
            {"Dev0203", 1, UnlockRecordArgs.class},
            {"Dev0204", 1, UnlockRecordArgs.class},
            {"Dev0503", 2, CurtainRecordArgs.class},
            {"SCENE0001",3, String.class},
    };

    private static final HashMap<String, RecordTypeBean> dataMap = new HashMap<>();

    static {
        for (int i = 0; i < data.length; i++) {
            // If a code appeared twice, the later row would replace the earlier one.
            dataMap.put((String) data[i][0], new RecordTypeBean(data[i]));
        }
    }

    /**
     * For example, "Dev0503" gives 2, "SCENE0001" gives 3, and an unlisted code gives 0.
     */
    public static int getViewType(String alarmCode) {
        int viewType = 0;
        if (alarmCode != null) {
            RecordTypeBean recordType = dataMap.get(alarmCode);
            if (recordType != null) {
                viewType = recordType.viewType;
            }
        }
        return viewType;
    }

    /**
     * For example, "Dev0201" gives UnlockRecordArgs.class and "Dev0503" gives
     * CurtainRecordArgs.class.
     */
    public static Class getClass(String alarmCode) {
        Class cls = String.class;
        if (alarmCode != null) {
            RecordTypeBean recordType = dataMap.get(alarmCode);
            if (recordType != null) {
                cls = recordType.clazz;
            }
        }
        return cls;
    }

    public static class RecordTypeBean {
        public String alarmCode;
        public int viewType;
        public Class clazz;

        public RecordTypeBean(Object[] data) {
            this.alarmCode = (String) data[0];
            this.viewType = (int) data[1];
            this.clazz = (Class) data[2];
        }
    }
}
