package com.elralio.smarthome.support.api.bean;

import java.util.List;

/**
 * Push settings of the user: the master switch (one entry without productType) or one entry per
 * product type ("powerSwitch", "curtain", "lock", ...). pushFlag 0 is off, anything else on.
 */
public class UserPushInfo {
    public List<UserPushInfoBean> pushInfos;

    public static class UserPushInfoBean {
        public String productType;
        public int pushFlag;
    }
}
