/*
 * Gives tests two kinds of help. settle pumps the main looper in fake-time steps until a condition
 * holds. The finders walk a view tree depth-first, and withText and shows match only text that is
 * visible up to the given root.
 */
package ru.fenranix.clonemanager;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Walks view trees and lets the main looper and the app's executors run until a condition holds. */
public final class Screens {
    private Screens() {
    }

    public static void settle(BooleanSupplier condition) {
        // The 30-second limit is wall-clock time, not looper time, and running past it fails the
        // test with an AssertionError.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("screen did not settle");
            // Each round advances the looper clock by 500 ms so delayed posts fire. It then sleeps
            // 20 ms of real time so work on other threads can finish and post back. A condition
            // that already holds skips the loop.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs whatever became due just as the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    public static <T extends View> T first(View root, Class<T> type) {
        List<T> found = all(root, type);
        // In pre-order, the root itself or the outermost match comes first, and null means nothing
        // matched.
        return found.isEmpty() ? null : found.get(0);
    }

    /** The first shown TextView (or Button) whose text is exactly this. */
    public static TextView withText(View root, CharSequence text) {
        for (TextView view : all(root, TextView.class)) {
            // The whole text must equal the target, unlike shows, which accepts a substring.
            if (visible(view, root) && text.toString().equals(String.valueOf(view.getText()))) return view;
        }
        return null;
    }

    public static boolean shows(View root, CharSequence text) {
        for (TextView view : all(root, TextView.class)) {
            if (visible(view, root) && String.valueOf(view.getText()).contains(text)) return true;
        }
        return false;
    }

    /** Visible up to root, whether or not root is attached to a window. */
    private static boolean visible(View view, View root) {
        // The walk stops at root or at a parent that is not a View, such as the view root, so a
        // detached tree is still checked. Root's own visibility counts, and if root is not an
        // ancestor the walk runs to the top.
        for (View v = view; v != null; v = v == root || !(v.getParent() instanceof View) ? null : (View) v.getParent()) {
            if (v.getVisibility() != View.VISIBLE) return false;
        }
        return true;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // A matching ViewGroup is added before its children and is still descended into.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, found);
        }
    }
}
