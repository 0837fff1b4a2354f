/*
 * Replacement for the unserved fragmentation library (me.yokeyword.fragmentation), written on
 * androidx.fragment: a fragment that starts and pops fragments in its own container, hosts child
 * fragments, reports when it becomes visible to the user and takes back presses. Only the members
 * the app uses.
 */
package me.yokeyword.fragmentation;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class SupportFragment extends Fragment implements ISupportFragment {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    protected FragmentActivity _mActivity;

    private boolean supportVisible;

    /** Set on a fragment started by startForResult: who gets its result when it is popped. */
    private SupportFragment resultTarget;
    private int resultRequestCode;
    private int resultCode = RESULT_CANCELED;
    private Bundle resultData;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        _mActivity = requireActivity();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (getView() != null) {
                    onEnterAnimationEnd(savedInstanceState);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden() && isParentSupportVisible()) {
            dispatchSupportVisible(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        dispatchSupportVisible(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!isResumed()) {
            return;
        }
        if (hidden) {
            dispatchSupportVisible(false);
        } else if (isParentSupportVisible()) {
            dispatchSupportVisible(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A fragment started for a result hands it over when it is popped.
        if (resultTarget != null && isRemoving()) {
            SupportFragment target = resultTarget;
            resultTarget = null;
            target.onFragmentResult(resultRequestCode, resultCode, resultData);
        }
    }

    private boolean isParentSupportVisible() {
        Fragment parent = getParentFragment();
        return !(parent instanceof SupportFragment) || ((SupportFragment) parent).isSupportVisible();
    }

    private void dispatchSupportVisible(boolean visible) {
        if (supportVisible == visible) {
            return;
        }
        supportVisible = visible;
        if (visible) {
            onSupportVisible();
        } else {
            onSupportInvisible();
        }
        if (!isAdded()) {
            return;
        }
        for (Fragment child : getChildFragmentManager().getFragments()) {
            if (child instanceof SupportFragment) {
                SupportFragment supportChild = (SupportFragment) child;
                if (!visible) {
                    supportChild.dispatchSupportVisible(false);
                } else if (supportChild.isResumed() && !supportChild.isHidden()) {
                    supportChild.dispatchSupportVisible(true);
                }
            }
        }
    }

    @Override
    public void onSupportVisible() {
    }

    @Override
    public void onSupportInvisible() {
    }

    @Override
    public boolean isSupportVisible() {
        return supportVisible;
    }

    @Override
    public void onEnterAnimationEnd(Bundle savedInstanceState) {
    }

    /**
     * Back while this fragment is active; false leaves it to the parent and the activity.
     */
    @Override
    public boolean onBackPressedSupport() {
        return false;
    }

    /**
     * Starts a fragment over this one in its container; back returns here.
     */
    public void start(ISupportFragment toFragment) {
        start(toFragment, STANDARD);
    }

    public void start(ISupportFragment toFragment, int launchMode) {
        SupportTransactions.start(getParentFragmentManager(), this, toFragment, launchMode);
    }

    /**
     * Starts toFragment; when it is popped, its setFragmentResult comes back to onFragmentResult
     * with requestCode.
     */
    public void startForResult(ISupportFragment toFragment, int requestCode) {
        SupportFragment to = (SupportFragment) toFragment;
        to.resultTarget = this;
        to.resultRequestCode = requestCode;
        start(toFragment, STANDARD);
    }

    /**
     * Starts toFragment in place of this one: back from it skips this fragment.
     */
    public void startWithPop(ISupportFragment toFragment) {
        SupportTransactions.startWithPop(getParentFragmentManager(), this, toFragment);
    }

    @Override
    public void setFragmentResult(int resultCode, Bundle bundle) {
        this.resultCode = resultCode;
        this.resultData = bundle;
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
    }

    /**
     * Pops the top entry of the stack this fragment is in.
     */
    public void pop() {
        SupportTransactions.pop(getParentFragmentManager());
    }

    /**
     * Pops back to the latest fragment of targetFragmentClass, that one too when
     * includeTargetFragment.
     */
    public void popTo(Class<?> targetFragmentClass, boolean includeTargetFragment) {
        SupportTransactions.popTo(getParentFragmentManager(), targetFragmentClass, includeTargetFragment);
    }

    /**
     * The latest fragment of exactly this class in the stack this fragment is in, or null.
     */
    public <T extends ISupportFragment> T findFragment(Class<T> fragmentClass) {
        return fragmentClass.cast(SupportTransactions.find(getParentFragmentManager(), fragmentClass));
    }

    /**
     * The latest child fragment of exactly this class, or null.
     */
    public <T extends ISupportFragment> T findChildFragment(Class<T> fragmentClass) {
        return fragmentClass.cast(SupportTransactions.find(getChildFragmentManager(), fragmentClass));
    }

    /**
     * Loads sibling child fragments into one of this fragment's containers and shows the one at
     * showPosition.
     */
    public void loadMultipleRootFragment(int containerId, int showPosition, ISupportFragment... toFragments) {
        SupportTransactions.loadMultipleRoot(getChildFragmentManager(), containerId, showPosition, toFragments);
    }

    /**
     * Switches between child fragments.
     */
    public void showHideFragment(ISupportFragment showFragment, ISupportFragment hideFragment) {
        SupportTransactions.showHide(getChildFragmentManager(), showFragment, hideFragment);
    }
}
