// Stand-in for the engine's binder proxy handler; only the caller identity it hands to hooks.
package com.zenvolix.lib.system.binder;

public class FInvocationHandler {

    /** Who made a hooked call: the virtual user, the guest package and the calling uid. */
    public static class UserSpace {
        public int userId;
        public String packageName;
        public int uid;

        public UserSpace(int userId, String packageName, int uid) {
            this.userId = userId;
            this.packageName = packageName;
            this.uid = uid;
        }
    }
}
