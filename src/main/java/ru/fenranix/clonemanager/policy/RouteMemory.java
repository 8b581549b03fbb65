/*
 * Keeps a per-app memory, in one SharedPreferences file, of which launch route last worked for an
 * installed app and which apps the platform explicitly refused. The static record and forget
 * methods each rewrite the stored text under a shared lock, while read builds a snapshot whose
 * lookups are checked against the app's current versionCode. Every stored line carries the
 * versionCode of this app (the engine) and a timestamp, so an engine update wipes both tables and
 * old entries expire after a fixed age. A separate three-field legacy list is only counted and
 * pruned, never used to pick a route.
 */
package ru.fenranix.clonemanager.policy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.LinkedHashMap;
import java.util.Map;

public final class RouteMemory {

    /**
     * Returned when no usable route is known; isRoute rejects it, so it is never stored.
     */
    public static final int ROUTE_NONE = 0;
    public static final int ROUTE_GUEST = 1;
    public static final int ROUTE_SYSTEM_OEM = 2;
    public static final int ROUTE_WORK_PROFILE = 3;

    /**
     * Refusal classifiers accepted by recordExplicitRefusal; any other value is dropped by
     * isRefusal.
     */
    public static final int REFUSAL_UNSUPPORTED_API = 1;
    public static final int REFUSAL_PLATFORM_POLICY = 2;

    public static final int LAUNCH_DREW = 0;
    public static final int LAUNCH_GUEST_DIED = 1;
    public static final int LAUNCH_GUEST_BLANK = 2;
    public static final int LAUNCH_NO_GUEST = 3;
    public static final int LAUNCH_NOTHING = 4;

    /**
     * Two minutes, 120,000 ms: recordRouteSurvived ignores any survival shorter than this.
     */
    public static final long MIN_SUCCESS_SURVIVAL_MS = 2L * 60L * 1000L;

    private static final String PREFS = "route_memory";
    /**
     * Both keys hold newline-separated lines of the form
     * package|value|packageVersion|engineVersion|timestamp.
     */
    private static final String ROUTES_KEY = "routes_v2";
    private static final String REFUSALS_KEY = "refusals_v2";
    /**
     * Legacy lines have three pipe-separated fields; they are only counted and pruned, never
     * parsed into routes.
     */
    private static final String LEGACY_KEY = "packages";
    /**
     * Holds the engine versionCode under which the two tables were written; reads as -1 when
     * absent.
     */
    private static final String ENGINE_VERSION_KEY = "engine_version_v2";
    /**
     * Cap per table; trim drops the oldest-inserted entries beyond it.
     */
    private static final int MAX_ENTRIES = 64;
    private static final int MAX_PACKAGE_LENGTH = 255;
    /**
     * 30 days is 2,592,000,000 ms for routes; refusals below use 7 days, 604,800,000 ms.
     */
    private static final long ROUTE_TTL_MS = 30L * 24L * 60L * 60L * 1000L;
    private static final long REFUSAL_TTL_MS = 7L * 24L * 60L * 60L * 1000L;
    /**
     * Static so every instance and thread in the process shares it; the record and forget paths
     * and resetForEngineUpdate hold it around their load-modify-write so two updates do not
     * overwrite each other's lines.
     */
    private static final Object STORE_LOCK = new Object();

    private final Context context;
    /**
     * Snapshot parsed once in read; later writes by the static methods do not update it.
     */
    private final LinkedHashMap<String, Entry> routes;
    private final LinkedHashMap<String, Refusal> refusals;
    private final int ignoredLegacyEntries;
    /**
     * Is -1 when this app's own versionCode could not be read; then preferredRoute and
     * hasExplicitRefusal answer as if nothing were stored.
     */
    private final long engineVersion;

    private RouteMemory(Context context, LinkedHashMap<String, Entry> routes,
                        LinkedHashMap<String, Refusal> refusals, int ignoredLegacyEntries,
                        long engineVersion) {
        this.context = context;
        this.routes = routes;
        this.refusals = refusals;
        this.ignoredLegacyEntries = ignoredLegacyEntries;
        this.engineVersion = engineVersion;
    }

    /**
     * Order matters: resetForEngineUpdate first clears tables written under another engine
     * version, then hasEngineEpoch confirms the stored epoch equals the current one. If no epoch
     * was ever stored, both tables load as empty rather than trusting unstamped data. The legacy
     * list is counted regardless.
     */
    public static RouteMemory read(Context context) {
        long now = System.currentTimeMillis();
        String engine = context == null ? null : context.getPackageName();
        long engineVersion = packageVersion(context, engine);
        resetForEngineUpdate(context, engineVersion);
        boolean trustedEpoch = hasEngineEpoch(context, engineVersion);
        String routePayload = trustedEpoch ? load(context, ROUTES_KEY) : "";
        String refusalPayload = trustedEpoch ? load(context, REFUSALS_KEY) : "";
        return new RouteMemory(context,
                parseRoutes(routePayload, now, engineVersion),
                parseRefusals(refusalPayload, now, engineVersion),
                countLegacy(load(context, LEGACY_KEY)),
                engineVersion);
    }

    public int size() {
        return routes.size();
    }

    /**
     * The route is returned only while the app's installed versionCode equals the one recorded; an
     * update, uninstall or unreadable version erases the stored route and refusal through forget
     * and yields ROUTE_NONE. Example: stored version 41, installed 42, so the entry is forgotten
     * and ROUTE_NONE returned.
     */
    public int preferredRoute(String packageName) {
        if (!isPackageName(packageName) || engineVersion < 0L) return ROUTE_NONE;
        Entry entry = routes.get(packageName);
        if (entry == null) return ROUTE_NONE;
        long current = packageVersion(context, packageName);
        if (current >= 0L && current == entry.version) return entry.route;

        forget(context, packageName);
        return ROUTE_NONE;
    }

    /**
     * Same version check as preferredRoute: a refusal recorded for version 41 stops counting, and
     * is erased along with any route, once the app reports any other versionCode.
     */
    public boolean hasExplicitRefusal(String packageName) {
        if (!isPackageName(packageName) || engineVersion < 0L) return false;
        Refusal refusal = refusals.get(packageName);
        if (refusal == null) return false;
        long current = packageVersion(context, packageName);
        if (current >= 0L && current == refusal.version) return true;

        forget(context, packageName);
        return false;
    }

    /**
     * Builds a one-line summary of the snapshot, e.g. "route memory: trusted=3 guest=2
     * system_oem=1 work_profile=0 explicit_refusals=0"; the legacy and unknown-engine parts appear
     * only when they apply.
     */
    public String describe() {
        int guest = 0;
        int system = 0;
        int workProfile = 0;
        for (Entry entry : routes.values()) {
            if (entry.route == ROUTE_GUEST) guest++;
            else if (entry.route == ROUTE_SYSTEM_OEM) system++;
            else if (entry.route == ROUTE_WORK_PROFILE) workProfile++;
        }
        StringBuilder out = new StringBuilder();
        out.append("route memory: trusted=").append(routes.size());
        out.append(" guest=").append(guest);
        out.append(" system_oem=").append(system);
        out.append(" work_profile=").append(workProfile);
        out.append(" explicit_refusals=").append(refusals.size());
        if (ignoredLegacyEntries > 0) out.append(" ignored_legacy=").append(ignoredLegacyEntries);
        if (engineVersion < 0L) out.append(" engine_identity=unknown");
        return out.toString();
    }

    /**
     * Stores nothing; only clears the package's legacy entry when the route is ROUTE_NONE.
     */
    public static void record(Context context, String packageName, int route) {
        if (route == ROUTE_NONE) forgetLegacy(context, packageName);
    }

    /** Stores a route once the app survived at least MIN_SUCCESS_SURVIVAL_MS in it. */
    public static void recordRouteSurvived(Context context, String packageName, int route,
                                           long survivalMs) {
        if (context == null
                || !isPackageName(packageName) || !isRoute(route)
                || survivalMs < MIN_SUCCESS_SURVIVAL_MS) return;
        // Both the app's and the engine's versionCode must be readable, since each stored line is
        // keyed to them; otherwise nothing is recorded.
        long version = packageVersion(context, packageName);
        long engine = packageVersion(context, context.getPackageName());
        if (version < 0L || engine < 0L) return;

        synchronized (STORE_LOCK) {
            try {
                // Stamps the epoch before writing so read will trust the table; if the stored
                // epoch differs, both tables are cleared first.
                ensureEngineEpoch(context, engine);
                long now = System.currentTimeMillis();
                LinkedHashMap<String, Entry> current =
                        parseRoutes(load(context, ROUTES_KEY), now, engine);
                // Removing before put moves the package to the end of the insertion order, because
                // put on an existing key keeps its old position; trim then evicts from the front,
                // so the least recently recorded apps go first.
                current.remove(packageName);
                current.put(packageName, new Entry(route, version, engine, now));
                trim(current);
                write(context, ROUTES_KEY, renderRoutes(current));
                // A route that just survived cancels any earlier refusal for the same package, and
                // its legacy line is dropped.
                removeRefusal(context, packageName, now, engine);
                forgetLegacy(context, packageName);
            } catch (Throwable ignored) {
            }
        }
    }

    /** Negative cache for explicit platform refusals. */
    public static void recordExplicitRefusal(Context context, String packageName, int classifier) {
        if (context == null
                || !isPackageName(packageName) || !isRefusal(classifier)) return;
        long version = packageVersion(context, packageName);
        long engine = packageVersion(context, context.getPackageName());
        if (version < 0L || engine < 0L) return;

        synchronized (STORE_LOCK) {
            try {
                ensureEngineEpoch(context, engine);
                long now = System.currentTimeMillis();
                LinkedHashMap<String, Refusal> current =
                        parseRefusals(load(context, REFUSALS_KEY), now, engine);
                // As for routes, remove-then-put makes this the newest entry, so trim evicts older
                // refusals first.
                current.remove(packageName);
                current.put(packageName, new Refusal(classifier, version, engine, now));
                trim(current);
                write(context, REFUSALS_KEY, renderRefusals(current));
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Clears the package from both tables and the legacy list, rewriting a table only if it
     * actually held the package. When the engine version cannot be read, parsing yields empty
     * maps, so neither table is touched and only the legacy line is removed.
     */
    public static void forget(Context context, String packageName) {
        if (context == null || !isPackageName(packageName)) return;
        synchronized (STORE_LOCK) {
            try {
                long now = System.currentTimeMillis();
                long engine = packageVersion(context, context.getPackageName());
                LinkedHashMap<String, Entry> current =
                        parseRoutes(load(context, ROUTES_KEY), now, engine);
                LinkedHashMap<String, Refusal> currentRefusals =
                        parseRefusals(load(context, REFUSALS_KEY), now, engine);
                boolean routeRemoved = current.remove(packageName) != null;
                boolean refusalRemoved = currentRefusals.remove(packageName) != null;
                if (routeRemoved) write(context, ROUTES_KEY, renderRoutes(current));
                if (refusalRemoved) write(context, REFUSALS_KEY, renderRefusals(currentRefusals));
                forgetLegacy(context, packageName);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * When a previous epoch exists and differs from the current engine version, both tables are
     * erased and the new epoch stored. With no stored epoch it changes nothing, leaving the first
     * record call to stamp one.
     */
    private static void resetForEngineUpdate(Context context, long engineVersion) {
        if (context == null || engineVersion < 0L) return;
        synchronized (STORE_LOCK) {
            try {
                SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                long stored = prefs.getLong(ENGINE_VERSION_KEY, -1L);
                if (stored < 0L || stored == engineVersion) return;
                prefs.edit()
                        .remove(ROUTES_KEY)
                        .remove(REFUSALS_KEY)
                        .putLong(ENGINE_VERSION_KEY, engineVersion)
                        .apply();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * True only when the stored epoch equals the current engine version; a missing epoch reads as
     * -1 and never matches a valid version.
     */
    private static boolean hasEngineEpoch(Context context, long engineVersion) {
        if (context == null || engineVersion < 0L) return false;
        try {
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getLong(ENGINE_VERSION_KEY, -1L) == engineVersion;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Called under STORE_LOCK by the record methods. With no stored epoch (-1) the tables are kept
     * and just stamped; parsing still drops lines whose engine field differs. Exceptions propagate
     * to the caller's catch.
     */
    private static void ensureEngineEpoch(Context context, long engineVersion) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long stored = prefs.getLong(ENGINE_VERSION_KEY, -1L);
        if (stored == engineVersion) return;
        SharedPreferences.Editor editor = prefs.edit();
        // Data stored under a different engine version is discarded.
        if (stored >= 0L) editor.remove(ROUTES_KEY).remove(REFUSALS_KEY);
        editor.putLong(ENGINE_VERSION_KEY, engineVersion).apply();
    }

    /**
     * Runs inside the caller's STORE_LOCK block, so the refusal table cannot change between this
     * load and write.
     */
    private static void removeRefusal(Context context, String packageName,
                                      long now, long engineVersion) {
        LinkedHashMap<String, Refusal> current =
                parseRefusals(load(context, REFUSALS_KEY), now, engineVersion);
        if (current.remove(packageName) != null) write(context, REFUSALS_KEY, renderRefusals(current));
    }

    /**
     * Lines for other packages, including malformed ones, are copied through unchanged; the key is
     * rewritten only when at least one three-field line for this package was removed.
     */
    private static void forgetLegacy(Context context, String packageName) {
        if (context == null || !isPackageName(packageName)) return;
        try {
            String current = load(context, LEGACY_KEY);
            if (current.isEmpty()) return;
            StringBuilder out = new StringBuilder(current.length());
            boolean changed = false;
            for (String line : current.split("\n")) {
                String[] p = line.split("\\|", -1);
                if (p.length == 3 && packageName.equals(p[0])) {
                    changed = true;
                } else {
                    if (out.length() > 0) out.append('\n');
                    out.append(line);
                }
            }
            if (changed) write(context, LEGACY_KEY, out.toString());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the installed versionCode, or -1 for a null context, invalid name, missing
     * PackageManager, or any failure such as the package not being installed; -1 is the unknown
     * marker every caller tests for.
     */
    private static long packageVersion(Context context, String packageName) {
        if (context == null || !isPackageName(packageName)) return -1L;
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) return -1L;
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            return info == null ? -1L : info.versionCode;
        } catch (Throwable ignored) {
            return -1L;
        }
    }

    /**
     * Missing keys, null values and failures all come back as "", which the parsers treat as an
     * empty table.
     */
    private static String load(Context context, String key) {
        if (context == null) return "";
        try {
            String value = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(key, "");
            return value == null ? "" : value;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * apply updates the in-memory preferences at once and saves to disk in the background, so a
     * following load in this process sees the new value.
     */
    private static void write(Context context, String key, String value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(key, value).apply();
    }

    /**
     * Each line must have exactly five fields; the -1 split limit keeps trailing empty fields, so
     * "pkg|1|7|9|" has an empty fifth field that fails to parse and the line is skipped. Lines
     * with an unknown route, negative versions, another engine version or an expired timestamp are
     * dropped. A package appearing twice keeps its last line, moved to the end.
     */
    private static LinkedHashMap<String, Entry> parseRoutes(String payload,
            long now, long engineVersion) {
        LinkedHashMap<String, Entry> out = new LinkedHashMap<>();
        if (engineVersion < 0L || payload == null || payload.isEmpty()) return out;
        for (String line : payload.split("\n")) {
            String[] p = line.split("\\|", -1);
            if (p.length != 5 || !isPackageName(p[0])) continue;
            int route;
            long version;
            long routeEngine;
            long when;
            try {
                route = Integer.parseInt(p[1]);
                version = Long.parseLong(p[2]);
                routeEngine = Long.parseLong(p[3]);
                when = Long.parseLong(p[4]);
            } catch (NumberFormatException ignored) {
                continue;
            }
            if (!isRoute(route) || version < 0L || routeEngine < 0L
                    || engineVersion >= 0L && routeEngine != engineVersion
                    || expired(now, when, ROUTE_TTL_MS)) continue;
            out.remove(p[0]);
            out.put(p[0], new Entry(route, version, routeEngine, when));
        }
        // Enforces MAX_ENTRIES even on stored text that grew past it.
        trim(out);
        return out;
    }

    /**
     * Same rules as parseRoutes, with refusal classifiers and the seven-day TTL.
     */
    private static LinkedHashMap<String, Refusal> parseRefusals(String payload,
            long now, long engineVersion) {
        LinkedHashMap<String, Refusal> out = new LinkedHashMap<>();
        if (engineVersion < 0L || payload == null || payload.isEmpty()) return out;
        for (String line : payload.split("\n")) {
            String[] p = line.split("\\|", -1);
            if (p.length != 5 || !isPackageName(p[0])) continue;
            int classifier;
            long version;
            long refusalEngine;
            long when;
            try {
                classifier = Integer.parseInt(p[1]);
                version = Long.parseLong(p[2]);
                refusalEngine = Long.parseLong(p[3]);
                when = Long.parseLong(p[4]);
            } catch (NumberFormatException ignored) {
                continue;
            }
            if (!isRefusal(classifier) || version < 0L || refusalEngine < 0L
                    || engineVersion >= 0L && refusalEngine != engineVersion
                    || expired(now, when, REFUSAL_TTL_MS)) continue;
            out.remove(p[0]);
            out.put(p[0], new Refusal(classifier, version, refusalEngine, when));
        }
        trim(out);
        return out;
    }

    /**
     * Writes lines in map order, so the insertion order that trim relies on survives a save and
     * reload.
     */
    private static String renderRoutes(LinkedHashMap<String, Entry> current) {
        java.util.List<String> lines = new java.util.ArrayList<>();
        for (Map.Entry<String, Entry> e : current.entrySet()) {
            Entry v = e.getValue();
            lines.add(e.getKey() + "|" + v.route + "|" + v.version + "|"
                    + v.engineVersion + "|" + v.when);
        }
        return join(lines);
    }

    private static String renderRefusals(LinkedHashMap<String, Refusal> current) {
        java.util.List<String> lines = new java.util.ArrayList<>();
        for (Map.Entry<String, Refusal> e : current.entrySet()) {
            Refusal v = e.getValue();
            lines.add(e.getKey() + "|" + v.classifier + "|" + v.version + "|"
                    + v.engineVersion + "|" + v.when);
        }
        return join(lines);
    }

    private static String join(java.util.List<String> lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            if (out.length() > 0) out.append('\n');
            out.append(line);
        }
        return out.toString();
    }

    /**
     * The first key of a LinkedHashMap is the oldest inserted, so the table keeps the 64 most
     * recently put packages.
     */
    private static <T> void trim(LinkedHashMap<String, T> current) {
        while (current.size() > MAX_ENTRIES) current.remove(current.keySet().iterator().next());
    }

    /**
     * Counts three-field lines with a valid package name; the result only feeds describe.
     */
    private static int countLegacy(String payload) {
        if (payload == null || payload.isEmpty()) return 0;
        int count = 0;
        for (String line : payload.split("\n")) {
            String[] p = line.split("\\|", -1);
            if (p.length == 3 && isPackageName(p[0])) count++;
        }
        return count;
    }

    /**
     * Rejects the characters the storage format uses as separators, so a name can never split a
     * line or field.
     */
    private static boolean isPackageName(String value) {
        return value != null && !value.isEmpty() && value.length() <= MAX_PACKAGE_LENGTH
                && value.indexOf('|') < 0 && value.indexOf('\n') < 0
                && value.indexOf(' ') < 0;
    }

    /**
     * A negative timestamp, or one more than a day ahead of now, counts as expired. Timestamps up
     * to a day ahead are kept, since now >= when is false. Otherwise age must stay under ttl: with
     * the route TTL, an entry 31 days old is expired and one 29 days old is kept.
     */
    private static boolean expired(long now, long when, long ttl) {
        if (when < 0L) return true;
        if (when > now + 24L * 60L * 60L * 1000L) return true;
        return now >= when && now - when >= ttl;
    }

    private static boolean isRoute(int route) {
        return route == ROUTE_GUEST || route == ROUTE_SYSTEM_OEM
                || route == ROUTE_WORK_PROFILE;
    }

    private static boolean isRefusal(int value) {
        return value == REFUSAL_UNSUPPORTED_API || value == REFUSAL_PLATFORM_POLICY;
    }

    /**
     * One stored route: the route constant, the app versionCode it was recorded for, the engine
     * versionCode, and the epoch-millis time of recording.
     */
    private static final class Entry {
        final int route;
        final long version;
        final long engineVersion;
        final long when;
        Entry(int route, long version, long engineVersion, long when) {
            this.route = route;
            this.version = version;
            this.engineVersion = engineVersion;
            this.when = when;
        }
    }

    /**
     * One stored refusal, with the same version and time fields as Entry.
     */
    private static final class Refusal {
        final int classifier;
        final long version;
        final long engineVersion;
        final long when;
        Refusal(int classifier, long version, long engineVersion, long when) {
            this.classifier = classifier;
            this.version = version;
            this.engineVersion = engineVersion;
            this.when = when;
        }
    }
}
