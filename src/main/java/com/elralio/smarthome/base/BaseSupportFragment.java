package com.elralio.smarthome.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import me.yokeyword.fragmentation.SupportFragment;

/**
 * Base of every fragment. It inflates getLayoutResID into rootView, then runs initView and
 * initData, pads getFullscreenPaddingLayout below the status bar and registers the fragment with
 * EventBus (while its view exists) when it has @Subscribe methods. Whenever it becomes visible it
 * sets the status bar icons (isStatusBarThemeDark) unless isChangeStatusBarTheme is false. Clicks
 * on views that the fragment listens to arrive in onClickView.
 */
public abstract class BaseSupportFragment extends SupportFragment implements View.OnClickListener {

    /** The fragment's name, for logs and dialog tags. */
    protected final String TAG = getClass().getSimpleName();

    protected View rootView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutResID(), container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        ScreenHelper.padTop(getFullscreenPaddingLayout(), isTopPaddingEnable());
        initData(savedInstanceState);
        if (isEventBusEnable()) {
            ScreenHelper.registerEventBus(this);
        }
    }

    @Override
    public void onDestroyView() {
        ScreenHelper.unregisterEventBus(this);
        super.onDestroyView();
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        if (isChangeStatusBarTheme() && _mActivity != null) {
            ScreenHelper.setStatusBarTheme(_mActivity, isStatusBarThemeDark());
        }
    }

    /**
     * The layout of the fragment, inflated into rootView.
     */
    public abstract int getLayoutResID();

    /**
     * Finds and sets up the views of rootView.
     */
    public abstract void initView();

    /**
     * Fills the views, after initView.
     */
    public void initData(Bundle savedInstanceState) {
    }

    /**
     * The clicks of the views that have this fragment as their listener.
     */
    public abstract void onClickView(View v);

    @Override
    public void onClick(View v) {
        onClickView(v);
    }

    /**
     * Closes the soft keyboard that the view's window shows.
     */
    protected void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The view (usually the title bar) that gets the status bar's height as top padding.
     */
    protected View getFullscreenPaddingLayout() {
        return null;
    }

    /**
     * False when the fragment keeps its content under the status bar itself.
     */
    public boolean isTopPaddingEnable() {
        return true;
    }

    /**
     * Dark status bar icons while this fragment is shown, for light fragments.
     */
    public boolean isStatusBarThemeDark() {
        return true;
    }

    /**
     * False leaves the status bar icons as the activity or the parent fragment set them.
     */
    public boolean isChangeStatusBarTheme() {
        return true;
    }

    /**
     * False keeps the fragment off EventBus even when it has @Subscribe methods.
     */
    public boolean isEventBusEnable() {
        return true;
    }
}
