/*
 * Shows the result of a search for a user to share with, and performs the share. initData reads
 * the arguments bundle: when "success" is true it shows the avatar, nickname and phone of the
 * serialized "shareUser"; otherwise it shows the failure layout. The share button picks one of
 * three share calls from the arguments and the host activity's intent. On success it posts a
 * ShareUserEvent on EventBus and then either pops back to ShareUsersFragment or finishes the
 * activity. The invite button opens ShareAppDialog, whose two choices both lead to shareWechat,
 * which sends a download-page link card through the Umeng share SDK.
 */
package com.elralio.smarthome.ui.share;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.ShareApiUnit;
import com.elralio.smarthome.support.api.bean.ShareUserBean;
import com.elralio.smarthome.support.event.ShareUserEvent;
import com.elralio.smarthome.support.image.GlideUtil;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.ShareAppDialog;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * ClassName: ShareAddUserSearchFragment
 * Description: 添加新的分享用户
 */
public class ShareAddUserSearchFragment extends BaseSupportFragment {

    private TitleView titleView;

    private View layout_result_success;
    private View layout_result_failed;

    private ImageView iv_avatar;
    private TextView tv_name;
    private TextView tv_phone;

    private TextView btn_share;
    private TextView btn_invite_download;

    /**
     * Set only in initData when the search succeeded; the share handlers read its uId and pass it
     * into the posted ShareUserEvent.
     */
    private ShareUserBean shareUserBean;

    @Override public int getLayoutResID() {
        return R.layout.fragment_share_add_user_search;
    }

    @Override public void initView() {
        titleView = (TitleView) rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.add_share)).left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override public void onClick(View v) {
                pop();
            }
        });

        layout_result_success = rootView.findViewById(R.id.layout_result_success);
        layout_result_failed = rootView.findViewById(R.id.layout_result_failed);

        iv_avatar = (ImageView) rootView.findViewById(R.id.iv_avatar);
        tv_name = (TextView) rootView.findViewById(R.id.tv_name);
        tv_phone = (TextView) rootView.findViewById(R.id.tv_phone);

        btn_share = (TextView) rootView.findViewById(R.id.btn_share);
        // Both buttons use this fragment as their listener; clicks arrive in onClickView, which
        // tells them apart by comparing view references.
        btn_share.setOnClickListener(this);
        btn_invite_download = (TextView) rootView.findViewById(R.id.btn_invite_download);
        btn_invite_download.setOnClickListener(this);
    }

    @Override protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override public void initData(Bundle savedInstanceState) {
        Bundle argument = getArguments();
        // A missing "success" key reads as false, so the failure layout is shown.
        boolean isSuccess = argument.getBoolean("success");
        if (isSuccess) {
            shareUserBean = (ShareUserBean) argument.getSerializable("shareUser");
            layout_result_success.setVisibility(View.VISIBLE);
            layout_result_failed.setVisibility(View.GONE);
            GlideUtil.loadAvatar(_mActivity, shareUserBean.avatar, iv_avatar);
            tv_name.setText(shareUserBean.getNickname());
            tv_phone.setText(shareUserBean.phone);
        } else {
            layout_result_success.setVisibility(View.GONE);
            layout_result_failed.setVisibility(View.VISIBLE);
        }
    }

    @Override public void onClickView(View v) {
        if (v == btn_share) {
            // 点击分享用户
            final String sceneId = _mActivity.getIntent().getStringExtra("sceneId");
            Bundle argument = getArguments();
            if (argument != null) {
                final String deviceId = argument.getString("deviceId");
                final ArrayList<String> deviceIdList = argument.getStringArrayList("deviceIdList");
                // Precedence is deviceId, then deviceIdList, then sceneId; if none is present the
                // click does nothing. For example, arguments holding both deviceId and
                // deviceIdList share only the single device.
                if (deviceId != null) {
                    // On success the single-device share pops back until ShareUsersFragment is on
                    // top; the false flag keeps that fragment itself on the stack.
                    ShareApiUnit.getInstance().shareDevice(deviceId, shareUserBean.uId,
                        new CommonApiListener<Object>() {

                            @Override public void onSuccess(Object bean) {
                                ToastUtil.show(R.string.share_success);
                                // 分享成功, 返回分享用户列表页面
                                popTo(ShareUsersFragment.class, false);
                                // 发送事件, 通知分享用户列表更新
                                EventBus.getDefault().post(new ShareUserEvent(0, shareUserBean));
                            }

                            // On failure the screen stays as it is and only the server message is
                            // shown.
                            @Override public void onFail(int code, String msg) {
                                ToastUtil.show(msg);
                            }
                        });
                } else if (deviceIdList != null) {
                    // Unlike the single-device and scene paths, a successful batch share finishes
                    // the host activity instead of popping to ShareUsersFragment.
                    ShareApiUnit.getInstance()
                        .shareDeviceBatch(deviceIdList, shareUserBean.uId, new CommonApiListener<Object>() {
                            @Override public void onSuccess(Object bean) {
                                ToastUtil.show(R.string.share_success);
                                // 发送事件, 通知分享用户列表更新
                                EventBus.getDefault().post(new ShareUserEvent(0, shareUserBean));
                                // 批量分享时直接结束当前界面
                                _mActivity.finish();
                            }

                            @Override public void onFail(int code, String msg) {
                                ToastUtil.show(msg);
                            }
                        });
                } else if (sceneId != null) {
                    // The scene share follows the single-device path: the same event, the same
                    // popTo target and the same failure handling.
                    ShareApiUnit.getInstance()
                        .shareScene(sceneId, shareUserBean.uId, new CommonApiListener<Object>() {
                            @Override public void onSuccess(Object bean) {
                                ToastUtil.show(R.string.share_success);
                                // 分享成功, 返回分享用户列表页面
                                popTo(ShareUsersFragment.class, false);
                                // 发送事件, 通知分享用户列表更新
                                EventBus.getDefault().post(new ShareUserEvent(0, shareUserBean));
                            }

                            @Override public void onFail(int code, String msg) {
                                ToastUtil.show(msg);
                            }
                        });
                }
            }

        } else if (v == btn_invite_download) {
            // 分享平台
            final ShareAppDialog shareAppDialog = new ShareAppDialog(_mActivity);
            // Chat and timeline sharing differ only in the SHARE_MEDIA value passed to
            // shareWechat.
            shareAppDialog.setShareAppListener(new ShareAppDialog.ShareAppListener() {
                @Override public void onShareWechat() {
                    shareWechat(SHARE_MEDIA.WEIXIN);
                }

                @Override public void onShareWechatCircle() {
                    shareWechat(SHARE_MEDIA.WEIXIN_CIRCLE);
                }
            });
            shareAppDialog.show();
        }
    }

    /**
     * 分享微信
     */
    private void shareWechat(SHARE_MEDIA media) {
        // 判断微信是否安装
        if (!UMShareAPI.get(_mActivity).isInstall(_mActivity, SHARE_MEDIA.WEIXIN)) {
            // The install check always uses SHARE_MEDIA.WEIXIN, whichever media was passed; when
            // it fails the method stops after the toast, before any share content is built.
            ToastUtil.show("还未安装微信");
            return;
        }
        // Builds a web-link card; the title, bundled thumbnail and description are set on it
        // before it is attached to the ShareAction.
        UMWeb web = new UMWeb("http://download.example/SmartHomeDownload.html");
        web.setTitle("下载示例家居，和我一起共同守护家~");//标题
        web.setThumb(new UMImage(_mActivity, R.mipmap.logo_share));  //缩略图
        web.setDescription("开启智能生活新方式");//描述

        // Only the error and cancel callbacks give feedback; start and result are empty, so a
        // completed share shows nothing here.
        new ShareAction(_mActivity).setPlatform(media).withMedia(web).setCallback(new UMShareListener() {
            @Override public void onStart(SHARE_MEDIA share_media) {

            }

            @Override public void onResult(SHARE_MEDIA share_media) {

            }

            @Override public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                ToastUtil.show("分享发生错误");
            }

            @Override public void onCancel(SHARE_MEDIA share_media) {
                ToastUtil.show("取消分享");
            }
        }).share();
    }

    @Override public void onDestroy() {
        // Calls release on the UMShareAPI instance obtained for _mActivity before the base
        // fragment teardown runs.
        UMShareAPI.get(_mActivity).release();
        super.onDestroy();
    }
}
