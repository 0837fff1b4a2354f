/*
 * Fetches the brand list once from initData through RemoteControlApiUnit, and both callbacks end
 * in setBrands. setBrands turns the result into one flat dataList of headers and brands. The
 * adapter picks each row's layout from the entry's itemType, so headers and brands share one list,
 * one holder class and one index space. A tap on a brand row passes that bean's brandid, with
 * RC_TYPE_AC, to the matching screen; header rows take no clicks.
 */
package com.elralio.smarthome.ui.device.remotecontrol;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.RemoteControlApiUnit;
import com.elralio.smarthome.support.api.bean.remotecontrol.BrandBean;
import com.elralio.smarthome.support.api.bean.remotecontrol.BrandListBean;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 欧瑞博魔方添加遥控器：选择空调品牌
 * <p>
 * Shown over OrviboCubeDetailActivity with the cube's "deviceId" and "type" as arguments. Lists
 * the air-conditioner brands from the cloud, grouped under their initial letter and sorted by
 * pinyin; a tap on a brand starts matching its code libraries (RCACMatchFragment), which binds the
 * new remote under the cube.
 */
public class OrviboCubeRCAddListFragment extends BaseSupportFragment {
    /**
     * Tag that pairs the loading dialog shown in getDataNet with its dismissal in both callbacks.
     */
    private static final String GET_DATA = "get_data";
    /**
     * The product code of the infrared air-conditioner remote made under the cube.
     */
    private static final String RC_TYPE_AC = "RC_ORAC";
    /**
     * View types, read straight from BrandBean.itemType; a fetched brand shows as a brand row only
     * while its itemType equals ITEM_BRAND.
     */
    private static final int ITEM_BRAND = 0;
    private static final int ITEM_INITIAL = 1;

    private TitleView titleView;
    private View layout_no_data;
    private RecyclerView rv_list;
    private BrandAdapter adapter;

    private final List<BrandBean> dataList = new ArrayList<>();

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_orvibo_cube_rc_add_list;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.rc_add_ac)).enableBack(this);

        layout_no_data = rootView.findViewById(R.id.layout_no_data);
        rv_list = rootView.findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(_mActivity));
        adapter = new BrandAdapter();
        rv_list.setAdapter(adapter);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        getDataNet();
    }

    @Override
    public void onClickView(View v) {

    }

    private void getDataNet() {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        RemoteControlApiUnit.getInstance().getBrands(RC_TYPE_AC, new CommonApiListener<BrandListBean>() {
            @Override
            public void onSuccess(BrandListBean bean) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                setBrands(bean.getBrands());
            }

            @Override
            public void onFail(int code, String msg) {
                // The dialog closes on failure too, and an empty list is passed, so the no-data
                // view replaces whatever the list showed.
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(msg);
                setBrands(new ArrayList<BrandBean>());
            }
        });
    }

    /**
     * Sorts the brands by initial and pinyin and puts a header item before each initial.
     */
    private void setBrands(List<BrandBean> brands) {
        // Sorted on a copy, so the caller's list is left unchanged.
        List<BrandBean> sorted = new ArrayList<>(brands);
        Collections.sort(sorted, new Comparator<BrandBean>() {
            @Override
            public int compare(BrandBean o1, BrandBean o2) {
                // Initials are compared first, so each letter's brands stay together, and pinyin
                // breaks ties within a letter; "#" sorts before any capital letter, so brands
                // without pinyin come first.
                int result = initialOf(o1).compareTo(initialOf(o2));
                return result != 0 ? result : o1.getPinyin().compareTo(o2.getPinyin());
            }
        });

        dataList.clear();
        String lastInitial = null;
        for (BrandBean brand : sorted) {
            String initial = initialOf(brand);
            // Headers rely on the sort: a header is added only when a brand's initial differs from
            // the previous brand's. Example: pinyin "bei", "ao", "bai" with no initial give B, A,
            // B, sort to ao, bai, bei, and yield header A, ao, header B, bai, bei.
            if (!TextUtils.equals(lastInitial, initial)) {
                BrandBean header = new BrandBean();
                header.initial = initial;
                header.itemType = ITEM_INITIAL;
                dataList.add(header);
                lastInitial = initial;
            }
            dataList.add(brand);
        }
        adapter.notifyDataSetChanged();
        layout_no_data.setVisibility(dataList.isEmpty() ? View.VISIBLE : View.GONE);
        rv_list.setVisibility(dataList.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Uses the brand's own initial, upper-cased, when it has one, otherwise the first letter of
     * its pinyin, and "#" when the pinyin is empty; e.g. an empty initial with pinyin "ao" gives
     * "A".
     */
    private static String initialOf(BrandBean brand) {
        if (!TextUtils.isEmpty(brand.initial)) {
            return brand.initial.toUpperCase();
        }
        String pinyin = brand.getPinyin();
        return pinyin.isEmpty() ? "#" : pinyin.substring(0, 1).toUpperCase();
    }

    private void toMatchFragment(BrandBean brand) {
        RCACMatchFragment fragment = new RCACMatchFragment();
        Bundle args = new Bundle();
        args.putString("type", RC_TYPE_AC);
        args.putInt("brandid", brand.brandid);
        fragment.setArguments(args);
        start(fragment);
    }

    private class BrandAdapter extends RecyclerView.Adapter<ItemHolder> {

        @Override
        public int getItemViewType(int position) {
            // The bean's itemType doubles as the RecyclerView view type, so holders are recycled
            // only between rows of the same kind.
            return dataList.get(position).itemType;
        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            int layout = viewType == ITEM_INITIAL ? R.layout.item_rc_brand_initial : R.layout.item_rc_brand;
            View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            final ItemHolder holder = new ItemHolder(view);
            // Only brand rows get a listener; since holders are reused only within one view type,
            // a brand row never gets a header holder without one.
            if (viewType == ITEM_BRAND) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Position is read at click time because setBrands may have rebuilt
                        // dataList since binding; NO_POSITION drops the click.
                        int position = holder.getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        toMatchFragment(dataList.get(position));
                    }
                });
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
            BrandBean brand = dataList.get(position);
            if (brand.itemType == ITEM_INITIAL) {
                holder.tv_name.setText(brand.initial);
            } else {
                // Shows cname, and ename when cname is null or empty.
                holder.tv_name.setText(TextUtils.isEmpty(brand.cname) ? brand.ename : brand.cname);
            }
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        TextView tv_name;

        ItemHolder(View itemView) {
            super(itemView);
            tv_name = itemView.findViewById(R.id.tv_name);
        }
    }
}
