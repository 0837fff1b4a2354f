/*
 * Refreshes the device cache from the network behind a loading dialog when the activity is
 * created, then opens the first screen of the add-device flow. That screen depends on how many
 * cached gateways have an accepted type. Exactly one such gateway loads a tip fragment given that
 * gateway's id. Zero or several load a gateway-choice fragment given the whole id list. Success
 * and failure callbacks run the same check, so a failed refresh still proceeds on whatever the
 * cache already holds.
 */
package com.elralio.smarthome.ui.device.adddevice.zigbee30;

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
import java.util.Iterator;

public class Zigbee30AddActivity extends BaseSupportActivity {
    /**
     * One tag passed to both the show and dismiss calls, so each dismiss targets the dialog shown
     * in getDataNet.
     */
    private static final String GET_DATA = "get_data";

    /**
     * Lookup set of accepted gateway types, copied from the array below in onCreate; here it holds
     * a single type.
     */
    private final HashSet<String> supportWLGatewaySet = new HashSet<>();
    private final String[] supportWLGateway = new String[] {
            "GW_ZJ01",
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before getDataNet, because the callbacks that call checkGatewayCount read this
        // set.
        supportWLGatewaySet.addAll(Arrays.asList(supportWLGateway));
        getDataNet();
    }

    private void getDataNet() {
        DialogUtil.showLoadingDialog(this, GET_DATA);
        // The result data is ignored; both callbacks only read the shared device cache afterwards.
        DeviceApiUnit.getInstance().refreshDeviceCacheNet(new CommonApiListener<DeviceListBean>() {
            @Override
            public void onSuccess(DeviceListBean data) {
                DialogUtil.dismissDialog(Zigbee30AddActivity.this, GET_DATA);
                checkGatewayCount();
            }
            @Override
            public void onFail(int code, String msg) {
                // A failed refresh is not reported to the user; the flow goes on with the cached
                // devices.
                DialogUtil.dismissDialog(Zigbee30AddActivity.this, GET_DATA);
                checkGatewayCount();
            }
        });
    }

    private void checkGatewayCount(){
        Collection<Device> devices = MainApplication.getApplication().getDeviceCache().getDevices();
        ArrayList<String> gatewayList = new ArrayList<>();
        Iterator<Device> iterator = devices.iterator();
        while (iterator.hasNext()) {
            Device device = iterator.next();
            // Devices with a null type are skipped; only ids of exactly matching types are
            // collected, in cache iteration order.
            if (device.type != null && supportWLGatewaySet.contains(device.type)) {
                gatewayList.add(device.deviceId);
            }
        }
        if(gatewayList.size()==1){
            // An existing, already added instance is kept as it is; otherwise a new one is loaded.
            ZigbeeWLAddTip1Fragment fragment = findFragment(ZigbeeWLAddTip1Fragment.class);
            if(fragment!=null){
                return;
            }
            fragment = new ZigbeeWLAddTip1Fragment();
            Bundle bundle = new Bundle();
            bundle.putString("gatewayId",gatewayList.get(0));
            fragment.setArguments(bundle);
            loadRootFragment(R.id.layout_container,fragment);
        }else{
            ZigbeeWLAddSetGatewayFragment fragment = findFragment(ZigbeeWLAddSetGatewayFragment.class);
            if(fragment!=null){
                return;
            }
            fragment = new ZigbeeWLAddSetGatewayFragment();
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("gatewayIdList",gatewayList);
            fragment.setArguments(bundle);
            loadRootFragment(R.id.layout_container,fragment);
        }
    }

    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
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

    @Override
    public void onClickView(View v) {

    }
}
