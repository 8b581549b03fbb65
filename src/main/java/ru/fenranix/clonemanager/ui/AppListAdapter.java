/*
 * Backs a list of app entries: a master list is kept alongside a filtered visible list, label and
 * icon metadata and clone-state details are merged in from separate sources, and each row is built
 * in code with an icon, three text lines, a spinner and a manage button. Every update path
 * rebuilds the master list and ends in filter with the stored query, so the current search
 * survives each refresh. The route flags and detailsPending are shared by getView, stateText and
 * stateColor to choose a row's text, its color and whether its manage action is enabled.
 */
package ru.fenranix.clonemanager.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.fenranix.clonemanager.R;
import ru.fenranix.clonemanager.model.AppEntry;

public final class AppListAdapter extends BaseAdapter {
    public interface Listener {
        void onManage(AppEntry entry);
    }

    private final Context context;
    private final Listener listener;
    /**
     * Master list, in the order the last update supplied; visible is always rebuilt from it by
     * filter and is what positions index into.
     */
    private final List<AppEntry> all = new ArrayList<>();
    private final List<AppEntry> visible = new ArrayList<>();
    private final Drawable placeholderIcon;
    /**
     * Held already trimmed and lowercased so that setItems can reapply it without normalizing
     * again.
     */
    private String query = "";
    private boolean virtualReady;
    private boolean systemRouteAvailable;
    private boolean detailsPending;

    public AppListAdapter(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        this.placeholderIcon = context.getPackageManager().getDefaultActivityIcon();
    }

    /**
     * A null list empties the adapter; the new contents are immediately refiltered with the
     * previous query.
     */
    public void setItems(List<AppEntry> items) {
        all.clear();
        if (items != null) all.addAll(items);
        filter(query);
    }

    /**
     * The incoming list sets both membership and order, so any current entry whose package is
     * absent is dropped. Detail fields come from the existing entry with the same package when
     * there is one, otherwise from the incoming item, so a refresh of labels does not reset a
     * known clone state: if package X was cloned=true before, its new copy stays cloned=true.
     */
    public void applyMetadata(List<AppEntry> metadata) {
        Map<String, AppEntry> existing = index(all);
        List<AppEntry> next = new ArrayList<>(metadata == null ? 0 : metadata.size());
        if (metadata != null) {
            for (AppEntry item : metadata) {
                AppEntry copy = copyMetadata(item);
                AppEntry previous = existing.get(item.packageName);
                if (previous != null) copyDetails(previous, copy);
                else copyDetails(item, copy);
                next.add(copy);
            }
        }
        setItems(next);
    }

    /**
     * Membership and order stay as they are; only the detail fields change. A package missing from
     * details keeps its current values, and details for packages not in the list are ignored.
     */
    public void applyDetails(List<AppEntry> details) {
        Map<String, AppEntry> byPackage = index(details);
        List<AppEntry> next = new ArrayList<>(all.size());
        for (AppEntry current : all) {
            AppEntry copy = copyMetadata(current);
            AppEntry detail = byPackage.get(current.packageName);
            copyDetails(detail != null ? detail : current, copy);
            next.add(copy);
        }
        setItems(next);
    }

    /**
     * The given object itself is stored, not a copy, replacing every entry with the same package
     * name; if none matches it is appended at the end.
     */
    public void updateItem(AppEntry changed) {
        if (changed == null) return;
        List<AppEntry> next = new ArrayList<>(all.size());
        boolean replaced = false;
        for (AppEntry current : all) {
            if (current.packageName.equals(changed.packageName)) {
                next.add(changed);
                replaced = true;
            } else {
                next.add(current);
            }
        }
        if (!replaced) next.add(changed);
        setItems(next);
    }

    /**
     * Searches the whole master list, not just the visible rows, so an entry hidden by the filter
     * is still found.
     */
    public AppEntry findByPackageName(String packageName) {
        if (packageName == null) return null;
        for (AppEntry entry : all) {
            if (packageName.equals(entry.packageName)) return entry;
        }
        return null;
    }

    /**
     * Null items are skipped; if two items share a package name, the later one wins.
     */
    private static Map<String, AppEntry> index(List<AppEntry> source) {
        Map<String, AppEntry> byPackage = new LinkedHashMap<>();
        if (source != null) {
            for (AppEntry item : source) {
                if (item != null) byPackage.put(item.packageName, item);
            }
        }
        return byPackage;
    }

    /**
     * Builds a fresh entry from the four identity fields only, so a merge never mutates objects
     * the caller still holds; detail fields are then set by copyDetails.
     */
    private static AppEntry copyMetadata(AppEntry source) {
        return new AppEntry(
                source.packageName,
                source.label,
                source.icon,
                source.originalComponent
        );
    }

    /**
     * Transfers the five clone-state fields; does nothing if either side is null.
     */
    private static void copyDetails(AppEntry source, AppEntry target) {
        if (source == null || target == null) return;
        target.cloneComponent = source.cloneComponent;
        target.cloned = source.cloned;
        target.systemCopyCount = source.systemCopyCount;
        target.busy = source.busy;
        target.instanceCount = source.instanceCount;
    }

    /**
     * Only re-renders; which rows are visible does not depend on these flags, so no refilter is
     * needed.
     */
    public void setRoutes(boolean virtualReady, boolean systemRouteAvailable) {
        this.virtualReady = virtualReady;
        this.systemRouteAvailable = systemRouteAvailable;
        notifyDataSetChanged();
    }

    public void setDetailsPending(boolean pending) {
        detailsPending = pending;
        notifyDataSetChanged();
    }

    public void filter(String value) {
        // Locale.ROOT keeps case folding independent of the device language. For example, the
        // query " NOT " becomes "not" and keeps an entry labelled "Notes".
        query = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        visible.clear();
        for (AppEntry entry : all) {
            if (query.isEmpty()
                    || entry.label.toLowerCase(Locale.ROOT).contains(query)
                    || entry.packageName.toLowerCase(Locale.ROOT).contains(query)) {
                visible.add(entry);
            }
        }
        notifyDataSetChanged();
    }

    @Override public int getCount() { return visible.size(); }
    @Override public AppEntry getItem(int position) { return visible.get(position); }
    /**
     * The id is just the position, so ids shift whenever the filter or list changes.
     */
    @Override public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Views are built once and reused; the Holder stored in the tag lets recycled rows skip
        // the lookups and construction.
        if (convertView == null) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Ui.dp(context, 16), Ui.dp(context, 10), Ui.dp(context, 10), Ui.dp(context, 10));
            row.setBackgroundResource(R.drawable.row_app);
            convertView = row;

            ImageView icon = new ImageView(context);
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(icon, new LinearLayout.LayoutParams(Ui.dp(context, 48), Ui.dp(context, 48)));

            LinearLayout text = new LinearLayout(context);
            text.setOrientation(LinearLayout.VERTICAL);
            text.setPadding(Ui.dp(context, 12), 0, Ui.dp(context, 8), 0);
            // Zero width with weight 1 makes the text column take the space left after the icon,
            // spinner and button.
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            TextView title = new TextView(context);
            title.setTextSize(16f);
            title.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
            title.setTextColor(Ui.color(context, R.color.text_primary));
            title.setMaxLines(1);
            title.setEllipsize(android.text.TextUtils.TruncateAt.END);
            text.addView(title);

            TextView packageName = new TextView(context);
            packageName.setTextSize(11f);
            packageName.setTextColor(Ui.color(context, R.color.text_secondary));
            packageName.setMaxLines(1);
            packageName.setEllipsize(android.text.TextUtils.TruncateAt.END);
            text.addView(packageName);

            TextView state = new TextView(context);
            state.setTextSize(12f);
            state.setMaxLines(1);
            state.setEllipsize(android.text.TextUtils.TruncateAt.END);
            text.addView(state);

            ProgressBar progress = new ProgressBar(context);
            progress.setVisibility(View.GONE);
            row.addView(progress, new LinearLayout.LayoutParams(Ui.dp(context, 36), Ui.dp(context, 36)));

            Button manage = Ui.tonalButton(context, context.getString(R.string.action_manage));
            manage.setTextSize(12f);
            row.addView(manage, new LinearLayout.LayoutParams(Ui.dp(context, 92), Ui.dp(context, 42)));

            holder = new Holder(icon, title, packageName, state, progress, manage);
            row.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        AppEntry entry = getItem(position);
        // A row is actionable only when details are settled, the entry is not busy, and some way
        // to act exists. For example, with no routes available, cloned=true and busy=false, it is
        // still enabled.
        boolean enabled = !detailsPending
                && (virtualReady || systemRouteAvailable || entry.cloned)
                && !entry.busy;
        holder.icon.setImageDrawable(entry.icon != null ? entry.icon : placeholderIcon);
        holder.title.setText(entry.label);
        holder.packageName.setText(entry.packageName);
        holder.state.setText(stateText(entry));
        holder.state.setTextColor(stateColor(entry));
        // Spinner and button swap visibility so a busy row shows progress instead of the action.
        holder.progress.setVisibility(entry.busy ? View.VISIBLE : View.GONE);
        holder.manage.setVisibility(entry.busy ? View.GONE : View.VISIBLE);
        holder.manage.setEnabled(enabled);
        // Rebound on every call because a recycled view may have held a different entry; a
        // disabled button does not deliver the click.
        holder.manage.setOnClickListener(v -> listener.onManage(entry));
        if (enabled) convertView.setOnClickListener(v -> listener.onManage(entry));
        else {
            convertView.setOnClickListener(null);
            // setOnClickListener(null) alone leaves the row clickable from a previous binding, so
            // clickability is reset explicitly.
            convertView.setClickable(false);
        }
        return convertView;
    }

    /**
     * Precedence is pending check, then the virtual route, then cloned, then system route
     * availability, then the no-engine message.
     */
    private String stateText(AppEntry entry) {
        if (detailsPending) {
            return context.getString(R.string.state_checking_copies);
        }
        if (virtualReady) {
            String instances = entry.instanceCount == 0
                    ? context.getString(R.string.state_no_instances)
                    : context.getResources().getQuantityString(
                    R.plurals.instances_count, entry.instanceCount, entry.instanceCount);
            if (!entry.cloned) return instances;
            // Math.max makes a cloned entry report at least one system copy: with systemCopyCount
            // 0 the plural is chosen for 1 and shows 1.
            String copies = context.getResources().getQuantityString(
                    R.plurals.system_copies_count,
                    Math.max(1, entry.systemCopyCount),
                    Math.max(1, entry.systemCopyCount)
            );
            return context.getString(R.string.state_with_system_copies, instances, copies);
        }
        if (entry.cloned) return context.getString(R.string.state_system_copy_ready);
        if (systemRouteAvailable) return context.getString(R.string.state_create_system_copy);
        return context.getString(R.string.state_no_engine);
    }

    /**
     * Grey while checking, error when neither route exists, success when the entry has any
     * instance or a system copy, grey otherwise.
     */
    private int stateColor(AppEntry entry) {
        if (detailsPending) {
            return Ui.color(context, R.color.text_secondary);
        }
        if (!virtualReady && !systemRouteAvailable) {
            return Ui.color(context, R.color.state_error);
        }
        boolean hasCopies = entry.instanceCount > 0 || entry.cloned;
        return Ui.color(context, hasCopies ? R.color.state_success : R.color.text_secondary);
    }

    /**
     * Caches one row's child views so getView can rebind recycled rows without rebuilding them.
     */
    private static final class Holder {
        final ImageView icon;
        final TextView title;
        final TextView packageName;
        final TextView state;
        final ProgressBar progress;
        final Button manage;

        Holder(ImageView icon, TextView title, TextView packageName, TextView state,
               ProgressBar progress, Button manage) {
            this.icon = icon;
            this.title = title;
            this.packageName = packageName;
            this.state = state;
            this.progress = progress;
            this.manage = manage;
        }
    }
}
