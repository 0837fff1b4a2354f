/*
 * Replacement for the unserved fragmentation library (me.yokeyword.fragmentation), written on
 * androidx.fragment: an AppCompatActivity that stacks SupportFragments in its containers and
 * offers back to the active fragment before it handles back itself. Only the members the app
 * uses.
 */
package me.yokeyword.fragmentation;

import androidx.appcompat.app.AppCompatActivity;

public class SupportActivity extends AppCompatActivity {

    /**
     * Loads the first fragment of a container, on the back stack.
     */
    public void loadRootFragment(int containerId, ISupportFragment toFragment) {
        loadRootFragment(containerId, toFragment, true, false);
    }

    /**
     * allowAnimation is accepted for the callers; this replacement draws no animations.
     */
    public void loadRootFragment(int containerId, ISupportFragment toFragment, boolean addToBackStack, boolean allowAnimation) {
        SupportTransactions.loadRoot(getSupportFragmentManager(), containerId, toFragment, addToBackStack);
    }

    /**
     * Loads sibling fragments into one container and shows the one at showPosition.
     */
    public void loadMultipleRootFragment(int containerId, int showPosition, ISupportFragment... toFragments) {
        SupportTransactions.loadMultipleRoot(getSupportFragmentManager(), containerId, showPosition, toFragments);
    }

    public void showHideFragment(ISupportFragment showFragment, ISupportFragment hideFragment) {
        SupportTransactions.showHide(getSupportFragmentManager(), showFragment, hideFragment);
    }

    /**
     * The latest fragment of exactly this class in the activity, or null.
     */
    public <T extends ISupportFragment> T findFragment(Class<T> fragmentClass) {
        return fragmentClass.cast(SupportTransactions.find(getSupportFragmentManager(), fragmentClass));
    }

    /**
     * The last fragment added to the activity (shown or hidden), or null.
     */
    public ISupportFragment getTopFragment() {
        return SupportTransactions.getTop(getSupportFragmentManager());
    }

    /**
     * Pops the top entry of the activity's back stack.
     */
    public void pop() {
        SupportTransactions.pop(getSupportFragmentManager());
    }

    /**
     * Back goes first to the active fragment and its parents (ISupportFragment.onBackPressedSupport),
     * then to onBackPressedSupport.
     */
    @Override
    public void onBackPressed() {
        ISupportFragment active = SupportTransactions.getActive(getSupportFragmentManager());
        if (SupportTransactions.dispatchBackPressed(active)) {
            return;
        }
        onBackPressedSupport();
    }

    /**
     * Back that no fragment took: pops while more than one fragment is stacked, else finishes.
     */
    public void onBackPressedSupport() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            pop();
        } else {
            finish();
        }
    }
}
