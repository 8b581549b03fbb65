/*
 * Static factories that build styled views in code. Every button starts from `baseButton`, then
 * gets a background drawable and a text color list that switches to the disabled color when the
 * button is disabled. `compact` and `iconButton` shrink those buttons further. The remaining
 * helpers build text views and row layout params, pad views for system bars, and size dialogs, all
 * converting dp through the display density.
 */
package ru.fenranix.clonemanager.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import ru.fenranix.clonemanager.R;

/** Минимальный набор компонентов UI. */
public final class Ui {
    private Ui() {}

    /**
     * The result is rounded to the nearest pixel. For example, 10dp at density 2.75 is 27.5, which
     * rounds to 28.
     */
    public static int dp(Context c, int value) {
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    public static int color(Context c, int color) { return c.getColor(color); }

    public static Button filledButton(Context c, CharSequence text) {
        Button b = baseButton(c, text);
        b.setBackgroundResource(R.drawable.btn_filled);
        // The text is opaque white when enabled.
        b.setTextColor(enabledStates(0xFFFFFFFF, color(c, R.color.text_disabled)));
        b.setTypeface(Typeface.DEFAULT_BOLD);
        return b;
    }

    public static Button tonalButton(Context c, CharSequence text) {
        Button b = baseButton(c, text);
        b.setBackgroundResource(R.drawable.btn_tonal);
        b.setTextColor(enabledStates(color(c, R.color.text_primary),
                color(c, R.color.text_disabled)));
        return b;
    }

    public static Button dangerButton(Context c, CharSequence text) {
        Button b = baseButton(c, text);
        b.setBackgroundResource(R.drawable.btn_danger);
        b.setTextColor(enabledStates(color(c, R.color.state_error),
                color(c, R.color.text_disabled)));
        return b;
    }

    /**
     * `ColorStateList` uses the first matching state set, so the not-enabled entry must come
     * first. The empty set matches everything else, so reversing the order would always show the
     * enabled color.
     */
    private static ColorStateList enabledStates(int enabled, int disabled) {
        return new ColorStateList(new int[][] {
                new int[] { -android.R.attr.state_enabled },
                new int[] {} }, new int[] { disabled, enabled });
    }

    /** Однострочная кнопка с уменьшенным текстом и автоподбором его размера. */
    public static Button compact(Button button) {
        // The text is fixed at 12sp. On API 26 and above it may shrink to 9sp in 1sp steps to fit
        // one line, and below that it stays at 12sp.
        button.setMaxLines(1);
        button.setTextSize(12f);
        button.setPadding(dp(button.getContext(), 6), 0, dp(button.getContext(), 6), 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            button.setAutoSizeTextTypeUniformWithConfiguration(9, 12, 1, TypedValue.COMPLEX_UNIT_SP);
        }
        return button;
    }

    /** A compact tonal button that shows its placeholder icon beside its word, also its description. */
    public static Button iconButton(Context c, int icon, CharSequence word) {
        Button b = compact(tonalButton(c, word));
        // The icon goes on the start side, so it flips to the right in right-to-left layouts.
        b.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);
        b.setCompoundDrawablePadding(dp(c, 4));
        b.setContentDescription(word);
        return b;
    }

    private static Button baseButton(Context c, CharSequence text) {
        Button b = new Button(c);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(14);
        // TextView's minimum width and View's minimum width are separate values, so both are
        // zeroed to let the button shrink to its text.
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        // Removing the state list animator drops the default elevation change on press.
        b.setStateListAnimator(null);
        b.setPadding(dp(c, 10), 0, dp(c, 10), 0);
        return b;
    }

    /** Подзаголовок секции (uppercase). */
    public static TextView sectionTitle(Context c, CharSequence text) {
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextSize(13);
        t.setAllCaps(true);
        t.setLetterSpacing(0.06f);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextColor(color(c, R.color.text_secondary));
        return t;
    }

    /** Обычный текст блока. */
    public static TextView body(Context c, CharSequence text) {
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextSize(14);
        t.setLineSpacing(dp(c, 3), 1f);
        t.setTextColor(color(c, R.color.text_body));
        return t;
    }

    /**
     * The row spans the full parent width, with a fixed height and only a top margin, both given
     * in dp.
     */
    public static LinearLayout.LayoutParams rowParams(Context c, int heightDp, int topMarginDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(c, heightDp));
        p.setMargins(0, dp(c, topMarginDp), 0, 0);
        return p;
    }

    /** Добавляет системные insets к исходным верхнему и нижнему padding. */
    public static void padForSystemBars(View v, boolean bottom, boolean top) {
        // The original padding is captured once, so repeated inset passes add to it rather than
        // compounding.
        int pt = v.getPaddingTop();
        int pb = v.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(v, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(view.getPaddingLeft(),
                    top ? pt + bars.top : pt,
                    view.getPaddingRight(),
                    bottom ? pb + bars.bottom : pb);
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        // This requests a first inset pass, so the padding is applied without waiting for another
        // layout change.
        ViewCompat.requestApplyInsets(v);
    }

    /** Приводит диалог к «листу по центру»: на всю ширину экрана, с затемнением фона. */
    public static void sizeAsSheet(Dialog d) {
        // Without a window the dialog is left as it is.
        Window w = d.getWindow();
        if (w == null) return;
        w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        w.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.dimAmount = 0.55f;
        w.setAttributes(lp);
    }
}
