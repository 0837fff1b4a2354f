/*
 * Lets the user pick a scene image from a list the server provides and hands the choice back to
 * the previous screen. Creating the view sets up the title bar, the list and pull-to-refresh;
 * initData then triggers the first fetch, and each successful fetch refills the adapter, marking
 * the URL passed in the "url" argument as selected. Tapping OK posts a SceneImageSettingEvent with
 * the adapter's current selection and then pops this fragment.
 */
package com.elralio.smarthome.ui.automation.scene;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.AutomationApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.bean.automation.ImageListBean;
import com.elralio.smarthome.support.event.automation.SceneImageSettingEvent;
import com.elralio.smarthome.support.view.PtrLayout;
import com.elralio.smarthome.support.view.TitleView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ImageSelectorFragment extends BaseSupportFragment {
    private TitleView titleView;
    private PtrLayout ptr_layout;
    private RecyclerView rv_list;
    private ImageSelectorListAdapter adapter;

    @Override
    public boolean isEventBusEnable() {
        return false;
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_add_scene_image_selector;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.select_image)).right(getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event is posted before pop(), so the selection is already on the bus when
                // this fragment closes; a null selection from the adapter is posted as is.
                EventBus.getDefault().post(new SceneImageSettingEvent(adapter.getSelectedImage()));
                pop();
            }
        }).enableBack(this);

        rv_list = rootView.findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ImageSelectorListAdapter();
        rv_list.setAdapter(adapter);

        ptr_layout = rootView.findViewById(R.id.ptr_layout);
        // Pull-to-refresh reuses the same fetch as initial loading; both fetch callbacks clear the
        // refreshing flag, so the spinner stops on success or failure.
        ptr_layout.setOnRefreshListener(new PtrLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getDataNet();
            }
        });
    }

    @Override
    public void onClickView(View view) {}

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        getDataNet();
    }

    /**
     * The "url" argument is read again on every load, so a refresh keeps the originally passed
     * image selected; without arguments the selection is null.
     */
    private void setData(List<String> list) {
        Bundle arguments = getArguments();
        String selectUrl = arguments != null ? arguments.getString("url") : null;
        adapter.setData(list, selectUrl);
        // A full notifyDataSetChanged is used because the whole list and its selection are
        // replaced at once.
        adapter.notifyDataSetChanged();
    }

    private void getDataNet() {
        AutomationApiUnit.getInstance().getSceneImageList(new CommonApiListener<ImageListBean>() {
            @Override
            public void onSuccess(ImageListBean bean) {
                setData(bean.list);
                ptr_layout.setRefreshing(false);
            }

            @Override
            public void onFail(int code, String message) {
                // On failure only the spinner stops; the adapter keeps whatever list it showed
                // before.
                ptr_layout.setRefreshing(false);
            }
        });
    }
}
