// Stand-in for the engine's per-user state of a virtual package.
package com.zenvolix.lib.system.server.pm;

public class FPackageUserState {
    public boolean installed;
    public boolean hidden;
}
