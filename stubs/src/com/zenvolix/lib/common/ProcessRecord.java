// Stand-in for the engine's record of a running guest process.
package com.zenvolix.lib.common;

import android.os.IInterface;

public class ProcessRecord {
    private final int pid;
    private final String processName;
    private final IInterface appThread;

    public ProcessRecord(int pid, String processName, IInterface appThread) {
        this.pid = pid;
        this.processName = processName;
        this.appThread = appThread;
    }

    public int getPid() {
        return pid;
    }

    public String getProcessName() {
        return processName;
    }

    public IInterface getAppThread() {
        return appThread;
    }
}
