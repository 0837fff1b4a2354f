/*
 * Replacement for the unserved fragmentation library (me.yokeyword.fragmentation), written on
 * androidx.fragment: the contract of a fragment that SupportActivity and SupportFragment stack,
 * show, hide and pop. Only the members the app uses.
 */
package me.yokeyword.fragmentation;

import android.os.Bundle;

public interface ISupportFragment {

    /** Launch modes of start(fragment, launchMode). */
    int STANDARD = 0;
    int SINGLETOP = 1;
    int SINGLETASK = 2;

    /** Result codes of setFragmentResult. */
    int RESULT_CANCELED = 0;
    int RESULT_OK = -1;

    /**
     * Back pressed while this fragment is the active one; true when it took the press.
     */
    boolean onBackPressedSupport();

    /**
     * The fragment became visible to the user: resumed, not hidden, its parent visible.
     */
    void onSupportVisible();

    void onSupportInvisible();

    boolean isSupportVisible();

    /**
     * Called once the fragment has entered, after its view was created.
     */
    void onEnterAnimationEnd(Bundle savedInstanceState);

    /**
     * The result that a fragment started by startForResult set before it was popped.
     */
    void onFragmentResult(int requestCode, int resultCode, Bundle data);

    void setFragmentResult(int resultCode, Bundle bundle);
}
