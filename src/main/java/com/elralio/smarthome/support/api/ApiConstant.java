/*
 * Every cloud address is computed once, at class initialization, by joining CLOUD with a fixed
 * path. Setting the property later changes nothing. The addresses are grouped by their first path
 * segment: sso, user, device, record, area, automation, app, push, community, lock,
 * remote-control, pad and tpp. Read and write pairs often differ only by a trailing "/set" or
 * "/save". ApiClient builds its own addresses from baseUrl in the same way, so they move with this
 * setting too.
 */
package com.elralio.smarthome.support.api;

/**
 * 云端接口地址
 * <p>
 * Every address comes from one setting: the system property "smarthome.cloud" (scheme, host and
 * port of the cloud, no trailing slash), which defaults to the stand-in cloud on this machine.
 * The camera makers' hosts (Lechange open API, EZVIZ) hang off the same base.
 */
public class ApiConstant {

    public static final String CLOUD = System.getProperty("smarthome.cloud", "http://127.0.0.1:18080");

    /**
     * With a trailing slash; QR codes of the pad authorization read baseUrl + "?key=...".
     */
    public static final String baseUrl = CLOUD + "/";

    /**
     * host:port of the cloud, for SDKs that take a host without scheme (Lechange Business.HOST).
     */
    public static final String CLOUD_HOST = CLOUD.substring(CLOUD.indexOf("://") + 3);

    /**
     * These three bases end in a slash, unlike the url_ constants, so a path can be appended to
     * them directly.
     */
    public static final String LECHANGE_BASE_URL = baseUrl + "openapi/";
    public static final String EZVIZ_BASE_URL = baseUrl + "ezviz/";
    public static final String COMMUNITY_H5BASE_URL = baseUrl + "community/h5/";

    /*------------------------------ 终端与账号 ------------------------------*/
    public static final String url_terminal = baseUrl + "sso/terminal";
    /**
     * Every login variant shares the "sso/login/" prefix. Registration and password reset use
     * their own verifycode paths, so each flow sends and checks codes at its own address.
     */
    public static final String url_login_by_phone = baseUrl + "sso/login/phone";
    public static final String url_login_by_verifycode = baseUrl + "sso/login/verifycode";
    public static final String url_login_send_verifycode = baseUrl + "sso/login/verifycode/send";
    public static final String url_login_third_party = baseUrl + "sso/login/third-party";
    /**
     * The third-party account steps (code, phone binding, checks, bind and unbind) sit under
     * "sso/third-party/". The third-party login itself sits under "sso/login/".
     */
    public static final String url_get_phone_code_third_party = baseUrl + "sso/third-party/verifycode/send";
    public static final String url_bind_phone_third_party = baseUrl + "sso/third-party/bind-phone";
    public static final String url_third_party_check_phone = baseUrl + "sso/third-party/check-phone";
    public static final String url_third_party_check_openId = baseUrl + "sso/third-party/check-openid";
    public static final String url_bind_third_party = baseUrl + "sso/third-party/bind";
    public static final String url_unbind_third_party = baseUrl + "sso/third-party/unbind";
    /**
     * The MQTT address sits with the session calls under "sso/" rather than with the device calls.
     */
    public static final String url_mqtt_by_token = baseUrl + "sso/mqtt";
    public static final String url_logout = baseUrl + "sso/logout";
    public static final String url_reg_by_phone = baseUrl + "sso/register/phone";
    public static final String url_reg_send_verifycode = baseUrl + "sso/register/verifycode/send";
    public static final String url_reg_check_verifycode = baseUrl + "sso/register/verifycode/check";
    public static final String url_reset_password = baseUrl + "sso/password/reset";
    public static final String url_reset_password_send_verifycode = baseUrl + "sso/password/verifycode/send";
    public static final String url_reset_password_check_verifycode = baseUrl + "sso/password/verifycode/check";

    /*------------------------------ 用户 ------------------------------*/
    public static final String url_user_info = baseUrl + "user/info";
    /**
     * Updating the profile and changing the avatar use separate addresses under "user/".
     */
    public static final String url_user_update = baseUrl + "user/update";
    public static final String url_user_avatar = baseUrl + "user/avatar";

    /*------------------------------ 设备 ------------------------------*/
    public static final String url_device_list = baseUrl + "device/list";
    public static final String url_device_hot = baseUrl + "device/hot";
    /**
     * This is a read and write pair that differs only by "/set". The same pattern appears for the
     * automation common list and for both push settings.
     */
    public static final String url_device_hot_set = baseUrl + "device/hot/set";
    public static final String url_device_properties = baseUrl + "device/properties";
    public static final String url_device_children = baseUrl + "device/children";
    /**
     * Child devices have their own list and property addresses, separate from the top-level device
     * properties.
     */
    public static final String url_device_children_properties = baseUrl + "device/children/properties";
    public static final String url_device_bind_info = baseUrl + "device/bind-info";
    public static final String url_device_bind = baseUrl + "device/bind";
    public static final String url_device_unbind = baseUrl + "device/unbind";
    public static final String url_device_modify = baseUrl + "device/modify";
    /**
     * Endpoint naming and endpoint binding sit under "device/endpoint/", apart from whole-device
     * bind, unbind and modify.
     */
    public static final String url_device_ep_name = baseUrl + "device/endpoint/name";
    public static final String url_device_ep_bind = baseUrl + "device/endpoint/bind";
    public static final String url_device_area = baseUrl + "device/area";

    /*------------------------------ 记录 ------------------------------*/
    public static final String url_alarm_records = baseUrl + "record/alarm";
    /**
     * These are three differently named variants of the alarm record list, plus one delete
     * address.
     */
    public static final String url_alarm_records_partner = baseUrl + "record/alarm/partner";
    public static final String url_alarm_records_simple = baseUrl + "record/alarm/simple";
    public static final String url_alarm_record_delete = baseUrl + "record/alarm/delete";

    /*------------------------------ 区域 ------------------------------*/
    public static final String url_area_list = baseUrl + "area/list";
    public static final String url_area_add = baseUrl + "area/add";
    public static final String url_area_modify = baseUrl + "area/modify";
    public static final String url_area_delete = baseUrl + "area/delete";

    /*------------------------------ 自动化 ------------------------------*/
    public static final String url_automation_list = baseUrl + "automation/list";
    public static final String url_automation_common_list = baseUrl + "automation/common";
    public static final String url_automation_common_set = baseUrl + "automation/common/set";
    public static final String url_automation_execute = baseUrl + "automation/execute";
    public static final String url_automation_delete = baseUrl + "automation/delete";
    /**
     * The automation order has its own address, separate from save and enable.
     */
    public static final String url_automation_update_index = baseUrl + "automation/index";
    public static final String url_automation_images = baseUrl + "automation/images";
    public static final String url_automation_enable = baseUrl + "automation/enable";
    public static final String url_automation_detail = baseUrl + "automation/detail";
    public static final String url_automation_save = baseUrl + "automation/save";
    /**
     * Action and trigger abilities are separate lists under "automation/abilities/".
     */
    public static final String url_automation_action_abilities = baseUrl + "automation/abilities/action";
    public static final String url_automation_trigger_abilities = baseUrl + "automation/abilities/trigger";
    /**
     * Scene and trigger templates are likewise separate lists under "automation/template/".
     */
    public static final String url_automation_template_scene = baseUrl + "automation/template/scene";
    public static final String url_automation_template_trigger = baseUrl + "automation/template/trigger";

    /*------------------------------ APP ------------------------------*/
    public static final String url_app_feedback = baseUrl + "app/feedback";
    public static final String url_app_version = baseUrl + "app/version";
    public static final String url_home_widget = baseUrl + "app/widget";
    /**
     * The home widget layout is read from "app/widget" and written to "app/widget/save".
     */
    public static final String url_home_widget_save = baseUrl + "app/widget/save";

    /*------------------------------ 推送设置 ------------------------------*/
    public static final String url_get_user_push_info = baseUrl + "push/user";
    /**
     * Push settings are kept at two levels, per user and per type, and each level has its own read
     * and set address.
     */
    public static final String url_set_user_push_info = baseUrl + "push/user/set";
    public static final String url_get_type_push_info = baseUrl + "push/type";
    public static final String url_set_type_push_info = baseUrl + "push/type/set";

    /*------------------------------ 社区 ------------------------------*/
    public static final String url_community_login = baseUrl + "community/login";
    /**
     * The community calls here live under "community/", the same prefix that COMMUNITY_H5BASE_URL
     * extends with "h5/".
     */
    public static final String url_community_main_index = baseUrl + "community/main-index";

    /*------------------------------ 门锁 ------------------------------*/
    public static final String url_get_lock_key_details = baseUrl + "lock/keys";
    /**
     * Lock keys have separate addresses for save, add and remove, so each key operation posts to
     * its own path.
     */
    public static final String url_save_lock_key_details = baseUrl + "lock/keys/save";
    public static final String url_add_lock_key_details = baseUrl + "lock/keys/add";
    public static final String url_remove_lock_user = baseUrl + "lock/keys/remove";
    public static final String url_upload_user_avatar = baseUrl + "lock/avatar";
    /**
     * Both lock camera addresses share the "lock/camera/" prefix.
     */
    public static final String url_get_wl_camera_seed = baseUrl + "lock/camera/seed";
    public static final String url_get_wl_camera_lock_sip = baseUrl + "lock/camera/sip";

    /*------------------------------ 红外遥控 ------------------------------*/
    public static final String url_rc_brands = baseUrl + "remote-control/brands";
    /**
     * The remote-control lookups (brands, rids and device id) sit under "remote-control/".
     */
    public static final String url_rc_rids = baseUrl + "remote-control/rids";
    public static final String url_rc_device_id = baseUrl + "remote-control/device-id";

    /*------------------------------ 智能面板 ------------------------------*/
    public static final String url_pad_auth_login = baseUrl + "pad/auth/login";

    /*------------------------------ 第三方平台 ------------------------------*/
    public static final String url_get_access_token = baseUrl + "tpp/access-token";
}
