/*
 * Shows the user's scenes in a list, with an empty-state view when there are none, and lets them
 * open, run, delete and reorder scenes through the automation API. getDataNet fetches the list and
 * setData hands it to the adapter; updateUI then toggles between the list and the placeholder.
 * Execute, delete and move callbacks go from SceneListAdapter and ItemTouchCallback to the server,
 * and the local list changes only after the server answers. A NotifySceneListRefreshEvent from
 * elsewhere, or pull-to-refresh, reloads the whole list.
 */
package com.elralio.smarthome.ui.automation.scene;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.AutomationApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.bean.automation.AutomationBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationListBean;
import com.elralio.smarthome.support.event.automation.AutomationEvent;
import com.elralio.smarthome.support.event.automation.NotifySceneListRefreshEvent;
import com.elralio.smarthome.support.log.WLog;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.PtrLayout;
import com.elralio.smarthome.ui.automation.view.ItemTouchCallback;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SceneFragment extends BaseSupportFragment {
    private View layout_no_data;
    private View btn_add;
    private PtrLayout ptr_layout;
    private RecyclerView rv_list;
    private SceneListAdapter adapter;

    @Override
    public boolean isEventBusEnable() {
        // Enabled because onEvent below subscribes to NotifySceneListRefreshEvent.
        return true;
    }

    @Override
    public boolean isChangeStatusBarTheme() {
        return false;
    }

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_scene;
    }

    @Override
    public void initView() {
        layout_no_data = rootView.findViewById(R.id.layout_no_data);
        btn_add = rootView.findViewById(R.id.btn_add);
        // The fragment itself is the click listener; onClickView then matches the view against
        // btn_add.
        btn_add.setOnClickListener(this);

        rv_list = rootView.findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new SceneListAdapter(new SceneListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int index, AutomationBean bean) {
                // Tapping a row opens AddSceneActivity with the scene's id to edit it, whereas the
                // add button opens it without an id.
                startActivity(new Intent(_mActivity, AddSceneActivity.class).putExtra("sceneId", bean.sceneId));
            }

            @Override
            public void onExecute(int index, final AutomationBean bean) {
                // Running a scene changes nothing in the list; the result is reported only by
                // toast.
                AutomationApiUnit.getInstance().postAutomationExecute(bean.sceneId, new CommonApiListener<Object>() {
                    @Override
                    public void onSuccess(Object result) {
                        // bean is final so the success toast can still name the scene after the
                        // request returns. The activity's strings are read, as the fragment may
                        // have left it by then.
                        ToastUtil.showTop(String.format(_mActivity.getString(R.string.scene_execute_success), bean.name));
                    }

                    @Override
                    public void onFail(int code, String message) {
                        ToastUtil.showTop(_mActivity.getString(R.string.operation_failed), 1);
                    }
                });
            }

            @Override
            public void onDelete(final int index, final AutomationBean bean, final SwipeLayout swipeLayout) {
                // The row is removed locally only after the server confirms; index and swipeLayout
                // are the ones captured at swipe time.
                AutomationApiUnit.getInstance().postAutomationDelete(bean.sceneId, new CommonApiListener<Object>() {
                    @Override
                    public void onSuccess(Object result) {
                        adapter.removeItem(index, bean, swipeLayout);
                        // Called after removal so that deleting the last scene switches to the
                        // empty placeholder.
                        updateUI();
                        // Other screens learn of the deletion through an AutomationEvent carrying
                        // the deleted bean.
                        EventBus.getDefault().post(new AutomationEvent(3, bean));
                    }

                    @Override
                    public void onFail(int code, String message) {
                        ToastUtil.show(message);
                    }
                });
            }
        });
        rv_list.setAdapter(adapter);
        // The callbacks reference ptr_layout, which is assigned further down; they only run during
        // user drags after initView has finished, by which point it is set.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchCallback() {
            @Override
            public void setCanDoRefresh(boolean canDo) {
                // Pull-to-refresh is switched on and off from the drag callback so a vertical drag
                // of a row is not also read as a refresh pull.
                ptr_layout.setCanDoRefresh(canDo);
            }

            @Override
            public void onItemOnceMoved(int fromPosition, int toPosition) {
                // Intermediate moves only shift rows on screen; the adapter's data list stays in
                // its pre-drag order until the drop.
                adapter.notifyItemMoved(fromPosition, toPosition);
            }

            // Because the data list was not touched while dragging, fromPosition still indexes the
            // moved scene. Example: for [A,B,C] with A dropped at 2, A is sent with index 2; on
            // success remove(0) gives [B,C] and add(2, A) gives [B,C,A], matching the screen. On
            // failure the row is animated back from 2 to 0.
            @Override
            public void onItemFinallyMoved(final int fromPosition, final int toPosition) {
                WLog.i("ItemTouchCallback onItemFinallyMoved", fromPosition + "-->" + toPosition);
                final List<AutomationBean> dataList = adapter.getData();
                final AutomationBean bean = dataList.get(fromPosition);
                AutomationApiUnit.getInstance().postAutomationUpdateIndex(bean.sceneId, toPosition, 0, new CommonApiListener<Object>() {
                    @Override
                    public void onSuccess(Object result) {
                        dataList.remove(fromPosition);
                        dataList.add(toPosition, bean);
                    }

                    @Override
                    public void onFail(int code, String message) {
                        adapter.notifyItemMoved(toPosition, fromPosition);
                        ToastUtil.show(message);
                    }
                });
            }
        });
        itemTouchHelper.attachToRecyclerView(rv_list);

        ptr_layout = rootView.findViewById(R.id.ptr_layout);
        ptr_layout.setOnRefreshListener(new PtrLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getDataNet();
            }
        });
        // Horizontal gestures, as used by the swipe-to-delete rows, do not start a
        // pull-to-refresh.
        ptr_layout.disableWhenHorizontalMove(true);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        getDataNet();
    }

    @Override
    public void onClickView(View view) {
        if (view == btn_add) {
            startActivity(new Intent(_mActivity, AddSceneActivity.class));
        }
    }

    /**
     * updateUI follows every data replacement so the placeholder and list visibility match the new
     * contents.
     */
    private void setData(List<AutomationBean> list) {
        adapter.setData(list);
        adapter.notifyDataSetChanged();
        updateUI();
    }

    private void getDataNet() {
        AutomationApiUnit.getInstance().getAutomationList(0, new CommonApiListener<AutomationListBean>() {
            @Override
            public void onSuccess(AutomationListBean bean) {
                setData(bean.scenes);
                ptr_layout.setRefreshing(false);
            }

            @Override
            public void onFail(int code, String message) {
                // On failure the previous list stays in place and the message is shown.
                ToastUtil.show(message);
                ptr_layout.setRefreshing(false);
            }
        });
    }

    /**
     * A null or empty list counts as no data; hiding ptr_layout also hides the list and its
     * pull-to-refresh, so the list comes back only after a later load, such as one triggered by
     * the refresh event, returns scenes.
     */
    private void updateUI() {
        List<AutomationBean> list = adapter.getData();
        if (list == null || list.isEmpty()) {
            layout_no_data.setVisibility(View.VISIBLE);
            ptr_layout.setVisibility(View.GONE);
        } else {
            layout_no_data.setVisibility(View.GONE);
            ptr_layout.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NotifySceneListRefreshEvent event) {
        getDataNet();
    }
}
