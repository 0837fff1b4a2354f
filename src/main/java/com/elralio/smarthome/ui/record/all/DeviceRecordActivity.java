/*
 * Shows the records of one device, chosen by the deviceId intent extra, as a list with
 * pull-to-refresh, more loading at the end of the scroll and a delete action on each row. initView
 * wires the list, adapter, item decoration and listeners. It then looks the device up in the
 * application's device cache and closes the screen if the device is absent. Otherwise it titles
 * the screen with the device alias and starts the first load. getDataNet sends deviceId, eventId
 * and alarmCode with page + 1 and merges the reply into dataList, which setData passes to the
 * adapter. page, canLoadMore and isPullToRefresh are shared by the listeners and the request
 * callbacks.
 */
package com.elralio.smarthome.ui.record.all;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.RecordApiUnit;
import com.elralio.smarthome.support.api.bean.DeviceRecordBean;
import com.elralio.smarthome.support.api.bean.DeviceRecordListBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.PtrLayout;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

import java.util.ArrayList;
import java.util.List;

public class DeviceRecordActivity extends BaseSupportActivity {
    /**
     * Tag given to both showLoadingDialog and dismissDialog, so the load and delete requests open
     * and close the same dialog.
     */
    private static final String GET_DATA = "get_data";

    private Activity _mActivity;
    private TitleView titleView;
    private RecyclerView rv_list;
    private AllDeviceRecordAdapter adapter;
    private LinearLayoutManager linearLayoutManager;
    private View layout_nodata;
    private PtrLayout ptr_layout;
    /**
     * Zero means the next successful load replaces dataList instead of appending to it; after a
     * reply with records it holds bean.pageNum + 1, and getDataNet always requests page + 1.
     */
    private int page = 0;
    /**
     * Cleared by a reply with no records, which stops the scroll listener from loading more until
     * a later reply with records sets it again.
     */
    private boolean canLoadMore = true;
    private List<DeviceRecordBean> dataList = new ArrayList<>();
    /**
     * Set only by the refresh listener, so that one load skips the loading dialog; getDataNet
     * clears it at once, so later loads show the dialog.
     */
    private boolean isPullToRefresh = false;
    /**
     * eventId and alarmCode come from intent extras and are null when the extras are absent; they
     * are passed unchanged with every page request.
     */
    private String eventId;
    private String alarmCode;
    private String deviceId;

    @Override
    protected int getContentResId() {
        return R.layout.activity_all_record;
    }

    @Override
    protected void initView() {

        _mActivity = this;

        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.message)).enableBack(this);

        layout_nodata = findViewById(R.id.layout_nodata);
        rv_list = findViewById(R.id.rv_list);
        linearLayoutManager = new LinearLayoutManager(this);
        rv_list.setLayoutManager(linearLayoutManager);
        adapter = new AllDeviceRecordAdapter(new AllDeviceRecordAdapter.AllDeviceRecordAdapterListener() {
            @Override
            public void onDeleteRecord(DeviceRecordBean record, int position) {
                deleteRecord(record, position);
            }
        });
        // The decoration receives the adapter, which lets it read the rows being decorated.
        rv_list.addItemDecoration(new AllRecordItemDecoration(this, adapter));
        rv_list.setAdapter(adapter);
        rv_list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Requests the next page only after scrolling stops with the last row of dataList
                // visible and the last reply still had records.
                if ((newState == RecyclerView.SCROLL_STATE_IDLE) && canLoadMore && (linearLayoutManager.findLastVisibleItemPosition()
                        == (dataList.size() - 1))) {
                    //加载更多
                    getDataNet();
                }
            }
        });
        ptr_layout = findViewById(R.id.ptr_layout);
        ptr_layout.setOnRefreshListener(new PtrLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With page back at 0, the request asks for page 1 and its reply replaces
                // dataList.
                page = 0;
                isPullToRefresh = true;
                getDataNet();
            }
        });

        // 获取传递过来的deviceId
        deviceId = getIntent().getStringExtra("deviceId");
        // The listeners above are already attached, but the check comes before the first
        // getDataNet, so an unknown deviceId closes the screen without sending any request.
        Device device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
            finish();
            return;
        }
        // Replaces the generic title set earlier with the device alias.
        titleView.title(device.getAlias());
        alarmCode = getIntent().getStringExtra("alarmCode");
        eventId = getIntent().getStringExtra("eventId");
        getDataNet();
    }

    /**
     * Shows the empty-state view in place of the list when the given list has no items.
     */
    private void setData(List<DeviceRecordBean> list) {

        adapter.setData(list);
        adapter.notifyDataSetChanged();
        if (list.size() > 0) {
            layout_nodata.setVisibility(View.GONE);
            rv_list.setVisibility(View.VISIBLE);
        } else {
            layout_nodata.setVisibility(View.VISIBLE);
            rv_list.setVisibility(View.GONE);
        }
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClickView(View v) {

    }

    private void getDataNet() {
        if (!isPullToRefresh) {
            DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        }
        isPullToRefresh = false;
        final int nextPage = page + 1;
        RecordApiUnit.getInstance().getAlarmRecords(deviceId, eventId, alarmCode, null, null, "20", nextPage + "", new CommonApiListener<DeviceRecordListBean>() {
            @Override
            public void onSuccess(DeviceRecordListBean bean) {
                // page is read when the reply arrives, so a refresh that has reset it to 0 makes
                // this reply replace the rows.
                if (page == 0) {
                    dataList.clear();
                }
                if (bean.records != null && bean.records.size() > 0) {
                    dataList.addAll(bean.records);
                    canLoadMore = true;
                    page = bean.pageNum + 1;
                } else {
                    // An empty or missing records list leaves page and the current rows unchanged.
                    canLoadMore = false;
                }
                setData(dataList);
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // The refreshing state is ended on both success and failure, so a failed pull does
                // not leave the indicator spinning.
                ptr_layout.setRefreshing(false);
            }

            @Override
            public void onFail(int errcode, String errMsg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(errMsg);
                ptr_layout.setRefreshing(false);
            }
        });
    }

    /**
     * A record without an alarmId is ignored without any request; otherwise the row leaves
     * dataList only after the server confirms the delete.
     */
    private void deleteRecord(final DeviceRecordBean data, final int position) {
        if (TextUtils.isEmpty(data.alarmId)) {
            return;
        }
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        RecordApiUnit.getInstance().deleteAlarmRecordById(data.alarmId, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object bean) {
                // position was captured when delete was tapped, so it must still point at the same
                // row in dataList when the reply arrives.
                dataList.remove(position);
                setData(dataList);
                //强制去调用一次Home的记录.
                RecordApiUnit.getInstance().getAlarmRecordsForHome();
                RecordApiUnit.getInstance().getAlarmRecordsSimple(null);
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
            }

            @Override
            public void onFail(int errcode, String errMsg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(errMsg);
            }
        });
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }
}
