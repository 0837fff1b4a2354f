/*
 * Hosts the snapshot list and the video list for one device as two sibling fragments switched by a
 * tab bar, plus a shared edit mode driven from the title bar. onCreate creates the fragments, or
 * picks up the ones restored by the fragment library, and stores them in mFragments; the tab
 * clicks record tabIndex and show one fragment while hiding the other. setEditMode uses tabIndex
 * to decide which fragment enters or leaves edit mode and whether its selected files are deleted.
 */
package com.elralio.smarthome.ui.device.lechange.record;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.util.FileUtil;
import com.elralio.smarthome.support.view.TitleView;

import me.yokeyword.fragmentation.ISupportFragment;

public class CaptureVideoRecordActivity extends BaseSupportActivity {

    private TitleView titleView;

    /**
     * Index 0 is the capture list and index 1 the video list; onClickView relies on this order
     * when showing and hiding.
     */
    private BaseSupportFragment[] mFragments = new BaseSupportFragment[2];

    private boolean isEditMode = false;
    private View layout_tab;
    private TextView tab_way1, tab_way2;
    /**
     * Starts at 0, matching the first fragment shown by loadMultipleRootFragment.
     */
    private int tabIndex;
    private String deviceId;

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceId = getIntent().getStringExtra("deviceId");
        // A non-null result means the activity is being recreated and its fragments already exist.
        CaptureListFragment captureFragment = findFragment(CaptureListFragment.class);
        if (captureFragment == null) {
            mFragments[0] = new CaptureListFragment();
            Bundle bundle = new Bundle();
            String sDir = FileUtil.getSnapshotPath();
            // Each list gets its own per-device folder, e.g. deviceId "abc" yields the snapshot
            // directory followed by "/abc".
            String sPath = sDir + "/" + deviceId;
            bundle.putString("path", sPath);
            mFragments[0].setArguments(bundle);

            mFragments[1] = new VideoListFragment();
            Bundle bundle2 = new Bundle();
            String vDir = FileUtil.getMoviesPath();
            String vPath = vDir + "/" + deviceId;
            bundle2.putString("path", vPath);
            mFragments[1].setArguments(bundle2);

            // 加载多个同级根Fragment
            loadMultipleRootFragment(R.id.layout_container, 0,
                    new ISupportFragment[]{mFragments[0], mFragments[1]});
        } else {
            // 这里库已经做了Fragment恢复,所有不需要额外的处理了, 不会出现重叠问题
            // 这里我们需要拿到mFragments的引用
            mFragments[0] = captureFragment;
            mFragments[1] = findFragment(VideoListFragment.class);
        }
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title("抓拍/录像记录")
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressedSupport();
                    }
                })
                .right(getString(R.string.edit), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // First tap opens edit mode; the second tap, when the label reads delete,
                        // closes it and deletes the selected files.
                        setEditMode(!isEditMode, true);
                    }
                });
        layout_tab = findViewById(R.id.layout_tab);
        tab_way1 = findViewById(R.id.tab_way1);
        tab_way2 = findViewById(R.id.tab_way2);
        tab_way1.setOnClickListener(this);
        tab_way2.setOnClickListener(this);
    }

    @Override
    public void onClickView(View v) {
        if (v == tab_way1) {
            tabIndex = 0;
            tab_way1.setTextColor(ContextCompat.getColor(this, R.color.text_title));
            tab_way2.setTextColor(0xFF969696);
            showHideFragment(mFragments[0], mFragments[1]);
        } else if (v == tab_way2) {
            tabIndex = 1;
            tab_way1.setTextColor(0xFF969696);
            tab_way2.setTextColor(ContextCompat.getColor(this, R.color.text_title));
            showHideFragment(mFragments[1], mFragments[0]);
        }
    }

    @Override
    public void onBackPressedSupport() {
        // Back while editing leaves edit mode without deleting anything.
        if (isEditMode) {
            setEditMode(false, false);
        } else {
            super.onBackPressedSupport();
        }
    }

    /**
     * isDelete only matters when closing; opening ignores it.
     */
    private void setEditMode(boolean isOpen, boolean isDelete) {
        this.isEditMode = isOpen;
        if (isEditMode) {
            // INVISIBLE keeps the bar's space, and an invisible tab cannot be tapped, so tabIndex
            // stays fixed until edit mode is closed and the same fragment is switched back.
            layout_tab.setVisibility(View.INVISIBLE);
            titleView.getRightText().setText(R.string.delete);
        } else {
            layout_tab.setVisibility(View.VISIBLE);
            titleView.getRightText().setText(R.string.edit);
        }
        // Example: on tab 1, tapping edit calls VideoListFragment.setEditMode(true); tapping
        // delete then calls setEditMode(false) and deleteSelectedFiles on that same fragment.
        if (tabIndex == 0) {
            CaptureListFragment fragment = findFragment(CaptureListFragment.class);
            if (fragment != null) {
                if (isOpen) {
                    fragment.setEditMode(true);
                } else {
                    fragment.setEditMode(false);
                    if (isDelete)
                        fragment.deleteSelectedFiles();
                }
            }
        } else if (tabIndex == 1) {
            VideoListFragment fragment = findFragment(VideoListFragment.class);
            if (fragment != null) {
                if (isOpen) {
                    fragment.setEditMode(true);
                } else {
                    fragment.setEditMode(false);
                    if (isDelete)
                        fragment.deleteSelectedFiles();
                }
            }
        }
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_capture_video_record;
    }

    @Override
    public boolean isTopPaddingEnable() {
        return true;
    }
}
