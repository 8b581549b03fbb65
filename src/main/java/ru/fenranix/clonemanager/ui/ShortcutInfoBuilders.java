/*
 * Creates a `ShortcutInfo.Builder` with the NewApi lint check suppressed, which leaves any
 * API-level check to the callers.
 */
package ru.fenranix.clonemanager.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ShortcutInfo;

/** ShortcutInfo.Builder доступен начиная с API 26. */
final class ShortcutInfoBuilders {
    private ShortcutInfoBuilders() {}

    @SuppressLint("NewApi")
    static ShortcutInfo.Builder builder(Context context, String id) {
        return new ShortcutInfo.Builder(context, id);
    }
}
