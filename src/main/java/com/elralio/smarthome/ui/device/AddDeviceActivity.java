/*
 * Lets the user pick a device type from a category list and a two-column grid, then routes each
 * type to the activity that handles adding it. The grid's lists come from
 * DeviceInfoMap.deviceDataMap, filtered by category, sorted by typeId and cached in a static
 * SparseArray. A few types start with a QR scan. Scanned content is either an authorization link,
 * which opens WozaipadAuthActivity, or a device id, whose bind status is checked with the server
 * before the add activity starts. Results from the scanner and the authorization screen return
 * through onActivityResult, keyed by the three request codes.
 */
package com.elralio.smarthome.ui.device;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseActivity;
import com.elralio.smarthome.support.api.ApiConstant;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.bean.CheckBindBean;
import com.elralio.smarthome.support.device.DeviceInfoMap;
import com.elralio.smarthome.support.device.DeviceTypeIdUtil;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.CommonDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.support.zxing.QRCodeActivity;
import com.elralio.smarthome.ui.device.adddevice.gatewayorvibo.GatewayOrviboAddActivity;
import com.elralio.smarthome.ui.device.adddevice.gatewaywl.GatewayWLAddActivity;
import com.elralio.smarthome.ui.device.adddevice.nb_iot.NBIOTAddActivity;
import com.elralio.smarthome.ui.device.adddevice.wifiwozai.ElralioWifiAddActivity;
import com.elralio.smarthome.ui.device.adddevice.zigbee30.Zigbee30AddActivity;
import com.elralio.smarthome.ui.device.adddevice.zigbeeorvibo.ZigbeeOrviboAddActivity;
import com.elralio.smarthome.ui.device.adddevice.zigbeewl.ZigbeeWLAddActivity;
import com.elralio.smarthome.ui.device.adddevice.zigbeewozai.ZigbeeElralioAddActivity;
import com.elralio.smarthome.ui.device.adddevice.zigbeeyq.ZigbeeYQAddActivity;
import com.elralio.smarthome.ui.device.adddevice.zigbeezt.ZigbeeZTAddActivity;
import com.elralio.smarthome.ui.device.ezviz.add.EzvizAddActivity;
import com.elralio.smarthome.ui.device.gateway.add.LegrandGatewayAddActivity;
import com.elralio.smarthome.ui.device.gateway.add.YQGatewayAddActivity;
import com.elralio.smarthome.ui.device.gateway.add.ZTGatewayAddActivity;
import com.elralio.smarthome.ui.device.heating.add.ElsonicWifiAddActivity;
import com.elralio.smarthome.ui.device.lechange.add.K5LockAddActivity;
import com.elralio.smarthome.ui.device.lechange.add.LechangeAddActivity;
import com.elralio.smarthome.ui.device.lock.add.LSLockAddActivity;
import com.elralio.smarthome.ui.device.loudspeakerbox.add.LoudspeakerBoxAddActivity;
import com.elralio.smarthome.ui.device.music.add.XWMusicAddActivity;
import com.elralio.smarthome.ui.device.remotecontrol.add.OrviboCubeAddActivity;
import com.elralio.smarthome.ui.device.sensor.add.AirRadioAddActivity;
import com.elralio.smarthome.ui.device.wozailock.add.WozailockAddActivity;
import com.elralio.smarthome.ui.device.wozaipad.add.WozaipadAuthActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

/**
 * 添加设备页面
 */
public class AddDeviceActivity extends BaseActivity {
    /**
     * REQUEST_QR marks a scan launched without a device type; its content is sorted out by
     * parseQRCode.
     */
    private static final int REQUEST_QR = 2;
    /**
     * REQUEST_QR_HAS_TYPE marks a scan launched with a type extra; its content must be a valid id
     * for that type.
     */
    private static final int REQUEST_QR_HAS_TYPE = 3;
    /**
     * REQUEST_AUTH marks the authorization screen; its result's "type" extra decides whether to
     * finish or scan again.
     */
    private static final int REQUEST_AUTH = 4;
    private AddDeviceListAdapter adapter;
    private TitleView titleView;
    private RecyclerView rv_device_list;
    private RecyclerView rv_type_list;
    private AddDeviceCategoryListAdapter categoryListAdapter;
    /**
     * Tag for the loading dialog, so checkDeviceBindStatus dismisses the same dialog it showed.
     */
    private static final String GET_DATA = "get_data";
    /**
     * Static cache of grid lists keyed by category code, shared by every instance of this activity
     * for the life of the process. Each category's list is built once, and later calls return that
     * same list object.
     */
    private static SparseArray<ArrayList<DeviceInfoMap.DeviceInfoDataBean>> deviceListMap = new SparseArray<>();

    /**
     * Builds the device list for one category by scanning every entry of deviceDataMap. It keeps
     * entries in that category that have a real add icon, then sorts them by ascending typeId and
     * caches the result.
     */
    private ArrayList<DeviceInfoMap.DeviceInfoDataBean> getDeviceListData(int category) {
        ArrayList<DeviceInfoMap.DeviceInfoDataBean> list = deviceListMap.get(category);
        // A cache hit returns the stored list, so the adapter is handed the same shared instance
        // each time.
        if (list != null)
            return list;
        list = new ArrayList<>();
        Set<String> keySet = DeviceInfoMap.deviceDataMap.keySet();
        DeviceInfoMap.DeviceInfoDataBean deviceInfoDataBean;
        for (String key : keySet) {
            deviceInfoDataBean = DeviceInfoMap.deviceDataMap.get(key);
            // Null entries and entries whose add icon is the unknown-device placeholder are
            // skipped. Types without their own add icon never appear in the grid.
            if (deviceInfoDataBean != null && deviceInfoDataBean.category == category && deviceInfoDataBean.addIconRes != R.mipmap.icon_device_unknown)
                list.add(deviceInfoDataBean);
        }
        Collections.sort(list, new Comparator<DeviceInfoMap.DeviceInfoDataBean>() {
            @Override
            public int compare(DeviceInfoMap.DeviceInfoDataBean o1, DeviceInfoMap.DeviceInfoDataBean o2) {
                // Ascending typeId order: typeIds 5 and 3 give 5 - 3 = 2, which is positive, so
                // the entry with typeId 3 comes first.
                return o1.typeId - o2.typeId;
            }
        });
        // Empty lists are cached as well, so a category with no matching devices is not scanned
        // again.
        deviceListMap.put(category, list);
        return list;
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.add_device))
                .enableBack(this);

        rv_device_list = findViewById(R.id.rv_device_list);
        rv_device_list.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new AddDeviceListAdapter(new AddDeviceListAdapter.OnDeviceInfoClickListener() {
            @Override
            public void onClick(DeviceInfoMap.DeviceInfoDataBean data) {
                // A tapped grid cell is routed by its type string through startAddDevice, which
                // decides whether a scan comes first.
                startAddDevice(data.type);
            }
        });
        // The grid starts on the first entry of supportedThingCategory. That array needs at least
        // one element here.
        adapter.setData(getDeviceListData(DeviceInfoMap.supportedThingCategory[0]));
        rv_device_list.setAdapter(adapter);
        rv_type_list = findViewById(R.id.rv_type_list);
        rv_type_list.setLayoutManager(new LinearLayoutManager(this));

        categoryListAdapter =  new AddDeviceCategoryListAdapter(new AddDeviceCategoryListAdapter.OnDeviceCategoryClickListener() {
            @Override
            public void onClick(int typeCode) {
                // Choosing a category swaps in that category's cached or newly built list and
                // redraws the whole grid.
                adapter.setData(getDeviceListData(typeCode));
                adapter.notifyDataSetChanged();
            }
        });
        categoryListAdapter.setData(Arrays.asList(DeviceInfoMap.supportedThingCategory));
        rv_type_list.setAdapter(categoryListAdapter);
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_add_device;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClickView(View v) {


    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When a running instance is brought back with a new intent, its "category" extra (0 if
        // absent) picks the category to show.
        int expectCategory = intent.getIntExtra("category", 0);
        boolean needChange = categoryListAdapter.selectCategory(expectCategory);
        // The grid is reloaded only when selectCategory returns true. Otherwise the current list
        // stays.
        if (needChange) {
            adapter.setData(getDeviceListData(expectCategory));
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled, so a cancelled scan or authorization does nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_QR) {
                String content = data.getStringExtra("content");
                parseQRCode(content);
            } else if (requestCode == REQUEST_QR_HAS_TYPE) {
                String type = data.getStringExtra("type");
                String content = data.getStringExtra("content");
                // A scan started for a specific type must produce an id valid for that type.
                // Otherwise a toast says the QR code does not match the device type, and no bind
                // check runs.
                if (DeviceTypeIdUtil.isValidDeviceIdForType(type, content)) {
                    checkDeviceBindStatus(type, content);
                } else {
                    ToastUtil.show("二维码与设备类型不符合，无法识别");
                }
            } else if (requestCode == REQUEST_AUTH) {
                if (data != null) {
                    int type = data.getIntExtra("type", 0);
                    // A result type of 1 closes this screen. A result type of 2 reopens the
                    // scanner as REQUEST_QR, so the next scan goes through parseQRCode. Any other
                    // value is ignored.
                    if (type == 1) {
                        finish();
                    } else if (type == 2) {
                        startActivityForResult(new Intent(this, QRCodeActivity.class), REQUEST_QR);
                    }
                }
            }
        }
    }

    /*---------------------------------以下方法为添加设备处理---------------------------------------*/

    /**
     * 开始添加设备，传入设备类型
     *
     * @param type 设备类型
     */
    private void startAddDevice(String type) {
        // GW_PAD scans first with no type, and its content is sorted out by parseQRCode. LC_AH and
        // LC_AY scan first with their type attached, and their content is checked against it.
        // Every other type goes straight to its add activity with a null deviceId.
        switch (type) {
            case "GW_PAD":
                startActivityForResult(new Intent(this, QRCodeActivity.class), REQUEST_QR);
                break;
            case "LC_AH":
            case "LC_AY":
                // 这两种类型先扫码，带上类型再校验二维码
                Intent intent = new Intent();
                intent.putExtra("type", type);
                intent.setClass(this, QRCodeActivity.class);
                startActivityForResult(intent, REQUEST_QR_HAS_TYPE);
                break;
            default:
                // No scan happened, so deviceId is null. Add activities that read "deviceId"
                // receive a null extra.
                startAddDeviceActivity(type, null);
                break;
        }
    }

    /**
     * 解析二维码，授权链接走授权流程，否则根据设备id判断设备类型
     *
     * @param uuid 二维码内容
     */
    private void parseQRCode(String uuid) {
        // Null or empty scan content is ignored without any message.
        if (TextUtils.isEmpty(uuid)) return;
        if (uuid.startsWith("https://")) {
            startAuthorization(uuid);
        } else {
            // Non-link content is taken as a device id, and its type is looked up from it. When no
            // type matches, a toast reports an unrecognised QR code.
            String type = DeviceTypeIdUtil.findTypeByDeviceId(uuid);
            if (type != null) {
                checkDeviceBindStatus(type, uuid);
            } else {
                ToastUtil.show("无法识别的二维码");
            }
        }
    }

    /**
     * 检查二维码状态，判断设备是否已经被绑定
     *
     * @param type     设备类型
     * @param deviceId 设备id（即二维码内容）
     */
    private void checkDeviceBindStatus(final String type, final String deviceId) {
        // The loading dialog is shown before the asynchronous call. Both callbacks dismiss it with
        // the same tag, so it closes on success and on failure.
        DialogUtil.showLoadingDialog(this, GET_DATA);
        DeviceApiUnit.getInstance().checkDeviceBindInfo(deviceId, new CommonApiListener<CheckBindBean>() {
            @Override
            public void onSuccess(CheckBindBean responseBean) {
                DialogUtil.dismissDialog(AddDeviceActivity.this, GET_DATA);
                // The device counts as bound only when the response has a non-empty uid and flag
                // equals 1. In every other case, including an empty uid with flag 1, adding goes
                // ahead directly.
                if (!TextUtils.isEmpty(responseBean.uid) && responseBean.flag == 1) {

                    // A device bound to the current user only gets a notice dialog, and adding
                    // stops. A device bound to someone else shows a choice between continuing and
                    // cancelling.
                    if (Preference.getPreferences().getUserID().equals(responseBean.uid)) {
                        // 被自己绑定的设备
                        DialogUtil.showNoticeDialog(AddDeviceActivity.this, null,
                                getString(R.string.you_have_bind_the_device), getString(R.string.i_know));
                    } else {
                        // 被别人绑定的设备
                        final CommonDialog dialog = DialogUtil.getCommonDialog(AddDeviceActivity.this);
                        // The message includes the binder's anonymised phone number, and
                        // continuing passes the scanned id on to the add activity.
                        dialog.content(String.format(getString(R.string.device_have_bean_bound), responseBean.getAnonymousPhone()))
                                .negativeButton(R.string.continue_add, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        startAddDeviceActivity(type, deviceId);
                                    }
                                })
                                .activeButton(R.string.cancel, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                } else {
                    startAddDeviceActivity(type, deviceId);
                }
            }

            @Override
            public void onFail(int errorId, String description) {
                DialogUtil.dismissDialog(AddDeviceActivity.this, GET_DATA);
                // On failure the server's description is shown as a toast, and no add activity
                // starts.
                ToastUtil.show(description);
            }
        });
    }


    /**
     * 通过指定设备类型来开始添加设备
     *
     * @param type     设备类型
     * @param deviceId 设备id（即二维码内容）
     */
    private void startAddDeviceActivity(String type, String deviceId) {
        // Maps each type string to the activity that adds it. The Zigbee, lock and K5 groups pass
        // both "type" and "deviceId". The Wi-Fi, gateway, camera, speaker, music, NB-IoT and
        // remote groups pass only "type", so any scanned id is dropped for them. A type not listed
        // falls to default and nothing happens.
        Intent intent;
        switch (type) {
            case "IC_LG1":
            case "IC_WL2":
            case "SW_LG1":
            case "SW_LG2":
            case "SW_LG3":
            case "SW_LG4":
            case "SW_LG5":
            case "SW_LG6":
            case "SW_LG7":
            case "SW_LG8":
            case "SW_LG9":
            case "SW_WL1":
            case "SW_WL2":
            case "SW_WL3":
            case "SW_WL4":
            case "SW_WL5":
            case "SW_WL6":
            case "SW_WL7":
            case "SW_WL8":
            case "SW_WL9":
            case "SW_WL10":
            case "SW_WL11":
            case "DM_WL":
            case "EM_WL":
            case "EN_WL":
            case "GM_WL":
            case "HM_WL":
            case "IC_WL":
            case "LC_DT":
            case "LC_KS":
            case "RC_LG":
            case "SC_LG":
            case "SC_WL":
            case "SD_WL":
            case "WD_WL":
                // The deviceId extra is the scanned id when this is reached after a scan and bind
                // check. It is null when it comes from a grid tap.
                intent = new Intent();
                intent.putExtra("type", type);
                intent.putExtra("deviceId", deviceId);
                intent.setClass(this, ZigbeeWLAddActivity.class);
                startActivity(intent);
                break;
            case "IC_BT02":
            case "SW_RY1":
            case "SC_ZJ01":
            case "SW_ZJ01":
            case "SW_ZJ02":
            case "SW_ZJ03":
            case "SW_ZJ04":
            case "AC_ZH":
            case "DM_HM":
            case "EB_HM":
            case "GM_HM":
            case "HM_HM":
            case "LC_MM":
            case "SC_HM":
            case "SD_HM":
            case "TH_HM":
            case "WD_HM":
                intent = new Intent();
                intent.putExtra("type", type);
                intent.putExtra("deviceId", deviceId);
                intent.setClass(this, Zigbee30AddActivity.class);
                startActivity(intent);
                break;
            case "SW_OR1":
            case "SW_OR2":
            case "SW_OR3":
            case "DM_OR":
            case "EB_OR":
            case "GM_OR":
            case "HM_OR":
            case "SC_OR":
            case "SD_OR":
            case "WD_OR":
                intent = new Intent();
                intent.putExtra("type", type);
                intent.putExtra("deviceId", deviceId);
                intent.setClass(this, ZigbeeOrviboAddActivity.class);
                startActivity(intent);
                break;
            case "SW_WZ1":
            case "SW_WZ2":
            case "SW_WZ3":
            case "AC_GR":
            case "AC_SS":
            case "EN_HD":
            case "EN_PS":
            case "GW_TH":
            case "IC_BT":
            case "IC_DY":
            case "GW_ZIG":
                // Only the type is passed here, so even a scanned id does not reach
                // ElralioWifiAddActivity.
                intent = new Intent();
                intent.putExtra("type", type);
                intent.setClass(this, ElralioWifiAddActivity.class);
                startActivity(intent);
                break;
            case "SW_WZ4":
            case "SW_WZ5":
            case "SW_WZ6":
                intent = new Intent();
                intent.putExtra("type", type);
                intent.putExtra("deviceId", deviceId);
                intent.setClass(this, ZigbeeElralioAddActivity.class);
                startActivity(intent);
                break;
            case "SW_YQ1":
            case "SW_YQ2":
            case "SW_YQ3":
            case "SW_YQ4":
            case "SW_YQ5":
            case "GM_YQ":
            case "WD_YQ":
                intent = new Intent();
                intent.putExtra("type", type);
                intent.putExtra("deviceId", deviceId);
                intent.setClass(this, ZigbeeYQAddActivity.class);
                startActivity(intent);
                break;
            case "SW_ZT1":
            case "SW_ZT2":
            case "SW_ZT3":
            case "SW_ZT4":
                intent = new Intent();
                intent.putExtra("type", type);
                intent.putExtra("deviceId", deviceId);
                intent.setClass(this, ZigbeeZTAddActivity.class);
                startActivity(intent);
                break;
            case "AC_FA":
            case "AC_HC":
                intent = new Intent(this, ElsonicWifiAddActivity.class);
                intent.putExtra("type", type);
                startActivity(intent);
                break;
            case "BM_S7":
            case "BM_XW":
                intent = new Intent();
                intent.putExtra("type", type);
                intent.setClass(this, XWMusicAddActivity.class);
                startActivity(intent);
                break;
            case "CM_DH":
            case "CM_DH7":
                intent = new Intent();
                intent.putExtra("type", type);
                intent.setClass(this, LechangeAddActivity.class);
                startActivity(intent);
                break;
            case "CM_HK":
                intent = new Intent();
                intent.putExtra("type", type);
                intent.setClass(this, EzvizAddActivity.class);
                startActivity(intent);
                break;
            case "EN_HW":
                intent = new Intent(this, AirRadioAddActivity.class);
                intent.putExtra("type", type);
                startActivity(intent);
                break;
            case "GM_HW":
            case "GM_KD":
            case "SD_HW":
            case "SD_KD":
            case "GW_ZJ01":
                intent = new Intent();
                intent.putExtra("type", type);
                intent.setClass(this, NBIOTAddActivity.class);
                startActivity(intent);
                break;
            case "GW_LG":
                intent = new Intent(this, LegrandGatewayAddActivity.class);
                intent.putExtra("type", type);
                startActivity(intent);
                break;
            case "GW_OR":
                intent = new Intent();
                intent.putExtra("type", type);
                intent.setClass(this, GatewayOrviboAddActivity.class);
                startActivity(intent);
                break;
            case "GW_YQ":
                intent = new Intent();
                intent.putExtra("type", type);
                intent.setClass(this, YQGatewayAddActivity.class);
                startActivity(intent);
                break;
            case "GW_ZT":
                intent = new Intent(this, ZTGatewayAddActivity.class);
                intent.putExtra("type", type);
                startActivity(intent);
                break;
            case "LB_TM":
            case "LB_XB":
            case "LB_XD":
                intent = new Intent();
                intent.putExtra("type", type);
                intent.setClass(this, LoudspeakerBoxAddActivity.class);
                startActivity(intent);
                break;
            // startAddDevice always sends LC_AH and LC_AY to a scan first. They reach this case
            // only from checkDeviceBindStatus, so deviceId holds the scanned content.
            case "LC_AH":
            case "LC_AY":
                intent = new Intent();
                intent.putExtra("type", type);
                intent.putExtra("deviceId", deviceId);
                intent.setClass(this, WozailockAddActivity.class);
                startActivity(intent);
                break;
            case "LC_DH":
                intent = new Intent();
                intent.putExtra("type", type);
                intent.putExtra("deviceId", deviceId);
                intent.setClass(this, K5LockAddActivity.class);
                startActivity(intent);
                break;
            case "LC_LS":
                intent = new Intent();
                intent.putExtra("type", type);
                intent.setClass(this, LSLockAddActivity.class);
                startActivity(intent);
                break;
            case "RC_OC":
            case "RC_OR":
                intent = new Intent();
                intent.putExtra("type", type);
                intent.setClass(this, OrviboCubeAddActivity.class);
                startActivity(intent);
                break;
            case "GW_WL02":
            case "GW_WL04":
                intent = new Intent(this, GatewayWLAddActivity.class);
                intent.putExtra("type", type);
                startActivity(intent);
                break;
            // Unlisted types end here silently, with no toast or navigation.
            default:
                break;
        }
    }

    /**
     * 启动授权页面，等待授权完成
     *
     * @param authorizeToken 二维码内容
     */
    private void startAuthorization(String authorizeToken) {
        // Only links beginning with ApiConstant.baseUrl followed by "?key=" continue. For baseUrl
        // + "?key=ABC", getQueryParameter("key") yields "ABC", which is passed on as "qrCode". The
        // authorization screen starts for REQUEST_AUTH so its outcome returns to onActivityResult.
        if (authorizeToken.startsWith(ApiConstant.baseUrl + "?key=")) {
            Uri uri = Uri.parse(authorizeToken);
            String qrCode = uri.getQueryParameter("key");
            Intent intent = new Intent();
            intent.putExtra("qrCode", qrCode);
            intent.setClass(this, WozaipadAuthActivity.class);
            startActivityForResult(intent, REQUEST_AUTH);
        }
    }

    /*---------------------------------以上方法为添加设备处理---------------------------------------*/

    @Override
    public boolean finishWhenLogout() {
        return true;
    }
}
