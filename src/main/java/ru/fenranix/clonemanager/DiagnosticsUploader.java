package ru.fenranix.clonemanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.fenranix.clonemanager.space.AuthFlowEvidence;
import ru.fenranix.clonemanager.space.EngineServerLink;
import ru.fenranix.clonemanager.space.NativeFault;

/**
 * Builds the diagnostics report and sends it to the report endpoint. Each incident
 * ({@link DiagnosticsIncident} event id) is sent at most once; reports not yet sent stay pending
 * in the app's files until an endpoint is set and answers.
 */
public final class DiagnosticsUploader {
    private static final String TAG = "CloneManager.Upload";
    /** SharedPreferences file and keys: the endpoint setting and the ids already sent. */
    public static final String PREFS = "diagnostics_upload";
    public static final String PREF_ENDPOINT = "endpoint";
    private static final String PREF_SENT = "sent";
    private static final String PREF_SENT_AUTOMATICALLY = "sent_automatically";
    private static final String PENDING_DIR = "reports-pending";
    private static final String HISTORY = "== HISTORY (PREVIOUS SESSIONS / BUILDS) ==";
    private static final int TIMEOUT_MS = 15000;
    private static final int MAX_DUMP_LINES = 40;
    /** One thread, so automatic sends never overlap and keep their order. */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "diagnostics-upload");
        thread.setDaemon(true);
        return thread;
    });

    /** What happened to one send. */
    public enum Result { SENT, ALREADY_SENT, FAILED }

    private DiagnosticsUploader() {
    }

    /** Runs one section; a failure becomes one text line, so the other sections are kept. */
    public static String safely(String label, DiagnosticsParallel.Work section) {
        try {
            String text = section.run();
            return text == null ? "" : text;
        } catch (Throwable error) {
            return label + " unavailable: " + error.getClass().getSimpleName() + ": "
                    + error.getMessage() + '\n';
        }
    }

    /**
     * Builds the report off the main thread and sends it unless its incident was sent before.
     * Returns at once and never throws.
     */
    public static void sendAutomatically(Context context, String reason) {
        try {
            final Context appContext = context.getApplicationContext();
            EXECUTOR.execute(() -> {
                try {
                    String report = buildReport(appContext);
                    String eventId = DiagnosticsIncident.describe(report).eventId;
                    SpaceDiagnostics.append(appContext, "diagnostics upload reason=" + reason + " event=" + eventId);
                    if (!isSent(appContext, eventId)) {
                        keepPending(appContext, eventId, report);
                    }
                    sendPending(appContext);
                } catch (Throwable error) {
                    Log.w(TAG, "automatic upload failed", error);
                }
            });
        } catch (Throwable error) {
            Log.w(TAG, "automatic upload not scheduled", error);
        }
    }

    /** Sends one report now, unless its incident was already sent. Blocks: call off the main thread. */
    public static Result send(Context context, String report) {
        String eventId = DiagnosticsIncident.describe(report).eventId;
        if (isSent(context, eventId)) {
            return Result.ALREADY_SENT;
        }
        if (post(context, eventId, report)) {
            markSent(context, eventId, PREF_SENT);
            return Result.SENT;
        }
        return Result.FAILED;
    }

    public static boolean isSent(Context context, String eventId) {
        return prefs(context).getStringSet(PREF_SENT, new HashSet<>()).contains(eventId);
    }

    public static boolean wasSentAutomatically(Context context, String eventId) {
        return prefs(context).getStringSet(PREF_SENT_AUTOMATICALLY, new HashSet<>()).contains(eventId);
    }

    public static boolean isPending(Context context, String eventId) {
        return new File(pendingDir(context), eventId + ".txt").isFile();
    }

    /** The whole report, history last; the slow collectors run in parallel. */
    public static String buildReport(Context context) {
        String current = SpaceDiagnostics.readCurrent(context);
        String[] slow;
        try {
            slow = DiagnosticsParallel.collect(
                    () -> DeviceEvidence.logcatTail(),
                    () -> DeviceEvidence.processExits(context),
                    () -> DeviceReport.describe(context));
        } catch (Throwable error) {
            String failed = "unavailable: " + error.getClass().getSimpleName() + '\n';
            slow = new String[]{failed, failed, failed};
        }
        String logcat = slow[0];
        SpaceDiagnostics.Session session = SpaceDiagnostics.currentSession(context);
        StringBuilder out = new StringBuilder(64 * 1024);
        out.append("version=").append(safely("version", () -> {
            Class<?> buildConfig = Class.forName("ru.fenranix.clonemanager.BuildConfig");
            return buildConfig.getField("VERSION_NAME").get(null) + " (" + buildConfig.getField("VERSION_CODE").get(null) + ")";
        }).trim()).append('\n');
        out.append("android=").append(Build.VERSION.RELEASE).append(" sdk=").append(Build.VERSION.SDK_INT).append('\n');
        out.append("device=").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        out.append("engine=").append(safely("engine", () -> EngineServerLink.get().describe()).trim()).append('\n');
        out.append("\n== DIAGNOSTIC SESSION ==\n")
                .append(session == null ? "no session marker" : session.describe()).append('\n');
        out.append("\n== LAUNCH CORRELATION ==\n").append(launchCorrelation(current, session));
        out.append("\n== RUNTIME LOG ==\n").append(current);
        out.append("\n== CRASH CAUSE ==\n").append(safely("crash cause",
                () -> CrashCause.analyse(current, logcat).describe() + '\n'));
        out.append("\n== AUTH FLOW ==\n").append(safely("auth flow", () -> AuthFlowEvidence.summarize(current)));
        out.append("\n== NATIVE FAULT ==\n").append(safely("native fault", () -> nativeFaults(logcat)));
        out.append('\n').append(slow[2]);
        out.append("\n== ENGINE CRASH DUMPS ==\n").append(safely("engine crash dumps", () -> engineDumps(context)));
        out.append("\n== PROCESS EXITS ==\n").append(slow[1]);
        out.append("\n== LOGCAT ==\n").append(logcat);
        out.append('\n').append(HISTORY).append('\n').append(SpaceDiagnostics.readHistory(context));
        return out.toString();
    }

    /** One block per launch of the current log: its fields, the guest pid, then its lines. */
    private static String launchCorrelation(String current, SpaceDiagnostics.Session session) {
        Map<String, List<String>> launches = new LinkedHashMap<>();
        Map<String, String> heads = new LinkedHashMap<>();
        for (String line : current.split("\\n")) {
            int start = line.indexOf("launch=");
            if (start < 0 || (start > 0 && line.charAt(start - 1) != ' ') || !line.contains(" guestPid=")) {
                continue;
            }
            SpaceDiagnostics.LaunchEvidence evidence = launchOf(line);
            if (evidence == null) {
                continue;
            }
            launches.computeIfAbsent(evidence.launchId, key -> new ArrayList<>()).add(line.trim());
            if (evidence.pid > 0 || !heads.containsKey(evidence.launchId)) {
                heads.put(evidence.launchId, evidence.fields() + " pid=" + evidence.pid);
            }
        }
        StringBuilder out = new StringBuilder();
        if (session != null) {
            out.append(session.describe()).append('\n');
        }
        if (launches.isEmpty()) {
            out.append("no launch in this session\n");
        }
        for (Map.Entry<String, List<String>> launch : launches.entrySet()) {
            out.append(heads.get(launch.getKey())).append('\n');
            for (String line : launch.getValue()) {
                out.append("  ").append(line).append('\n');
            }
        }
        return out.toString();
    }

    private static SpaceDiagnostics.LaunchEvidence launchOf(String line) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String token : line.split("\\s+")) {
            int equals = token.indexOf('=');
            if (equals > 0 && !fields.containsKey(token.substring(0, equals))) {
                fields.put(token.substring(0, equals), token.substring(equals + 1));
            }
        }
        try {
            return new SpaceDiagnostics.LaunchEvidence(fields.get("launch"), fields.get("package"),
                    Integer.parseInt(fields.get("user")), Integer.parseInt(fields.get("guestPid")),
                    Long.parseLong(fields.get("launchStarted")));
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    private static String nativeFaults(String logcat) {
        List<NativeFault.Fault> faults = NativeFault.parse(logcat);
        if (faults.isEmpty()) {
            return "no fatal signal in the logcat tail\n";
        }
        StringBuilder out = new StringBuilder();
        for (int i = faults.size() - 1; i >= 0; i--) {
            NativeFault.Fault fault = faults.get(i);
            out.append("pid=").append(fault.pid).append(" tid=").append(fault.tid)
                    .append(" signal=").append(fault.signal).append(" code=").append(fault.code).append('\n');
        }
        return out.toString();
    }

    private static String engineDumps(Context context) throws Exception {
        File directory = context.getExternalFilesDir("Log");
        File[] files = directory == null ? null : directory.listFiles((dir, name) -> name.endsWith(".native.xcrash"));
        if (files == null || files.length == 0) {
            return "no engine crash dump\n";
        }
        StringBuilder out = new StringBuilder();
        for (File file : files) {
            out.append(file.getName()).append('\n');
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(file), StandardCharsets.UTF_8))) {
                String line;
                for (int count = 0; count < MAX_DUMP_LINES && (line = reader.readLine()) != null; count++) {
                    out.append("  ").append(line).append('\n');
                }
            }
        }
        return out.toString();
    }

    private static void keepPending(Context context, String eventId, String report) throws Exception {
        File directory = pendingDir(context);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("no pending directory");
        }
        try (OutputStream output = new FileOutputStream(new File(directory, eventId + ".txt"))) {
            output.write(report.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Sends every pending report; a report sent is forgotten, one that fails stays. */
    private static void sendPending(Context context) throws Exception {
        File[] files = pendingDir(context).listFiles((dir, name) -> name.endsWith(".txt"));
        if (files == null) {
            return;
        }
        for (File file : files) {
            String eventId = file.getName().substring(0, file.getName().length() - 4);
            if (!isSent(context, eventId)) {
                byte[] bytes = new byte[(int) file.length()];
                try (FileInputStream input = new FileInputStream(file)) {
                    int read = 0;
                    while (read < bytes.length) {
                        int count = input.read(bytes, read, bytes.length - read);
                        if (count < 0) break;
                        read += count;
                    }
                }
                if (!post(context, eventId, new String(bytes, StandardCharsets.UTF_8))) {
                    continue;
                }
                markSent(context, eventId, PREF_SENT);
                markSent(context, eventId, PREF_SENT_AUTOMATICALLY);
            }
            file.delete();
        }
    }

    /** POSTs the report to the endpoint setting; false with no endpoint or on any failure. */
    private static boolean post(Context context, String eventId, String report) {
        String endpoint = prefs(context).getString(PREF_ENDPOINT, null);
        if (endpoint == null || endpoint.trim().isEmpty()) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(endpoint.trim()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            connection.setRequestProperty("X-Event-Id", eventId);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(report.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Throwable error) {
            Log.w(TAG, "report not sent: " + error);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static synchronized void markSent(Context context, String eventId, String key) {
        Set<String> sent = new HashSet<>(prefs(context).getStringSet(key, new HashSet<>()));
        sent.add(eventId);
        prefs(context).edit().putStringSet(key, sent).commit();
    }

    private static File pendingDir(Context context) {
        return new File(context.getFilesDir(), PENDING_DIR);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
