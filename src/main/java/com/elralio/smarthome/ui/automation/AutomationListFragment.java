/*
 * Shared list for the timing and trigger tabs; subclasses supply the type, the texts and the
 * editor activity. getDataNet loads the automations of getSceneType into dataList on first show,
 * on pull-to-refresh and on each NotifySceneListRefreshEvent, and the adapter draws from that
 * list. Each row's holder either opens the editor or, for the switch, calls setEnable, which keeps
 * the bean and the switch in step with the cloud.
 */
package com.elralio.smarthome.ui.automation;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.AutomationApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.bean.automation.AutomationBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationListBean;
import com.elralio.smarthome.support.event.automation.NotifySceneListRefreshEvent;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.PtrLayout;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The timing and trigger lists: each row opens its editor with the "sceneId" extra, and its switch
 * turns the automation on or off on the cloud. It uses the scene list's layout.
 */
public abstract class AutomationListFragment extends BaseSupportFragment {
    private View layout_no_data;
    private View btn_add;
    private PtrLayout ptr_layout;
    /**
     * Backs the adapter; its contents are replaced on each successful load.
     */
    private final List<AutomationBean> dataList = new ArrayList<>();
    private AutomationAdapter adapter;

    /**
     * 1 timing, 2 trigger.
     */
    protected abstract int getSceneType();

    protected abstract Class<?> getEditActivity();

    protected abstract int getNoDataRes();

    protected abstract String getRowName(AutomationBean bean);

    protected abstract String getRowDesc(AutomationBean bean);

    @Override
    public boolean isEventBusEnable() {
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
        // initView puts the subclass's empty-list text into this layout's tv_no_data.
        layout_no_data = rootView.findViewById(R.id.layout_no_data);
        ((TextView) rootView.findViewById(R.id.tv_no_data)).setText(getNoDataRes());
        btn_add = rootView.findViewById(R.id.btn_add);
        btn_add.setOnClickListener(this);

        RecyclerView rv_list = rootView.findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(_mActivity));
        adapter = new AutomationAdapter();
        rv_list.setAdapter(adapter);

        ptr_layout = rootView.findViewById(R.id.ptr_layout);
        ptr_layout.setOnRefreshListener(new PtrLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getDataNet();
            }
        });
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        getDataNet();
    }

    @Override
    public void onClickView(View view) {
        // Add opens the editor activity with no "sceneId", so the editor creates a new automation.
        if (view == btn_add) {
            startActivity(new Intent(_mActivity, getEditActivity()));
        }
    }

    private void getDataNet() {
        // Only automations of this tab's type are requested.
        AutomationApiUnit.getInstance().getAutomationList(getSceneType(), new CommonApiListener<AutomationListBean>() {
            @Override
            public void onSuccess(AutomationListBean bean) {
                // Clear followed by addAll keeps the same list object that the adapter reads.
                dataList.clear();
                dataList.addAll(bean.getScenes());
                adapter.notifyDataSetChanged();
                // When the list is empty, the pull-to-refresh layout is hidden along with its
                // list, and the no-data view shows instead.
                boolean empty = dataList.isEmpty();
                layout_no_data.setVisibility(empty ? View.VISIBLE : View.GONE);
                ptr_layout.setVisibility(empty ? View.GONE : View.VISIBLE);
                // Refreshing is stopped in both callbacks, so the pull indicator ends either way.
                ptr_layout.setRefreshing(false);
            }

            @Override
            public void onFail(int code, String message) {
                // On failure the old rows stay on screen.
                ToastUtil.show(message);
                ptr_layout.setRefreshing(false);
            }
        });
    }

    /**
     * switchView is passed in so that a failure can put this row's switch back.
     */
    private void setEnable(final AutomationBean bean, final boolean enable, final SwitchCompat switchView) {
        // The switch already shows the new state when this runs; the bean follows only once the
        // cloud agrees.
        AutomationApiUnit.getInstance().postAutomationEnable(bean.sceneId, enable, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object result) {
                // enable is stored on the bean as 1 or 0.
                bean.enable = enable ? 1 : 0;
            }

            @Override
            public void onFail(int code, String message) {
                // The switch goes back to what the cloud still has.
                switchView.setChecked(bean.isEnable());
                ToastUtil.show(message);
            }
        });
    }

    /**
     * Another screen's save posts this event, and the list then reloads from the cloud.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NotifySceneListRefreshEvent event) {
        getDataNet();
    }

    private class AutomationAdapter extends RecyclerView.Adapter<AutomationViewHolder> {
        @NonNull
        @Override
        public AutomationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_automation, parent, false);
            return new AutomationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull AutomationViewHolder holder, int position) {
            AutomationBean bean = dataList.get(position);
            holder.tv_name.setText(getRowName(bean));
            holder.tv_desc.setText(getRowDesc(bean));
            // Each bind sets the switch from the bean, so a recycled holder does not keep another
            // row's state.
            holder.switch_enable.setChecked(bean.isEnable());
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }
    }

    private class AutomationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView tv_name;
        private final TextView tv_desc;
        private final SwitchCompat switch_enable;

        AutomationViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_desc = itemView.findViewById(R.id.tv_desc);
            switch_enable = itemView.findViewById(R.id.switch_enable);
            // Taps on the row body and on the switch both go to onClick, which tells them apart by
            // view.
            itemView.findViewById(R.id.item_content).setOnClickListener(this);
            switch_enable.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION means the row is being removed or laid out, so the tap is ignored.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            AutomationBean bean = dataList.get(position);
            if (v == switch_enable) {
                // switch_enable.isChecked() already reflects the toggle this click made, so it is
                // the state to send.
                setEnable(bean, switch_enable.isChecked(), switch_enable);
            } else {
                // The row's sceneId makes the editor load and edit this automation.
                startActivity(new Intent(_mActivity, getEditActivity()).putExtra("sceneId", bean.sceneId));
            }
        }
    }
}
