package com.elralio.smarthome.support.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class SystemUtil {

    /**
     * Whether an app with this package name (for example "com.tencent.mm") is installed.
     */
    public static boolean isThirdPartyInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
