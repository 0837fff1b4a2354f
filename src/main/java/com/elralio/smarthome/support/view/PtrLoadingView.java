/*
 * Pull-to-refresh header that inflates its layout into itself and drives the loading dots from
 * PtrFrameLayout's refresh callbacks. The dots run only between the begin and the complete of a
 * refresh, and they are stopped at every other stage.
 */
package com.elralio.smarthome.support.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.elralio.smarthome.R;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

/**
 * Pull-to-refresh header of PtrLayout: the loading dots, running while a refresh is under way and
 * at rest otherwise.
 */
public class PtrLoadingView extends FrameLayout implements PtrUIHandler {
    private LoadingAnimationView loadingView;

    public PtrLoadingView(Context context) {
        super(context);
        initView(context);
    }

    public PtrLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // Inflated with this view as the root, so the layout's views become its children and
        // loading_view is found among them.
        LayoutInflater.from(context).inflate(R.layout.view_ptr_loading, this);
        loadingView = findViewById(R.id.loading_view);
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        loadingView.stopAnimation();
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        // Stopped while the user pulls, so the dots stay still until the refresh actually begins.
        loadingView.stopAnimation();
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        loadingView.startAnimation();
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        loadingView.stopAnimation();
    }

    /**
     * The pull distance is not shown.
     */
    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
    }
}
