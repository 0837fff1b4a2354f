package com.elralio.smarthome.base;

/**
 * Base of the screens that stack fragments (loadRootFragment, start, pop) and handle back in
 * onBackPressedSupport; everything it needs is in BaseActivity and SupportActivity.
 */
public abstract class BaseSupportActivity extends BaseActivity {
}
