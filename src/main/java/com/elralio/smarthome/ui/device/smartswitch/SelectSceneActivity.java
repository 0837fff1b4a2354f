/*
 * Lists the user's scenes with an extra first row for no binding, lets one row be checked, and
 * returns the choice to the caller. getDataNet fetches the list when the screen starts, on
 * pull-to-refresh and on a NotifySceneListRefreshEvent. setData prepends the no-binding row,
 * restores the selection and hands the rows to the adapter. Row clicks change selectedIndex, which
 * the adapter reads to draw the check mark and the done button reads to build the result. The
 * result is written onto the intent that started this screen, so the caller's extras, such as
 * "index", come back unchanged.
 */
package com.elralio.smarthome.ui.device.smartswitch;

import android.app.Activity;
import android.content.Intent;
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
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.support.api.AutomationApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.bean.automation.AutomationBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationListBean;
import com.elralio.smarthome.support.event.automation.NotifySceneListRefreshEvent;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.PtrLayout;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.automation.scene.AddSceneActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SelectSceneActivity extends BaseSupportActivity {

    /**
     * Tag that pairs the loading dialog shown in getDataNet with the dismiss calls in both
     * callbacks.
     */
    private static final String GET_DATA = "get_data";

    /**
     * Set at the start of initView and used as the context for dialogs and for opening the
     * add-scene screen, so it must be set before the first getDataNet.
     */
    private Activity _mActivity;

    private TitleView titleView;

    private View layout_nodata;
    private View btn_add_scene;
    private PtrLayout ptr_layout;
    private RecyclerView rv_list;
    private SceneListAdapter adapter;
    /**
     * Position in the adapter's list, where 0 is the no-binding row; that row is the default
     * selection.
     */
    private int selectedIndex = 0;


    @Override
    protected int getContentResId() {
        return R.layout.activity_select_scene;
    }

    @Override
    protected void initView() {
        _mActivity = this;
        titleView = findViewById(R.id.title_view);
        titleView.title("绑定场景").enableBack(this)
                .right(getString(R.string.done), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With rows loaded, the checked row's id and name are returned with
                        // RESULT_OK, and row 0 returns a null sceneId. With no rows the screen
                        // finishes without a result, so the caller receives RESULT_CANCELED and
                        // binds nothing.
                        List<AutomationBean> list = adapter.getData();
                        if (list.size() > 0) {
                            Intent intent = getIntent();
                            AutomationBean bean =  list.get(selectedIndex);
                            intent.putExtra("sceneId", bean.sceneId);
                            intent.putExtra("name", bean.name);
                            setResult(RESULT_OK,intent);
                        }
                        finish();
                    }
                });
        // Stays hidden until setData receives rows, so done cannot be pressed before there is
        // anything to choose.
        titleView.getRightText().setVisibility(View.GONE);

        layout_nodata = findViewById(R.id.layout_nodata);

        btn_add_scene = findViewById(R.id.btn_add_scene);
        btn_add_scene.setOnClickListener(this);

        rv_list = findViewById(R.id.rv_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rv_list.setLayoutManager(layoutManager);
        adapter = new SceneListAdapter();
        rv_list.setAdapter(adapter);

        ptr_layout = findViewById(R.id.ptr_layout);
        ptr_layout.setOnRefreshListener(new PtrLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getDataNet();
            }
        });

        getDataNet();
    }

    private void setData(List<AutomationBean> list) {
        if (list != null && list.size() > 0) {
            layout_nodata.setVisibility(View.GONE);
            ptr_layout.setVisibility(View.VISIBLE);
            titleView.getRightText().setVisibility(View.VISIBLE);

            // Inserted at position 0 of the fetched list itself, which moves every server scene
            // down one place; for that reason the search below starts at 1.
            AutomationBean empty = new AutomationBean();
            empty.name = "不绑定";
            empty.sceneId = null;
            list.add(0,empty);

            // Preselects the row of the currently bound scene. With no current binding, or no
            // match, the earlier selection is kept while it is still within the list.
            String sceneId = getIntent().getStringExtra("sceneId");
            if (sceneId != null) {
                for (int i = 1; i < list.size(); i++) {
                    AutomationBean bean = list.get(i);
                    if (TextUtils.equals(sceneId, bean.sceneId)) {
                        selectedIndex = i;
                        break;
                    }
                }
            }

            // Keeps the selection inside a list that shrank on refresh: with selectedIndex 5 and
            // three scenes, the size is 4 including the extra row, so the selection falls back to
            // 0.
            if (selectedIndex >= list.size()) {
                selectedIndex = 0;
            }

            adapter.setData(list);
            adapter.notifyDataSetChanged();
        } else {
            // An empty or null list shows the no-data view with its add button and hides done; the
            // adapter keeps its earlier rows.
            layout_nodata.setVisibility(View.VISIBLE);
            ptr_layout.setVisibility(View.GONE);
            titleView.getRightText().setVisibility(View.GONE);
        }
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_add_scene) {
            startActivity(new Intent(_mActivity, AddSceneActivity.class));
        }
    }

    private void getDataNet() {
        // Both callbacks dismiss this dialog and end the pull-to-refresh indicator, so neither
        // stays visible whichever way the request ends.
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        AutomationApiUnit.getInstance().getAutomationList(0, new CommonApiListener<AutomationListBean>() {
            @Override
            public void onSuccess(AutomationListBean bean) {
                setData(bean.scenes);
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ptr_layout.setRefreshing(false);
            }

            @Override
            public void onFail(int errorCode,String errorMsg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(errorMsg);
                ptr_layout.setRefreshing(false);
            }
        });
    }

    /**
     * Reloads the scene list on the main thread whenever this event is posted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NotifySceneListRefreshEvent event) {
        getDataNet();
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }


    private class SceneListAdapter extends RecyclerView.Adapter<AutomationViewHolder> {

        private List<AutomationBean> dataList = new ArrayList<>();

        /**
         * A null list is ignored; otherwise the contents are replaced by copying the entries into
         * the adapter's own list.
         */
        public void setData(List<AutomationBean> list) {
            if (list != null) {
                dataList.clear();
                dataList.addAll(list);
            }
        }

        public List<AutomationBean> getData() {
            return dataList;
        }

        @NonNull
        @Override
        public AutomationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_scene, parent, false);
            AutomationViewHolder holder = new AutomationViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull AutomationViewHolder viewHolder, int position) {
            AutomationBean bean = dataList.get(position);
            // The position is stored as the row's tag so that the holder's click listener can tell
            // which row was tapped.
            viewHolder.item_content.setTag(position);
            viewHolder.tv_name.setText(bean.name);
            // Only the selected position shows the mark; INVISIBLE keeps the mark's space in the
            // layout.
            viewHolder.iv_checked.setVisibility(position == selectedIndex ? View.VISIBLE : View.INVISIBLE);

        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }
    }

    /**
     * Inner class, so its click listener can update the activity's selectedIndex and refresh the
     * adapter.
     */
    public class AutomationViewHolder extends RecyclerView.ViewHolder {

        private View item_content;
        private TextView tv_name;
        private ImageView iv_checked;

        public AutomationViewHolder(@NonNull View itemView) {
            super(itemView);
            item_content = itemView.findViewById(R.id.item_content);
            item_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Choosing a different row redraws all rows so the old check disappears and
                    // the new one shows; tapping the row that is already checked changes nothing.
                    int index = (int) v.getTag();
                    if (index != selectedIndex) {
                        selectedIndex = index;
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            tv_name = itemView.findViewById(R.id.tv_name);
            iv_checked = itemView.findViewById(R.id.iv_checked);
        }
    }
}
