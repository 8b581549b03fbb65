// Stand-in for the engine's SDK-level checks.
package com.zenvolix.lib.utils.compat;

import android.os.Build;

public final class BuildCompat {
    private BuildCompat() {
    }

    public static boolean isL() {
        return Build.VERSION.SDK_INT >= 21;
    }

    public static boolean isN() {
        return Build.VERSION.SDK_INT >= 24;
    }

    public static boolean isPie() {
        return Build.VERSION.SDK_INT >= 28;
    }
}
