/*
 * Replacement for the unserved fragmentation library (me.yokeyword.fragmentation), written on
 * androidx.fragment: the fragment-manager work shared by SupportActivity and SupportFragment.
 * A fragment's tag and its back-stack entry are named after its class, so popTo finds it.
 * No animations are drawn.
 */
package me.yokeyword.fragmentation;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

final class SupportTransactions {

    private SupportTransactions() {
    }

    static String tagOf(Object fragment) {
        return fragment.getClass().getName();
    }

    /**
     * Puts the fragment into the container in place of what is there, on the back stack when
     * asked.
     */
    static void loadRoot(FragmentManager fm, int containerId, ISupportFragment toFragment, boolean addToBackStack) {
        if (fm.isStateSaved()) {
            return;
        }
        Fragment to = (Fragment) toFragment;
        FragmentTransaction ft = fm.beginTransaction().replace(containerId, to, tagOf(to));
        if (addToBackStack) {
            ft.addToBackStack(tagOf(to));
        }
        ft.commit();
    }

    /**
     * Adds sibling fragments to one container, showing only the one at showPosition. They are
     * not on the back stack; showHide switches between them.
     */
    static void loadMultipleRoot(FragmentManager fm, int containerId, int showPosition, ISupportFragment... toFragments) {
        if (fm.isStateSaved()) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < toFragments.length; i++) {
            Fragment to = (Fragment) toFragments[i];
            ft.add(containerId, to, tagOf(to));
            if (i != showPosition) {
                ft.hide(to);
            }
        }
        ft.commit();
    }

    static void showHide(FragmentManager fm, ISupportFragment showFragment, ISupportFragment hideFragment) {
        if (showFragment == hideFragment || fm.isStateSaved()) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction().show((Fragment) showFragment);
        if (hideFragment != null) {
            ft.hide((Fragment) hideFragment);
        }
        ft.commit();
    }

    /**
     * The most recently added fragment of exactly this class, or null.
     */
    static Fragment find(FragmentManager fm, Class<?> fragmentClass) {
        List<Fragment> fragments = fm.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment != null && fragment.getClass() == fragmentClass) {
                return fragment;
            }
        }
        return null;
    }

    /**
     * The last added fragment of the manager (shown or hidden), or null.
     */
    static ISupportFragment getTop(FragmentManager fm) {
        List<Fragment> fragments = fm.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof ISupportFragment) {
                return (ISupportFragment) fragment;
            }
        }
        return null;
    }

    /**
     * Adds toFragment over from in from's container and hides from; back pops it. SINGLETOP
     * does nothing when the top is already of that class; SINGLETASK pops back to an instance of
     * that class already in the manager instead of adding another.
     */
    static void start(FragmentManager fm, Fragment from, ISupportFragment toFragment, int launchMode) {
        if (fm.isStateSaved()) {
            return;
        }
        if (launchMode == ISupportFragment.SINGLETOP) {
            ISupportFragment top = getTop(fm);
            if (top != null && top.getClass() == toFragment.getClass()) {
                return;
            }
        } else if (launchMode == ISupportFragment.SINGLETASK) {
            if (find(fm, toFragment.getClass()) != null) {
                popTo(fm, toFragment.getClass(), false);
                return;
            }
        }
        Fragment to = (Fragment) toFragment;
        fm.beginTransaction()
                .add(from.getId(), to, tagOf(to))
                .hide(from)
                .addToBackStack(tagOf(to))
                .commit();
    }

    /**
     * Pops from (the top entry) and starts toFragment in its place, so back from toFragment goes
     * to what was under from.
     */
    static void startWithPop(FragmentManager fm, Fragment from, ISupportFragment toFragment) {
        if (fm.isStateSaved()) {
            return;
        }
        Fragment below = null;
        List<Fragment> fragments = fm.getFragments();
        for (int i = fragments.indexOf(from) - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment != null && fragment.getId() == from.getId()) {
                below = fragment;
                break;
            }
        }
        fm.popBackStack();
        Fragment to = (Fragment) toFragment;
        FragmentTransaction ft = fm.beginTransaction().add(from.getId(), to, tagOf(to));
        if (below != null) {
            ft.hide(below);
        }
        ft.addToBackStack(tagOf(to)).commit();
    }

    static void pop(FragmentManager fm) {
        if (!fm.isStateSaved()) {
            fm.popBackStack();
        }
    }

    /**
     * Pops every entry above the latest one of targetClass, that one too when includeTarget.
     */
    static void popTo(FragmentManager fm, Class<?> targetClass, boolean includeTarget) {
        if (!fm.isStateSaved()) {
            fm.popBackStack(targetClass.getName(), includeTarget ? FragmentManager.POP_BACK_STACK_INCLUSIVE : 0);
        }
    }

    /**
     * The fragment that back goes to first: the top shown, resumed fragment, or the active one of
     * its children.
     */
    static ISupportFragment getActive(FragmentManager fm) {
        List<Fragment> fragments = fm.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof ISupportFragment && fragment.isResumed() && !fragment.isHidden()) {
                ISupportFragment child = getActive(fragment.getChildFragmentManager());
                return child != null ? child : (ISupportFragment) fragment;
            }
        }
        return null;
    }

    /**
     * Offers back to the fragment and then to its parents; true when one of them took it.
     */
    static boolean dispatchBackPressed(ISupportFragment fragment) {
        while (fragment != null) {
            if (fragment.onBackPressedSupport()) {
                return true;
            }
            Fragment parent = ((Fragment) fragment).getParentFragment();
            fragment = parent instanceof ISupportFragment ? (ISupportFragment) parent : null;
        }
        return false;
    }
}
