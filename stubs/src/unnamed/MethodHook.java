// Stand-in for the engine's base class of one hooked method.
package unnamed;

import com.zenvolix.lib.system.binder.FInvocationHandler.UserSpace;

import java.lang.reflect.Method;

public abstract class MethodHook {
    public abstract Object hook(UserSpace user, Method method, Object[] args, MethodCallback callBack) throws Throwable;
}
