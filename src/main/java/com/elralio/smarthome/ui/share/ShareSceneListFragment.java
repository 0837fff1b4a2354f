/*
 * Shows the account's scenes in a pull-to-refresh list, mirroring the device list next to it.
 * getDataNet fetches them from AutomationApiUnit on the first initData and on every pull, replaces
 * dataList, and switches between the list and the no-data view. SceneAdapter fills
 * ShareDeviceListFragment.ItemHolder rows, loading the scene icon from its URL or falling back to
 * a default image. A tap opens the sharer's page for a scene shared into this account, or the
 * shared-users list for an own scene, passing only "sceneId". initView must run before the first
 * load, because the callback uses the adapter and views.
 */
package com.elralio.smarthome.ui.share;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.AutomationApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.bean.automation.AutomationBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationListBean;
import com.elralio.smarthome.support.image.GlideUtil;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.PtrLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * ClassName: ShareSceneListFragment
 * Description: 分享管理-场景列表
 * <p>
 * The scenes of the account. A tap on an own scene opens the users it is shared with; a tap on a
 * scene shared with this account opens who shared it.
 */
public class ShareSceneListFragment extends BaseSupportFragment {

    private View layout_no_data;
    private PtrLayout ptr_layout;
    private RecyclerView rv_list;
    /**
     * Rows shown by SceneAdapter: replaced as a whole on each successful load, and read by
     * position on bind and click.
     */
    private final List<AutomationBean> dataList = new ArrayList<>();
    private SceneAdapter adapter;

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_share_list;
    }

    @Override
    public void initView() {
        layout_no_data = rootView.findViewById(R.id.layout_no_data);
        rv_list = rootView.findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(_mActivity));
        adapter = new SceneAdapter();
        rv_list.setAdapter(adapter);
        ptr_layout = rootView.findViewById(R.id.ptr_layout);
        // A pull reloads everything; both callbacks stop the spinner.
        ptr_layout.setOnRefreshListener(new PtrLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getDataNet();
            }
        });
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // First load; it relies on initView having created the adapter and found the views.
        getDataNet();
    }

    @Override
    public void onClickView(View v) {

    }

    /**
     * Requests the automation list with argument 0 and keeps only getScenes(). A failure toasts
     * the message and keeps the rows already shown.
     */
    private void getDataNet() {
        AutomationApiUnit.getInstance().getAutomationList(0, new CommonApiListener<AutomationListBean>() {
            @Override
            public void onSuccess(AutomationListBean bean) {
                dataList.clear();
                dataList.addAll(bean.getScenes());
                adapter.notifyDataSetChanged();
                // Example: no scenes shows layout_no_data and hides rv_list; any scene shows the
                // list instead.
                layout_no_data.setVisibility(dataList.isEmpty() ? View.VISIBLE : View.GONE);
                rv_list.setVisibility(dataList.isEmpty() ? View.GONE : View.VISIBLE);
                ptr_layout.setRefreshing(false);
            }

            @Override
            public void onFail(int code, String msg) {
                ToastUtil.show(msg);
                ptr_layout.setRefreshing(false);
            }
        });
    }

    /**
     * Reuses the device list's holder, because the rows inflate the same item_share_list layout
     * with an icon and two text lines.
     */
    private class SceneAdapter extends RecyclerView.Adapter<ShareDeviceListFragment.ItemHolder> {
        @NonNull
        @Override
        public ShareDeviceListFragment.ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_share_list, parent, false);
            final ShareDeviceListFragment.ItemHolder holder = new ShareDeviceListFragment.ItemHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resolved at tap time, since the listener is attached once per holder;
                    // NO_POSITION (a row mid-removal or unlaid-out data) ignores the tap.
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    AutomationBean scene = dataList.get(position);
                    Class<?> target = scene.isShared() ? ShareAdminInfoActivity.class : ShareUsersActivity.class;
                    // Unlike device rows, scene rows pass only the "sceneId" extra, with no type.
                    startActivity(new Intent(_mActivity, target).putExtra("sceneId", scene.sceneId));
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull ShareDeviceListFragment.ItemHolder holder, int position) {
            AutomationBean scene = dataList.get(position);
            // TextUtils.isEmpty treats both a null and an empty icon as missing, so such scenes
            // get the bundled default image.
            if (!TextUtils.isEmpty(scene.icon)) {
                GlideUtil.loadImage(holder.iv_icon.getContext(), scene.icon, holder.iv_icon, null);
            } else {
                holder.iv_icon.setImageResource(R.mipmap.image_scene_default);
            }
            holder.tv_name.setText(scene.name);
            // Own scenes get an empty second line. Setting "" rather than skipping the call also
            // clears text left over from a recycled row.
            holder.tv_info.setText(scene.isShared() ? getString(R.string.share_from_other) : "");
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }
    }
}
