// Stand-in for the engine's guest-process callback type; the engine calls it around the creation
// of a guest app's Application.
package com.zenvolix.lib.abs;

import android.app.Application;

public interface ApplicationCallback {
    void beforeCreateApplication(String packageName, String processName, int userId);

    void afterCreatedApplication(Application clientApplication, String packageName, String processName, int userId);
}
