/*
 * Shows the family guard push records as a paged list grouped by date. loadRecords asks the API
 * for 30 records per page, and appendRecords sorts each page by createTime and inserts a header
 * row whenever the date changes. The adapter renders headers and records as two view types.
 * pageIndex, hasMore and refreshing are shared by the first load, by pull-to-refresh (which resets
 * pageIndex to 0) and by the scroll listener, which fetches the next page when scrolling stops
 * with the last row visible. refreshEmptyState then switches between the list and the no-data
 * view.
 */
package com.elralio.smarthome.ui.guard;

import android.app.Activity;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.base.BaseActivity;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.common.api.ApiClient;
import com.elralio.smarthome.support.util.DisplayUtil;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.api.bean.guard.FamilyGuardRecordBean;
import com.elralio.smarthome.support.view.PtrLayout;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogFactory;
import com.elralio.smarthome.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class FamilyGuardRecordActivity extends BaseActivity {

    private Activity activity;
    private TitleView titleView;
    private final String loadingDialog = "guard_record";
    private PtrLayout refreshLayout;
    private View noDataView;
    private RecordAdapter adapter;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;

    /**
     * Number of pages loaded so far. Requests use pageIndex + 1, so the first request asks for
     * page 1, and a value of 0 also means the next successful reply replaces the list.
     */
    private int pageIndex = 0;
    /**
     * Stays true while pages keep coming back non-empty; the first empty or null page sets it
     * false and stops loading on scroll.
     */
    private boolean hasMore = true;
    /**
     * Set by pull-to-refresh so that loadRecords skips the loading dialog, since the refresh
     * layout shows its own indicator; loadRecords resets it straight away.
     */
    private boolean refreshing = false;

    /**
     * Mixed list of header rows (showType 1, with only dateText set) and record rows (showType 0),
     * in display order.
     */
    private final List<FamilyGuardRecordBean> records = new ArrayList<>();

    private class RecordViewHolder extends RecyclerView.ViewHolder {

        public View itemLayout;
        public TextView nameView;
        public TextView timeView;
        public View divider;

        public RecordViewHolder(@NonNull View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.layout_item);
            divider = itemView.findViewById(R.id.divider);
            nameView = itemView.findViewById(R.id.tv_name);
            timeView = itemView.findViewById(R.id.tv_time);
        }
    }

    private class RecordAdapter extends RecyclerView.Adapter<RecordViewHolder> {

        @NonNull
        @Override
        public RecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // View type 0 is a record row; any other value gets the date-title layout.
            if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_guard_record, parent, false);
                return new RecordViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_record_title, parent, false);
                return new RecordViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecordViewHolder holder, int position) {
            FamilyGuardRecordBean recordData = records.get(position);
            if (getItemViewType(position) == 0) {
                holder.itemLayout.setTag(position);
                holder.nameView.setText(recordData.content);
                holder.timeView.setText(recordData.timeText);
                // Each date group is drawn as one card, bounded by the header rows around it. A
                // record that follows a header and is followed by a header or the list end stands
                // alone (single shape, no divider). A record that follows a header is the top of
                // its card, one followed by a header or the list end is the bottom, and any other
                // record is a white middle row. For header, A, B, C, header, the three records get
                // top, white and bottom.
                if (position > 0 && records.get(position - 1).showType == 1 &&
                        (position == records.size() - 1 || records.get(position + 1).showType == 1)) {
                    holder.divider.setVisibility(View.GONE);
                    holder.itemLayout.setBackgroundResource(R.drawable.bg_list_item_single);
                } else if (position > 0 && records.get(position - 1).showType == 1) {
                    holder.divider.setVisibility(View.VISIBLE);
                    holder.itemLayout.setBackgroundResource(R.drawable.bg_list_item_top);
                } else if (position == records.size() - 1 || records.get(position + 1).showType == 1) {
                    holder.divider.setVisibility(View.GONE);
                    holder.itemLayout.setBackgroundResource(R.drawable.bg_list_item_bottom);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                    holder.itemLayout.setBackgroundResource(R.color.white);
                }
            } else {
                holder.nameView.setText(recordData.dateText);
            }
        }

        @Override
        public int getItemCount() {
            return records.size();
        }

        @Override
        public int getItemViewType(int position) {
            return records.get(position).showType;
        }
    }

    private void loadRecords() {
        // Only loads that are not refreshes show the dialog; the flag is reset here, so a later
        // load on scroll shows the dialog again.
        if (!refreshing) {
            DialogFactory.showLoading(activity, loadingDialog);
        }
        refreshing = false;
        ApiClient.getInstance().getFamilyGuardRecords(pageIndex + 1, 30, new CommonApiListener<List<FamilyGuardRecordBean>>() {
            @Override
            public void onFail(int code, String message) {
                ToastUtil.show(message);
                // On failure, pageIndex and the loaded records are kept, so the next load retries
                // the same page.
                refreshEmptyState(null);
                DialogFactory.dismissLoading(activity, loadingDialog);
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onSuccess(List<FamilyGuardRecordBean> res) {
                // A reply to a refresh or to the first load replaces everything; later pages are
                // appended.
                if (pageIndex == 0) {
                    records.clear();
                }
                if (res != null && res.size() > 0) {
                    appendRecords(res);
                    hasMore = true;
                    pageIndex++;
                } else {
                    hasMore = false;
                }
                refreshEmptyState(res);
                DialogFactory.dismissLoading(activity, loadingDialog);
                refreshLayout.setRefreshing(false);
            }
        });
    }

    private void refreshEmptyState(List<FamilyGuardRecordBean> data) {
        if (!records.isEmpty()) {
            noDataView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            noDataView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        // Rebinds every row, because headers and the card shapes of neighbouring rows may have
        // changed.
        adapter.notifyDataSetChanged();
    }

    private void appendRecords(List<FamilyGuardRecordBean> res) {
        // Starting from the date of the last loaded row means that a page continuing the same day
        // adds no second header for it.
        String lastDate = null;
        if (!records.isEmpty()) {
            lastDate = records.get(records.size() - 1).dateText;
        }
        if (res != null) {
            // Sorts the page by createTime, compared as a string in ascending order, with null
            // createTime first. The order across pages is whatever the server sends.
            res.sort(new Comparator<FamilyGuardRecordBean>() {
                @Override
                public int compare(FamilyGuardRecordBean o1, FamilyGuardRecordBean o2) {
                    if (o1.createTime == null && o2.createTime == null) {
                        return 0;
                    } else if (o1.createTime == null) {
                        return -1;
                    } else if (o2.createTime == null) {
                        return 1;
                    } else {
                        return o1.createTime.compareTo(o2.createTime);
                    }
                }
            });
            List<FamilyGuardRecordBean> append = new ArrayList<>();
            for (FamilyGuardRecordBean bean : res) {
                fillDateTime(bean);
                // Inserts a header row before the first record of each new date. A record whose
                // dateText stays null while lastDate is also null gets no header.
                if (!TextUtils.equals(bean.dateText, lastDate)) {
                    lastDate = bean.dateText;
                    FamilyGuardRecordBean dateData = new FamilyGuardRecordBean();
                    dateData.showType = 1;
                    dateData.dateText = bean.dateText;
                    append.add(dateData);
                }
                append.add(bean);
            }
            records.addAll(append);
        }
    }

    /**
     * Splits createTime at spaces into a date and a time, and only when one of the two texts is
     * missing. A time part of 8 or more characters keeps its first 5, so 12:34:56 becomes 12:34,
     * while shorter parts are kept whole. Fewer than two pieces leave both fields as they were,
     * and any exception, such as one from a null createTime, is caught and ignored with the same
     * result.
     */
    private void fillDateTime(FamilyGuardRecordBean bean) {
        if (bean.dateText == null || bean.timeText == null) {
            try {
                String[] temp = bean.createTime.split(" ");
                if (temp.length >= 2) {
                    bean.dateText = temp[0];
                    bean.timeText = temp[1].length() >= 8 ? temp[1].substring(0, 5) : temp[1];
                }
            } catch (Exception ignore) {
            }
        }
    }


    @Override
    public boolean isTopPaddingEnable() {
        return true;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_common_list;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected void initView() {
        activity = this;

        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.family_guard_push_record))
                .enableBack(this);

        noDataView = findViewById(R.id.layout_no_data);
        recyclerView = findViewById(R.id.rv_list);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            // Adds 12dp below the last row only, keeping the final card off the bottom edge.
            int margin = DisplayUtil.dip2Pix(activity, 12.0F);

            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int position = parent.getChildAdapterPosition(view);
                if (parent.getAdapter() != null && position == parent.getAdapter().getItemCount() - 1) {
                    outRect.set(0, 0, 0, margin);
                }
            }
        });
        adapter = new RecordAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Loads the next page only when scrolling stops with the last row visible and more
                // pages are expected.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (hasMore) {
                        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                        if (lastVisibleItem == records.size() - 1) {
                            loadRecords();
                        }
                    }
                }
            }
        });
        refreshLayout = findViewById(R.id.ptr_layout);
        refreshLayout.setOnRefreshListener(new PtrLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting pageIndex makes the next reply replace the list, and setting
                // refreshing suppresses the loading dialog.
                pageIndex = 0;
                refreshing = true;
                loadRecords();
            }
        });

        loadRecords();
    }

    @Override
    public void onClickView(View view) {

    }
}
