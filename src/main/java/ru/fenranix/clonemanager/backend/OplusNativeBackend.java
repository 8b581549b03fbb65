/*
 * Drives a vendor multi-app manager that is reached only through reflection. The constructor runs
 * discovery once. It tries each candidate class name in order, obtains an instance through a
 * static accessor or a no-argument constructor, and keeps the first non-null one together with a
 * sorted dump of its methods. Later calls to setCloned and cloneAlias look methods up by name on
 * that cached class, trying status setters before the add/remove pair. Failures go into
 * discoveryNotes, lastFailure and lastReadFailure, which diagnostics prints along with permission
 * and capability state.
 */
package ru.fenranix.clonemanager.backend;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.fenranix.clonemanager.R;
import ru.fenranix.clonemanager.model.CloneProfile;

/**
 * Adapter for the Oplus/OPPO multi-app manager, accessed via reflection.
 * Management requires the com.oplus.permission.safe.PROTECT permission.
 * Reflection failures are recorded and reported as error results.
 */
public final class OplusNativeBackend implements CloneBackend, OemCloneAdapter {

    private static final String TAG = "CloneManager.Oplus";
    /**
     * Checked against this app's own package on every use, so a grant made after construction is
     * seen without running discovery again.
     */
    private static final String PROTECT_PERMISSION = "com.oplus.permission.safe.PROTECT";

    /**
     * Tried in order; discovery stops at the first class that loads and yields a non-null
     * instance.
     */
    private static final String[] CLASS_NAMES = {
            "com.oplus.multiapp.OplusMultiAppManager",
            "android.app.OplusMultiAppManager",
            "com.oppo.multiapp.OppoMultiAppManager",
    };

    /**
     * Order matters: setCloned tries these names first to last and stops at the first call that
     * returns a result.
     */
    private static final String[] STATUS_SETTERS = {
            "setMultiAppStatus",
            "setMultiAppPackageStatus",
            "setMultiApp",
            "setMultiAppEnabled",
    };

    private final Context context;
    /**
     * managerClass and manager are assigned together, only in discover. A null in either means no
     * usable interface was found.
     */
    private Class<?> managerClass;
    private Object manager;
    /**
     * Overwritten on each write failure and never cleared, so diagnostics can show a failure older
     * than a later success.
     */
    private String lastFailure;
    private String lastReadFailure;
    private final List<String> methodDump = new ArrayList<String>();
    /**
     * Holds a note for every class name that was skipped, in order, followed by the outcome of
     * discovery.
     */
    private final List<String> discoveryNotes = new ArrayList<String>();
    /** Packages whose alias read was denied for lack of
     *  com.oplus.permission.safe.PROTECT; they are not probed again. */
    private final Set<String> aliasProtectDenied = new HashSet<String>();

    public OplusNativeBackend(Context context) {
        this.context = context.getApplicationContext();
        // Discovery runs only here, so a manager that becomes available later is not picked up by
        // this instance.
        discover();
    }

    private void discover() {
        for (String className : CLASS_NAMES) {
            Class<?> found;
            try {
                found = Class.forName(className);
            } catch (Throwable exception) {
                note("absent: " + className + " (" + describe(exception) + ')');
                continue;
            }
            Object candidate;
            try {
                // Exceptions from the accessor or constructor skip to the next class name instead
                // of failing construction.
                candidate = createInstance(found);
            } catch (Throwable exception) {
                note("not obtainable: " + className + " (" + describe(exception) + ')');
                continue;
            }
            if (candidate == null) {
                note("accessor returned null: " + className);
                continue;
            }
            managerClass = found;
            manager = candidate;
            methodDump.clear();
            for (Method method : usableMethods(found)) {
                String signature = method.toGenericString();
                methodDump.add(signature);
                Log.i(TAG, signature);
            }
            // Records whether management methods exist and whether the permission was granted at
            // discovery time; both are checked again at each later use.
            note("using " + className
                    + ", management=" + hasSupportedMethod()
                    + ", " + PROTECT_PERMISSION + '=' + (hasProtectPermission()
                    ? "granted" : "denied"));
            Log.i(TAG, discoveryNotes.get(discoveryNotes.size() - 1));
            return;
        }
        // Reached only when every class name failed. managerClass stays null, so supports and
        // isReady return false.
        note("no vendor clone interface on this firmware");
    }

    private Object createInstance(Class<?> found) throws Exception {
        // getInstance is tried before getDefault. Only a missing method moves on; other reflection
        // errors propagate to discover, which then skips the class.
        for (String name : new String[]{"getInstance", "getDefault"}) {
            try {
                Method accessor = found.getDeclaredMethod(name);
                accessor.setAccessible(true);
                return accessor.invoke(null);
            } catch (NoSuchMethodException ignored) {
                // Try the next known singleton accessor.
            }
        }
        // Last resort when neither accessor exists; getDeclaredConstructor throws
        // NoSuchMethodException when there is no no-argument constructor.
        Constructor<?> constructor = found.getDeclaredConstructor();
        return constructor.newInstance();
    }

    /** Public and declared methods (excluding Object's), deduplicated by
     *  name and parameter types and sorted, so the log and diagnostics
     *  are stable and the chosen setter does not depend on
     *  Class.getMethods() ordering. */
    private static List<Method> usableMethods(Class<?> found) {
        Map<String, Method> signatures = new LinkedHashMap<String, Method>();
        // Public methods come first, so when a key appears in both arrays the public Method object
        // is the one kept.
        Method[][] batches = new Method[][]{found.getMethods(), found.getDeclaredMethods()};
        for (Method[] batch : batches) {
            for (Method method : batch) {
                if (method.getDeclaringClass() == Object.class) continue;
                // Key example: setMultiApp taking String and int gives "setMultiApp[class
                // java.lang.String, int]".
                String key = method.getName() + Arrays.toString(method.getParameterTypes());
                if (!signatures.containsKey(key)) signatures.put(key, method);
            }
        }
        List<Method> methods = new ArrayList<Method>(signatures.values());
        Collections.sort(methods, new Comparator<Method>() {
            @Override public int compare(Method a, Method b) {
                int byName = a.getName().compareTo(b.getName());
                // Ties on name are broken by the parameter text. For example, a (String, boolean)
                // overload sorts before (String, int) because 'b' precedes 'i'.
                return byName != 0 ? byName : Arrays.toString(a.getParameterTypes())
                        .compareTo(Arrays.toString(b.getParameterTypes()));
            }
        });
        return methods;
    }

    @Override
    public String name() {
        return "Oplus/OPPO native clone adapter";
    }

    @Override
    public String id() {
        return "oplus-oppo";
    }

    @Override
    public boolean supports(CloneProfile profile) {
        // Requires only a discovered manager, not the permission or setters. An adapter can
        // therefore support a profile while isReady is false, and existingCopyAlias relies on this
        // looser test.
        return profile != null && profile.kind == CloneProfile.Kind.OEM_CLONE
                && managerClass != null && manager != null;
    }

    @Override
    public boolean isReady() {
        // Rebuilds and scans the sorted method list on each call, with a live permission check.
        return managerClass != null && manager != null && hasSupportedMethod() && hasProtectPermission();
    }

    private boolean hasProtectPermission() {
        return context.getPackageManager().checkPermission(PROTECT_PERMISSION, context.getPackageName())
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasSupportedMethod() {
        if (managerClass == null) return false;
        for (Method method : usableMethods(managerClass)) {
            for (String setter : STATUS_SETTERS) {
                // Matches by name only; parameter types are checked later, when setCloned actually
                // invokes the method.
                if (method.getName().equals(setter)) return true;
            }
            // Either half of the add/remove pair also counts as management.
            if (method.getName().equals("addMultiApp") || method.getName().equals("removeMultiApp")) {
                return true;
            }
        }
        return false;
    }

    /** Reads the firmware alias of an existing clone copy through
     *  getMultiAppAlias(String). Absent, denied or failed reads give null. */
    @Override
    public String existingCopyAlias(String packageName) {
        return cloneAlias(packageName);
    }

    /** Read-only alias getter. A SecurityException naming
     *  com.oplus.permission.safe.PROTECT marks the package so it is
     *  not probed again. */
    public String cloneAlias(String packageName) {
        // The pattern rejects null, empty and any name containing spaces, slashes or other symbols
        // before it reaches the vendor method.
        if (packageName == null || !packageName.matches("[A-Za-z0-9._]+")) return null;
        if (managerClass == null || manager == null) return null;
        synchronized (aliasProtectDenied) {
            if (aliasProtectDenied.contains(packageName)) return null;
        }
        for (Method method : usableMethods(managerClass)) {
            if (!method.getName().equals("getMultiAppAlias")) continue;
            Class<?>[] parameters = method.getParameterTypes();
            // Only the single-String overload is used; other getMultiAppAlias signatures are
            // skipped.
            if (parameters.length != 1 || parameters[0] != String.class) continue;
            try {
                method.setAccessible(true);
                Object receiver = Modifier.isStatic(method.getModifiers()) ? null : manager;
                Object value = method.invoke(receiver, packageName);
                // A non-String result, null included, means no alias. Surrounding whitespace is
                // trimmed, and a blank result becomes null.
                if (!(value instanceof String)) return null;
                String alias = ((String) value).trim();
                return alias.isEmpty() ? null : alias;
            } catch (Throwable exception) {
                // Reflection wraps the vendor's exception in InvocationTargetException, so the
                // cause is what gets tested for SecurityException.
                Throwable cause = unwrap(exception);
                lastReadFailure = "getMultiAppAlias failed: " + describe(exception);
                // Only a SecurityException whose message mentions the permission is remembered.
                // Other failures leave the package eligible for another read.
                if (cause instanceof SecurityException
                        && String.valueOf(cause.getMessage()).contains(PROTECT_PERMISSION)) {
                    synchronized (aliasProtectDenied) {
                        aliasProtectDenied.add(packageName);
                    }
                }
                Log.w(TAG, lastReadFailure);
                // Failures surface to callers only as null; the reason is kept in lastReadFailure
                // for diagnostics.
                return null;
            }
        }
        return null;
    }

    /**
     * Used only by diagnostics; applies the same name and signature test as cloneAlias without
     * calling the method.
     */
    private boolean hasCloneAliasGetter() {
        if (managerClass == null) return false;
        for (Method method : usableMethods(managerClass)) {
            Class<?>[] parameters = method.getParameterTypes();
            if (method.getName().equals("getMultiAppAlias") && parameters.length == 1
                    && parameters[0] == String.class) return true;
        }
        return false;
    }

    @Override
    public BackendResult setCloned(String packageName, boolean cloned) {
        // Same package name check as cloneAlias, but a rejected name gives an error result instead
        // of null.
        if (packageName == null || !packageName.matches("[A-Za-z0-9._]+")) {
            return BackendResult.error(context.getString(R.string.error_invalid_package));
        }
        if (managerClass == null || manager == null) {
            return BackendResult.error(context.getString(R.string.error_oem_api_unavailable));
        }
        // Permission and setter availability are evaluated again for the message, so the recorded
        // text reflects their state at this moment.
        if (!hasSupportedMethod() || !hasProtectPermission()) {
            remember("management closed: setter=" + hasSupportedMethod()
                    + ", " + PROTECT_PERMISSION + '='
                    + (hasProtectPermission() ? "granted" : "denied"));
            return BackendResult.error(context.getString(R.string.error_oem_no_management));
        }
        // The success message is chosen once and passed to whichever method ends up being called.
        String succeeded = context.getString(cloned
                ? R.string.message_system_copy_created
                : R.string.message_system_copy_removed);
        // Status setters are tried first, in STATUS_SETTERS order.
        for (String setterName : STATUS_SETTERS) {
            // Every overload of each setter name is offered. A null result moves on, so an
            // unusable signature or a throwing call falls through to the next candidate.
            for (Method method : usableMethods(managerClass)) {
                if (!method.getName().equals(setterName)) continue;
                BackendResult result = invokeStatusMethod(method, packageName, cloned, succeeded);
                // A non-null result is returned even when it is an error, so a setter that reports
                // rejection stops the search.
                if (result != null) return result;
            }
        }
        // Fallback: the add/remove pair.
        String contributor = cloned ? "addMultiApp" : "removeMultiApp";
        for (Method method : usableMethods(managerClass)) {
            if (!method.getName().equals(contributor)) continue;
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || parameters[0] != String.class) continue;
            try {
                method.setAccessible(true);
                Object receiver = Modifier.isStatic(method.getModifiers()) ? null : manager;
                // Unlike the status setters, any returned value ends the search here; only a
                // thrown exception moves on.
                return evaluate(method.invoke(receiver, packageName), succeeded);
            } catch (Throwable exception) {
                remember(method.getName() + " failed: " + describe(exception));
            }
        }
        // Reached when no setter signature matched and the add/remove method is absent or threw;
        // lastFailure then holds the last exception text.
        return BackendResult.error(context.getString(R.string.error_oem_no_management));
    }

    /** Invokes a (String, int) setter with 1/0 or a (String, boolean)
     *  setter. Null means the signature is unusable or the call failed,
     *  letting the caller try others. */
    private BackendResult invokeStatusMethod(Method method, String packageName,
                                             boolean cloned, String succeeded) {
        Class<?>[] parameters = method.getParameterTypes();
        try {
            method.setAccessible(true);
            Object receiver = Modifier.isStatic(method.getModifiers()) ? null : manager;
            Object result;
            if (parameters.length == 2 && parameters[0] == String.class
                    && (parameters[1] == int.class || parameters[1] == Integer.class)) {
                // cloned is passed as 1 or 0, and autoboxing lets the same call reach both int and
                // Integer parameters.
                result = method.invoke(receiver, packageName, cloned ? 1 : 0);
            } else if (parameters.length == 2 && parameters[0] == String.class
                    && (parameters[1] == boolean.class || parameters[1] == Boolean.class)) {
                result = method.invoke(receiver, packageName, cloned);
            } else {
                // Other shapes, such as a single-String setter, are skipped without touching
                // lastFailure.
                return null;
            }
            return evaluate(result, succeeded);
        } catch (Throwable exception) {
            remember(method.getName() + " failed: " + describe(exception));
            return null;
        }
    }

    /**
     * Only false and negative numbers count as failure. Null from a void method, true, zero,
     * positive numbers and any other object count as success. Example: a return of -3 yields the
     * error-code message filled with "-3".
     */
    private BackendResult evaluate(Object result, String succeeded) {
        if (result instanceof Boolean && !(Boolean) result) {
            return BackendResult.error(context.getString(R.string.error_system_rejected));
        }
        if (result instanceof Number && ((Number) result).intValue() < 0) {
            return BackendResult.error(context.getString(R.string.error_system_error_code, String.valueOf(result)));
        }
        return BackendResult.ok(succeeded);
    }

    private static Throwable unwrap(Throwable exception) {
        // Only an InvocationTargetException that has a cause is unwrapped, and only one level
        // deep.
        return exception instanceof InvocationTargetException
                && exception.getCause() != null ? exception.getCause() : exception;
    }

    private static String describe(Throwable exception) {
        Throwable real = unwrap(exception);
        String message = real.getMessage();
        // Example: a SecurityException with message "denied" becomes "java.lang.SecurityException:
        // denied"; a null message leaves just the class name.
        return real.getClass().getName() + (message == null ? "" : ": " + message);
    }

    private void remember(String failure) {
        lastFailure = failure;
        Log.w(TAG, failure);
    }

    private void note(String message) {
        discoveryNotes.add(message);
        Log.d(TAG, message);
    }

    @Override
    public String diagnostics() {
        // Permission, setters and alias getter are checked live, while the notes and the method
        // dump come from discovery.
        StringBuilder text = new StringBuilder()
                .append("class=").append(managerClass == null ? "not found" : managerClass.getName())
                .append('\n')
                .append(PROTECT_PERMISSION).append('=').append(hasProtectPermission() ? "granted" : "denied")
            .append('\n')
            .append("management=").append(hasSupportedMethod()).append('\n')
            .append("clone_alias_reader=").append(hasCloneAliasGetter()
                    ? "getMultiAppAlias(String)" : "none").append('\n');
        // Only the count of denied packages is printed, not their names.
        synchronized (aliasProtectDenied) {
            text.append("clone_alias_probe_protect_denied=")
                    .append(aliasProtectDenied.size()).append('\n');
        }
        // These lines are fixed text about launch routes, not results of checks made by this
        // class.
        text.append("existing_copy_launch=LauncherApps.startMainActivity(explicit detected OEM profile)\n")
                .append("existing_copy_launch_outcome=request-accepted-is-unverified; vendor firmware may present its own original/clone chooser\n")
            .append("public_path_probes=LauncherApps.resolveActivity/isActivityEnabled (probe only)\n")
            .append("public_path_shortcut=LauncherApps.startShortcut (conditional shortcut-host only; not generic)\n")
            .append("public_path_cross_profile_apps=caller-package-only; cannot launch the target clone app\n")
            .append("public_path_privileged=startActivityAsUser/ActivityTaskManager excluded\n")
            .append("system_route_positive_evidence=not recorded from request acceptance alone\n");
        for (String note : discoveryNotes) {
            text.append("note: ").append(note).append('\n');
        }
        if (lastFailure != null) {
            text.append("last failure: ").append(lastFailure).append('\n');
        }
        if (lastReadFailure != null) {
            text.append("last read failure: ").append(lastReadFailure).append('\n');
        }
        for (String method : methodDump) {
            text.append(method).append('\n');
        }
        return text.toString();
    }
}
