package com.elralio.smarthome.ui.device.wozailock.add;

import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.ui.device.view.AbstractWifiSetFragment;

/**
 * Wi-Fi step of adding a Wozai lock, and the first step of re-configuring its Wi-Fi: shows the
 * network the phone is on and takes its password, then hands the arguments (type, deviceId and
 * the lock's name) with ssid, bssid and password to WozailockAddWaitingFragment.
 */
public class WozailockAddWifiFragment extends AbstractWifiSetFragment {

    @Override
    protected Class<? extends BaseSupportFragment> getWaitingFragmentClass() {
        return WozailockAddWaitingFragment.class;
    }

    @Override
    protected BaseSupportFragment newWaitingFragment() {
        return new WozailockAddWaitingFragment();
    }
}
