// Stand-in for the engine's handler of location callbacks that reach a wrapped guest listener.
package unnamed;

import com.zenvolix.lib.system.binder.FInvocationHandler.UserSpace;

public class LocationListenerHook {
    public final UserSpace user;

    public LocationListenerHook(UserSpace user) {
        this.user = user;
    }
}
