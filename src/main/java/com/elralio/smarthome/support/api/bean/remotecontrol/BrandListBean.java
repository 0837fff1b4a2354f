package com.elralio.smarthome.support.api.bean.remotecontrol;

import java.util.ArrayList;
import java.util.List;

/**
 * The brands of one kind of remote control: {"brands": [{"brandid": 1, "cname": "格力", ...}]}.
 */
public class BrandListBean {
    public List<BrandBean> brands;

    /**
     * Never null: a missing list reads as an empty one.
     */
    public List<BrandBean> getBrands() {
        if (brands == null) {
            brands = new ArrayList<>();
        }
        return brands;
    }
}
