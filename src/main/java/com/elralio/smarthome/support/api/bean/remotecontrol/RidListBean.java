package com.elralio.smarthome.support.api.bean.remotecontrol;

import java.util.List;

/**
 * The code libraries (rids) of one brand for one kind of remote, in the order they are tried:
 * {"rids": [1021, 1022, 1030]}.
 */
public class RidListBean {
    public List<Integer> rids;
}
