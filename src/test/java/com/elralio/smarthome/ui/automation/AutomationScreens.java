package com.elralio.smarthome.ui.automation;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.AutomationApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.bean.automation.AutomationBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationDetailBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationListBean;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.testing.CloudRule;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the automation tests share: login, the screens they open (destroyed after the test, which
 * takes their fragments off EventBus, whose default instance outlives a test), a screen's
 * fragment, the rows of its lists (laid out tall: the screens' own layout leaves lists short on
 * Robolectric's small screen), toasts, and what the stand-in cloud has saved, asked through
 * AutomationApiUnit.
 */
public final class AutomationScreens {

    public static class Opened extends ExternalResource {
        private final List<ActivityController<?>> controllers = new ArrayList<>();

        public <T extends Activity> T open(Class<T> type) {
            return open(type, new Intent());
        }

        public <T extends Activity> T open(Class<T> type, Intent intent) {
            controllers.add(0, Robolectric.buildActivity(type, intent).setup());
            return type.cast(controllers.get(0).get());
        }

        @Override
        protected void after() {
            for (ActivityController<?> controller : controllers) {
                // CloudRule may have closed it already
                if (!controller.get().isDestroyed()) {
                    controller.pause().stop().destroy();
                }
            }
        }
    }

    /** Logs in; waits (up to 60 s: the first of a run is slow) for the devices and the data topic. */
    public static void login(CloudRule rule) {
        String uId = rule.login().uId;
        long end = System.currentTimeMillis() + 60000;
        while (!MainApplication.getApplication().getDeviceCache().contains("SWZJ0001")) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the device list");
            }
            idle();
            LockSupport.parkNanos(50_000_000L);
        }
        CloudRule.waitFor("data topic", () -> rule.cloud().broker().hasSubscriber("biz/user/calvarex/" + uId + "/data"));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fragment of that class anywhere in the activity, once its view exists. */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        AtomicReference<T> found = new AtomicReference<>();
        CloudRule.waitFor(type.getSimpleName(), () -> {
            found.set(find(activity.getSupportFragmentManager(), type));
            return found.get() != null && found.get().getView() != null;
        });
        return found.get();
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment one : manager.getFragments()) {
            T found = type.isInstance(one) ? type.cast(one) : find(one.getChildFragmentManager(), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static RecyclerView list(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The tv_name texts of the list's rows, once it has count rows. */
    public static List<String> names(RecyclerView list, int count) {
        CloudRule.waitFor(count + " rows", () -> list.getAdapter().getItemCount() == count);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            names.add(text(row(list, i), R.id.tv_name));
        }
        return names;
    }

    public static View row(RecyclerView list, int position) {
        idle();
        if (list.isLayoutRequested() || list.findViewHolderForAdapterPosition(position) == null) {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 30000);
        }
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /** Clicks the row whose tv_name shows that text, once the list has it. */
    public static void clickRow(RecyclerView list, String name) {
        AtomicReference<View> found = new AtomicReference<>();
        CloudRule.waitFor("row " + name, () -> {
            for (int i = 0; i < list.getAdapter().getItemCount() && found.get() == null; i++) {
                View row = row(list, i);
                found.set(name.equals(text(row, R.id.tv_name)) ? row : null);
            }
            return found.get() != null;
        });
        found.get().performClick();
        idle();
    }

    /** Clicks the text on the right of the screen's title (save, ok). */
    public static void clickTitleRight(Fragment fragment) {
        ((TitleView) fragment.getView().findViewById(R.id.title_view)).getRightText().performClick();
        idle();
    }

    /** The latest toast's text, a plain one or one near the top (ToastUtil.showTop). */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast != null && toast.getView() instanceof TextView
                ? ((TextView) toast.getView()).getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    public static List<AutomationBean> cloudList(int sceneType) {
        AutomationListBean bean = fetch(listener -> AutomationApiUnit.getInstance().getAutomationList(sceneType, listener));
        return bean.getScenes();
    }

    public static List<String> cloudIds(int sceneType) {
        List<String> ids = new ArrayList<>();
        for (AutomationBean one : cloudList(sceneType)) {
            ids.add(one.sceneId);
        }
        return ids;
    }

    public static AutomationDetailBean cloudDetail(String sceneId) {
        return fetch(listener -> AutomationApiUnit.getInstance().getAutomationDetail(sceneId, listener));
    }

    @SuppressWarnings("unchecked")
    private static <T> T fetch(Consumer<CommonApiListener<T>> call) {
        AtomicReference<Object> result = new AtomicReference<>();
        call.accept(CloudRule.listener(result));
        CloudRule.waitFor("the cloud's answer", () -> result.get() != null);
        assertFalse(String.valueOf(result.get()), result.get() instanceof String);
        return (T) result.get();
    }
}
