package com.elralio.smarthome.base;

/**
 * A fragment that handles back itself while it is shown: back pops it when another fragment of
 * its stack lies under it. The first fragment of the stack leaves back to the activity.
 */
public abstract class BackHandlerFragment extends BaseSupportFragment {

    @Override
    public boolean onBackPressedSupport() {
        if (isSupportVisible() && getParentFragmentManager().getBackStackEntryCount() > 1) {
            pop();
            return true;
        }
        return false;
    }
}
