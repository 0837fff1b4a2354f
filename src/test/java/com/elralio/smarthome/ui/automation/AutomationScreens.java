package com.elralio.smarthome.ui.automation;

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
import com.elralio.smarthome.support.api.bean.automation.AutomationBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationDetailBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationListBean;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.testing.CloudRule;

import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the automation tests share: logging in until the devices and the .../data subscription are
 * there, finding a screen's fragment and the rows of its lists, the latest toast, and asking the
 * stand-in cloud through AutomationApiUnit what it has saved.
 */
public final class AutomationScreens {
    private AutomationScreens() {
    }

    /** Logs in and waits for the device list and the app's subscription to its data topic. */
    public static void login(final CloudRule rule) {
        final String uId = rule.login().uId;
        CloudRule.waitFor("device list", () -> MainApplication.getApplication().getDeviceCache().contains("SWZJ0001"));
        CloudRule.waitFor("subscription to .../data",
                () -> rule.cloud().broker().hasSubscriber("biz/user/calvarex/" + uId + "/data"));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fragment of that class anywhere in the activity, once its view exists. */
    public static <T extends Fragment> T fragment(FragmentActivity activity, final Class<T> type) {
        final AtomicReference<T> found = new AtomicReference<>();
        CloudRule.waitFor(type.getSimpleName(), () -> {
            found.set(find(activity.getSupportFragmentManager(), type));
            return found.get() != null && found.get().getView() != null;
        });
        return found.get();
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment one : manager.getFragments()) {
            if (type.isInstance(one)) {
                return type.cast(one);
            }
            T child = find(one.getChildFragmentManager(), type);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** The list of that id in the fragment's view. */
    public static RecyclerView list(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    /** The tv_name texts of the list's rows, in order, once it has count rows. */
    public static List<String> names(final RecyclerView list, final int count) {
        CloudRule.waitFor(count + " rows", () -> list.getAdapter().getItemCount() == count);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            names.add(((TextView) row(list, i).findViewById(R.id.tv_name)).getText().toString());
        }
        return names;
    }

    /**
     * The row at that position, laid out in a tall list (the screen's own layout may leave a list
     * too short for its rows under Robolectric's small default screen).
     */
    public static View row(RecyclerView list, int position) {
        idle();
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            fail("row " + position + " is not laid out");
        }
        return holder.itemView;
    }

    /** Clicks the row whose tv_name shows that text, once the list has it. */
    public static void clickRow(final RecyclerView list, final String name) {
        final AtomicReference<View> found = new AtomicReference<>();
        CloudRule.waitFor("row " + name, () -> {
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                View row = row(list, i);
                if (name.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString())) {
                    found.set(row);
                    return true;
                }
            }
            return false;
        });
        found.get().performClick();
        idle();
    }

    /** Clicks the text on the right of the screen's title (save, ok). */
    public static void clickTitleRight(Fragment fragment) {
        TitleView titleView = fragment.getView().findViewById(R.id.title_view);
        titleView.getRightText().performClick();
        idle();
    }

    /** The text of the latest toast, a plain one or one near the top (ToastUtil.showTop). */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        if (toast.getView() instanceof TextView) {
            return ((TextView) toast.getView()).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** The automations of one type as the cloud lists them. */
    public static List<AutomationBean> cloudList(int sceneType) {
        AtomicReference<Object> result = new AtomicReference<>();
        AutomationApiUnit.getInstance().getAutomationList(sceneType, CloudRule.<AutomationListBean>listener(result));
        CloudRule.waitFor("automation list", () -> result.get() != null);
        assertTrue(String.valueOf(result.get()), result.get() instanceof AutomationListBean);
        return ((AutomationListBean) result.get()).getScenes();
    }

    /** An automation as the cloud saved it. */
    public static AutomationDetailBean cloudDetail(String sceneId) {
        AtomicReference<Object> result = new AtomicReference<>();
        AutomationApiUnit.getInstance().getAutomationDetail(sceneId, CloudRule.<AutomationDetailBean>listener(result));
        CloudRule.waitFor("automation detail", () -> result.get() != null);
        assertTrue(String.valueOf(result.get()), result.get() instanceof AutomationDetailBean);
        return (AutomationDetailBean) result.get();
    }

    /** The sceneIds of a list, in order. */
    public static List<String> ids(List<AutomationBean> list) {
        List<String> ids = new ArrayList<>();
        for (AutomationBean one : list) {
            ids.add(one.sceneId);
        }
        return ids;
    }
}
