/*
 * Reads the area tree from the server into the application's AreaCache, and sends add, rename and
 * delete requests for areas, behind one lazily created instance. refreshAreaCacheNet is the only
 * method that touches shared state. It flattens the returned tree with putAreas, empties the
 * cache, refills it with the top-level list and the code map, and only then posts an AreaEvent.
 * The add, modify and delete calls just forward the server's answer to their listener and leave
 * the cache alone, so the cache changes only through refreshAreaCacheNet. OkGo errors reach
 * listeners as -1 with the localized Service_Error text.
 */
package com.elralio.smarthome.support.api;

import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.ResponseBean;
import com.elralio.smarthome.support.api.bean.area.AreaBean;
import com.elralio.smarthome.support.api.bean.area.AreaListBean;
import com.elralio.smarthome.support.area.AreaCache;
import com.elralio.smarthome.support.event.AreaEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 区域接口
 */
public class AreaApiUnit {
    /**
     * Volatile so the double-checked locking below never publishes a half-built instance to
     * another thread.
     */
    private volatile static AreaApiUnit instance;

    /**
     * Check, lock, check again: the outer test avoids locking after creation, and the inner one
     * keeps two racing threads from both constructing.
     */
    public static AreaApiUnit getInstance() {
        if (instance == null) {
            synchronized (AreaApiUnit.class) {
                if (instance == null) {
                    instance = new AreaApiUnit();
                }
            }
        }
        return instance;
    }

    private AreaApiUnit() {
    }

    /**
     * 从云端刷新区域缓存
     * <p>
     * The area tree replaces the cache: its list holds the top level areas, its map every area of
     * the tree by code. AreaEvent tells the screens. The listener may be null.
     */
    public void refreshAreaCacheNet(final CommonApiListener<AreaListBean> listener) {
        Map<String, String> paramList = new HashMap<String, String>();
        OkGo.<ResponseBean<AreaListBean>>get(ApiConstant.url_area_list)
                .params(paramList)
                .execute(new WApiCallback<ResponseBean<AreaListBean>>(paramList) {
                    @Override
                    public void onSuccess(Response<ResponseBean<AreaListBean>> response) {
                        ResponseBean<AreaListBean> respData = response.body();
                        if (respData.isSuccess()) {
                            AreaListBean areaListBean = respData.data;
                            // A fresh map is assigned whatever the bean held, so the map reflects
                            // only the tree in this response.
                            areaListBean.areasMap = new HashMap<>();
                            // A null areas list is tolerated: the map stays empty, and further
                            // down the cache is cleared with nothing added.
                            if (areaListBean.areas != null) {
                                putAreas(areaListBean.areasMap, areaListBean.areas);
                            }
                            AreaCache areaCache = MainApplication.getApplication().getAreaCache();
                            // Clearing first means areas deleted on the server since the last
                            // refresh do not linger next to the new ones.
                            areaCache.clear();
                            if (areaListBean.areas != null) {
                                areaCache.addAll(areaListBean.areas);
                            }
                            // The list carries only top-level areas, so the code map is what
                            // reaches nested children; both are handed to the cache after the
                            // clear.
                            areaCache.putAll(areaListBean.areasMap);
                            // The event is posted only after the cache is refilled, so a
                            // subscriber that reads the cache on receipt sees the new tree; a
                            // refused or failed refresh posts nothing and leaves the old cache as
                            // it was.
                            EventBus.getDefault().post(new AreaEvent());
                            // Unlike the other methods, the listener is optional here, so the
                            // refresh can run just for its cache and event effects.
                            if (listener != null) {
                                listener.onSuccess(areaListBean);
                            }
                        } else if (listener != null) {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<AreaListBean>> response) {
                        super.onError(response);
                        // With no listener, an OkGo error leaves no trace in this class, and the
                        // cache is not changed.
                        if (listener != null) {
                            listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                        }
                    }
                });
    }

    /**
     * 添加区域
     *
     * @param parentCode 上级区域，顶级区域为null
     */
    public void addArea(String name, String parentCode, final CommonApiListener<Object> listener) {
        JSONObject paramList = new JSONObject();
        paramList.put("name", name);
        // fastjson skips null map values by default, so for a top-level area the body has no
        // parentCode key at all.
        paramList.put("parentCode", parentCode);
        String objString = paramList.toJSONString();
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_area_add)
                .upJson(objString)
                .execute(new WApiCallback<ResponseBean<Object>>(objString) {
                    @Override
                    public void onSuccess(Response<ResponseBean<Object>> response) {
                        ResponseBean<Object> respData = response.body();
                        if (respData.isSuccess()) {
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<Object>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 修改区域名称
     */
    public void modifyArea(String code, String name, final CommonApiListener<Object> listener) {
        JSONObject paramList = new JSONObject();
        // The code selects the area and name replaces its name; the cache keeps showing the old
        // name until the next refreshAreaCacheNet.
        paramList.put("code", code);
        paramList.put("name", name);
        String objString = paramList.toJSONString();
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_area_modify)
                .upJson(objString)
                .execute(new WApiCallback<ResponseBean<Object>>(objString) {
                    @Override
                    public void onSuccess(Response<ResponseBean<Object>> response) {
                        ResponseBean<Object> respData = response.body();
                        if (respData.isSuccess()) {
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<Object>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 删除区域（包括其子区域），其中的设备变为无区域
     */
    public void deleteArea(String code, final CommonApiListener<Object> listener) {
        JSONObject paramList = new JSONObject();
        // Only the code is sent; the local cache keeps the deleted area and its children until
        // refreshAreaCacheNet runs again.
        paramList.put("code", code);
        String objString = paramList.toJSONString();
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_area_delete)
                .upJson(objString)
                .execute(new WApiCallback<ResponseBean<Object>>(objString) {
                    @Override
                    public void onSuccess(Response<ResponseBean<Object>> response) {
                        ResponseBean<Object> respData = response.body();
                        if (respData.isSuccess()) {
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<Object>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    // 区域树按code放入map，包括各级子区域
    private void putAreas(HashMap<String, AreaBean> areasMap, List<AreaBean> areas) {
        // Depth-first walk: each area is put in the map before its children. Example: top level
        // [A(child B(child C)), D] puts A, B, C, D, so the map holds four entries while the
        // top-level list has two.
        for (AreaBean area : areas) {
            // A repeated code overwrites the earlier entry, so the map keeps the last area met
            // with that code in walk order.
            areasMap.put(area.code, area);
            // A null child list marks a leaf and ends that branch; recursion depth equals the
            // depth of the tree.
            if (area.child != null) {
                putAreas(areasMap, area.child);
            }
        }
    }
}
