package ru.fenranix.clonemanager.space;

import android.content.AttributionSource;
import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import ru.fenranix.clonemanager.SpaceDiagnostics;

/**
 * Diagnostics of a context's runtime, kernel and attribution UIDs.
 */
public final class ContextIdentity {

    /** Sentinel for a UID that could not be determined. */
    public static final int UNKNOWN = -1;

    /** Engine client class probed by {@link #engineClientLoaded}. */
    private static final String ENGINE_CLIENT_CLASS = "w0";

    /** De-duplication set for {@link #recordOnce}. */
    private static final Set<String> RECORDED = new HashSet<String>();

    /**
     * UNKNOWN doubles as "not cached", so a failed read is retried on the next call. A successful
     * value is kept for the life of the process. Concurrent first calls may each read the file.
     */
    private static volatile int cachedKernelUid = UNKNOWN;

    private ContextIdentity() {
    }

    /** Render the identity triad of {@code context} as a single line. */
    public static String describe(Context context) {
        return format(runtimeUid(), kernelUid(), context);
    }

    /**
     * Formats the runtime UID, kernel UID and attribution source of
     * {@code context} as a single line.
     */
    public static String format(int runtime, int kernel, Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("uid=").append(text(runtime));
        sb.append(" kernel=").append(text(kernel));
        // The override marker appears only when both UIDs are known and differ.
        if (runtime != UNKNOWN && kernel != UNKNOWN && runtime != kernel) {
            sb.append(" native-uid-override");
        }

        sb.append(" attribution=");
        // This stays UNKNOWN below SDK 31, for a null source, or when the lookup throws, so no
        // attribution flag is added in those cases.
        int attributionUid = UNKNOWN;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AttributionSource source = context == null ? null : context.getAttributionSource();
                if (source == null) {
                    sb.append("null");
                } else {
                    attributionUid = source.getUid();
                    sb.append(attributionUid);
                    sb.append('/').append(source.getPackageName());
                }
            } else {
                sb.append("n/a(sdk<31)");
            }
        } catch (Throwable error) {
            sb.append("unavailable(").append(error.getClass().getSimpleName()).append(')');
        }
        // Flag an attribution UID that is zero or differs from the kernel UID.
        if (attributionUid == 0) {
            sb.append(" ATTRIBUTION-ZERO");
        } else if (attributionUid != UNKNOWN && kernel != UNKNOWN
                && attributionUid != kernel) {
            sb.append(" ATTRIBUTION-MISMATCH");
        }

        sb.append(" ctx=").append(context == null ? "null" : context.getClass().getSimpleName());
        Boolean clientLoaded = engineClientLoaded();
        sb.append(" engine-client=")
                .append(clientLoaded == null ? "unknown" : (clientLoaded ? "loaded" : "not-loaded"));
        return sb.toString();
    }

    /** Record one identity snapshot. */
    public static void record(Context context, String label) {
        record(context, context, label);
    }

    /** Record the identity of {@code derived} in the diagnostics of {@code context}. */
    public static void record(Context context, Context derived, String label) {
        SpaceDiagnostics.append(context, "context identity " + label + " " + describe(derived));
    }

    /** Like {@link #record} but a given label is recorded at most once per process. */
    public static boolean recordOnce(Context context, String label) {
        // The set only grows, so a label is logged at most once per process whatever context is
        // passed. The lock covers only the set, and logging runs outside it.
        synchronized (RECORDED) {
            if (!RECORDED.add(label)) {
                return false;
            }
        }
        record(context, label);
        return true;
    }

    /** Runtime UID reported by {@link android.os.Process#myUid()}. */
    public static int runtimeUid() {
        try {
            return android.os.Process.myUid();
        } catch (Throwable ignored) {
            return UNKNOWN;
        }
    }

    /** Kernel UID from {@code /proc/self/status}, or {@link #UNKNOWN}. */
    public static int kernelUid() {
        int cached = cachedKernelUid;
        if (cached != UNKNOWN) {
            return cached;
        }
        int uid = UNKNOWN;
        try (InputStream input = new FileInputStream("/proc/self/status")) {
            uid = parseStatusUid(readAll(input));
        } catch (Throwable ignored) {
        }
        cachedKernelUid = uid;
        return uid;
    }

    /**
     * First column of the {@code Uid:} line, the real UID.
     */
    public static int parseStatusUid(String status) {
        if (status == null) {
            return UNKNOWN;
        }
        for (String line : status.split("\n")) {
            if (line.startsWith("Uid:")) {
                // Only the first column of the first Uid: line is taken. For example,
                // "Uid:\t10123\t10123\t10123\t10123" gives 10123, and a non-numeric first field
                // gives UNKNOWN.
                String[] fields = line.substring(4).trim().split("\\s+");
                if (fields.length == 0) {
                    return UNKNOWN;
                }
                try {
                    return Integer.parseInt(fields[0]);
                } catch (NumberFormatException error) {
                    return UNKNOWN;
                }
            }
        }
        return UNKNOWN;
    }

    /**
     * Whether the engine client class is already loaded, or {@code null} when
     * it cannot be probed.
     */
    public static Boolean engineClientLoaded() {
        try {
            ClassLoader loader = ContextIdentity.class.getClassLoader();
            if (loader == null) {
                return null;
            }
            // Unlike Class.forName, findLoadedClass neither loads nor initialises the class. It
            // only reports whether this loader already has it.
            Method findLoadedClass = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
            findLoadedClass.setAccessible(true);
            return findLoadedClass.invoke(loader, ENGINE_CLIENT_CLASS) != null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String text(int value) {
        return value == UNKNOWN ? "unknown" : Integer.toString(value);
    }

    private static String readAll(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int count;
        while ((count = input.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
