package com.elralio.smarthome.support.zxing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseActivity;
import com.elralio.smarthome.support.view.TitleView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Scans a QR code and returns its text as the result extra "content" (RESULT_OK); an extra "type"
 * given to it comes back beside it. Back returns RESULT_CANCELED.
 * <p>
 * The camera is a device this build has none of: a camera stand-in hands over the frames instead,
 * as a Bitmap extra EXTRA_FRAME or an image file path EXTRA_FRAME_PATH when it starts the scanner,
 * or later through onPreviewFrame. ZXing decodes each frame; the first code found ends the scan.
 */
public class QRCodeActivity extends BaseActivity {
    /** A camera frame (Bitmap) to scan as soon as the screen opens. */
    public static final String EXTRA_FRAME = "frame";
    /** The path of an image file to scan as soon as the screen opens. */
    public static final String EXTRA_FRAME_PATH = "frame_path";

    private TitleView titleView;
    private ImageView iv_frame;
    private TextView tv_hint;

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.qrcode_scan_title)).enableBack(this);
        iv_frame = findViewById(R.id.iv_frame);
        tv_hint = findViewById(R.id.tv_hint);

        Intent intent = getIntent();
        Bitmap frame = intent.getParcelableExtra(EXTRA_FRAME);
        if (frame == null) {
            String path = intent.getStringExtra(EXTRA_FRAME_PATH);
            if (path != null) {
                frame = BitmapFactory.decodeFile(path);
            }
        }
        if (frame != null) {
            onPreviewFrame(frame);
        }
    }

    /**
     * Scans one camera frame. A code found ends the screen with its text; without one the screen
     * stays and waits for the next frame. Returns whether a code was found.
     */
    public boolean onPreviewFrame(Bitmap frame) {
        iv_frame.setImageBitmap(frame);
        String content = decode(frame);
        if (content == null) {
            tv_hint.setText(R.string.qrcode_scan_not_found);
            return false;
        }
        Intent result = new Intent();
        result.putExtra("content", content);
        String type = getIntent().getStringExtra("type");
        if (type != null) {
            result.putExtra("type", type);
        }
        setResult(RESULT_OK, result);
        finish();
        return true;
    }

    /**
     * The text of the QR code in the bitmap, or null when it holds none that reads.
     */
    public static String decode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result result = new MultiFormatReader().decode(binaryBitmap, hints);
            return result.getText();
        } catch (NotFoundException e) {
            return null;
        }
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_qrcode;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClickView(View v) {

    }
}
