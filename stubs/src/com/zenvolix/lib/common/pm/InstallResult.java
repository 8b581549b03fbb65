// Stand-in for the engine's install result.
package com.zenvolix.lib.common.pm;

public class InstallResult {
    private final boolean success;
    private final String msg;

    public InstallResult(boolean success, String msg) {
        this.success = success;
        this.msg = msg;
    }

    public boolean getSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }
}
