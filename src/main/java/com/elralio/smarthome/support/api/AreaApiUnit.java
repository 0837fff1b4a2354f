package com.elralio.smarthome.support.api;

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
    private volatile static AreaApiUnit instance;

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
                            areaListBean.areasMap = new HashMap<>();
                            if (areaListBean.areas != null) {
                                putAreas(areaListBean.areasMap, areaListBean.areas);
                            }
                            AreaCache areaCache = MainApplication.getApplication().getAreaCache();
                            areaCache.clear();
                            if (areaListBean.areas != null) {
                                areaCache.addAll(areaListBean.areas);
                            }
                            areaCache.putAll(areaListBean.areasMap);
                            EventBus.getDefault().post(new AreaEvent());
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
                        if (listener != null) {
                            listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                        }
                    }
                });
    }

    // 区域树按code放入map，包括各级子区域
    private void putAreas(HashMap<String, AreaBean> areasMap, List<AreaBean> areas) {
        for (AreaBean area : areas) {
            areasMap.put(area.code, area);
            if (area.child != null) {
                putAreas(areasMap, area.child);
            }
        }
    }
}
