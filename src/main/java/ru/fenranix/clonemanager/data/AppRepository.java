/*
 * Builds the list of launcher-visible apps and starts them either in the current user or in clone
 * profiles. scanQuick queries launcher activities and keeps one activity per included package. It
 * reuses a cached label only when package, component and APK-path token all match, and returns a
 * sorted QuickInventory. hydrateInstalled then loads real labels and icons from that inventory's
 * selected map. The markSystemCopy methods reset each row, then count how many of the given
 * profiles expose the same package through LauncherApps. The launch methods return attempt objects
 * whose requestAccepted only means the start call did not throw.
 */
package ru.fenranix.clonemanager.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.fenranix.clonemanager.model.AppEntry;
import ru.fenranix.clonemanager.model.CloneProfile;

public final class AppRepository {
    private static final String TAG = "CloneManager.SystemCopy";
    private final Context context;
    private final PackageManager packageManager;
    private final LauncherApps launcherApps;

    public AppRepository(Context context) {
        // Keeps the application context; startExternalActivity later starts activities from it,
        // which is why it adds FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();
        this.packageManager = context.getPackageManager();
        // May be null; every clone-related method checks this and returns early or reports
        // failure.
        this.launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
    }

    /**
     * Full synchronous path: uncached scan, label and icon hydration, then clone marking against a
     * single profile.
     */
    public List<AppEntry> load(CloneProfile activeClone) {
        List<AppEntry> rows = loadInstalled();
        markSystemCopies(rows, activeClone);
        return rows;
    }

    public List<AppEntry> loadInstalled() {
        // With an empty cache every quick label is the package name, and hydration replaces them
        // all.
        return hydrateInstalled(scanQuick(Collections.emptyMap()));
    }

    /**
     * Cheap first pass: no label or icon is loaded from the package manager. Each row gets a
     * cached label or the package name, and a null icon.
     */
    public QuickInventory scanQuick(Map<String, CachedAppMetadata> cache) {
        Map<String, CachedAppMetadata> usableCache = cache == null ? Collections.emptyMap() : cache;
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        long queryStarted = System.nanoTime();
        List<ResolveInfo> items = packageManager.queryIntentActivities(query, 0);
        long queryFinished = System.nanoTime();
        if (items == null) items = Collections.emptyList();
        LinkedHashMap<String, ResolveInfo> selected = new LinkedHashMap<>();
        LinkedHashMap<String, String> revisions = new LinkedHashMap<>();
        ArrayList<AppEntry> rows = new ArrayList<>();
        int hits = 0;
        for (ResolveInfo resolve : items) {
            if (resolve == null || resolve.activityInfo == null || resolve.activityInfo.applicationInfo == null) continue;
            ApplicationInfo app = resolve.activityInfo.applicationInfo;
            String packageName = app.packageName;
            // First resolved activity per package wins, so an app with launcher activities A and B
            // yields one row pointing at A.
            if (!LaunchableAppPolicy.include(packageName, context.getPackageName(), app.flags) || selected.containsKey(packageName)) continue;
            String component = resolve.activityInfo.name;
            if (component == null || component.isEmpty()) continue;
            String revision = revisionToken(app);
            CachedAppMetadata cached = usableCache.get(packageName);
            String label = packageName;
            // A cached label is used only if package, component class and revision token all match
            // and the label is non-empty; otherwise the row shows the package name.
            if (cached != null && cached.matches(packageName, component, revision) && !cached.label.isEmpty()) {
                label = cached.label;
                hits++;
            }
            // selected keeps query order and is what hydrateInstalled iterates; revisions is
            // looked up later by revisionFor.
            selected.put(packageName, resolve);
            revisions.put(packageName, revision);
            rows.add(new AppEntry(packageName, label, null, new ComponentName(packageName, component)));
        }
        long snapshotBuilt = System.nanoTime();
        // Only rows are sorted by label; the selected and revisions maps stay in query order.
        sortRows(rows);
        long sorted = System.nanoTime();
        return new QuickInventory(selected, revisions, rows, hits, elapsedMs(queryStarted, queryFinished),
                elapsedMs(queryFinished, snapshotBuilt), elapsedMs(snapshotBuilt, sorted));
    }

    /**
     * Interruption is checked before each label load and each icon load. A cancelled thread gets
     * an empty list rather than a partial one.
     */
    public List<AppEntry> hydrateInstalled(QuickInventory inventory) {
        if (inventory == null) return Collections.emptyList();
        ArrayList<AppEntry> rows = new ArrayList<>(inventory.selected.size());
        long labelNanos = 0L;
        long iconNanos = 0L;
        for (Map.Entry<String, ResolveInfo> item : inventory.selected.entrySet()) {
            if (Thread.currentThread().isInterrupted()) return Collections.emptyList();
            String packageName = item.getKey();
            ResolveInfo resolve = item.getValue();
            long started = System.nanoTime();
            String label;
            try {
                CharSequence raw = resolve.loadLabel(packageManager);
                // A null or whitespace-only label such as "  " falls back to the package name.
                label = raw == null || raw.toString().trim().isEmpty() ? packageName : raw.toString();
            } catch (Throwable ignored) {
                label = packageName;
            } finally {
                labelNanos += System.nanoTime() - started;
            }
            if (Thread.currentThread().isInterrupted()) return Collections.emptyList();
            started = System.nanoTime();
            Drawable icon = null;
            try {
                // An icon failure leaves the icon null; the row is still added.
                icon = resolve.loadIcon(packageManager);
            } catch (Throwable ignored) {
            } finally {
                iconNanos += System.nanoTime() - started;
            }
            // Entries without a component class are dropped here, so the result can be shorter
            // than the inventory.
            String component = resolve.activityInfo == null ? null : resolve.activityInfo.name;
            if (component != null && !component.isEmpty()) {
                rows.add(new AppEntry(packageName, label, icon, new ComponentName(packageName, component)));
            }
        }
        long sortStarted = System.nanoTime();
        sortRows(rows);
        long sortFinished = System.nanoTime();
        // These fields are volatile, so a thread reading hydrationTimingSummary afterwards sees
        // the values written here.
        inventory.labelMs = nanosToMs(labelNanos);
        inventory.iconMs = nanosToMs(iconNanos);
        inventory.hydrateSortMs = elapsedMs(sortStarted, sortFinished);
        return rows;
    }

    /**
     * Resetting first means repeated calls never accumulate counts from earlier runs.
     */
    public void markSystemCopies(List<AppEntry> rows, CloneProfile activeClone) {
        resetSystemCopies(rows);
        mergeSystemCopies(rows, activeClone);
    }

    /**
     * Each profile adds at most one to a row's count; for example, two profiles both containing
     * package X give systemCopyCount 2. cloneComponent comes from the first profile that has X.
     */
    public void markSystemCopies(List<AppEntry> rows, List<CloneProfile> activeClones) {
        resetSystemCopies(rows);
        if (activeClones == null) return;
        for (CloneProfile activeClone : activeClones) mergeSystemCopies(rows, activeClone);
    }

    /**
     * Null rows are skipped here and in copy, but mergeSystemCopies dereferences rows without a
     * null check.
     */
    private void resetSystemCopies(List<AppEntry> rows) {
        if (rows == null) return;
        for (AppEntry row : rows) {
            if (row == null) continue;
            row.cloned = false;
            row.cloneComponent = null;
            row.systemCopyCount = 0;
        }
    }

    private void mergeSystemCopies(List<AppEntry> rows, CloneProfile activeClone) {
        // Makes one profile-wide activity listing, with a null package, instead of one query per
        // row.
        if (rows == null || rows.isEmpty() || activeClone == null || launcherApps == null) return;
        List<LauncherActivityInfo> list;
        try {
            list = launcherApps.getActivityList(null, activeClone.handle);
        } catch (Throwable ignored) {
            // Fall back to per-package queries when the profile-wide listing is refused.
            mergeSystemCopiesIndividually(rows, activeClone);
            return;
        }
        Map<String, ComponentName> cloneComponentsByPackage = new LinkedHashMap<>();
        if (list != null) {
            for (LauncherActivityInfo info : list) {
                if (info == null || info.getComponentName() == null) continue;
                ComponentName component = info.getComponentName();
                // Keeps only the first activity listed for each package in this profile.
                if (!cloneComponentsByPackage.containsKey(component.getPackageName())) {
                    cloneComponentsByPackage.put(component.getPackageName(), component);
                }
            }
        }
        for (AppEntry row : rows) {
            ComponentName component = cloneComponentsByPackage.get(row.packageName);
            if (component == null) continue;
            // Incremented rather than set, so counts from several profiles add up.
            row.systemCopyCount++;
            row.cloned = true;
            // A component already recorded by an earlier profile is kept.
            if (row.cloneComponent == null) row.cloneComponent = component;
        }
    }

    /**
     * Single-row variant: resets only this row, then queries the profile for its package alone.
     */
    public void markSystemCopy(AppEntry row, CloneProfile activeClone) {
        if (row == null) return;
        resetSystemCopies(Collections.singletonList(row));
        mergeSystemCopy(row, activeClone);
    }

    public void markSystemCopy(AppEntry row, List<CloneProfile> activeClones) {
        if (row == null) return;
        resetSystemCopies(Collections.singletonList(row));
        if (activeClones == null) return;
        for (CloneProfile activeClone : activeClones) mergeSystemCopy(row, activeClone);
    }

    private void mergeSystemCopy(AppEntry row, CloneProfile activeClone) {
        if (row == null || activeClone == null || launcherApps == null) return;
        try {
            // Any exception is swallowed, so the row simply stays unmarked for this profile.
            List<LauncherActivityInfo> activities = launcherApps.getActivityList(row.packageName, activeClone.handle);
            if (activities != null && !activities.isEmpty()) {
                row.systemCopyCount++;
                row.cloned = true;
                if (row.cloneComponent == null) row.cloneComponent = activities.get(0).getComponentName();
            }
        } catch (Throwable ignored) {
        }
    }

    private void mergeSystemCopiesIndividually(List<AppEntry> rows, CloneProfile activeClone) {
        for (AppEntry row : rows) mergeSystemCopy(row, activeClone);
    }

    /**
     * Builds new AppEntry objects, so callers can change flags and counts without touching the
     * source rows. The same icon and component references are passed on.
     */
    public List<AppEntry> copyForEnrichment(List<AppEntry> rows) {
        ArrayList<AppEntry> copy = new ArrayList<>(rows == null ? 0 : rows.size());
        if (rows == null) return copy;
        for (AppEntry row : rows) copy.add(copy(row));
        return copy;
    }

    public AppEntry copy(AppEntry source) {
        if (source == null) return null;
        AppEntry result = new AppEntry(source.packageName, source.label, source.icon, source.originalComponent);
        result.cloneComponent = source.cloneComponent;
        result.cloned = source.cloned;
        result.systemCopyCount = source.systemCopyCount;
        result.busy = source.busy;
        result.instanceCount = source.instanceCount;
        return result;
    }

    /**
     * Each outcome, including a thrown exception, is turned into an attempt object with a log
     * detail; nothing is rethrown.
     */
    public SystemCopyLaunchAttempt launchCloneAttempt(AppEntry row, CloneProfile activeClone) {
        if (launcherApps == null || activeClone == null || row == null) return SystemCopyLaunchAttempt.failed("launcher/profile/app unavailable");
        try {
            List<LauncherActivityInfo> activities = launcherApps.getActivityList(row.packageName, activeClone.handle);
            if (activities == null || activities.isEmpty()) {
                // The detail records user id and profile kind, so the log shows which profile
                // lacked the package.
                String detail = "no launchable activity package=" + row.packageName + " user=" + activeClone.userId + " kind=" + activeClone.kind;
                Log.w(TAG, detail);
                return SystemCopyLaunchAttempt.failed(detail);
            }
            // Keep the previously chosen clone component only if it is still launchable.
            ComponentName component = null;
            if (row.cloneComponent != null) {
                for (LauncherActivityInfo activity : activities) {
                    if (row.cloneComponent.equals(activity.getComponentName())) {
                        component = row.cloneComponent;
                        break;
                    }
                }
            }
            // Otherwise the first listed activity is used, and it is stored on the row so the next
            // launch prefers it.
            if (component == null) component = activities.get(0).getComponentName();
            row.cloneComponent = component;
            // When the profile kind is OEM_CLONE, an extra flag is appended to the logged detail.
            String detail = "LauncherApps.startMainActivity package=" + row.packageName + " user=" + activeClone.userId
                    + " kind=" + activeClone.kind + " component=" + component.flattenToShortString()
                    + " requestAccepted=true positiveEvidence=false"
                    + (activeClone.kind == CloneProfile.Kind.OEM_CLONE ? " colorosPickerPossible=true" : "");
            // Passes null source bounds and null options. A normal return is treated as acceptance
            // only; nothing checks that the activity actually appeared.
            launcherApps.startMainActivity(component, activeClone.handle, null, null);
            Log.i(TAG, "launch request " + detail);
            return SystemCopyLaunchAttempt.acceptedUnverified(detail);
        } catch (Throwable throwable) {
            // The null checks here are redundant after the early return but keep the
            // message-building safe.
            String detail = "launch failed package=" + (row == null ? "null" : row.packageName)
                    + " user=" + (activeClone == null ? "null" : activeClone.userId)
                    + " kind=" + (activeClone == null ? "null" : activeClone.kind)
                    + " error=" + throwable.getClass().getSimpleName();
            Log.w(TAG, detail, throwable);
            return SystemCopyLaunchAttempt.failed(detail);
        }
    }

    /**
     * Reduces the attempt to its requestAccepted flag.
     */
    public boolean launchClone(AppEntry row, CloneProfile activeClone) {
        return launchCloneAttempt(row, activeClone).requestAccepted;
    }

    /**
     * Launches the package's default launch intent in the current user, not in a clone profile.
     */
    public LaunchAttempt launchOriginalAttempt(AppEntry row) {
        String packageName = row == null ? null : row.packageName;
        if (packageManager == null || packageName == null || packageName.isEmpty()) {
            String detail = "original launch failed package=" + safePackage(packageName) + " reason=package-or-package-manager-unavailable requestAccepted=false positiveEvidence=false";
            Log.w(TAG, detail);
            return LaunchAttempt.failed(detail);
        }
        try {
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            if (intent == null) {
                String detail = "original launch failed package=" + packageName + " reason=no-launch-intent requestAccepted=false positiveEvidence=false";
                Log.w(TAG, detail);
                return LaunchAttempt.failed(detail);
            }
            return startExternalActivity(intent, "package-launch-intent", packageName);
        } catch (Throwable throwable) {
            String detail = "original launch failed package=" + packageName + " error=" + throwable.getClass().getSimpleName() + " requestAccepted=false positiveEvidence=false";
            Log.w(TAG, detail, throwable);
            return LaunchAttempt.failed(detail);
        }
    }

    /**
     * Discards the attempt result; failures are only logged.
     */
    public void launchOriginal(AppEntry row) { launchOriginalAttempt(row); }

    /**
     * Fires a HOME intent so the system chooses the launcher.
     */
    public LaunchAttempt openSystemLauncher() {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            return startExternalActivity(intent, "system-home", null);
        } catch (Throwable throwable) {
            String detail = "external launch failed route=system-home package=unknown error=" + throwable.getClass().getSimpleName() + " requestAccepted=false positiveEvidence=false";
            Log.w(TAG, detail, throwable);
            return LaunchAttempt.failed(detail);
        }
    }

    private LaunchAttempt startExternalActivity(Intent intent, String route, String packageName) {
        if (context == null || intent == null) {
            String detail = "external launch failed route=" + route + " package=" + safePackage(packageName) + " reason=context-or-intent-unavailable requestAccepted=false positiveEvidence=false";
            Log.w(TAG, detail);
            return LaunchAttempt.failed(detail);
        }
        try {
            // Needed because the context is the application context, not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            String detail = "external launch route=" + route + " package=" + safePackage(packageName) + " requestAccepted=true positiveEvidence=false";
            Log.i(TAG, "launch request " + detail);
            return LaunchAttempt.acceptedUnverified(detail);
        } catch (Throwable throwable) {
            String detail = "external launch failed route=" + route + " package=" + safePackage(packageName) + " error=" + throwable.getClass().getSimpleName() + " requestAccepted=false positiveEvidence=false";
            Log.w(TAG, detail, throwable);
            return LaunchAttempt.failed(detail);
        }
    }

    private static String safePackage(String packageName) {
        // Null and empty names both log as "unknown".
        return packageName == null || packageName.isEmpty() ? "unknown" : packageName;
    }

    private static void sortRows(List<AppEntry> rows) {
        // A new Collator per call picks up the default locale at sort time, so ordering is
        // locale-aware rather than by raw char codes.
        Collator collator = Collator.getInstance(Locale.getDefault());
        Collections.sort(rows, (a, b) -> collator.compare(a.label, b.label));
    }

    // Built from the base and split APK paths; a cached label is reused only while this token is unchanged.
    private static String revisionToken(ApplicationInfo info) {
        StringBuilder builder = new StringBuilder();
        builder.append(info.sourceDir == null ? "" : info.sourceDir);
        if (info.splitSourceDirs != null) {
            // Example: base "/a/base.apk" with one split "/a/s.apk" gives "/a/base.apk|/a/s.apk".
            // A null split path adds just "|".
            for (String path : info.splitSourceDirs) builder.append('|').append(path == null ? "" : path);
        }
        return builder.toString();
    }

    private static long elapsedMs(long started, long finished) {
        // Truncates to whole milliseconds and clamps negatives to zero; for example, 2_999_999 ns
        // gives 2.
        return Math.max(0L, (finished - started) / 1_000_000L);
    }

    private static long nanosToMs(long nanos) {
        return Math.max(0L, nanos / 1_000_000L);
    }

    /**
     * Output of scanQuick and input of hydrateInstalled. The quick-phase fields are fixed at
     * construction, while the three volatile timings are filled in later by hydrateInstalled.
     */
    public static final class QuickInventory {
        /**
         * Package name to the chosen launcher ResolveInfo, in query order.
         */
        private final LinkedHashMap<String, ResolveInfo> selected;
        private final LinkedHashMap<String, String> revisions;
        private final List<AppEntry> rows;
        private final int cacheHits;
        private final long queryMs;
        private final long buildMs;
        private final long quickSortMs;
        private volatile long labelMs;
        private volatile long iconMs;
        private volatile long hydrateSortMs;

        private QuickInventory(LinkedHashMap<String, ResolveInfo> selected, LinkedHashMap<String, String> revisions,
                List<AppEntry> rows, int cacheHits, long queryMs, long buildMs, long quickSortMs) {
            this.selected = selected;
            this.revisions = revisions;
            this.rows = rows;
            this.cacheHits = cacheHits;
            this.queryMs = queryMs;
            this.buildMs = buildMs;
            this.quickSortMs = quickSortMs;
        }

        public List<AppEntry> rows() { return rows; }
        public int cacheHits() { return cacheHits; }
        public int size() { return rows.size(); }
        /**
         * Returns the APK-path token computed during the scan, or null for a package that was not
         * selected.
         */
        public String revisionFor(String packageName) { return revisions.get(packageName); }
        public String quickTimingSummary() {
            return "query_ms=" + queryMs + " build_ms=" + buildMs + " sort_ms=" + quickSortMs
                    + " cache_hits=" + cacheHits + " cache_misses=" + Math.max(0, rows.size() - cacheHits);
        }
        public String hydrationTimingSummary() {
            return "label_ms=" + labelMs + " icon_ms=" + iconMs + " sort_ms=" + hydrateSortMs;
        }
    }

    /**
     * requestAccepted is true only when the start call returned without throwing.
     */
    public static class LaunchAttempt {
        public final boolean requestAccepted;
        public final boolean positiveEvidence;
        public final String detail;

        protected LaunchAttempt(boolean requestAccepted, String detail) {
            this.requestAccepted = requestAccepted;
            // Set to false by every construction path, so no attempt ever reports positive
            // evidence.
            this.positiveEvidence = false;
            // A null detail becomes an empty string.
            this.detail = detail == null ? "" : detail;
        }

        public static LaunchAttempt acceptedUnverified(String detail) {
            return new LaunchAttempt(true, detail);
        }

        public static LaunchAttempt failed(String detail) {
            return new LaunchAttempt(false, detail);
        }
    }

    /**
     * Same fields as LaunchAttempt; a separate type for clone-profile launches.
     */
    public static final class SystemCopyLaunchAttempt extends LaunchAttempt {
        private SystemCopyLaunchAttempt(boolean requestAccepted, String detail) {
            super(requestAccepted, detail);
        }

        public static SystemCopyLaunchAttempt acceptedUnverified(String detail) {
            return new SystemCopyLaunchAttempt(true, detail);
        }

        public static SystemCopyLaunchAttempt failed(String detail) {
            return new SystemCopyLaunchAttempt(false, detail);
        }
    }
}
