/*
 * Keeps areas both as a list and as a map keyed by area code. Both are static, so every AreaCache
 * instance shares them. addAll and putAll fill them separately, so callers must keep the two
 * consistent. clear empties both.
 */
package com.elralio.smarthome.support.area;

import com.elralio.smarthome.support.api.bean.area.AreaBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class AreaCache {

    private static ArrayList<AreaBean> areaList = new ArrayList<>();
    private static HashMap<String, AreaBean> areasMap = new HashMap<>();

    // 返回区域的深拷贝列表，外部修改不影响缓存
    public ArrayList<AreaBean> getAreas() {
        ArrayList<AreaBean> areas = new ArrayList<>();
        for (AreaBean bean : areaList) {
            areas.add(bean.deepClone());
        }
        return areas;
    }

    /**
     * Unlike getAreas, this returns the cached bean itself, so changes to it reach the cache. It
     * returns null for unknown codes.
     */
    public AreaBean get(String areaCode) {
        return areasMap.get(areaCode);
    }

    /**
     * Appends without checking for duplicates, so adding the same areas twice lists them twice.
     */
    public void addAll(Collection<AreaBean> areas) {
        areaList.addAll(areas);
    }

    public void putAll(HashMap<String, AreaBean> hashMap) {
        areasMap.putAll(hashMap);
    }

    public void clear() {
        areaList.clear();
        areasMap.clear();
    }
}
