/*
 * Builds the add-device flow for the GW_PAD and GW_ZIG gateway types. On creation it refreshes the
 * device cache from the network while a loading dialog shows. It then counts the cached devices
 * whose type is in supportGateway. With exactly one match, the tip fragment is loaded with that
 * gateway's id; with zero or several, the gateway-selection fragment gets the full id list. The
 * check runs whether the refresh succeeds or fails, so a failed request falls back to whatever the
 * cache already holds.
 */
package com.elralio.smarthome.ui.device.adddevice.zigbeewozai;

import android.os.Bundle;
import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.bean.DeviceListBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.device.adddevice.zigbeewl.ZigbeeWLAddSetGatewayFragment;
import com.elralio.smarthome.ui.device.adddevice.zigbeewl.ZigbeeWLAddTip1Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

public class ZigbeeElralioAddActivity extends BaseSupportActivity {

    /**
     * Shared by the show and dismiss calls, so both callbacks close the same dialog that
     * getDataNet opened.
     */
    private static final String GET_DATA = "get_data";

    /**
     * Starts empty and is filled from supportGateway in onCreate; checkGatewayCount tests device
     * types against it.
     */
    private final HashSet<String> supportGatewaySet = new HashSet<>();
    private final String[] supportGateway = {
            "GW_PAD",
            "GW_ZIG",
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Filled before the refresh starts, so the filter is complete by the time a callback runs
        // checkGatewayCount.
        supportGatewaySet.addAll(Arrays.asList(supportGateway));
        getDataNet();
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_full_fragment_container;
    }

    @Override
    protected void initView() {

    }

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }

    private void getDataNet() {
        DialogUtil.showLoadingDialog(this, GET_DATA);
        DeviceApiUnit.getInstance().refreshDeviceCacheNet(new CommonApiListener<DeviceListBean>() {
            @Override
            public void onSuccess(DeviceListBean bean) {
                DialogUtil.dismissDialog(ZigbeeElralioAddActivity.this, GET_DATA);
                checkGatewayCount();
            }

            // A failure still dismisses the dialog and proceeds, using the existing cached device
            // list.
            @Override
            public void onFail(int code, String msg) {
                DialogUtil.dismissDialog(ZigbeeElralioAddActivity.this, GET_DATA);
                checkGatewayCount();
            }
        });
    }

    /**
     * Devices with a null type are skipped. For example, a cache holding one GW_ZIG device and one
     * light yields a one-element list, which leads to the tip fragment under the "gatewayId" key.
     */
    private void checkGatewayCount() {
        Collection<Device> list = MainApplication.getApplication().getDeviceCache().getDevices();
        ArrayList<String> gatewayList = new ArrayList<>();
        for (Device device : list) {
            if (device.type != null && supportGatewaySet.contains(device.type)) {
                gatewayList.add(device.deviceId);
            }
        }
        if (gatewayList.size() == 1) {
            ZigbeeWLAddTip1Fragment fragment = findFragment(ZigbeeWLAddTip1Fragment.class);
            // The findFragment guard stops a repeated call from loading a second root fragment.
            if (fragment == null) {
                fragment = new ZigbeeWLAddTip1Fragment();
                Bundle bundle = new Bundle();
                bundle.putString("gatewayId", gatewayList.get(0));
                fragment.setArguments(bundle);
                loadRootFragment(R.id.layout_container, fragment);
            }
        } else {
            ZigbeeWLAddSetGatewayFragment fragment = findFragment(ZigbeeWLAddSetGatewayFragment.class);
            if (fragment == null) {
                fragment = new ZigbeeWLAddSetGatewayFragment();
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("gatewayIdList", gatewayList);
                fragment.setArguments(bundle);
                loadRootFragment(R.id.layout_container, fragment);
            }
        }
    }

    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }

    @Override
    public void onClickView(View view) {

    }
}
