/*
 * Appends one diagnostic line, only on API 36 and later, reporting whether the Pine runtime says
 * it is initialized and whether libpine.so appears in this process's memory mappings.
 */
package ru.fenranix.clonemanager.space;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import ru.fenranix.clonemanager.SpaceDiagnostics;

/** API 36-only diagnostic check of the Pine hooking runtime. */
public final class PineRuntimeGuard {
    private static final int API_36 = 36;
    private static final String PINE_LIBRARY = "libpine.so";
    private static final String PROCESS_MAPS = "/proc/self/maps";

    private PineRuntimeGuard() {
    }

    /**
     * Both probes turn their own failures into an "unreadable(ExceptionName)" value, so a
     * diagnostic line is still appended with whatever could be read.
     */
    public static void record(Context context, String stage) {
        if (Build.VERSION.SDK_INT < API_36) return;
        String initialized = pineInitializedState();
        String libraryState;
        try (BufferedReader maps = new BufferedReader(new InputStreamReader(
                new FileInputStream(PROCESS_MAPS), StandardCharsets.UTF_8))) {
            libraryState = containsPine(maps) ? "present" : "absent";
        } catch (IOException | RuntimeException failure) {
            libraryState = "unreadable(" + failure.getClass().getSimpleName() + ")";
        }
        SpaceDiagnostics.append(context,
                "pine api36 guard stage=" + stage
                        + " initialized=" + initialized
                        + " libpine=" + libraryState);
    }

    /**
     * Loads Pine by name, so a missing class yields "unreadable(ClassNotFoundException)" instead
     * of a crash.
     */
    private static String pineInitializedState() {
        try {
            Class<?> pine = Class.forName("top.canyie.pine.Pine");
            return String.valueOf(pine.getMethod("isInitialized").invoke(null));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
            return "unreadable(" + failure.getClass().getSimpleName() + ")";
        }
    }

    /**
     * Scans line by line and stops at the first line naming libpine.so; an empty stream gives
     * false.
     */
    static boolean containsPine(BufferedReader maps) throws IOException {
        String line;
        while ((line = maps.readLine()) != null) {
            if (line.contains(PINE_LIBRARY)) return true;
        }
        return false;
    }
}
