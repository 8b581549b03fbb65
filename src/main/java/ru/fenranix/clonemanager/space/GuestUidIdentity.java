package ru.fenranix.clonemanager.space;

import android.content.Context;
import android.util.Log;

import ru.fenranix.clonemanager.SpaceCoreNativeCompat;
import ru.fenranix.clonemanager.SpaceDiagnostics;

/**
 * Records the guest's real, effective and kernel uids, asks the native side
 * to align the effective uid with the real one, and records the result.
 */
public final class GuestUidIdentity {
    private static final String TAG = "CloneManager.UidIdentity";

    /** Marks a uid that could not be read. */
    public static final int UNKNOWN = -1;

    /**
     * Live implementation used by align(). Its kernel uid comes from ContextIdentity, while the
     * other values come from the native side.
     */
    private static final Machine DEVICE = new Machine() {
        @Override public int realUid() { return SpaceCoreNativeCompat.realUid(); }
        @Override public int effectiveUid() {
            return SpaceCoreNativeCompat.effectiveUid();
        }
        @Override public int kernelUid() { return ContextIdentity.kernelUid(); }
        @Override public String align() {
            return SpaceCoreNativeCompat.alignEffectiveUid();
        }
    };

    private GuestUidIdentity() {
    }

    /**
     * Every source behind the snapshot is caught at its own level, so a
     * failing reader degrades the report instead of throwing.
     */
    public static String describe(Machine machine, String stage) {
        StringBuilder out = new StringBuilder("guest uid identity (")
            .append(stage).append(')');
        if (machine == null) {
            out.append(" verdict=unavailable");
            return out.toString();
        }
        int realUid;
        int effectiveUid;
        int kernelUid;
        // The three readings share one try, so a failure in any of them returns before align() is
        // ever called.
        try {
            realUid = machine.realUid();
            effectiveUid = machine.effectiveUid();
            kernelUid = machine.kernelUid();
        } catch (Throwable error) {
            out.append(" verdict=unavailable reason=").append(error);
            return out.toString();
        }
        out.append(" getuid=").append(text(realUid))
            .append(" geteuid=").append(text(effectiveUid))
            .append(" kernel=").append(text(kernelUid))
            .append(" qt=").append(qtVerdict(realUid, effectiveUid));
        // Flagged only when both uids are readable and differ. UNKNOWN on either side never flags
        // it.
        if (readable(realUid) && readable(kernelUid) && realUid != kernelUid) {
            out.append(" native-uid-override");
        }
        // An align failure or null answer is recorded, but it does not stop the readings that
        // follow.
        String align;
        try {
            align = machine.align();
        } catch (Throwable error) {
            align = "align=unavailable reason=" + error;
        }
        out.append(' ').append(align == null
            ? "align=unavailable reason=no answer" : align);
        // Reads again after align() so the verdict shows its effect. The kernel uid is not
        // re-read.
        int realUidAfter;
        int effectiveUidAfter;
        try {
            realUidAfter = machine.realUid();
            effectiveUidAfter = machine.effectiveUid();
        } catch (Throwable error) {
            out.append(" verdict=unverified reason=").append(error);
            return out.toString();
        }
        out.append(" after getuid=").append(text(realUidAfter))
            .append(" geteuid=").append(text(effectiveUidAfter))
            .append(" verdict=").append(verdict(realUidAfter, effectiveUidAfter));
        return out.toString();
    }

    private static String qtVerdict(int realUid, int effectiveUid) {
        if (!readable(realUid) || !readable(effectiveUid)) {
            return "unreadable";
        }
        // Mismatched real and effective uids are reported as a would-be abort.
        return realUid == effectiveUid ? "ok" : "would-abort";
    }

    private static String verdict(int realUid, int effectiveUid) {
        if (!readable(realUid) || !readable(effectiveUid)) {
            return "unverified";
        }
        return realUid == effectiveUid ? "aligned" : "still-mismatched";
    }

    private static String text(int uid) {
        return readable(uid) ? Integer.toString(uid) : "unreadable";
    }

    /**
     * Only UNKNOWN (-1) counts as unreadable. Any other value, including other negatives, is
     * printed as it is.
     */
    private static boolean readable(int uid) {
        return uid != UNKNOWN;
    }

    /** Best effort: never rethrows. */
    public static void align(Context diagnostics, String stage) {
        String line;
        try {
            line = describe(DEVICE, stage);
        } catch (Throwable error) {
            // describe() catches its own failures; this is a last resort.
            line = "guest uid identity (" + stage + ") verdict=unavailable"
                + " reason=" + error;
        }
        Log.i(TAG, line);
        SpaceDiagnostics.append(diagnostics, line);
    }

    /** The uid operations describe() runs against. */
    public interface Machine {
        int realUid();
        int effectiveUid();
        /** UNKNOWN when unreadable. */
        int kernelUid();
        String align();
    }
}
