/*
 * Answers two provider calls within one process. The readiness probe reports whether a client
 * configuration has been attached. The init call waits for engine start-up, unparcels an AppConfig
 * from the extras and writes it into an instance field of the static w0 singleton. It then runs
 * the hook setup, settings and probe steps in a fixed order and returns that singleton as a
 * binder. The static flag and the cached wrapper binder are shared by this class and its fifty
 * empty subclasses. On API 35 and above the returned binder is a wrapper that answers the first
 * call transaction itself and forwards every other transaction.
 */
package ru.fenranix.clonemanager.space;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.zenvolix.lib.common.AppConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicInteger;

import ru.fenranix.clonemanager.CloneManagerApp;
import ru.fenranix.clonemanager.SpaceDiagnostics;

/**
 * Provider the engine calls to attach the client configuration, install the
 * hooks and obtain the client binder.
 */
public class CompatProxyContentProvider extends ContentProvider {

    /**
     * Bundle key under which a successful init response carries the client binder.
     */
    private static final String KEY_CLIENT = "_client_";
    /**
     * Key of the parcelable AppConfig that the init extras must contain; without it init returns
     * null.
     */
    private static final String KEY_CONFIG = "_client_config_";
    /**
     * Also reused as the boolean key in the readiness probe response.
     */
    private static final String METHOD_INIT = "_init_";
    private static final String METHOD_CHECK = "_check_";
    /**
     * The wrapper reports this descriptor for INTERFACE_TRANSACTION and requires it as the
     * interface token on the intercepted transaction.
     */
    private static final String ACTIVITY_THREAD_DESCRIPTOR =
            "com.zenvolix.lib.system.server.IFActivityThread";
    /**
     * The first user transaction code; the wrapper answers it locally instead of forwarding it to
     * the delegate.
     */
    private static final int TRANSACTION_GET_APPLICATION_THREAD =
            IBinder.FIRST_CALL_TRANSACTION;

    /**
     * Set only after setClientConfig succeeds and never reset, so it stays true even if a later
     * init step throws and the call returns null. It is volatile so that probes on other binder
     * threads see the write.
     */
    private static volatile boolean clientConfigAttached;
    /**
     * Wrapper reused across init calls while it is alive; it is read without a lock first and
     * checked again under the class lock.
     */
    private static volatile IBinder wrappedClientBinder;

    @Override
    public boolean onCreate() {
        SpaceDiagnostics.append(providerContext(), "CompatProxyContentProvider onCreate");
        // onCreate always returns true; the logging and arming here do not decide whether the
        // provider starts.
        GuestSyscallRepair.arm(providerContext(), "provider onCreate");
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Every method except the readiness probe is logged, and the log records only whether
        // extras were present.
        if (!METHOD_CHECK.equals(method)) {
            SpaceDiagnostics.append(
                    providerContext(),
                    "compat provider call method=" + method + " extras=" + (extras != null));
        }
        if (METHOD_CHECK.equals(method)) {
            // Readiness probe; reports whether the client configuration is attached.
            ContextIdentity.recordOnce(providerContext(), "first _check_ probe");
            Bundle response = new Bundle();
            // The probe reports false until the first init call has written the configuration.
            response.putBoolean(METHOD_INIT, clientConfigAttached);
            return response;
        }
        // An init call without extras falls through to the final null, just like an unknown method
        // name.
        if (METHOD_INIT.equals(method) && extras != null) {
            long requestStartedAt = System.currentTimeMillis();
            try {
                // Waits at most 30 seconds. On timeout it returns null with the flag still false,
                // so later probes keep reporting that no configuration is attached.
                if (!CloneManagerApp.awaitEngineInit(30_000L)) {
                    SpaceDiagnostics.append(
                            providerContext(),
                            "compat provider _init_ refused: engine not initialised in this process");
                    return null;
                }
                // For example, an engine that is ready after 120 ms gives a logged suffix of
                // "after 120ms waiting for the engine", because 120 exceeds the 50 ms threshold.
                long enginePreparationMs = System.currentTimeMillis() - requestStartedAt;

                long configurationStartedAt = System.currentTimeMillis();
                // The bundle must know the AppConfig class loader before getParcelable, or
                // unparcelling the custom Parcelable cannot resolve its class.
                extras.setClassLoader(AppConfig.class.getClassLoader());
                AppConfig config = extras.getParcelable(KEY_CONFIG);
                if (config == null) {
                    SpaceDiagnostics.append(providerContext(), "compat provider missing AppConfig");
                    return null;
                }

                // Throws if no non-null static singleton exists; the outer catch then turns this
                // into a null response before the flag is set.
                Object activityThreadSingleton = getActivityThreadSingleton();
                setClientConfig(activityThreadSingleton, config);
                // The flag is set right after the field write, so a failure in any later step
                // still leaves probes reporting true.
                clientConfigAttached = true;
                SpaceDiagnostics.append(
                        providerContext(),
                        "compat provider config attached package=" + config.packageName +
                                " process=" + config.processName + " user=" + config.userId + " fpid=" + config.fpid +
                                " [+" + (System.currentTimeMillis() - configurationStartedAt) + "ms" +
                                (enginePreparationMs > 50 ? ", after " + enginePreparationMs + "ms waiting for the engine" : "") + "]");

                long preparationStartedAt = System.currentTimeMillis();
                // Settings are captured before the hooks and restored after them; moving either
                // call across the hook loop changes what gets captured or restored.
                SettingsProviderCompat.captureBeforeHooks(providerContext().getApplicationContext());
                SpaceDiagnostics.append(
                        providerContext(),
                        "compat provider settings captured [+" + (System.currentTimeMillis() - preparationStartedAt) + "ms]");

                long hookStartedAt = System.currentTimeMillis();

                // Each name is set up on its own, in this order. A failing class is logged as
                // skipped and does not stop the rest of the loop.
                String[] hookClasses = new String[]{"d1", "a1", "b1", "c1"};
                for (String className : hookClasses) {
                    setupHook(className);
                }
                ClientTransactionCompat.install(providerContext());
                PineRuntimeGuard.record(providerContext(), "after-engine-hooks");
                SpaceDiagnostics.append(providerContext(), "compat provider hooks installed [+" + (System.currentTimeMillis() - hookStartedAt) + "ms]");

                long probesStartedAt = System.currentTimeMillis();
                SettingsProviderCompat.restoreAfterHooks(providerContext().getApplicationContext());
                GuestTextAudit.run(providerContext(), "after _init_ hooks");
                GuestSyscallRepair.arm(providerContext(), "after _init_ hooks");
                GuestSyscallRepair.report(providerContext(), "after _init_ hooks");
                SpaceCoreProbe.installCrashProbe(providerContext());
                SpaceCoreProbe.dump(providerContext(), "after _init_");
                SpaceDiagnostics.append(providerContext(), "compat provider probes done [+" + (System.currentTimeMillis() - probesStartedAt) + "ms]");

                SpaceCoreProbe.scheduleSamples(providerContext(), 200, 700, 1500, 3000, 6000);

                // This check runs only after hooks and probes are done, so a non-binder singleton
                // leaves those effects in place while the catch returns null.
                if (!(activityThreadSingleton instanceof IBinder)) {
                    throw new IllegalStateException("w0 singleton is not an IBinder");
                }
                IBinder clientBinder = wrapClientBinder((IBinder) activityThreadSingleton);
                Bundle response = new Bundle();
                response.putBinder(KEY_CLIENT, clientBinder);
                long totalElapsedMs = System.currentTimeMillis() - requestStartedAt;
                // wrapped is true only when wrapClientBinder built a wrapper, that is, on API 35
                // and above. A total above 3000 ms adds the SLOW note.
                SpaceDiagnostics.append(
                        providerContext(),
                        "compat provider returning client binder wrapped=" + (clientBinder != activityThreadSingleton) +
                                " total=" + totalElapsedMs + "ms" + (totalElapsedMs > 3000
                                ? " SLOW - approaching the 10s publication budget" : ""));
                return response;
            } catch (Throwable error) {
                SpaceDiagnostics.append(
                        providerContext(),
                        "compat provider fatal after " + (System.currentTimeMillis() - requestStartedAt) +
                                "ms " + Log.getStackTraceString(error));
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the cached wrapper while it is alive. The check repeated under the lock ensures that
     * concurrent init calls create only one wrapper. A cached wrapper keeps the delegate it was
     * built with, even when a later call passes another original.
     */
    private IBinder wrapClientBinder(IBinder original) {
        // Below API 35 the engine binder is returned unwrapped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return original;
        }
        IBinder existing = wrappedClientBinder;
        if (existing != null && existing.isBinderAlive()) {
            return existing;
        }
        synchronized (CompatProxyContentProvider.class) {
            existing = wrappedClientBinder;
            if (existing == null || !existing.isBinderAlive()) {
                // The application context is what the wrapper uses for its diagnostic logging.
                Context applicationContext = providerContext().getApplicationContext();
                existing = new ActivityThreadCompatBinder(applicationContext, original);
                wrappedClientBinder = existing;
            }
            return existing;
        }
    }

    /**
     * Tries, in order, the instance getApplicationThread call, the static currentApplicationThread
     * call and then a field scan. Each result passes through asBinder, and null is returned only
     * when all three yield nothing.
     */
    private static IBinder resolveApplicationThreadBinder() throws Exception {
        Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
        // The result may be null because invokeNoArg swallows every failure. The instance call
        // that follows then fails inside invokeNoArg and simply returns null.
        Object activityThread = invokeNoArg(activityThreadClass, null, "currentActivityThread", true);

        IBinder binder = asBinder(invokeNoArg(activityThreadClass, activityThread, "getApplicationThread", false));
        if (binder != null) {
            return binder;
        }

        binder = asBinder(invokeNoArg(activityThreadClass, null, "currentApplicationThread", true));
        if (binder != null) {
            return binder;
        }

        // Fall back to the ActivityThread field that holds the application thread.
        if (activityThread == null) {
            return null;
        }
        for (Class<?> type = activityThread.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                String name = field.getName();
                String typeName = field.getType().getName();
                if (!("mAppThread".equals(name) || "mApplicationThread".equals(name)
                        || typeName.contains("ApplicationThread"))) {
                    continue;
                }
                field.setAccessible(true);
                binder = asBinder(field.get(activityThread));
                if (binder != null) {
                    return binder;
                }
            }
        }
        return null;
    }

    /**
     * Looks only at methods declared on the given class, not inherited ones. A static or instance
     * mismatch returns null before invoking, and any exception also returns null, so null can mean
     * either failure or a genuine null result.
     */
    private static Object invokeNoArg(Class<?> type, Object receiver, String name, boolean expectStatic) {
        try {
            Method method = type.getDeclaredMethod(name);
            boolean staticMethod = Modifier.isStatic(method.getModifiers());
            if (expectStatic != staticMethod) {
                return null;
            }
            method.setAccessible(true);
            return method.invoke(receiver);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Checks, in order, for a binder, an IInterface, null and then a public asBinder method found
     * by reflection. A result that is not an IBinder, or any failure, gives null.
     */
    private static IBinder asBinder(Object value) {
        if (value instanceof IBinder) {
            return (IBinder) value;
        }
        if (value instanceof android.os.IInterface) {
            return ((android.os.IInterface) value).asBinder();
        }
        if (value == null) {
            return null;
        }
        try {
            Method asBinder = value.getClass().getMethod("asBinder");
            asBinder.setAccessible(true);
            Object result = asBinder.invoke(value);
            return result instanceof IBinder ? (IBinder) result : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Wraps the engine client binder, answers the application-thread
     * transaction itself and forwards every other transaction to the delegate.
     */
    private static final class ActivityThreadCompatBinder extends Binder {
        /**
         * Only the first 60 forwarded transactions of a wrapper are logged on entry and exit;
         * failures are logged whatever the count.
         */
        private static final int TRACE_LIMIT = 60;
        private final Context context;
        private final IBinder delegate;
        private final AtomicInteger traced = new AtomicInteger();

        ActivityThreadCompatBinder(Context context, IBinder delegate) {
            this.context = context;
            this.delegate = delegate;
            // With a null owner, queryLocalInterface returns null, so in-process callers also go
            // through transact while the descriptor is still reported.
            attachInterface(null, ACTIVITY_THREAD_DESCRIPTOR);
        }

        @Override
        protected boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            // Answered locally so that callers see the wrapper descriptor rather than the
            // delegate's.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(ACTIVITY_THREAD_DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_GET_APPLICATION_THREAD) {
                // Sits outside the try, so a token mismatch throws SecurityException out of
                // onTransact instead of being written into the reply.
                data.enforceInterface(ACTIVITY_THREAD_DESCRIPTOR);
                try {
                    IBinder applicationThread = CompatProxyContentProvider.resolveApplicationThreadBinder();
                    if (applicationThread == null) {
                        throw new IllegalStateException("Android ActivityThread application binder is unavailable");
                    }
                    // The reply holds the no-exception header followed by the binder, which is the
                    // layout an AIDL proxy reads with readException and then readStrongBinder.
                    reply.writeNoException();
                    reply.writeStrongBinder(applicationThread);
                    SpaceDiagnostics.append(
                            context,
                            "compat application-thread binder returned class=" + applicationThread.getClass().getName()
                                    + " alive=" + applicationThread.isBinderAlive());
                } catch (Throwable throwable) {
                    SpaceDiagnostics.append(
                            context,
                            "compat application-thread binder failed " + Log.getStackTraceString(throwable));
                    // Throwables that are not Exceptions, such as Errors, are wrapped in
                    // IllegalStateException before being written to the reply.
                    reply.writeException(throwable instanceof Exception ? (Exception) throwable : new IllegalStateException(throwable));
                }
                // Returns true on both paths, so the caller reads either the binder or the written
                // exception rather than an unknown-transaction result.
                return true;
            }
            // The counter grows with every forwarded transaction, so once it passes 60 the enter
            // and exit lines are no longer written.
            int traceId = traced.incrementAndGet();
            boolean trace = traceId <= TRACE_LIMIT;
            if (trace) {
                SpaceDiagnostics.append(context, "compat binder delegate enter code=" + code + " flags=" + flags);
            }
            try {
                boolean handled = delegate.transact(code, data, reply, flags);
                if (trace) {
                    SpaceDiagnostics.append(context, "compat binder delegate exit code=" + code
                            + " handled=" + handled + " " + SpaceCoreProbe.describe());
                }
                return handled;
            } catch (android.os.RemoteException | RuntimeException | Error throwable) {
                SpaceDiagnostics.append(context, "compat binder delegate failed code=" + code
                        + " " + Log.getStackTraceString(throwable));
                throw throwable;
            }
        }
    }

    /**
     * The provider works only through call(); delete and update report zero rows, while getType,
     * insert and query return null.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * P0 to P49 add nothing. Each is a separate provider class that inherits call() and shares the
     * static flag and cached wrapper declared in the base class.
     */
    public static final class P0 extends CompatProxyContentProvider {
    }

    public static final class P1 extends CompatProxyContentProvider {
    }

    public static final class P2 extends CompatProxyContentProvider {
    }

    public static final class P3 extends CompatProxyContentProvider {
    }

    public static final class P4 extends CompatProxyContentProvider {
    }

    public static final class P5 extends CompatProxyContentProvider {
    }

    public static final class P6 extends CompatProxyContentProvider {
    }

    public static final class P7 extends CompatProxyContentProvider {
    }

    public static final class P8 extends CompatProxyContentProvider {
    }

    public static final class P9 extends CompatProxyContentProvider {
    }

    public static final class P10 extends CompatProxyContentProvider {
    }

    public static final class P11 extends CompatProxyContentProvider {
    }

    public static final class P12 extends CompatProxyContentProvider {
    }

    public static final class P13 extends CompatProxyContentProvider {
    }

    public static final class P14 extends CompatProxyContentProvider {
    }

    public static final class P15 extends CompatProxyContentProvider {
    }

    public static final class P16 extends CompatProxyContentProvider {
    }

    public static final class P17 extends CompatProxyContentProvider {
    }

    public static final class P18 extends CompatProxyContentProvider {
    }

    public static final class P19 extends CompatProxyContentProvider {
    }

    public static final class P20 extends CompatProxyContentProvider {
    }

    public static final class P21 extends CompatProxyContentProvider {
    }

    public static final class P22 extends CompatProxyContentProvider {
    }

    public static final class P23 extends CompatProxyContentProvider {
    }

    public static final class P24 extends CompatProxyContentProvider {
    }

    public static final class P25 extends CompatProxyContentProvider {
    }

    public static final class P26 extends CompatProxyContentProvider {
    }

    public static final class P27 extends CompatProxyContentProvider {
    }

    public static final class P28 extends CompatProxyContentProvider {
    }

    public static final class P29 extends CompatProxyContentProvider {
    }

    public static final class P30 extends CompatProxyContentProvider {
    }

    public static final class P31 extends CompatProxyContentProvider {
    }

    public static final class P32 extends CompatProxyContentProvider {
    }

    public static final class P33 extends CompatProxyContentProvider {
    }

    public static final class P34 extends CompatProxyContentProvider {
    }

    public static final class P35 extends CompatProxyContentProvider {
    }

    public static final class P36 extends CompatProxyContentProvider {
    }

    public static final class P37 extends CompatProxyContentProvider {
    }

    public static final class P38 extends CompatProxyContentProvider {
    }

    public static final class P39 extends CompatProxyContentProvider {
    }

    public static final class P40 extends CompatProxyContentProvider {
    }

    public static final class P41 extends CompatProxyContentProvider {
    }

    public static final class P42 extends CompatProxyContentProvider {
    }

    public static final class P43 extends CompatProxyContentProvider {
    }

    public static final class P44 extends CompatProxyContentProvider {
    }

    public static final class P45 extends CompatProxyContentProvider {
    }

    public static final class P46 extends CompatProxyContentProvider {
    }

    public static final class P47 extends CompatProxyContentProvider {
    }

    public static final class P48 extends CompatProxyContentProvider {
    }

    public static final class P49 extends CompatProxyContentProvider {
    }

    /**
     * Loads the class by name, finds its static singleton and invokes the public no-arg setup
     * method on it. A missing class, missing singleton, missing method or a throwing setup is
     * logged as skipped and never propagates.
     */
    private void setupHook(String className) {
        try {
            Class<?> hookClass = Class.forName(className);
            Object singleton = findStaticSingleton(hookClass);
            Method setup = hookClass.getMethod("setup");
            setup.invoke(singleton);
            SpaceDiagnostics.append(providerContext(), "hook " + className + " ok");
        } catch (Throwable error) {
            // For a setup that throws, reflection wraps the exception, and taking the cause logs
            // the exception setup itself threw.
            Throwable cause = error.getCause() != null ? error.getCause() : error;
            SpaceDiagnostics.append(providerContext(), "hook " + className + " skipped " + Log.getStackTraceString(cause));
        }
    }

    private static Object getActivityThreadSingleton() throws Exception {
        return findStaticSingleton(Class.forName("w0"));
    }

    /**
     * Picks a non-null static field whose declared type is exactly the given class; fields typed
     * with a subclass or superclass are ignored. It throws NoSuchFieldException when none matches.
     */
    private static Object findStaticSingleton(Class<?> type) throws Exception {
        for (Field field : type.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || field.getType() != type) {
                continue;
            }
            field.setAccessible(true);
            Object value = field.get(null);
            if (value != null) {
                return value;
            }
        }
        throw new NoSuchFieldException("Static singleton not found for " + type.getName());
    }

    /**
     * Writes only the first non-static field typed exactly AppConfig that is declared on the
     * runtime class itself, not its superclasses. It throws when there is none, and the message
     * names w0 whatever the class is.
     */
    private static void setClientConfig(Object singleton, AppConfig config) throws Exception {
        for (Field field : singleton.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.getType() != AppConfig.class) {
                continue;
            }
            field.setAccessible(true);
            field.set(singleton, config);
            return;
        }
        throw new NoSuchFieldException("AppConfig field not found on w0");
    }

    /**
     * Fails fast when the provider is not attached. Inside the init try this becomes a null
     * response, but for the logging and probe branch before it, the exception leaves call().
     */
    private Context providerContext() {
        Context context = getContext();
        if (context == null) {
            throw new IllegalStateException("Provider context unavailable");
        }
        return context;
    }
}
