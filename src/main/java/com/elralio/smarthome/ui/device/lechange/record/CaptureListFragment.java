package com.elralio.smarthome.ui.device.lechange.record;

import java.io.File;

/**
 * The snapshots (.jpg) of one device; a tap shows the image in CaptureDetailActivity.
 */
public class CaptureListFragment extends RecordFileListFragment {

    @Override
    protected String getFileSuffix() {
        return ".jpg";
    }

    @Override
    protected String getEmptyText() {
        return "暂无抓拍记录";
    }

    @Override
    protected void openFile(File file) {
        CaptureDetailActivity.start(_mActivity, file.getAbsolutePath(), file.getName());
    }
}
