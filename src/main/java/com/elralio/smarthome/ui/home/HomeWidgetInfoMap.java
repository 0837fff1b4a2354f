package com.elralio.smarthome.ui.home;

import com.elralio.smarthome.support.api.bean.HomeWidgetInfoBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The widgets the home page can show. The codes are the pseudo types that
 * DeviceInfoMap.getDeviceTypeID knows for home cards. The first row is the fixed widget that is
 * always shown first and can't be removed.
 */
public class HomeWidgetInfoMap {

    // 组件代码, 组件名称
    public static final Object[][] WIDGET_DATA = new Object[][]{
            {"Banner", "轮播图"},
            {"Scene", "常用场景"},
            {"Video", "视频监控"},
            {"security_sensor", "安防传感器"},
            {"environment_det", "环境检测"},
    };

    /**
     * Every widget, in table order, each with its row index as sortNum. A new list of new beans
     * on each call, so callers may change it.
     */
    public static List<HomeWidgetInfoBean> getDefaultData() {
        List<HomeWidgetInfoBean> list = new ArrayList<>();
        for (int i = 0; i < WIDGET_DATA.length; i++) {
            HomeWidgetInfoBean bean = new HomeWidgetInfoBean();
            bean.code = (String) WIDGET_DATA[i][0];
            bean.sortNum = i;
            list.add(bean);
        }
        return list;
    }

    /**
     * An unknown or null code gives the code itself (or an empty string), so the row still shows
     * something.
     */
    public static String getWidgetNameByCode(String code) {
        if (code == null) {
            return "";
        }
        for (Object[] row : WIDGET_DATA) {
            if (code.equals(row[0])) {
                return (String) row[1];
            }
        }
        return code;
    }
}
