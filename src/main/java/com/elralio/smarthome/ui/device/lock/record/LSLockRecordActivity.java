/*
 * Shows a paged list of alarm records for one device, newest first, with pull-to-refresh, loading
 * more on scroll and deleting single records. initView resolves the device from the "deviceId"
 * extra and starts the first request. Each page arrives in recordListBeanCommonApiListener, which
 * either replaces or extends dataList depending on page, and then calls setData to sort and redraw
 * it. The fields page, canLoadMore and isPullToRefresh are shared between the scroll listener, the
 * refresh listener and that callback, and they control what the next request asks for.
 */
package com.elralio.smarthome.ui.device.lock.record;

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
import com.elralio.smarthome.ui.record.all.AllDeviceRecordAdapter;
import com.elralio.smarthome.ui.record.all.AllRecordItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LSLockRecordActivity extends BaseSupportActivity {
    /**
     * Tag shared by the loading dialog for fetching and the one for deleting, so whichever
     * callback runs dismisses the dialog under the same key.
     */
    private static final String GET_DATA = "get_data";
    private Activity _mActivity;
    private TitleView titleView;
    private View layout_nodata;
    private RecyclerView rv_list;
    private PtrLayout ptr_layout;
    private LinearLayoutManager linearLayoutManager;
    private AllDeviceRecordAdapter adapter;
    private String deviceId;
    /**
     * When page is 0, the next response replaces the list. Each request sends page + 1, and each
     * non-empty response sets page to the returned pageNum plus one.
     */
    private int page = 0;
    /**
     * Set to false once a page comes back empty, which stops the scroll listener from asking for
     * more; a later non-empty response sets it back to true.
     */
    private boolean canLoadMore = true;
    private List<DeviceRecordBean> dataList = new ArrayList<>();
    private boolean isPullToRefresh = false;
    /**
     * Sorts newest first by comparing the sign of the difference rather than casting the long to
     * int, which could flip the sign. For example, timestamps 200 and 100 give l = 100, so the
     * method returns -1 and the record at 200 comes first.
     */
    private Comparator<DeviceRecordBean> deviceRecordBeanComparator = new Comparator<DeviceRecordBean>() {
        @Override
        public int compare(DeviceRecordBean o1, DeviceRecordBean o2) {
            long l = o1.timeStamp - o2.timeStamp;
            return l == 0 ? 0 : l < 0 ? 1 : -1;
        }
    };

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
            public void onDeleteRecord(DeviceRecordBean recordBean, int position) {
                deleteRecord(recordBean,position);
            }
        });
        rv_list.addItemDecoration(new AllRecordItemDecoration(this, adapter));
        rv_list.setAdapter(adapter);
        rv_list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The next page, once scrolling has stopped with the last loaded row visible.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && canLoadMore
                        && linearLayoutManager.findLastVisibleItemPosition() == dataList.size() - 1) {
                    getdataNet();
                }
            }
        });
        ptr_layout = findViewById(R.id.ptr_layout);
        ptr_layout.setOnRefreshListener(new PtrLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting page to 0 makes the response clear the old rows. The flag skips the
                // loading dialog, since the pull layout shows its own indicator.
                page = 0;
                isPullToRefresh = true;
                getdataNet();
            }
        });
        deviceId = getIntent().getStringExtra("deviceId");
        Device device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        // Without a cached device the screen closes, and the return keeps the title and first
        // request from running.
        if(device == null) {
            finish();
            return;
        }
        titleView.title(device.getAlias());
        getdataNet();
    }


    private void setData(List<DeviceRecordBean> data) {
        // Sorts the passed list in place, so when it is dataList, dataList itself is left
        // newest-first and the row positions match it.
        Collections.sort(data, deviceRecordBeanComparator);
        adapter.setData(data);
        adapter.notifyDataSetChanged();
        if (data.size() > 0) {
            layout_nodata.setVisibility(View.GONE);
            rv_list.setVisibility(View.VISIBLE);
        } else {
            layout_nodata.setVisibility(View.VISIBLE);
            rv_list.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_all_record;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClickView(View v) {

    }

    private void getdataNet() {
        // The dialog is skipped only for the request a pull started. The flag is cleared right
        // away, so scroll-triggered loads show the dialog again.
        if (!isPullToRefresh) {
            DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        }
        isPullToRefresh = false;
        // Asks for 20 records per page, with the four filter arguments left null.
        RecordApiUnit.getInstance().getPartnerAlarmRecords(deviceId, null, null, null, null, "20", "" + (page + 1), recordListBeanCommonApiListener);
    }

    private void deleteRecord(DeviceRecordBean recordBean, final int position) {
        // A record with no alarmId can't be deleted on the server, so the tap is ignored with no
        // message.
        if (TextUtils.isEmpty(recordBean.alarmId)) {
            return;
        }
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        RecordApiUnit.getInstance().deleteAlarmRecordById(recordBean.alarmId, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object o) {
                // The row is removed locally by the position captured at tap time, and only after
                // the server confirms the delete. Two other record queries are then re-issued.
                dataList.remove(position);
                setData(dataList);
                RecordApiUnit.getInstance().getAlarmRecordsForHome();
                RecordApiUnit.getInstance().getAlarmRecordsSimple(null);
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(errorMsg);
            }
        });
    }

    private CommonApiListener<DeviceRecordListBean> recordListBeanCommonApiListener = new CommonApiListener<DeviceRecordListBean>() {

        @Override
        public void onSuccess(DeviceRecordListBean deviceRecordListBean) {
            // page is 0 for the first load and after a pull-to-refresh, so only then are the
            // existing rows discarded.
            if (page == 0) {
                dataList.clear();
            }
            // A null or empty records list means no more pages: page is left as it was and loading
            // more is turned off.
            if (deviceRecordListBean.records != null && deviceRecordListBean.records.size() > 0) {
                dataList.addAll(deviceRecordListBean.records);
                canLoadMore = true;
                page = deviceRecordListBean.pageNum + 1;
            } else {
                canLoadMore = false;
            }
            setData(dataList);
            DialogUtil.dismissDialog(_mActivity, GET_DATA);
            // The refresh indicator is stopped on success and on failure alike, whether or not a
            // pull started the request.
            ptr_layout.setRefreshing(false);
        }

        @Override
        public void onFail(int errorCode, String errorMsg) {
            DialogUtil.dismissDialog(_mActivity, GET_DATA);
            ToastUtil.show(errorMsg);
            ptr_layout.setRefreshing(false);
        }
    };

    @Override
    public boolean finishWhenLogout() {
        return true;
    }
}
