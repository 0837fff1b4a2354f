package com.elralio.smarthome.ui.device.ezviz.add;

import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.ui.device.view.AbstractWifiSetFragment;

/**
 * Wi-Fi step of adding an Ezviz camera, and the first step of re-configuring its Wi-Fi: shows the
 * network the phone is on and takes its password, then hands the arguments (deviceId,
 * securityCode, ezviz_type, isWire) with ssid, bssid and password to EzvizAddWaitingFragment.
 */
public class EzvizAddTip2Fragment extends AbstractWifiSetFragment {

    @Override
    protected Class<? extends BaseSupportFragment> getWaitingFragmentClass() {
        return EzvizAddWaitingFragment.class;
    }

    @Override
    protected BaseSupportFragment newWaitingFragment() {
        return new EzvizAddWaitingFragment();
    }
}
