/*
 * Passes an install outcome broadcast to InstallResultActivity.handle with false, because a
 * receiver context cannot host the confirmation screen in its own task.
 */
package ru.fenranix.clonemanager.work;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles install outcomes delivered as a broadcast.
 */
public final class InstallResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        InstallResultActivity.handle(context, intent, false);
    }
}
