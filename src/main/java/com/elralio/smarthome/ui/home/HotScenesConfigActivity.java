/*
 * Lets the user pick up to three scenes, keyed by sceneId, as common scenes. getDataNet loads the
 * current common scenes, then the full scene list, removes the scenes already chosen, and setData
 * stores the two groups in hotList and commonList. The inner adapter renders them as a header, the
 * chosen rows, a spacer and the remaining rows, and its row buttons move a scene from one list to
 * the other locally. Only the title bar's confirm button saves the choice: saveDataNet uploads the
 * chosen sceneIds, posts an AutomationEvent and finishes the activity.
 */
package com.elralio.smarthome.ui.home;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.support.api.AutomationApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.bean.automation.AutomationBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationListBean;
import com.elralio.smarthome.support.event.automation.AutomationEvent;
import com.elralio.smarthome.support.image.GlideUtil;
import com.elralio.smarthome.support.util.DisplayUtil;
import com.elralio.smarthome.support.util.TimeLock;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.PtrLayout;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class HotScenesConfigActivity extends BaseSupportActivity {

    /**
     * Cap on how many scenes hotList may hold; the click handler refuses further adds with a toast
     * once it is reached.
     */
    private static final int MAX_COUNT = 3;

    private Activity _mActivity;
    private TitleView titleView;

    private RecyclerView rv_list;
    private HotDeviceListAdapter adapter;
    /**
     * Shared by the activity and the adapter; the adapter derives every row position from the
     * sizes of these two lists, so each edit needs a matching notify call.
     */
    private List<AutomationBean> hotList = new ArrayList<>();
    private List<AutomationBean> commonList = new ArrayList<>();

    private PtrLayout ptr_layout;
    private View layout_nodata;

    /**
     * The layout provides the title bar, the empty view, the list and the pull layout that
     * initView finds by id.
     */
    @Override
    protected int getContentResId() {
        return R.layout.activity_all_record;
    }

    @Override
    protected void initView() {
        _mActivity = this;
        titleView = findViewById(R.id.title_view);
        // The confirm button in the title bar is the only path to saveDataNet.
        titleView.title("设置常用场景").right(getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDataNet();
            }
        }).enableBack(this);

        layout_nodata = findViewById(R.id.layout_nodata);
        rv_list = findViewById(R.id.rv_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rv_list.setLayoutManager(layoutManager);
        adapter = new HotDeviceListAdapter();
        rv_list.setAdapter(adapter);

        ptr_layout = findViewById(R.id.ptr_layout);
        ptr_layout.setOnRefreshListener(new PtrLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Marks the load as coming from a pull so getDataNet skips the loading dialog; the
                // pull layout's own indicator is stopped by setRefreshing(false) in each callback.
                isPullToRefresh = true;
                getDataNet();
            }
        });
        // The first load leaves the flag false, so the loading dialog appears.
        getDataNet();
    }

    /**
     * Clears and refills the existing lists so the adapter keeps the same references. Because the
     * adapter never reports fewer than two rows, an empty result is shown by hiding rv_list and
     * showing layout_nodata.
     */
    private void setData(List<AutomationBean> hot_list, List<AutomationBean> common_list) {
        hotList.clear();
        commonList.clear();
        hotList.addAll(hot_list);
        commonList.addAll(common_list);
        adapter.notifyDataSetChanged();
        if (hotList.size() <= 0 && commonList.size() <= 0) {
            layout_nodata.setVisibility(View.VISIBLE);
            rv_list.setVisibility(View.GONE);
        } else {
            layout_nodata.setVisibility(View.GONE);
            rv_list.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClickView(View v) {

    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    /**
     * One dialog tag is used for both loading and saving, so each dismiss targets whichever of
     * them is open.
     */
    private static final String GET_DATA = "get_data";
    private boolean isPullToRefresh = false;
    /**
     * The full scene list is requested only inside the first success callback, because the filter
     * needs the chosen IDs. Every branch dismisses the dialog and ends the refresh; if either
     * request fails, the old lists stay and the server message is shown.
     */
    private void getDataNet() {
        if (!isPullToRefresh) {
            DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        }
        // Cleared immediately so the next call that is not a pull shows the dialog again.
        isPullToRefresh = false;
        AutomationApiUnit.getInstance().getCommonAutomationList(0,new CommonApiListener<AutomationListBean>() {
            @Override
            public void onSuccess(AutomationListBean bean) {
                final List<AutomationBean> hot_list = bean.getScenes();
                // Set of chosen sceneIds for constant-time lookups during filtering; repeated IDs
                // count once.
                final HashSet<String> hotSet = new HashSet<>();
                for (AutomationBean one: hot_list) {
                    hotSet.add(one.sceneId);
                }
                AutomationApiUnit.getInstance().getAutomationList(0,new CommonApiListener<AutomationListBean>() {
                    @Override
                    public void onSuccess(AutomationListBean bean) {
                        List<AutomationBean> thins = bean.getScenes();
                        List<AutomationBean> common_list = new ArrayList<>();
                        for (AutomationBean device : thins) {
                            // Scenes already chosen are skipped, so each scene shows in only one
                            // section. With chosen IDs {s1, s3} and a full list s1, s2, s3, s4,
                            // common_list becomes s2, s4.
                            if (!hotSet.contains(device.sceneId)) {
                                common_list.add(device);
                            }
                        }
                        setData(hot_list, common_list);
                        DialogUtil.dismissDialog(_mActivity, GET_DATA);
                        ptr_layout.setRefreshing(false);
                    }
                    @Override
                    public void onFail(int code, String msg) {
                        DialogUtil.dismissDialog(_mActivity, GET_DATA);
                        ToastUtil.show(msg);
                        ptr_layout.setRefreshing(false);
                    }
                });
            }

            @Override
            public void onFail(int code, String msg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(msg);
                ptr_layout.setRefreshing(false);
            }
        });
    }

    /**
     * Uploads only the sceneIds, in the current hotList order; removing every chosen scene sends
     * an empty list. On success an AutomationEvent is posted on the default EventBus and the
     * activity finishes. On failure the screen stays open with the local edits kept.
     */
    private void saveDataNet() {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        List<String> array = new ArrayList<>();
        for (AutomationBean bean : hotList) {
            array.add(bean.sceneId);
        }
        AutomationApiUnit.getInstance().setCommonAutomationList(array, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object bean) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                EventBus.getDefault().post(new AutomationEvent(2, null));
                finish();
            }

            @Override
            public void onFail(int code, String msg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(msg);
            }
        });
    }

    /**
     * Row layout: position 0 is the header, 1 through hotList.size() are chosen scenes,
     * hotList.size()+1 is the spacer, and later positions are common scenes. With 1 chosen and 2
     * common scenes, that is header 0, chosen 1, spacer 2 and common 3–4, for 5 rows.
     */
    class HotDeviceListAdapter extends RecyclerView.Adapter<AutomationViewHolder> {
        /**
         * Shared by all row buttons; a tap is dropped while it reports locked.
         */
        private TimeLock timeLock = new TimeLock();
        @NonNull
        @Override
        public AutomationViewHolder onCreateViewHolder(@NonNull final ViewGroup viewGroup, int i) {
            if (i == 0) {
                View rootView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_scene_hot_config, viewGroup, false);
                AutomationViewHolder viewHolder = new AutomationViewHolder(rootView);
                // One listener per holder that takes the current position from the button tag
                // written in onBindViewHolder, so recycled holders act on the row they show now.
                viewHolder.btn_operate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (timeLock.isLock()) {
                            return;
                        }
                        timeLock.lock();
                        int pos = (int) v.getTag();
                        // Positions before the spacer are chosen scenes at hotList index pos - 1.
                        if (pos < hotList.size() + 1) {
                            AutomationBean bean = hotList.get(pos - 1);
                            hotList.remove(pos - 1);
                            commonList.add(bean);
                            // The scene goes to the end of commonList, so its row moves to the
                            // last position and the total count is unchanged.
                            notifyItemMoved(pos, getItemCount() - 1);
                            // Rebinds the shifted rows so their tags match their new positions and
                            // the add buttons reappear now that there is room.
                            notifyItemRangeChanged(pos, getItemCount());
                        } else {
                            if (hotList.size() < MAX_COUNT) {
                                // Subtracting hotList.size() + 2 skips the header, the chosen rows
                                // and the spacer; with 1 chosen scene, a tap at position 4 takes
                                // commonList index 1.
                                AutomationBean device = commonList.get(pos - hotList.size() - 2);
                                commonList.remove(pos - hotList.size() - 2);
                                hotList.add(device);
                                // The new last chosen position is hotList.size() after the add. In
                                // the example, the row moves from 4 to 2 and the spacer shifts to
                                // 3.
                                notifyItemMoved(pos, hotList.size());
                                // Rebinds from the new row down so the shifted rows get fresh tags
                                // and the add buttons hide when the cap is hit.
                                notifyItemRangeChanged(hotList.size(), getItemCount());
                                // A 500 ms delayed scroll to position 0 brings the chosen section
                                // with the new row into view.
                                rv_list.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        rv_list.smoothScrollToPosition(0);
                                    }
                                }, 500);
                            } else {
                                ToastUtil.show("超过数量上限");
                            }
                        }
                    }
                });
                return viewHolder;
            } else if (i == 1) {
                // The header and the spacer are created in code, so the holder finds none of its
                // ids in them and its fields stay null.
                TextView view = new TextView(viewGroup.getContext());
                RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, DisplayUtil.dip2Pix(viewGroup.getContext(),50));
                view.setLayoutParams(lp);
                view.setPadding(DisplayUtil.dip2Pix(viewGroup.getContext(),20),0,0,0);
                view.setGravity(Gravity.CENTER_VERTICAL);
                view.setTextSize(15);
                view.setTextColor(ContextCompat.getColor(view.getContext(),R.color.text_title));
                view.setBackgroundResource(R.color.white);
                view.setText("常用场景");
                return new AutomationViewHolder(view);
            } else {
                // Empty 16 dp row that visually splits the chosen scenes from the rest.
                View view = new View(viewGroup.getContext());
                RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, DisplayUtil.dip2Pix(viewGroup.getContext(),16));
                view.setLayoutParams(lp);
                return new AutomationViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull AutomationViewHolder deviceViewHolder, int i) {
            int type = getItemViewType(i);
            if (type == 0) {
                AutomationBean device;
                if (i < hotList.size() + 1) {
                    device = hotList.get(i - 1);
                    deviceViewHolder.btn_operate.setImageResource(R.mipmap.icon_config_delete);
                    deviceViewHolder.btn_operate.setVisibility(View.VISIBLE);
                } else {
                    device = commonList.get(i - hotList.size() - 2);
                    deviceViewHolder.btn_operate.setImageResource(R.mipmap.icon_config_add);
                    // The literal 3 equals MAX_COUNT; with a full list the add buttons become
                    // INVISIBLE, which unlike GONE keeps their space in the row.
                    if (hotList.size() < 3) {
                        deviceViewHolder.btn_operate.setVisibility(View.VISIBLE);
                    } else {
                        deviceViewHolder.btn_operate.setVisibility(View.INVISIBLE);
                    }
                }
                deviceViewHolder.btn_operate.setTag(i);
                deviceViewHolder.tv_name.setText(device.name);
                // Scenes with an icon URL load it through GlideUtil. A null or empty icon falls
                // back to the bundled default image, which also replaces any image a recycled
                // holder showed before.
                if (!TextUtils.isEmpty(device.icon)) {
                    GlideUtil.loadImage(deviceViewHolder.iv_icon.getContext(), device.icon, deviceViewHolder.iv_icon, null);
                } else {
                    deviceViewHolder.iv_icon.setImageResource(R.mipmap.image_scene_default);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Adds the header and the spacer, so the count is at least 2 even with no scenes.
            return hotList.size() + commonList.size() + 2;
        }

        /**
         * The spacer position depends on hotList.size(), so every move between the lists changes
         * which position returns type 2.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 1;  // 标题
            } else if (position == hotList.size() + 1) { // 分割线
                return 2;
            } else {
                return 0; // 普通Item
            }
        }
    }

    /**
     * Serves all three view types; only type 0 inflates a layout containing tv_name, iv_icon and
     * btn_operate, and onBindViewHolder reads them only for that type.
     */
    class AutomationViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_name;
        private ImageView iv_icon;
        private ImageView btn_operate;
        AutomationViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_name = itemView.findViewById(R.id.tv_name);
            iv_icon = itemView.findViewById(R.id.iv_icon);
            btn_operate = itemView.findViewById(R.id.btn_operate);
        }
    }
}
