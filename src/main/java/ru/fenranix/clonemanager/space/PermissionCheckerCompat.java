/*
 * Decides how a hooked call on the platform's IPermissionChecker interface proceeds when a guest
 * app runs inside the host. prepare returns NOT_HANDLED for methods of other interfaces, DELEGATE
 * to let the platform answer, or HARD_DENY. Before answering it checks that the method and its
 * arguments match one of three known shapes, that the caller identity is complete, and, for
 * checkPermission only, the per-instance policy held by FCore. When the head
 * AttributionSourceState names the guest uid and task package, the attribution graph is
 * deep-copied by reflection, and the copy's head is rewritten to the host pid, uid and package
 * before it replaces args[1]. Each outcome bit is logged at most once while the class is loaded.
 */
package ru.fenranix.clonemanager.space;

import android.util.Log;

import com.zenvolix.lib.FCore;
import com.zenvolix.lib.common.FPermission;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** Maps API 36 PermissionChecker transactions from the guest identity to the host identity. */
public final class PermissionCheckerCompat {
    /**
     * Verdicts from prepare: NOT_HANDLED means the method is not declared on IPermissionChecker,
     * DELEGATE means the platform decides with the possibly rewritten arguments, and HARD_DENY
     * means deny without asking it.
     */
    public static final int NOT_HANDLED = -1;
    public static final int DELEGATE = 0;
    public static final int HARD_DENY = 1;

    private static final String TAG = "CloneManager.Permission";
    /**
     * Bitmask of trace paths that have already been logged; traceBit defines which bit each path
     * uses.
     */
    private static final AtomicInteger REPORTED_PATHS = new AtomicInteger();

    private PermissionCheckerCompat() {
    }

    /**
     * The checks run in order and the first one that fails returns. args[1] is replaced only on
     * the final success path; every other return leaves args untouched.
     */
    public static int prepare(
            int userId,
            String taskPackage,
            int hostPid,
            int hostUid,
            int guestUid,
            Method method,
            Object[] args) {
        if (method == null || !PERMISSION_CHECKER.equals(method.getDeclaringClass().getName())) {
            return NOT_HANDLED;
        }
        String methodName = method.getName();
        // Only finishDataDelivery falls back to delegation; every other method fails closed.
        boolean observedOracle = !FINISH_DATA_DELIVERY.equals(methodName);
        // For example, a malformed checkOp call returns HARD_DENY, while a malformed
        // finishDataDelivery call returns DELEGATE.
        int failClosed = observedOracle ? HARD_DENY : DELEGATE;
        // Runs before any argument is read, so the later cast of args[0] to String and the access
        // to args[1] rely on the length and types having been validated here.
        if (!isExactPermissionCheckerMethod(method) || !argumentsMatch(method, args)) {
            traceOnce(methodName, failClosed, false, "malformed");
            return failClosed;
        }
        Object attribution = args[1];
        // The class is compared by name, because AttributionSourceState is only reached
        // reflectively here.
        if (attribution == null
                || !ATTRIBUTION_STATE.equals(attribution.getClass().getName())) {
            traceOnce(methodName, failClosed, false, "malformed");
            return failClosed;
        }
        // A negative pid or uid counts as missing identity, the same as a null or empty package.
        if (taskPackage == null
                || taskPackage.isEmpty()
                || hostPid < 0
                || hostUid < 0
                || guestUid < 0) {
            traceOnce(methodName, failClosed, false, "identity-missing");
            return failClosed;
        }
        // The instance policy is consulted only for checkPermission; checkOp and
        // finishDataDelivery go straight on to identity mapping.
        if (CHECK_PERMISSION.equals(methodName)
                && permissionPolicy(userId, taskPackage, (String) args[0])
                == HARD_DENY) {
            traceOnce(methodName, HARD_DENY, false, "instance-policy");
            return HARD_DENY;
        }
        String hostPackage;
        try {
            hostPackage = FCore.getHostPkg();
        } catch (Throwable unavailable) {
            traceOnce(methodName, failClosed, false, "host-unavailable");
            return failClosed;
        }
        if (hostPackage == null || hostPackage.isEmpty()) {
            traceOnce(methodName, failClosed, false, "host-missing");
            return failClosed;
        }
        try {
            // If the head does not match, for example its uid differs from guestUid, args stay as
            // they were, yet the verdict is still DELEGATE with translated=false.
            boolean canMapHead = isExactGuestHead(attribution, guestUid, taskPackage);
            if (canMapHead) {
                // The rewrite is applied to a fresh copy, so the caller's original object graph is
                // not modified; only the copied head gets the host identity, and chained nodes
                // keep theirs.
                Object mapped = copyAttributionChain(attribution);
                setIdentity(mapped, hostPid, hostUid, hostPackage);
                args[1] = mapped;
            }
            traceOnce(methodName, DELEGATE, canMapHead, "platform-verdict");
            return DELEGATE;
        } catch (Throwable failure) {
            traceOnce(methodName, failClosed, false, "translation-failed");
            return failClosed;
        }
    }

    private static void traceOnce(
            String methodName,
            int verdict,
            boolean translated,
            String reason) {
        int bit = traceBit(methodName, verdict, translated);
        // A compare-and-set loop claims the bit, so among concurrent callers on the same path
        // exactly one goes on to log.
        while (true) {
            int current = REPORTED_PATHS.get();
            if ((current & bit) != 0) {
                return;
            }
            if (REPORTED_PATHS.compareAndSet(current, current | bit)) {
                break;
            }
        }
        // Logging failures are swallowed, so tracing can never change the verdict that prepare
        // returns.
        try {
            Log.i(TAG, "permission checker api36 method=" + methodName
                    + " action=" + (verdict == HARD_DENY ? "deny" : "delegate")
                    + " translated=" + translated + " reason=" + reason);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Every HARD_DENY shares bit 6, so only the first deny is logged whatever its method or
     * reason. Otherwise the method picks bit 0, 1, 2, or 7 for an unknown name, and an
     * untranslated path shifts it left by 3. For example, checkOp delegated without translation
     * gives 2 << 3 = 16.
     */
    private static int traceBit(String methodName, int verdict, boolean translated) {
        if (verdict == HARD_DENY) return 1 << 6;
        int method = CHECK_PERMISSION.equals(methodName)
                ? 1 << 0
                : CHECK_OP.equals(methodName)
                    ? 1 << 1
                    : FINISH_DATA_DELIVERY.equals(methodName)
                        ? 1 << 2
                        : 1 << 7;
        return translated ? method : method << 3;
    }

    /**
     * Both the return type and the exact parameter list must match; any other overload or method
     * name gives false.
     */
    private static boolean isExactPermissionCheckerMethod(Method method) {
        String methodName = method.getName();
        Class<?>[] parameterTypes = method.getParameterTypes();
        if (CHECK_PERMISSION.equals(methodName)) {
            return method.getReturnType() == int.class && matches(parameterTypes,
                    String.class,
                    ATTRIBUTION_STATE,
                    String.class,
                    boolean.class,
                    boolean.class,
                    boolean.class,
                    int.class);
        }
        if (CHECK_OP.equals(methodName)) {
            return method.getReturnType() == int.class && matches(parameterTypes,
                    int.class,
                    ATTRIBUTION_STATE,
                    String.class,
                    boolean.class,
                    boolean.class);
        }
        if (FINISH_DATA_DELIVERY.equals(methodName)) {
            return method.getReturnType() == void.class && matches(parameterTypes,
                    int.class,
                    ATTRIBUTION_STATE,
                    boolean.class);
        }
        return false;
    }

    /**
     * Expected entries are either Class objects, compared by identity, or Strings, compared with
     * the parameter's class name for types that are only known by name.
     */
    private static boolean matches(Class<?>[] parameterTypes, Object... expected) {
        if (parameterTypes.length != expected.length) return false;
        for (int index = 0; index < parameterTypes.length; index++) {
            if (expected[index] instanceof Class<?>) {
                if (parameterTypes[index] != expected[index]) return false;
            } else if (!expected[index].equals(parameterTypes[index].getName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The argument count must equal the parameter count. Null is accepted only for reference
     * parameters, because a primitive slot cannot hold null.
     */
    private static boolean argumentsMatch(Method method, Object[] args) {
        if (args == null || args.length != method.getParameterCount()) return false;
        Class<?>[] parameterTypes = method.getParameterTypes();
        for (int index = 0; index < parameterTypes.length; index++) {
            Object argument = args[index];
            if (argument == null) {
                if (parameterTypes[index].isPrimitive()) return false;
                continue;
            }
            Class<?> expected = boxed(parameterTypes[index]);
            if (!expected.isInstance(argument)) return false;
        }
        return true;
    }

    /**
     * Covers the boolean and int primitives used by the three signatures; any other type is
     * returned unchanged.
     */
    private static Class<?> boxed(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == boolean.class) return Boolean.class;
        return type == int.class ? Integer.class : type;
    }

    /**
     * A missing FPermission record, a null state, or a state of 0 or -2 delegates; any other
     * stored state denies. If the lookup throws, the result is HARD_DENY.
     */
    private static int permissionPolicy(
            int userId, String taskPackage, String permissionId) {
        try {
            FPermission permission = FCore.get()
                    .getPermission(userId, taskPackage);
            if (permission == null) return DELEGATE;
            Integer state = permission.getPermission(permissionId);
            return state == null
                    || state == 0
                    || state == -2
                    ? DELEGATE : HARD_DENY;
        } catch (Throwable failure) {
            return HARD_DENY;
        }
    }

    /**
     * Reads the public uid and packageName fields; a missing field throws to prepare's catch,
     * which fails closed.
     */
    private static boolean isExactGuestHead(
            Object value, int guestUid, String taskPackage) throws Exception {
        Class<?> type = value.getClass();
        if (!ATTRIBUTION_STATE.equals(type.getName())) return false;
        int uid = type.getField("uid").getInt(value);
        Object packageName = type.getField("packageName").get(value);
        return uid == guestUid && taskPackage.equals(packageName);
    }

    /**
     * Applied only to the copied head node; attributionTag is cleared to null rather than carried
     * over.
     */
    private static void setIdentity(
            Object value, int pid, int uid, String packageName) throws Exception {
        Class<?> type = value.getClass();
        type.getField("pid").setInt(value, pid);
        type.getField("uid").setInt(value, uid);
        type.getField("packageName").set(value, packageName);
        type.getField("attributionTag").set(value, null);
    }

    /**
     * Copies the graph breadth-first. Every public non-static field except next is copied, and
     * next arrays are rebuilt so that they point at the copies.
     */
    private static Object copyAttributionChain(Object root)
            throws Exception {
        Deque<Object> queue = new ArrayDeque<>();
        Map<Object, Object> copies = new IdentityHashMap<>();
        Object rootCopy = newState(root.getClass());
        copies.put(root, rootCopy);
        queue.add(root);
        while (!queue.isEmpty()) {
            Object source = queue.removeFirst();
            Object target = copies.get(source);
            // The size counts every node discovered so far, so any graph with more than 64
            // distinct nodes throws once its 65th node is dequeued.
            if (copies.size() > MAX_ATTRIBUTION_NODES) {
                throw new IllegalArgumentException("attribution chain is too large");
            }
            Class<?> type = source.getClass();
            if (!ATTRIBUTION_STATE.equals(type.getName())) {
                throw new IllegalArgumentException("unexpected attribution node");
            }
            // Uses getFields, so only public fields are copied. Array values are duplicated one
            // level deep, and other values are shared with the source.
            for (Field field : type.getFields()) {
                if (Modifier.isStatic(field.getModifiers())
                        || "next".equals(field.getName())) {
                    continue;
                }
                Object value = field.get(source);
                if (value != null && value.getClass().isArray()) {
                    value = copyArray(value);
                }
                field.set(target, value);
            }
            Field nextField = type.getField("next");
            Object next = nextField.get(source);
            if (next == null) continue;
            if (!next.getClass().isArray()) {
                throw new IllegalArgumentException("attribution next is not an array");
            }
            int size = Array.getLength(next);
            // The new array takes the node's own class as its element type; null entries are left
            // null at the same index.
            Object targetArray = Array.newInstance(type, size);
            nextField.set(target, targetArray);
            for (int index = 0; index < size; index++) {
                Object child = Array.get(next, index);
                if (child == null) continue;
                // The identity map makes repeated or cyclic references resolve to one copy, which
                // preserves the graph's shape and lets the loop end.
                Object childCopy = copies.get(child);
                if (childCopy == null) {
                    childCopy = newState(child.getClass());
                    copies.put(child, childCopy);
                    queue.addLast(child);
                }
                Array.set(targetArray, index, childCopy);
            }
        }
        return rootCopy;
    }

    /**
     * Requires a public no-argument constructor, and rejects any class other than
     * AttributionSourceState.
     */
    private static Object newState(Class<?> type) throws Exception {
        if (!ATTRIBUTION_STATE.equals(type.getName())) {
            throw new IllegalArgumentException("unexpected attribution node");
        }
        return type.getConstructor().newInstance();
    }

    /**
     * Shallow copy: the array itself is new, but object elements are shared with the source.
     */
    private static Object copyArray(Object source) {
        int size = Array.getLength(source);
        Object copy = Array.newInstance(source.getClass().getComponentType(), size);
        System.arraycopy(source, 0, copy, 0, size);
        return copy;
    }

    private static final String PERMISSION_CHECKER =
            "android.permission.IPermissionChecker";
    private static final String ATTRIBUTION_STATE =
            "android.content.AttributionSourceState";
    private static final String CHECK_PERMISSION = "checkPermission";
    private static final String CHECK_OP = "checkOp";
    private static final String FINISH_DATA_DELIVERY = "finishDataDelivery";

    private static final int MAX_ATTRIBUTION_NODES = 64;
}
