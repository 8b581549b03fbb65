/*
 * Persists the scanned app list as JSON rows in private SharedPreferences, together with the boot
 * count, the package change sequence and the locale tag. A writer calls capturePackageState before
 * scanning, then saveIfUnchanged, which writes only if no package changed during the scan.
 * loadSnapshot marks rows as trusted only when nothing changed since they were saved. When only
 * some packages changed, it drops their rows and returns a token carrying the newer sequence. Any
 * unreadable or mismatched stored state yields an empty, untrusted read.
 */
package ru.fenranix.clonemanager.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ChangedPackages;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.fenranix.clonemanager.model.AppEntry;

/**
 * Caches the app list between launches. Rows are trusted as current only while the boot count,
 * locale and package change sequence match the values saved with them.
 */
public final class AppListSnapshotStore {
    private static final String PREFS = "app_list_snapshot";
    private static final String KEY_SCHEMA = "schema";
    private static final String KEY_ROWS = "rows";
    private static final String KEY_BOOT_COUNT = "boot_count";
    private static final String KEY_PACKAGE_SEQUENCE = "package_sequence";
    private static final String KEY_LOCALE = "locale";
    /**
     * A missing key reads as 0, and any stored value other than this one clears the whole
     * preferences file on load.
     */
    static final int SCHEMA = 3;

    private final Context context;
    private final PackageManager packageManager;
    private final SharedPreferences preferences;

    public AppListSnapshotStore(Context context) {
        this.context = context.getApplicationContext();
        this.packageManager = this.context.getPackageManager();
        this.preferences = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public SnapshotRead loadSnapshot() {
        Map<String, CachedAppMetadata> loaded = new LinkedHashMap<>();
        if (preferences.getInt(KEY_SCHEMA, 0) != SCHEMA) {
            invalidate();
            return new SnapshotRead(loaded, false, null);
        }
        String raw = preferences.getString(KEY_ROWS, "");
        // Having no rows gives an empty, untrusted read without clearing anything.
        if (raw == null || raw.isEmpty()) return new SnapshotRead(loaded, false, null);
        try {
            JSONArray rows = new JSONArray(raw);
            for (int index = 0; index < rows.length(); index++) {
                // optJSONObject yields null for non-object elements, so a bad element is skipped
                // instead of failing the whole read.
                JSONObject row = rows.optJSONObject(index);
                if (row == null) continue;
                CachedAppMetadata cached = new CachedAppMetadata(
                        row.optString("package", ""),
                        row.optString("label", ""),
                        row.optString("component", ""),
                        row.optString("revision", ""));
                // Rows without a package or component are dropped, while label and revision may be
                // empty; a later row with the same package replaces an earlier one.
                if (!cached.packageName.isEmpty() && !cached.componentClass.isEmpty()) {
                    loaded.put(cached.packageName, cached);
                }
            }
        } catch (Throwable error) {
            invalidate();
            return new SnapshotRead(new LinkedHashMap<>(), false, null);
        }

        // Cached labels were read under the saved locale, so after a locale change no row is
        // returned, though the stored data stays.
        if (!currentLocaleTag().equals(preferences.getString(KEY_LOCALE, ""))) {
            loaded.clear();
            return new SnapshotRead(loaded, false, null);
        }
        // getChangedPackages needs API 26, so without it no change check is possible.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            loaded.clear();
            return new SnapshotRead(loaded, false, null);
        }

        int boot = preferences.getInt(KEY_BOOT_COUNT, -1);
        int sequence = preferences.getInt(KEY_PACKAGE_SEQUENCE, -1);
        int currentBoot = bootCount();
        // -1 means unknown. Package change sequence numbers are only valid within one boot, so
        // rows saved before a reboot are not used.
        if (boot < 0 || sequence < 0 || currentBoot < 0 || boot != currentBoot) {
            loaded.clear();
            return new SnapshotRead(loaded, false, null);
        }
        try {
            ChangedPackages changed = packageManager.getChangedPackages(sequence);
            // null means no package changed since the saved sequence, so every row is trusted and
            // the token keeps that sequence.
            if (changed == null) {
                return new SnapshotRead(loaded, true, new PackageStateToken(currentBoot, sequence));
            }
            List<String> names = changed.getPackageNames();
            if (names == null) {
                loaded.clear();
                return new SnapshotRead(loaded, false, null);
            }
            // For example, if the saved sequence is 40, the current one is 43 and the changed list
            // is ["a.b"], a.b is dropped and the rest stay untrusted with token (boot, 43).
            for (String name : names) loaded.remove(name);
            return new SnapshotRead(
                    loaded,
                    false,
                    new PackageStateToken(currentBoot, changed.getSequenceNumber()));
        } catch (Throwable ignored) {
            loaded.clear();
            return new SnapshotRead(loaded, false, null);
        }
    }

    public PackageStateToken capturePackageState() {
        // Called before a scan. Each part is -1 when unavailable: boot count below API 24 and
        // sequence below API 26.
        return new PackageStateToken(bootCount(), packageSequence());
    }

    public boolean saveIfUnchanged(
            PackageStateToken beforeScan,
            AppRepository.QuickInventory inventory,
            List<AppEntry> entries) {
        if (inventory == null || entries == null || beforeScan == null || !beforeScan.isUsable()) {
            return false;
        }
        // If any package changed between the capture and now, the scan may be stale, so the stored
        // snapshot is discarded too.
        if (!beforeScan.sameState(capturePackageState())) {
            invalidate();
            return false;
        }
        try {
            JSONArray rows = new JSONArray();
            for (AppEntry entry : entries) {
                // Entries without a component are skipped because loadSnapshot drops rows with an
                // empty component.
                if (entry == null || entry.originalComponent == null) continue;
                String revision = inventory.revisionFor(entry.packageName);
                if (revision == null) continue;
                JSONObject row = new JSONObject();
                row.put("package", entry.packageName);
                row.put("label", entry.label);
                row.put("component", entry.originalComponent.getClassName());
                row.put("revision", revision);
                rows.put(row);
            }
            // The state stored is the one captured before the scan, which the check above showed
            // is still current; apply writes asynchronously.
            preferences.edit()
                    .putInt(KEY_SCHEMA, SCHEMA)
                    .putString(KEY_ROWS, rows.toString())
                    .putInt(KEY_BOOT_COUNT, beforeScan.bootCount)
                    .putInt(KEY_PACKAGE_SEQUENCE, beforeScan.sequence)
                    .putString(KEY_LOCALE, currentLocaleTag())
                    .apply();
            return true;
        } catch (Throwable error) {
            return false;
        }
    }

    public void invalidate() {
        // Clearing removes every key including the schema, so the next load sees schema 0.
        preferences.edit().clear().apply();
    }

    private int bootCount() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return -1;
        try {
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private String currentLocaleTag() {
        try {
            return Locale.getDefault().toLanguageTag();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private int packageSequence() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return -1;
        try {
            // Asking for changes since sequence 0 gives the current sequence number; null means no
            // change has been recorded, which is stored as 0.
            ChangedPackages changed = packageManager.getChangedPackages(0);
            return changed == null ? 0 : changed.getSequenceNumber();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    public static final class SnapshotRead {
        private final Map<String, CachedAppMetadata> cached;
        /**
         * True only when loadSnapshot found no package change since the save.
         */
        private final boolean trustedBeforeScan;
        private final PackageStateToken packageState;

        private SnapshotRead(
                Map<String, CachedAppMetadata> cached,
                boolean trustedBeforeScan,
                PackageStateToken packageState) {
            this.cached = cached;
            this.trustedBeforeScan = trustedBeforeScan;
            this.packageState = packageState;
        }

        public Map<String, CachedAppMetadata> cached() {
            return cached;
        }

        public PackageStateToken packageState() {
            return packageState;
        }

        public List<AppEntry> trustedRows() {
            // Untrusted reads return no rows here, but cached() still exposes the pruned map.
            if (!trustedBeforeScan || cached.isEmpty()) return Collections.emptyList();
            List<AppEntry> entries = new ArrayList<>(cached.size());
            for (CachedAppMetadata item : cached.values()) {
                if (item == null || item.packageName.isEmpty() || item.componentClass.isEmpty()) continue;
                entries.add(new AppEntry(
                        item.packageName,
                        item.label.isEmpty() ? item.packageName : item.label,
                        null,
                        new ComponentName(item.packageName, item.componentClass)));
            }
            return entries;
        }
    }
}
