/*
 * A pull-to-refresh container built on PtrFrameLayout. It installs a 40dp PtrLoadingView as the
 * header and registers it to receive pull-state updates. setOnRefreshListener installs the handler
 * that forwards refresh starts to the listener; until it is called, no handler is set.
 * setCanDoRefresh gates pulls through that handler, and setRefreshing drives the refresh state
 * from code.
 */
package com.elralio.smarthome.support.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.elralio.smarthome.support.util.DisplayUtil;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

public class PtrLayout extends PtrFrameLayout {
    private OnRefreshListener onRefreshListener;
    private boolean canDoRefresh = true;

    public PtrLayout(Context context) {
        super(context);
        initView(context);
    }

    public PtrLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PtrLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        int height = DisplayUtil.dip2Pix(context, 40);
        ViewGroup.LayoutParams layoutParamsLoading = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        PtrLoadingView loadingView = new PtrLoadingView(context);
        loadingView.setLayoutParams(layoutParamsLoading);
        setHeaderView(loadingView);
        addPtrUIHandler(loadingView);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
        // Each call builds and sets a new handler, replacing the previous one.
        PtrDefaultHandler handler = new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                onRefreshListener.onRefresh();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // The flag is read on every check, so setCanDoRefresh takes effect without
                // replacing the handler; when it is true, the library's default check decides.
                if (canDoRefresh) {
                    return super.checkCanDoRefresh(frame, content, header);
                } else {
                    return false;
                }
            }
        };
        setPtrHandler(handler);
    }

    public void setRefreshing(boolean refreshing) {
        // true starts a refresh as if the user had pulled, which leads to onRefreshBegin; false
        // ends the current refresh.
        if (refreshing) {
            this.autoRefresh();
        } else {
            this.refreshComplete();
        }
    }

    public void setCanDoRefresh(boolean canRefresh) {
        canDoRefresh = canRefresh;
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
