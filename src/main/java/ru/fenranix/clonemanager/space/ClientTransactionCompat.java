/*
 * Repairs ClientTransaction objects whose activity-callbacks list is null before the main thread's
 * handler processes them. install locates the ActivityThread handler by reflection, resolves the
 * transaction fields and an optional lifecycle probe method, and puts an instance in the handler's
 * mCallback that wraps whatever callback was there. Each message carrying a transaction goes
 * through backfill, which fills the null list with the transaction's non-lifecycle items, and is
 * then passed to the wrapped callback. prepareForEngine applies the same repair to transactions
 * handed in directly through the static installed instance. Counters on that instance limit
 * diagnostic output and feed repairCount.
 */
package ru.fenranix.clonemanager.space;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import ru.fenranix.clonemanager.SpaceDiagnostics;

/**
 * Installs itself as the {@code Handler.Callback} of {@code ActivityThread.mH}
 * on API 35 and later. When an incoming {@code ClientTransaction} has a null
 * activity-callbacks list, that list is backfilled with the transaction's
 * non-lifecycle items before the message is passed on to the previously
 * installed callback, if any.
 */
public final class ClientTransactionCompat implements Handler.Callback {
    private static final String TAG = "CloneManager.Transaction";
    /**
     * SDK_INT is compared against this, and lower versions skip install entirely.
     */
    private static final int FIRST_AFFECTED_API = 35;

    /** Trace only the first few probes and backfills so the diagnostics are not flooded. */
    private static final int LOGGED_PREPARES = 6;
    /**
     * The same cap also limits how many backfill failures are logged.
     */
    private static final int LOGGED_BACKFILLS = 3;

    /**
     * Published only after the handler callback has been replaced; volatile so that readers in
     * prepareForEngine see the assigned instance.
     */
    private static volatile ClientTransactionCompat installed;

    private final Context diagnosticsContext;
    /**
     * The callback that was on the handler before install; may be null.
     */
    private final Handler.Callback next;
    private final Class<?> transactionClass;
    private final java.lang.reflect.Field callbacksField;
    private final java.lang.reflect.Field itemsField;
    private final Method lifecycleItemProbe;
    /**
     * These counters only gate how many diagnostic lines are written, and backfills is also
     * reported by repairCount.
     */
    private int prepareProbes;
    private int backfills;
    private int refusals;

    private ClientTransactionCompat(Context context, Handler.Callback next, Class<?> transactionClass,
            java.lang.reflect.Field callbacksField, java.lang.reflect.Field itemsField,
            Method lifecycleItemProbe) {
        // The application context is kept when one exists, so the hook does not hold on to the
        // context passed to install.
        this.diagnosticsContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        this.next = next;
        this.transactionClass = transactionClass;
        this.callbacksField = callbacksField;
        this.itemsField = itemsField;
        this.lifecycleItemProbe = lifecycleItemProbe;
    }

    /**
     * No-op below API 35 and on repeated calls. Refusal is recorded and never
     * propagates: the application keeps the stock dispatch path.
     */
    public static synchronized void install(Context context) {
        if (context == null || Build.VERSION.SDK_INT < FIRST_AFFECTED_API) {
            return;
        }
        try {
            // Handler's private mCallback field is read and later overwritten by reflection.
            java.lang.reflect.Field callbackField = Handler.class.getDeclaredField("mCallback");
            callbackField.setAccessible(true);
            Handler handler = activityThreadHandler();
            Handler.Callback previous = (Handler.Callback) callbackField.get(handler);
            // Stops a second call from chaining the hook onto itself.
            if (previous instanceof ClientTransactionCompat) {
                return;
            }

            Class<?> transactionClass = Class.forName("android.app.servertransaction.ClientTransaction");
            // mActivityCallbacks is required; if it is absent, the exception lands in the catch
            // below and nothing is installed.
            java.lang.reflect.Field callbacksField = transactionClass.getDeclaredField("mActivityCallbacks");
            callbacksField.setAccessible(true);
            // The items field is optional; without it the backfill uses an empty list.
            java.lang.reflect.Field itemsField = null;
            try {
                itemsField = transactionClass.getDeclaredField("mTransactionItems");
                itemsField.setAccessible(true);
            } catch (NoSuchFieldException absent) {
                itemsField = null;
            }
            // The probe may be null, and isLifecycleItem then relies only on the class-name walk.
            ClientTransactionCompat compat = new ClientTransactionCompat(
                    context, previous, transactionClass, callbacksField, itemsField, lifecycleItemProbe());
            // The handler is switched before installed is set, so prepareForEngine starts acting
            // only once the hook is in place.
            callbackField.set(handler, compat);
            installed = compat;
            String message = "clienttransaction compat installed sdk=" + Build.VERSION.SDK_INT
                    + " items-field=" + (itemsField == null ? "absent" : "present")
                    + " lifecycle-probe=" + (compat.lifecycleItemProbe == null ? "by-type" : "by-method")
                    + " route=" + (previous == null
                    ? "mH had no callback - the engine took its Pine route, or has not hooked yet"
                    : "chained after " + previous.getClass().getName());
            Log.i(TAG, message);
            SpaceDiagnostics.append(context, message);
        } catch (Throwable refused) {
            // A failure raised before the callback assignment leaves mH untouched.
            SpaceDiagnostics.append(context, "clienttransaction compat unavailable "
                    + Log.getStackTraceString(refused));
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        Object object = msg.obj;
        if (object != null && transactionClass.isInstance(object)) {
            backfill(object);
        }
        return next != null && next.handleMessage(msg);
    }

    /**
     * Entry point for the engine: logs the first few transactions it hands over
     * and applies the same null-callback backfill to matching ones. No-op unless
     * this class was installed.
     */
    public static void prepareForEngine(Object object) {
        if (object == null) {
            return;
        }
        ClientTransactionCompat compat = installed;
        if (compat == null) {
            Log.w(TAG, "clienttransaction compat prepare ignored: not installed"
                    + " transaction=" + classDescription(object));
            return;
        }
        boolean match = compat.transactionClass.isInstance(object);
        // The first six calls are described with the class and class loader of both the
        // transaction and the expected type, which shows why a transaction does or does not match.
        if (compat.prepareProbes < LOGGED_PREPARES) {
            compat.prepareProbes++;
            String probe = "clienttransaction compat prepare #" + compat.prepareProbes
                    + " transaction=" + classDescription(object)
                    + " expected=" + classDescription(compat.transactionClass)
                    + " match=" + match
                    + " callbacks-field=" + classDescription(compat.callbacksField.getType())
                    + " items-field=" + (compat.itemsField == null
                    ? "absent" : classDescription(compat.itemsField.getType()));
            Log.i(TAG, probe);
            SpaceDiagnostics.append(compat.diagnosticsContext, probe);
        }
        if (match) {
            compat.backfill(object);
        }
    }

    /**
     * Only a null list is replaced; an existing list, even an empty one, is left as it is.
     * Failures are counted, and only the first three are logged.
     */
    private void backfill(Object transaction) {
        try {
            if (callbacksField.get(transaction) != null) {
                return;
            }
            List<Object> items = nonLifecycleItems(transaction);
            callbacksField.set(transaction, items);
            // repairCount reports this total.
            backfills++;
            if (backfills <= LOGGED_BACKFILLS) {
                SpaceDiagnostics.append(diagnosticsContext, "clienttransaction compat backfilled null callbacks #"
                        + backfills + " items=" + items.size() + describe(items)
                        + " (transaction carried only lifecycle items)");
            }
        } catch (Throwable refused) {
            refusals++;
            if (refusals <= LOGGED_BACKFILLS) {
                SpaceDiagnostics.append(diagnosticsContext, "clienttransaction compat could not backfill "
                        + Log.getStackTraceString(refused));
            }
        }
    }

    /**
     * With no items field, or a value that is not a List, the result is empty, so the callbacks
     * list becomes empty rather than staying null. Null entries are dropped.
     */
    private List<Object> nonLifecycleItems(Object transaction) throws Exception {
        List<Object> result = new ArrayList<>(4);
        if (itemsField == null) {
            return result;
        }
        Object items = itemsField.get(transaction);
        if (!(items instanceof List)) {
            return result;
        }
        for (Object item : (List<?>) items) {
            if (item != null && !isLifecycleItem(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Uses the framework's own probe when it answers with a Boolean, otherwise
     * looks for ActivityLifecycleItem in the item's class hierarchy.
     */
    private boolean isLifecycleItem(Object item) {
        // A non-Boolean answer or an exception falls through to the class walk.
        if (lifecycleItemProbe != null) {
            try {
                Object answer = lifecycleItemProbe.invoke(item);
                if (answer instanceof Boolean) {
                    return (Boolean) answer;
                }
            } catch (Throwable ignored) {
                // fall through to the class-hierarchy check
            }
        }
        // Compares names up the superclass chain, so ActivityLifecycleItem never has to be loaded
        // here; interfaces are not examined.
        Class<?> cursor = item.getClass();
        while (cursor != null) {
            if ("android.app.servertransaction.ActivityLifecycleItem".equals(cursor.getName())) {
                return true;
            }
            cursor = cursor.getSuperclass();
        }
        return false;
    }

    /**
     * Two items whose simple class names are A and B give " [A B]", and an empty list gives "".
     */
    private static String describe(List<Object> items) {
        if (items.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder(" [");
        for (int index = 0; index < items.size(); index++) {
            if (index > 0) {
                out.append(' ');
            }
            out.append(items.get(index).getClass().getSimpleName());
        }
        return out.append(']').toString();
    }

    /**
     * Accepts either a Class or an instance and prints the class name with its loader, written as
     * "bootstrap" when the loader is null.
     */
    private static String classDescription(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Class<?>) {
            Class<?> type = (Class<?>) value;
            return type.getName() + "@" + loaderDescription(type.getClassLoader());
        }
        Class<?> type = value.getClass();
        return type.getName() + "@" + loaderDescription(type.getClassLoader());
    }

    private static String loaderDescription(ClassLoader loader) {
        return loader == null ? "bootstrap" : loader.getClass().getName();
    }

    /**
     * Returns null when ClientTransactionItem or its isActivityLifecycleItem method cannot be
     * found.
     */
    private static Method lifecycleItemProbe() {
        try {
            Method method = Class.forName("android.app.servertransaction.ClientTransactionItem")
                    .getDeclaredMethod("isActivityLifecycleItem");
            method.setAccessible(true);
            return method;
        } catch (Throwable absent) {
            return null;
        }
    }

    /**
     * Prefers getHandler() and reads the mH field only if that call fails or returns something
     * other than a Handler. Throws when the process has no ActivityThread yet, and install catches
     * that.
     */
    private static Handler activityThreadHandler() throws Exception {
        Class<?> threadClass = Class.forName("android.app.ActivityThread");
        Method currentMethod = threadClass.getDeclaredMethod("currentActivityThread");
        currentMethod.setAccessible(true);
        Object thread = currentMethod.invoke(null);
        if (thread == null) {
            throw new IllegalStateException("no ActivityThread in this process yet");
        }
        try {
            Method getHandlerMethod = threadClass.getDeclaredMethod("getHandler");
            getHandlerMethod.setAccessible(true);
            Object handler = getHandlerMethod.invoke(thread);
            if (handler instanceof Handler) {
                return (Handler) handler;
            }
        } catch (Throwable ignored) {
            // fall back to the mH field below
        }
        java.lang.reflect.Field mhField = threadClass.getDeclaredField("mH");
        mhField.setAccessible(true);
        Object value = mhField.get(thread);
        if (!(value instanceof Handler)) {
            throw new IllegalStateException("ActivityThread.mH is " + value);
        }
        return (Handler) value;
    }

    /**
     * Returns 0 before install; otherwise the number of null lists replaced through either
     * handleMessage or prepareForEngine.
     */
    public static int repairCount() {
        ClientTransactionCompat instance = installed;
        return instance == null ? 0 : instance.backfills;
    }
}
