package com.elralio.smarthome.support.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;

/**
 * Short toasts on the application context. Callable from any thread: off the main thread the toast
 * is posted to it. Empty texts show nothing.
 */
public class ToastUtil {
    // showTop types
    private static final int TYPE_SUCCESS = 0;
    private static final int TYPE_FAIL = 1;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void show(int resId) {
        show(MainApplication.getApplication().getString(resId));
    }

    public static void show(final String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainApplication.getApplication(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A success message near the top of the screen.
     */
    public static void showTop(String text) {
        showTop(text, TYPE_SUCCESS);
    }

    /**
     * A message near the top of the screen; type TYPE_FAIL (1) shows it as a failure, any other
     * value as a success.
     */
    public static void showTop(final String text, final int type) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                View view = LayoutInflater.from(MainApplication.getApplication()).inflate(R.layout.view_toast_top, null);
                TextView tv_toast = view.findViewById(R.id.tv_toast);
                tv_toast.setText(text);
                tv_toast.setBackgroundResource(type == TYPE_FAIL ? R.drawable.bg_toast_fail : R.drawable.bg_toast_success);
                Toast toast = new Toast(MainApplication.getApplication());
                toast.setView(view);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
                toast.show();
            }
        });
    }

    private static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
