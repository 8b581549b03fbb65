/*
 * Decides whether a user profile is a vendor clone profile by probing, through reflection, a fixed
 * table of vendor classes that may exist on the device. isOemCloneProfile walks ADAPTERS in order
 * and stops at the first adapter whose matches succeeds. Each adapter loads whichever of its class
 * names exist, gets an instance if it can, and tests predicate methods, getters and public fields
 * against the handle or the id. Every reflective failure counts as no match, so on a device
 * lacking these classes the answer is false.
 */
package ru.fenranix.clonemanager.model;

import android.os.UserHandle;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/** Narrow compatibility adapters for OEM clone-profile identity APIs. */
public final class OemCloneDetector {

    private static final String TAG = "CloneManager.OemProfile";

    /**
     * Each adapter lists candidate class names and, for each kind of check, the member names to
     * try; an empty array skips that kind of check.
     */
    private static final Adapter[] ADAPTERS = new Adapter[] {
            new Adapter(
                    new String[] {
                            "com.oplus.multiapp.OplusMultiAppManager",
                            "android.app.OplusMultiAppManager",
                            "com.oppo.multiapp.OppoMultiAppManager"
                    },
                    new String[] { "isMultiAppUserHandle" },
                    new String[] { "isMultiAppUserId" },
                    new String[] { "getMultiAppUserHandle" },
                    new String[0],
                    new String[0]),
            new Adapter(
                    new String[] { "com.samsung.android.app.SemDualAppManager" },
                    new String[0],
                    new String[] { "isDualAppId" },
                    new String[0],
                    new String[] { "getDualAppProfileId" },
                    new String[0]),
            new Adapter(
                    new String[] { "miui.securityspace.XSpaceUserHandle" },
                    new String[0],
                    new String[] { "isXSpaceUserId" },
                    new String[0],
                    new String[0],
                    new String[] { "XSPACE_USER_ID" })
    };

    private OemCloneDetector() {
    }

    /**
     * Returns true when one of the known OEM clone-profile APIs recognizes
     * the given handle or user id.
     */
    public static boolean isOemCloneProfile(UserHandle handle, int userId) {
        // A null handle or a negative id, such as the -1 that CloneProfile.identifier returns on
        // failure, is never treated as a clone profile.
        if (handle == null || userId < 0) {
            return false;
        }
        for (Adapter adapter : ADAPTERS) {
            if (adapter.matches(handle, userId)) {
                return true;
            }
        }
        return false;
    }

    private static final class Adapter {

        /**
         * These are alternative fully qualified names, each tried in turn; a class that cannot be
         * loaded is skipped.
         */
        final String[] classNames;
        final String[] handlePredicates;
        final String[] idPredicates;
        final String[] handleGetters;
        final String[] idGetters;
        final String[] idFields;

        Adapter(String[] classNames, String[] handlePredicates, String[] idPredicates,
                String[] handleGetters, String[] idGetters, String[] idFields) {
            this.classNames = classNames;
            this.handlePredicates = handlePredicates;
            this.idPredicates = idPredicates;
            this.handleGetters = handleGetters;
            this.idGetters = idGetters;
            this.idFields = idFields;
        }

        boolean matches(UserHandle handle, int userId) {
            for (String className : classNames) {
                Class<?> type;
                try {
                    type = Class.forName(className);
                } catch (Throwable ignored) {
                    continue;
                }
                // The instance may be null, and then only static methods and static fields can be
                // used, because invoke refuses instance methods without a target.
                Object instance = instance(type);
                for (String method : handlePredicates) {
                    Boolean result = invokeBoolean(type, instance, method, UserHandle.class, handle);
                    if (Boolean.TRUE.equals(result)) {
                        return true;
                    }
                }
                for (String method : idPredicates) {
                    Boolean result = invokeBoolean(type, instance, method, int.class, userId);
                    if (Boolean.TRUE.equals(result)) {
                        return true;
                    }
                }
                // Getters take no arguments, and their result is compared with the caller's
                // handle; a result that is not a UserHandle never matches.
                for (String method : handleGetters) {
                    Object value = invoke(type, instance, method, null, null);
                    if (value instanceof UserHandle && handle.equals(value)) {
                        return true;
                    }
                }
                for (String method : idGetters) {
                    Object value = invoke(type, instance, method, null, null);
                    // Any Number result is narrowed with intValue before the comparison, so an
                    // Integer or a Long id both work.
                    if ((value instanceof Number) && ((Number) value).intValue() == userId) {
                        return true;
                    }
                }
                for (String name : idFields) {
                    try {
                        // getField finds only public fields. A static field is read with a null
                        // target, an instance field needs the object from instance, and any
                        // failure moves on to the next name.
                        Field field = type.getField(name);
                        Object target = java.lang.reflect.Modifier.isStatic(field.getModifiers())
                                ? null : instance;
                        Object value = field.get(target);
                        if ((value instanceof Number) && ((Number) value).intValue() == userId) {
                            return true;
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
            return false;
        }
    }

    private static Object instance(Class<?> type) {
        // Static singleton accessors are tried first, with a no-argument constructor as the
        // fallback; null means no instance could be made.
        for (String method : new String[] { "getInstance", "getDefault" }) {
            try {
                Method mtd = type.getMethod(method);
                return mtd.invoke(null);
            } catch (Throwable ignored) {
            }
        }
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            return constructor.newInstance();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Boolean invokeBoolean(Class<?> type, Object instance, String method,
                                         Class<?> argumentType, Object argument) {
        Object result = invoke(type, instance, method, argumentType, argument);
        // Only an actual Boolean counts; null and other types come back as null, which matches
        // treats as no match.
        return result instanceof Boolean ? (Boolean) result : null;
    }

    private static Object invoke(Class<?> type, Object instance, String method,
                                 Class<?> argumentType, Object argument) {
        try {
            Method mtd;
            if (argumentType == null) {
                // A null argumentType means a no-argument method; getMethod finds only public
                // methods, inherited ones included.
                mtd = type.getMethod(method);
            } else {
                mtd = type.getMethod(method, argumentType);
            }
            Object target = java.lang.reflect.Modifier.isStatic(mtd.getModifiers())
                    ? null : instance;
            // An instance method with no instance to call it on yields null instead of throwing.
            if (target == null && !java.lang.reflect.Modifier.isStatic(mtd.getModifiers())) {
                return null;
            }
            return argumentType == null
                    ? mtd.invoke(target)
                    : mtd.invoke(target, argument);
        } catch (Throwable ignored) {
            // Missing methods, access errors and exceptions thrown by the target all collapse to
            // null.
            return null;
        }
    }
}
