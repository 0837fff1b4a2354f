/*
 * Lists the users a device or scene is shared with, and lets the owner add or remove them. The
 * target comes from the "deviceId" or "sceneId" argument read in initData; deviceId wins when both
 * are present. The list is loaded on initData, on each pull, and on each ShareUserEvent. The add
 * button asks for a phone number of at most 11 characters, and searchUser hands the lookup result
 * to a pushed ShareAddUserSearchFragment. A row's delete button asks for confirmation, then
 * cancelShare removes that row locally without reloading. A loading dialog tagged GET_DATA covers
 * the search and the cancel requests, and both outcomes dismiss it.
 */
package com.elralio.smarthome.ui.share;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.ShareApiUnit;
import com.elralio.smarthome.support.api.bean.ShareUserBean;
import com.elralio.smarthome.support.event.ShareUserEvent;
import com.elralio.smarthome.support.image.GlideUtil;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.PtrLayout;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.CommonDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.support.view.dialog.EditDialog;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * ClassName: ShareUsersFragment
 * Description: 已分享用户
 * <p>
 * The users a device ("deviceId" argument) or a scene ("sceneId" argument) is shared with. A row's
 * button cancels that user's share; the add button asks for a phone number, looks the user up and
 * opens the result in ShareAddUserSearchFragment, which shares and reports back by ShareUserEvent.
 */
public class ShareUsersFragment extends BaseSupportFragment {
    /**
     * Tag of the loading dialog. show and dismiss use the same tag, so each callback closes the
     * dialog its request opened.
     */
    private static final String GET_DATA = "get_data";

    private TitleView titleView;
    private View layout_no_data;
    private PtrLayout ptr_layout;
    private RecyclerView rv_list;
    private View btn_add;
    private UserAdapter adapter;
    private final List<ShareUserBean> dataList = new ArrayList<>();

    /**
     * Filled from the arguments in initData. When both stay null, getDataNet sends no request and
     * the list is left as it is.
     */
    private String deviceId;
    private String sceneId;

    /**
     * Enabled because onEvent below subscribes to ShareUserEvent.
     */
    @Override
    public boolean isEventBusEnable() {
        return true;
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_share_users;
    }

    @Override
    public void initView() {
        titleView = (TitleView) rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.share_users)).enableBack(_mActivity);
        layout_no_data = rootView.findViewById(R.id.layout_no_data);
        rv_list = rootView.findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(_mActivity));
        adapter = new UserAdapter();
        rv_list.setAdapter(adapter);
        ptr_layout = rootView.findViewById(R.id.ptr_layout);
        ptr_layout.setOnRefreshListener(new PtrLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getDataNet();
            }
        });
        btn_add = rootView.findViewById(R.id.btn_add);
        // onClickView tells this button apart by identity (v == btn_add).
        btn_add.setOnClickListener(this);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Arguments may be absent; the ids then stay null.
        Bundle argument = getArguments();
        if (argument != null) {
            deviceId = argument.getString("deviceId");
            sceneId = argument.getString("sceneId");
        }
        getDataNet();
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_add) {
            // The entered text is trimmed before the search, so surrounding spaces never reach the
            // lookup. lengthLimit(11) caps the input at 11 characters.
            DialogUtil.getEditDialog(_mActivity, getString(R.string.add_share), "",
                    getString(R.string.share_input_phone), new EditDialog.OkCallback() {
                        @Override
                        public void ok(String content) {
                            searchUser(content.trim());
                        }
                    }).lengthLimit(11).show();
        }
    }

    /**
     * Delivered on the main thread, so the full reload below can touch the views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ShareUserEvent event) {
        getDataNet();
    }

    /**
     * One listener serves both the device and the scene request. A null answer is treated as an
     * empty list, which shows the no-data view.
     */
    private void getDataNet() {
        CommonApiListener<List<ShareUserBean>> listener = new CommonApiListener<List<ShareUserBean>>() {
            @Override
            public void onSuccess(List<ShareUserBean> bean) {
                dataList.clear();
                if (bean != null) {
                    dataList.addAll(bean);
                }
                adapter.notifyDataSetChanged();
                layout_no_data.setVisibility(dataList.isEmpty() ? View.VISIBLE : View.GONE);
                rv_list.setVisibility(dataList.isEmpty() ? View.GONE : View.VISIBLE);
                ptr_layout.setRefreshing(false);
            }

            @Override
            public void onFail(int code, String msg) {
                ToastUtil.show(msg);
                ptr_layout.setRefreshing(false);
            }
        };
        // deviceId is checked first, so a scene is only queried when no device id was given.
        if (deviceId != null) {
            ShareApiUnit.getInstance().getDeviceShareUsers(deviceId, listener);
        } else if (sceneId != null) {
            ShareApiUnit.getInstance().getSceneShareUsers(sceneId, listener);
        }
    }

    /**
     * The result page shows the user found, or the invitation to download the app when no user
     * has that number.
     */
    private void searchUser(String phone) {
        // An empty or all-space entry (for example "   ", trimmed to "") only shows the input
        // prompt as a toast, with no request and no loading dialog.
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.show(R.string.share_input_phone);
            return;
        }
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        ShareApiUnit.getInstance().searchUser(phone, new CommonApiListener<ShareUserBean>() {
            @Override
            public void onSuccess(ShareUserBean user) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                Bundle argument = new Bundle();
                // success is true exactly when the lookup returned a user, which lets the result
                // page choose between its two views.
                argument.putBoolean("success", user != null);
                argument.putSerializable("shareUser", user);
                if (deviceId != null) {
                    argument.putString("deviceId", deviceId);
                }
                ShareAddUserSearchFragment fragment = new ShareAddUserSearchFragment();
                fragment.setArguments(argument);
                // The result page is pushed on top of this one. This list refreshes when a
                // ShareUserEvent arrives.
                start(fragment);
            }

            @Override
            public void onFail(int code, String msg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(msg);
            }
        });
    }

    /**
     * Shows the loading dialog, then cancels the share of user.uId on the device when deviceId is
     * set, otherwise on the scene. On success the row is found again by indexOf at that moment,
     * because the list may have been reloaded while the request ran. If the row is gone (index
     * -1), nothing is removed, but the empty-state views are still updated.
     */
    private void cancelShare(final ShareUserBean user) {
        CommonApiListener<Object> listener = new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object bean) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                int index = dataList.indexOf(user);
                if (index >= 0) {
                    dataList.remove(index);
                    // Only the removed row is animated out; the remaining rows are not rebound.
                    adapter.notifyItemRemoved(index);
                }
                // Example: cancelling the only non-manager user when the list held just that user
                // leaves it empty, which shows layout_no_data.
                layout_no_data.setVisibility(dataList.isEmpty() ? View.VISIBLE : View.GONE);
                rv_list.setVisibility(dataList.isEmpty() ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onFail(int code, String msg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(msg);
            }
        };
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        if (deviceId != null) {
            ShareApiUnit.getInstance().cancelDeviceShare(deviceId, user.uId, listener);
        } else {
            ShareApiUnit.getInstance().cancelSceneShare(sceneId, user.uId, listener);
        }
    }

    private class UserAdapter extends RecyclerView.Adapter<UserHolder> {
        @NonNull
        @Override
        public UserHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_share_user, parent, false);
            final UserHolder holder = new UserHolder(view);
            // Attached once per holder; the user is taken from the holder's current position at
            // tap time, and taps on a position-less row are ignored.
            holder.btn_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    final ShareUserBean user = dataList.get(position);
                    // The confirmation names the user. "cancel" only closes the dialog; "ok"
                    // closes it and starts cancelShare.
                    final CommonDialog dialog = DialogUtil.getCommonDialog(_mActivity);
                    dialog.content(getString(R.string.share_cancel_confirm, user.getNickname()))
                            .negativeButton(R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            })
                            .activeButton(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    // The bean captured here is the one later removed, so shifting
                                    // positions during the request cannot remove the wrong row.
                                    cancelShare(user);
                                }
                            })
                            .show();
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull UserHolder holder, int position) {
            // Every view, the delete button's visibility included, is set on each bind, because
            // holders are recycled across rows.
            ShareUserBean user = dataList.get(position);
            GlideUtil.loadAvatar(_mActivity, user.avatar, holder.iv_avatar);
            holder.tv_name.setText(user.getNickname());
            holder.tv_phone.setText(user.phone);
            // The manager (owner) is listed too, but its share can't be cancelled.
            holder.btn_delete.setVisibility(user.type == ShareUserBean.TYPE_MANAGER ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }
    }

    /**
     * Caches the avatar, name, phone and delete-button views of an item_share_user row.
     */
    static class UserHolder extends RecyclerView.ViewHolder {
        ImageView iv_avatar;
        TextView tv_name;
        TextView tv_phone;
        View btn_delete;

        UserHolder(View itemView) {
            super(itemView);
            iv_avatar = itemView.findViewById(R.id.iv_avatar);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_phone = itemView.findViewById(R.id.tv_phone);
            btn_delete = itemView.findViewById(R.id.btn_delete);
        }
    }
}
