// Stand-in for the engine's way back to the real system call: getResultAndReplace after the
// engine rewrites identity arguments, getClientResult with the guest's arguments unchanged.
package unnamed;

import com.zenvolix.lib.system.binder.FInvocationHandler.UserSpace;

import java.lang.reflect.Method;

public interface MethodCallback {
    Object getResultAndReplace(UserSpace user, Method method, Object[] args) throws Throwable;

    Object getClientResult(UserSpace user, Method method, Object[] args) throws Throwable;
}
