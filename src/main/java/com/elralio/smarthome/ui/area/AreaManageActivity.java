/*
 * Shows the area list as an expandable tree and opens fragments for adding an area and for area
 * details. Loading calls AreaApiUnit to refresh the area cache, and a callback then only ends the
 * loading indicators. The list itself is filled from the application's area cache whenever an
 * AreaEvent arrives. dataList is a flat list of the rows now on screen. Expanding a row inserts
 * its children right after it, and collapsing removes every following row of a deeper level. Each
 * row's showLevel serves both as its indent level and as its RecyclerView view type.
 */
package com.elralio.smarthome.ui.area;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.AreaApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.bean.area.AreaBean;
import com.elralio.smarthome.support.api.bean.area.AreaListBean;
import com.elralio.smarthome.support.event.AreaEvent;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.PtrLayout;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 描述: 区域管理
 */
public class AreaManageActivity extends BaseSupportActivity {

    /**
     * Reads dataList directly, so any change to dataList must be followed by a matching notify
     * call.
     */
    private AreaListAdapter adapter;
    /**
     * Tags the loading dialog so dismissDialog closes the same one that showLoadingDialog opened.
     */
    private static final String GET_DATA = "get_data";
    private BaseSupportActivity _mActivity;
    
    private TitleView titleView;

    private View layout_no_data;
    private RecyclerView rv_list;
    private PtrLayout ptr_layout;

    /**
     * Set by the pull listener so getDataNet skips the loading dialog while the pull spinner is
     * already showing; getDataNet resets it on each call.
     */
    private boolean isPullToRefresh = false;

    /**
     * Holds the rows now shown, with each expanded parent followed by its visible descendants; an
     * index here equals an adapter position.
     */
    private List<AreaBean> dataList = new ArrayList<>();

    @Override
    protected int getContentResId() {
        return R.layout.activity_area_manage;
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    @Override
    protected void initView() {
        _mActivity = this;

        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.area))
                .right(getString(R.string.add), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An existing AreaAddFragment instance is reused if found, and it gets
                        // fresh empty arguments each time.
                        AreaAddFragment areaAddFragment = findFragment(AreaAddFragment.class);
                        if (areaAddFragment == null) {
                            areaAddFragment = new AreaAddFragment();
                        }
                        Bundle fragmentArgs = new Bundle();
                        areaAddFragment.setArguments(fragmentArgs);
                        loadRootFragment(R.id.layout_container, areaAddFragment, true, true);
                    }
                })
                .enableBack(this);

        // 列表
        layout_no_data = findViewById(R.id.layout_no_data);
        rv_list = findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(_mActivity));
        adapter = new AreaListAdapter();
        rv_list.setAdapter(adapter);

        ptr_layout = findViewById(R.id.ptr_layout);
        ptr_layout.setOnRefreshListener(new PtrLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isPullToRefresh = true;
                // Refreshes without the loading dialog because the flag was just set.
                getDataNet();
            }
        });
        // The first load shows the loading dialog because isPullToRefresh starts false.
        getDataNet();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClickView(View view) {
        
    }

    /**
     * 监听返回
     */
    @Override
    public void onBackPressedSupport() {
        // The cast assumes the top fragment is a BaseSupportFragment. A visible top fragment is
        // popped first, and only when none is visible does the activity handle back itself.
        BaseSupportFragment topFragment = (BaseSupportFragment) getTopFragment();
        if (topFragment != null && topFragment.isSupportVisible()) {
            topFragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    private void getDataNet() {
        if (!isPullToRefresh) {
            DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        }
        isPullToRefresh = false;
        AreaApiUnit.getInstance().refreshAreaCacheNet(new CommonApiListener<AreaListBean>() {
            @Override
            public void onSuccess(AreaListBean areaListBean) {
                // Success only ends the dialog and the spinner; the rows are set later by onEvent
                // from the cache.
                DialogUtil.dismissDialog(_mActivity, GET_DATA);

                ptr_layout.setRefreshing(false);
            }

            @Override
            public void onFail(int code, String msg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // On failure the message is shown and the list keeps its previous rows.
                ToastUtil.show(msg);

                ptr_layout.setRefreshing(false);
            }
        });
    }

    private void getDataCache() {
        // Replaces the rows with the cached top-level list, which drops any expanded children now
        // on screen.
        setData(MainApplication.getApplication().getAreaCache().getAreas());
    }

    private void setData(List<AreaBean> list) {
        // 更新列表数据
        if (list != null) {
            // A null list keeps the old rows in the adapter but still falls through to the no-data
            // branch below, which hides them.
            dataList.clear();
            dataList.addAll(list);
            adapter.notifyDataSetChanged();
        }

        // An empty or null list shows the empty layout and hides the whole refresh layout with the
        // list.
        if (list != null && list.size() > 0) {
            // 有数据
            layout_no_data.setVisibility(View.GONE);
            ptr_layout.setVisibility(View.VISIBLE);
        } else {
            // 无数据
            layout_no_data.setVisibility(View.VISIBLE);
            ptr_layout.setVisibility(View.GONE);
        }
    }

    // 显示详情页
    private void toAreaDetail(AreaBean areaBean) {
        AreaDetailFragment areaDetailFragment = findFragment(AreaDetailFragment.class);
        if (areaDetailFragment == null) {
            areaDetailFragment = new AreaDetailFragment();
        }
        Bundle fragmentArgs = new Bundle();
        // The chosen area travels to the detail fragment as a Serializable under the key
        // "areaBean".
        fragmentArgs.putSerializable("areaBean", areaBean);
        areaDetailFragment.setArguments(fragmentArgs);
        loadRootFragment(R.id.layout_container, areaDetailFragment, true, true);
    }

    /************************************ 事件 ************************************/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AreaEvent event) {
        // Any AreaEvent reloads from the cache on the main thread, since setData touches views.
        getDataCache();
    }

    /*********************************** 列表适配器 **********************************/
    class AreaListAdapter extends RecyclerView.Adapter<AreaViewHolder> {

        @NonNull
        @Override
        public AreaViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int level) {
            View view;
            // The view type is the row's showLevel: 0 and 1 get their own layouts, and any other
            // level uses the level-2 layout.
            if (level == 0) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_area_level0, parent, false);
            } else if (level == 1) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_area_level1, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_area_level2, parent, false);
            }
            AreaViewHolder areaViewHolder = new AreaViewHolder(view);
            // Listeners are made once per holder, so each reads its current position from the tag
            // that onBindViewHolder sets.
            areaViewHolder.iv_arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    AreaBean areaBean = dataList.get(position);
                    // Collapse example: parent at position 2 with level 0, rows 3 and 4 at level 1
                    // and row 5 at level 0. The loop stops at 5, so removeLastPosition is 4.
                    if (areaBean.isExpanded) {
                        // 已经展开状态，折叠
                        int removeStartPosition = position + 1;
                        int removeLastPosition = removeStartPosition;
                        for (int i = removeStartPosition; i < dataList.size(); i++) {
                            if (dataList.get(i).showLevel > areaBean.showLevel) {
                                removeLastPosition = i;
                            } else {
                                break;
                            }
                        }
                        List<AreaBean> temList = dataList;
                        areaBean.isExpanded = false;
                        notifyItemChanged(position);
                        // Removing from the highest index down keeps the lower indices valid; in
                        // the example, row 4 goes first and then row 3.
                        for (int i = removeLastPosition; i > position; i--) {
                            temList.remove(i);
                        }
                        // Rows after the removed block shift up, so they are rebound to refresh
                        // the position tags their click listeners read.
                        notifyItemRangeChanged(removeLastPosition + 1, getItemCount());
                        // The count is removeLastPosition minus position, which is 2 in the
                        // example and matches the rows taken out.
                        notifyItemRangeRemoved(removeStartPosition, removeLastPosition - position);
                    } else {
                        // 未展开状态，展开
                        int insertPosition = position + 1;
                        // Children are given their parent's level plus one and marked collapsed,
                        // so re-expanding a parent never brings back grandchildren that a collapse
                        // removed.
                        for (AreaBean item : areaBean.child) {
                            item.showLevel = areaBean.showLevel + 1;
                            item.isExpanded = false;
                        }
                        // areaBean.child is expected to be non-null here because the arrow is
                        // shown only for rows with children.
                        dataList.addAll(insertPosition, areaBean.child);
                        areaBean.isExpanded = true;
                        notifyItemChanged(position);
                        notifyItemRangeInserted(insertPosition, areaBean.child.size());
                        // Example: a parent at position 1 with 3 children fills positions 2 to 4,
                        // and rows from position 5 onward are rebound so their tags match.
                        notifyItemRangeChanged(position + areaBean.child.size() + 1, getItemCount());
                    }
                }
            });
            areaViewHolder.item_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    // A tap on the row body opens the details of the area at that position.
                    AreaBean areaBean = dataList.get(position);
                    toAreaDetail(areaBean);
                }
            });
            return areaViewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull AreaViewHolder areaViewHolder, int position) {
            AreaBean areaBean = dataList.get(position);
            // Both click targets store the bound position, which stays correct only while the
            // notify calls above rebind the shifted rows.
            areaViewHolder.item_content.setTag(position);
            areaViewHolder.iv_arrow.setTag(position);

            areaViewHolder.tv_name.setText(areaBean.name);
            // Only rows of level 0 or 1 that have children get an arrow, so level-2 rows never
            // expand and at most three levels appear. The down icon marks an expanded row and the
            // forward icon a collapsed one.
            if (areaBean.showLevel != 2 && areaBean.child != null && areaBean.child.size() != 0) {
                areaViewHolder.iv_arrow.setVisibility(View.VISIBLE);
                if (areaBean.isExpanded) {
                    areaViewHolder.iv_arrow.setImageResource(R.mipmap.icon_arrow_down);
                } else {
                    areaViewHolder.iv_arrow.setImageResource(R.mipmap.icon_forward);
                }
            } else {
                // INVISIBLE keeps the arrow's space, so the row's layout stays the same with or
                // without it.
                areaViewHolder.iv_arrow.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        @Override
        public int getItemViewType(int position) {
            AreaBean areaBean = dataList.get(position);
            // Returning showLevel makes onCreateViewHolder pick the layout for that indent level.
            return areaBean.showLevel;
        }
    }

    /**
     * The fields are public so the adapter can attach listeners and bind data straight to them.
     */
    class AreaViewHolder extends RecyclerView.ViewHolder {
        public View item_content;
        public TextView tv_name;
        public ImageView iv_arrow;

        AreaViewHolder(View itemView) {
            super(itemView);
            item_content = itemView.findViewById(R.id.item_content);
            tv_name = itemView.findViewById(R.id.tv_name);
            iv_arrow = itemView.findViewById(R.id.iv_arrow);
        }
    }
}
