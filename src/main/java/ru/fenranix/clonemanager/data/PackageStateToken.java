/*
 * Pairs a boot count with a sequence number; two tokens describe the same state only when both are
 * usable and both numbers are equal.
 */
package ru.fenranix.clonemanager.data;

public final class PackageStateToken {
    public final int bootCount;
    public final int sequence;

    public PackageStateToken(int bootCount, int sequence) {
        this.bootCount = bootCount;
        this.sequence = sequence;
    }

    public boolean isUsable() {
        return bootCount >= 0 && sequence >= 0;
    }

    /**
     * A negative field makes this false even for identical values, for example (-1,5) against
     * (-1,5).
     */
    public boolean sameState(PackageStateToken other) {
        return other != null && isUsable() && other.isUsable()
                && bootCount == other.bootCount && sequence == other.sequence;
    }
}
