/*
 * Starts adding a device through a GW_YQ gateway. It refreshes the device cache from the network
 * behind a loading dialog, then collects the ids of cached devices whose type is GW_YQ. With
 * exactly one id, the tip fragment opens for that gateway; with none or several, the
 * gateway-selection fragment receives the whole list. Success and failure of the refresh both lead
 * to the same check, so a failed request uses the cache as it stood.
 */
package com.elralio.smarthome.ui.device.adddevice.zigbeeyq;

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

public class ZigbeeYQAddActivity extends BaseSupportActivity {

    /**
     * One tag pairs the show call with the dismiss calls in both callbacks.
     */
    private static final String GET_DATA = "get_data";

    /**
     * Filled from supportGateway in onCreate and read only by checkGatewayCount.
     */
    private final HashSet<String> supportGatewaySet = new HashSet<>();
    private final String[] supportGateway = {
            "GW_YQ",
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before getDataNet so the type filter is ready when a callback fires.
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
                DialogUtil.dismissDialog(ZigbeeYQAddActivity.this, GET_DATA);
                checkGatewayCount();
            }

            // The error is not reported; the flow continues on the cached devices.
            @Override
            public void onFail(int code, String msg) {
                DialogUtil.dismissDialog(ZigbeeYQAddActivity.this, GET_DATA);
                checkGatewayCount();
            }
        });
    }

    /**
     * Null types are skipped. For example, two GW_YQ devices give a two-element list, which sends
     * the user to the selection fragment.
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
            // Loads a root fragment only if none of this class is already present, so repeated
            // calls don't stack fragments.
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
