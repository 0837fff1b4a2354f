/*
 * Lets the user choose which home-screen widgets are shown and in what order, then saves that
 * choice to the server. getDataNet fetches the configured widgets and puts every default widget
 * whose code is not among them into the common list. setData then drops the widget with FIXED_CODE
 * from both lists, so it can never be moved or removed. The adapter shows the selected list, a
 * blank spacer row and then the common list, and its buttons move entries between the two lists in
 * place. saveDataNet puts the fixed widget back at the front, numbers every entry by position and,
 * on success, posts a HomeWidgetEvent and closes the screen.
 */
package com.elralio.smarthome.ui.home;

import android.app.Activity;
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
import com.elralio.smarthome.support.api.AppApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.bean.HomeWidgetInfoBean;
import com.elralio.smarthome.support.api.bean.HomeWidgetInfoListBean;
import com.elralio.smarthome.support.event.HomeWidgetEvent;
import com.elralio.smarthome.support.util.DisplayUtil;
import com.elralio.smarthome.support.util.TimeLock;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.PtrLayout;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class HomeWidgetConfigActivity extends BaseSupportActivity {
    /**
     * Tag for the loading dialog, shared by the fetch and the save so the same key dismisses
     * either one.
     */
    private static final String GET_DATA = "get_data";
    /**
     * Code of the first entry in HomeWidgetInfoMap.WIDGET_DATA. That widget is kept out of the
     * editable lists and always saved first.
     */
    private static final String FIXED_CODE = (String) HomeWidgetInfoMap.WIDGET_DATA[0][0];
    private TitleView titleView;
    private Activity _mActivity;
    private View layout_no_data;
    private RecyclerView rv_list;
    private HomeWidgetDataAdapter adapter;
    private PtrLayout ptr_layout;

    /**
     * Rows above the spacer, in display order. Each entry's position here sets its sortNum on
     * save, after the fixed widget.
     */
    private List<HomeWidgetInfoBean> selectedList = new ArrayList<>();
    /**
     * Rows below the spacer, i.e. widgets that are available but not shown. For adapter row p the
     * index is p - selectedList.size() - 1.
     */
    private List<HomeWidgetInfoBean> commonList = new ArrayList<>();

    /**
     * Set only by the pull-to-refresh callback so that fetch skips the loading dialog. getDataNet
     * clears it straight away, so later fetches show the dialog again.
     */
    private boolean isPullToRefresh = false;

    @Override
    protected int getContentResId() {
        return R.layout.activity_all_record;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected void initView() {
        _mActivity = this;
        titleView = (TitleView) findViewById(R.id.title_view);
        titleView.title(getString(R.string.edit_home_widget))
                .right(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveDataNet();
                    }
                }).enableBack(this);
        layout_no_data = findViewById(R.id.layout_nodata);
        rv_list = (RecyclerView) findViewById(R.id.rv_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rv_list.setLayoutManager(layoutManager);
        adapter = new HomeWidgetDataAdapter();
        rv_list.setAdapter(adapter);
        ptr_layout = (PtrLayout) findViewById(R.id.ptr_layout);
        ptr_layout.setOnRefreshListener(new PtrLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isPullToRefresh = true;
                getDataNet();
            }
        });

        // First load when the screen opens, shown with the loading dialog because the flag is
        // still false.
        getDataNet();
    }

    @Override
    public void onClickView(View view) {

    }

    /**
     * 获取服务器数据
     */
    private void getDataNet(){
        if(!isPullToRefresh) {
            DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        }
        isPullToRefresh = false;
        AppApiUnit.getInstance().getHomeWidgetInfo(new CommonApiListener<HomeWidgetInfoListBean>() {
            @Override
            public void onSuccess(HomeWidgetInfoListBean bean) {
                // Codes the server already has configured. A HashSet keeps the membership test
                // below constant time per default widget.
                Set<String> ownList = new HashSet<>();
                List<HomeWidgetInfoBean> selectedList = bean.getWidgets();
                for(HomeWidgetInfoBean info : selectedList){
                    ownList.add(info.code);
                }
                List<HomeWidgetInfoBean> defaultList = HomeWidgetInfoMap.getDefaultData();
                List<HomeWidgetInfoBean> commonList = new ArrayList<>();
                // Only defaults that are not already configured become addable, so no widget
                // appears in both lists: with A and C configured and defaults A, B, C, D, the
                // common list is B, D.
                for(HomeWidgetInfoBean info : defaultList){
                    if(!ownList.contains(info.code)){
                        commonList.add(info);
                    }
                }
                setData(selectedList, commonList);
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // Both outcomes stop the pull-to-refresh indicator, whether or not a pull started
                // the fetch.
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

    /**
     * 保存数据
     */
    private void saveDataNet(){
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        final HomeWidgetInfoBean infoBean = new HomeWidgetInfoBean();
        infoBean.code = FIXED_CODE;
        // Example: selected A, B becomes fixed, A, B with sortNum 0, 1, 2, so the fixed widget
        // always sorts first.
        selectedList.add(0, infoBean);
        for(int i = 0; i < selectedList.size(); i++){
            selectedList.get(i).sortNum = i;
        }
        AppApiUnit.getInstance().saveHomeWidgetInfo(selectedList, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object bean) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // Listeners of HomeWidgetEvent learn of the saved layout before the screen closes.
                EventBus.getDefault().post(new HomeWidgetEvent(0));
                finish();
            }
            @Override
            public void onFail(int code, String msg) {
                // the fixed widget is only added for the request
                selectedList.remove(infoBean);
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(msg);
            }
        });
    }

    /**
     * 设置数据
     * @param own_list 已配置列表
     * @param common_list 普通配置列表
     */
    private void setData(List<HomeWidgetInfoBean> own_list, List<HomeWidgetInfoBean> common_list){
        selectedList.clear();
        commonList.clear();
        // Walking backwards lets remove(i) drop matches without skipping the element that slides
        // into slot i. Both incoming lists are edited in place.
        for(int i = own_list.size() - 1; i >=0; i--){
            HomeWidgetInfoBean infoBean = own_list.get(i);
            if(FIXED_CODE.equals(infoBean.code)){
                own_list.remove(i);
            }
        }
        for(int i = common_list.size() - 1; i >=0; i--){
            HomeWidgetInfoBean infoBean = common_list.get(i);
            if(FIXED_CODE.equals(infoBean.code)){
                common_list.remove(i);
            }
        }
        selectedList.addAll(own_list);
        commonList.addAll(common_list);

        adapter.notifyDataSetChanged();
        // The spacer row always exists, so emptiness is judged from the two lists rather than from
        // getItemCount.
        if(selectedList.size() <= 0 && commonList.size() <= 0){
            layout_no_data.setVisibility(View.VISIBLE);
            rv_list.setVisibility(View.GONE);
        }
        else{
            layout_no_data.setVisibility(View.GONE);
            rv_list.setVisibility(View.VISIBLE);
        }
    }

    class HomeWidgetDataAdapter extends RecyclerView.Adapter<WidgetConfigViewHolder>{
        /**
         * Checked and set on every button tap, so a tap that comes while it is still locked is
         * ignored.
         */
        private TimeLock timeLock = new TimeLock();

        @NonNull
        @Override
        public WidgetConfigViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            WidgetConfigViewHolder holder;
            // View type 0 is a widget row with a toggle button. Type 1 is the 16 dp blank spacer
            // between the selected and common rows; it has no child views, so its holder's fields
            // stay null.
            if(viewType == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_widget_config, parent, false);
                holder = new WidgetConfigViewHolder(view);
                holder.btn_operate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(timeLock.isLock()){
                            return;
                        }
                        timeLock.lock();
                        // The position comes from the tag set in onBindViewHolder.
                        // notifyItemRangeChanged below rebinds every shifted row, so the tags stay
                        // current.
                        int position = (int)v.getTag();
                        if(position < selectedList.size()){
                            HomeWidgetInfoBean infoBean = selectedList.get(position);
                            selectedList.remove(position);
                            commonList.add(infoBean);
                            // Removing one selected row and adding one common row leaves the count
                            // unchanged, so the last position is where the appended entry now
                            // shows. With 3 selected and 2 common, tapping row 1 moves it to row
                            // 5, and the spacer moves up to row 2.
                            notifyItemMoved(position, getItemCount() - 1);
                            notifyItemRangeChanged(position, getItemCount());
                        }
                        else{
                            HomeWidgetInfoBean infoBean = commonList.get(position - selectedList.size() - 1);
                            commonList.remove(position - selectedList.size() - 1);
                            selectedList.add(infoBean);
                            // The entry is appended to selectedList, so it lands on the spacer's
                            // old row. With 3 selected and 2 common, tapping row 5 takes common
                            // index 1 and moves it to row 3, pushing the spacer to row 4.
                            notifyItemMoved(position, selectedList.size() - 1);
                            notifyItemRangeChanged(selectedList.size() - 1, getItemCount());
                        }
                    }
                });
            }
            else{
                View view = new View(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dip2Pix(parent.getContext(), 16)));
                holder = new WidgetConfigViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull WidgetConfigViewHolder holder, int position) {
            if(getItemViewType(position) == 0) {
                HomeWidgetInfoBean infoBean;
                // Rows before the spacer are selected widgets and get a delete icon; rows after it
                // are common widgets and get an add icon.
                if (position < selectedList.size()) {
                    infoBean = selectedList.get(position);
                    holder.btn_operate.setImageResource(R.mipmap.icon_config_delete);
                } else {
                    infoBean = commonList.get(position - selectedList.size() - 1);
                    holder.btn_operate.setImageResource(R.mipmap.icon_config_add);
                }
                holder.btn_operate.setTag(position);
                holder.tv_name.setText(HomeWidgetInfoMap.getWidgetNameByCode(infoBean.code));
            }
        }

        @Override
        public int getItemCount() {
            // One extra item for the spacer row.
            return selectedList.size() + commonList.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // The spacer sits right after the last selected row, at index selectedList.size(),
            // which is row 0 when nothing is selected.
            if(position == selectedList.size()) return 1;
            return 0;
        }
    }

    class WidgetConfigViewHolder extends RecyclerView.ViewHolder{
        private TextView tv_name;
        private ImageView btn_operate;

        WidgetConfigViewHolder(View view){
            super(view);
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            btn_operate = (ImageView) view.findViewById(R.id.btn_operate);
        }
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }
}
