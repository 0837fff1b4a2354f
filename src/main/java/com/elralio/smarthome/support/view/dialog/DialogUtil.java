package com.elralio.smarthome.support.view.dialog;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.view.LoadingAnimationView;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Builds the app's dialogs and keeps its loading dialogs: one per activity and tag, shown by
 * showLoadingDialog and closed by dismissDialog with the same activity and tag.
 */
public class DialogUtil {
    /** How long a loading dialog shown without a timeout of its own stays at most. */
    private static final long DEFAULT_TIMEOUT = 30 * 1000L;

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Map<Activity, Map<String, LoadingDialog>> loadingDialogs = new WeakHashMap<>();
    private static Application lifecycleApplication;

    /** Drops and closes the loading dialogs of an activity once it is destroyed. */
    private static void registerLifecycle(Activity activity) {
        if (lifecycleApplication == activity.getApplication()) {
            return;
        }
        lifecycleApplication = activity.getApplication();
        lifecycleApplication.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                Map<String, LoadingDialog> dialogs = loadingDialogs.remove(a);
                if (dialogs != null) {
                    for (LoadingDialog d : dialogs.values()) {
                        d.close();
                    }
                }
            }
        });
    }

    public static CommonDialog getCommonDialog(Activity activity) {
        return new CommonDialog(activity);
    }

    /**
     * An edit dialog with its title, preset text and hint; the typed text goes to the callback
     * when the active button is pressed.
     */
    public static EditDialog getEditDialog(Activity activity, String title, String content, String hint, EditDialog.OkCallback callback) {
        return new EditDialog(activity)
                .title(title)
                .content(content)
                .hint(hint)
                .setOkCallback(callback);
    }

    /**
     * Shows a notice with one button that closes it.
     */
    public static void showNoticeDialog(Activity activity, String title, String content, String buttonText) {
        showNoticeDialog(activity, title, content, buttonText, null);
    }

    /**
     * Shows a notice with one button that closes it and then runs the listener, if any.
     */
    public static void showNoticeDialog(Activity activity, String title, String content, String buttonText, final View.OnClickListener listener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final CommonDialog dialog = new CommonDialog(activity);
        dialog.title(title)
                .content(content)
                .activeButton(buttonText, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onClick(v);
                        }
                    }
                })
                .show();
    }

    /**
     * Shows the loading dialog of this activity and tag; it closes by itself after 30 s.
     */
    public static void showLoadingDialog(Activity activity, String tag) {
        showLoadingDialog(activity, tag, DEFAULT_TIMEOUT);
    }

    /**
     * Shows the loading dialog of this activity and tag; after timeoutMillis it closes by itself.
     * 0 keeps it until dismissDialog.
     */
    public static void showLoadingDialog(final Activity activity, final String tag, long timeoutMillis) {
        LoadingDialog dialog = show(activity, tag);
        if (dialog != null && timeoutMillis > 0) {
            dialog.setTimeout(new Runnable() {
                @Override
                public void run() {
                    dismissDialog(activity, tag);
                }
            }, timeoutMillis);
        }
    }

    /**
     * Shows the loading dialog of this activity and tag; after 30 s the dialog stays and onTimeout
     * runs instead (it may close it with dismissDialog). A null onTimeout: nothing happens then.
     */
    public static void showLoadingDialog(Activity activity, String tag, Runnable onTimeout) {
        LoadingDialog dialog = show(activity, tag);
        if (dialog != null && onTimeout != null) {
            dialog.setTimeout(onTimeout, DEFAULT_TIMEOUT);
        }
    }

    /**
     * Closes the loading dialog of this activity and tag, if one is showing.
     */
    public static void dismissDialog(Activity activity, String tag) {
        if (activity == null) {
            return;
        }
        Map<String, LoadingDialog> dialogs = loadingDialogs.get(activity);
        if (dialogs == null) {
            return;
        }
        LoadingDialog dialog = dialogs.remove(tag);
        if (dialogs.isEmpty()) {
            loadingDialogs.remove(activity);
        }
        if (dialog != null) {
            dialog.close();
        }
    }

    /**
     * The loading dialog of this activity and tag, made and shown if it is not showing yet. A
     * second show with the same tag keeps the one already up (its timeout starts again).
     */
    private static LoadingDialog show(final Activity activity, final String tag) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        registerLifecycle(activity);
        Map<String, LoadingDialog> dialogs = loadingDialogs.get(activity);
        if (dialogs == null) {
            dialogs = new HashMap<>();
            loadingDialogs.put(activity, dialogs);
        }
        LoadingDialog dialog = dialogs.get(tag);
        if (dialog == null) {
            dialog = new LoadingDialog(activity);
            // Back closes it too; it then leaves the map like a dismissDialog.
            final LoadingDialog created = dialog;
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    Map<String, LoadingDialog> current = loadingDialogs.get(activity);
                    if (current != null && current.get(tag) == created) {
                        dismissDialog(activity, tag);
                    }
                }
            });
            dialogs.put(tag, dialog);
            dialog.show();
        }
        dialog.clearTimeout();
        return dialog;
    }

    /**
     * The dots of LoadingAnimationView on a dimmed screen. Back cancels it, a tap outside doesn't.
     */
    private static class LoadingDialog extends Dialog {
        private final Activity activity;
        private final LoadingAnimationView loadingView;
        private Runnable timeout;

        LoadingDialog(Activity activity) {
            super(activity, R.style.customDialog);
            this.activity = activity;
            setContentView(R.layout.dialog_loading);
            loadingView = findViewById(R.id.loading_view);
            setCancelable(true);
            setCanceledOnTouchOutside(false);
        }

        @Override
        public void show() {
            super.show();
            loadingView.startAnimation();
        }

        void setTimeout(Runnable runnable, long millis) {
            clearTimeout();
            timeout = runnable;
            handler.postDelayed(runnable, millis);
        }

        void clearTimeout() {
            if (timeout != null) {
                handler.removeCallbacks(timeout);
                timeout = null;
            }
        }

        void close() {
            clearTimeout();
            loadingView.stopAnimation();
            // A dialog whose activity is gone has no window left to remove.
            if (isShowing() && !activity.isDestroyed()) {
                dismiss();
            }
        }
    }
}
