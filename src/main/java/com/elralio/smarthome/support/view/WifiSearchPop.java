/*
 * Popup list of choices of any type that hands the tapped one to a listener; setData replaces the
 * entries shown.
 */
package com.elralio.smarthome.support.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-down list of Wi-Fi networks. Each entry shows its toString() (the network's name); a tap
 * hands that entry to the listener and closes the list.
 */
public class WifiSearchPop<T> extends PopupWindow {

    public interface OnItemSelectedListener<T> {
        void onItemSelected(T data);
    }

    /**
     * The adapter reads this list itself, so setData changes it in place and notifies the adapter
     * instead of building a new one.
     */
    private final List<T> data = new ArrayList<>();
    private final ArrayAdapter<T> adapter;

    public WifiSearchPop(Context context, final OnItemSelectedListener<T> listener) {
        super(context);
        ListView listView = new ListView(context);
        listView.setBackgroundColor(Color.WHITE);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, data);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup closes before the listener runs; the entry is still read from data,
                // which dismiss leaves as it is.
                dismiss();
                if (listener != null) {
                    listener.onItemSelected(data.get(position));
                }
            }
        });
        setContentView(listView);
        // Full width, and as high as its rows.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background, outside touches and focus together let a touch outside the list, or the
        // back key, close it.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    /**
     * Replaces the entries.
     */
    public void setData(List<T> list) {
        data.clear();
        // A null list leaves the popup empty.
        if (list != null) {
            data.addAll(list);
        }
        adapter.notifyDataSetChanged();
    }
}
