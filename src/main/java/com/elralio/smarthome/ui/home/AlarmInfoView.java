/*
 * Shows device alarm records as horizontally paged cards that turn on their own, one step every
 * DELAY_TIME milliseconds, while more than one record is set and the view is attached to a window.
 * setData copies the records into dataList, which the inner adapter reads both to build pages and
 * to resolve taps. The view hides itself while the list is empty. One Handler and one
 * self-reposting Runnable drive the scrolling, and starting always removes any pending post first,
 * so at most one step is queued. Tapping a card opens that device's detail screen, and two header
 * views open the main screen's device tab or the full record list.
 */
package com.elralio.smarthome.ui.home;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.DeviceRecordBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.DeviceRoute;
import com.elralio.smarthome.ui.main.MainActivity;
import com.elralio.smarthome.ui.record.all.AllRecordActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页面板
 */
public class AlarmInfoView extends FrameLayout {
    /**
     * Milliseconds between automatic page turns, and also the delay before the first turn once
     * scrolling starts.
     */
    private static final long DELAY_TIME = 2500;

    private final ArrayList<DeviceRecordBean> dataList = new ArrayList<>();
    private LayoutInflater inflater;
    private AlarmAdapter adapter;
    private TextView tv_more;
    private View iv_arrow;
    private ViewPager viewpager;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the view, so page
     * turns run on that thread.
     */
    private final Handler handler = new Handler();
    private Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            // Wraps to the first page after the last: with 3 records and page 2 showing, nextIndex
            // is 3, which is not below the count, so it becomes 0.
            int nextIndex = viewpager.getCurrentItem() + 1;
            if (nextIndex >= adapter.getCount()) {
                nextIndex = 0;
            }
            viewpager.setCurrentItem(nextIndex, true);
            // Reposting itself keeps the loop going until stopScrollTask removes it.
            handler.postDelayed(this, DELAY_TIME);
        }
    };

    public AlarmInfoView(Context context) {
        super(context);
        initView(context);
    }

    public AlarmInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AlarmInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void setData(List<DeviceRecordBean> list){
        // A null list is ignored and leaves the current records and visibility as they were.
        if(list != null){
            List<DeviceRecordBean> newList = new ArrayList<>(list);
            dataList.clear();
            dataList.addAll(newList);
            adapter.notifyDataSetChanged();
            if(list.size() == 0){
                setVisibility(GONE);
            }
            else{
                setVisibility(VISIBLE);
            }
            // A single record needs no paging, so scrolling is stopped. startScrollTask clears any
            // pending step before posting, so repeated setData calls never stack timers.
            if(list.size() > 1) {
                startScrollTask();
            }
            else{
                stopScrollTask();
            }
        }
    }

    public List<DeviceRecordBean> getData(){
        // Returns the backing list itself, not a copy.
        return dataList;
    }

    private void initView(Context context){
        // Hidden until setData supplies at least one record.
        setVisibility(View.GONE);
        inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_home_alarm_info, this);
        viewpager = findViewById(R.id.viewpager);

        adapter = new AlarmAdapter();
        viewpager.setAdapter(adapter);

        tv_more = (TextView) findViewById(R.id.tv_more);

        tv_more.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), MainActivity.class);
                intent.putExtra("tab", "device");
                v.getContext().startActivity(intent);
            }
        });

        iv_arrow = findViewById(R.id.iv_arrow);
        iv_arrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), AllRecordActivity.class);
                v.getContext().startActivity(intent);
            }
        });
    }

    private class AlarmAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object instantiateItem(final ViewGroup container, int position) {
            View itemView = inflater.inflate(R.layout.item_home_alarm_info, container, false);
            DeviceRecordBean bean = dataList.get(position);
            TextView tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            TextView tv_content = (TextView) itemView.findViewById(R.id.tv_content);
            tv_name.setText(bean.alarmMessage);
            tv_content.setText("");
            View layout_alarm_content = itemView.findViewById(R.id.layout_alarm_content);
            // The page index is stored on the tappable area and read back at click time to pick
            // the record from dataList.
            layout_alarm_content.setTag(position);
            layout_alarm_content.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentIndex = (int) v.getTag();
                    DeviceRecordBean recordBean = dataList.get(currentIndex);
                    // With both a product code and a thing id, the detail screen is opened from
                    // them directly. Otherwise the device is looked up in the application's device
                    // cache by thing id, and the tap does nothing if it is not cached.
                    if(!TextUtils.isEmpty(recordBean.procuctCode) && !TextUtils.isEmpty(recordBean.thingId)) {
                        DeviceRoute.startDetailActivity(v.getContext(), recordBean.procuctCode, recordBean.thingId);
                    }
                    else{
                        Device device = MainApplication.getApplication().getDeviceCache().get(recordBean.thingId);
                        if(device != null) {
                            DeviceRoute.startDetailActivity(v.getContext(), device);
                        }
                    }
                }
            });
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // -2 is PagerAdapter.POSITION_NONE, so notifyDataSetChanged in setData destroys and
            // rebuilds every page instead of keeping old pages bound to stale records.
            return -2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity comparison
            // matches a page to its key.
            return view == object;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Scrolling that was stopped on detach resumes here when there is still more than one
        // record to cycle through.
        if (dataList.size() > 1) {
            startScrollTask();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the pending step keeps the handler from turning pages of a view that is no
        // longer attached.
        stopScrollTask();
        super.onDetachedFromWindow();
    }

    private void startScrollTask() {
        stopScrollTask();
        handler.postDelayed(scrollTask, DELAY_TIME);
    }

    private void stopScrollTask() {
        handler.removeCallbacks(scrollTask);
    }

}
