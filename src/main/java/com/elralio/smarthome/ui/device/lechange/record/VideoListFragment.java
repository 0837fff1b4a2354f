package com.elralio.smarthome.ui.device.lechange.record;

import java.io.File;

/**
 * The recordings (.mp4) of one device; a tap plays the video in VideoDetailActivity.
 */
public class VideoListFragment extends RecordFileListFragment {

    @Override
    protected String getFileSuffix() {
        return ".mp4";
    }

    @Override
    protected String getEmptyText() {
        return "暂无录像记录";
    }

    @Override
    protected void openFile(File file) {
        VideoDetailActivity.start(_mActivity, file.getAbsolutePath(), file.getName());
    }
}
