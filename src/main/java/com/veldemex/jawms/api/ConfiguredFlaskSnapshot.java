/*
 * Immutable value holding the three configured flask restoration amounts and the revision they
 * came from, or a shared unavailable instance with zeros and an unknown revision. The available
 * factory rejects negative amounts and revisions, so UNKNOWN_REVISION (-1) can only appear in the
 * unavailable snapshot. equals and hashCode cover all five fields, so two snapshots that differ
 * only in revision are not equal.
 */
package com.veldemex.jawms.api;

/**
 * Snapshot of configured flask restoration values.
 */
public final class ConfiguredFlaskSnapshot {

    /** Sentinel for a revision that is not known. */
    public static final long UNKNOWN_REVISION = -1L;

    /**
     * Single shared instance returned by unavailable(), so every unavailable snapshot is the same
     * object.
     */
    private static final ConfiguredFlaskSnapshot UNAVAILABLE =
            new ConfiguredFlaskSnapshot(false, 0, 0, 0, UNKNOWN_REVISION);

    private final boolean available;
    private final int smallRestoration;
    private final int mediumRestoration;
    private final int largeRestoration;
    private final long revision;

    private ConfiguredFlaskSnapshot(boolean available, int smallRestoration,
            int mediumRestoration, int largeRestoration, long revision) {
        this.available = available;
        this.smallRestoration = smallRestoration;
        this.mediumRestoration = mediumRestoration;
        this.largeRestoration = largeRestoration;
        this.revision = revision;
    }

    public static ConfiguredFlaskSnapshot unavailable() {
        return UNAVAILABLE;
    }

    public static ConfiguredFlaskSnapshot available(int smallRestoration, int mediumRestoration,
            int largeRestoration, long revision) {
        if (smallRestoration < 0 || mediumRestoration < 0 || largeRestoration < 0) {
            throw new IllegalArgumentException("Configured flask values must be non-negative.");
        }
        // A negative revision is refused so that -1 stays reserved for "unknown"; revision 0 is
        // allowed.
        if (revision < 0L) {
            throw new IllegalArgumentException("Revision must be non-negative.");
        }
        return new ConfiguredFlaskSnapshot(true, smallRestoration, mediumRestoration,
                largeRestoration, revision);
    }

    public boolean isAvailable() { return available; }
    public int getSmallRestoration() { return smallRestoration; }
    public int getMediumRestoration() { return mediumRestoration; }
    public int getLargeRestoration() { return largeRestoration; }
    public boolean hasKnownRevision() { return revision != UNKNOWN_REVISION; }
    public long getRevision() { return revision; }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ConfiguredFlaskSnapshot)) return false;
        ConfiguredFlaskSnapshot that = (ConfiguredFlaskSnapshot) other;
        return available == that.available && smallRestoration == that.smallRestoration
                && mediumRestoration == that.mediumRestoration
                && largeRestoration == that.largeRestoration && revision == that.revision;
    }

    @Override
    public int hashCode() {
        int result = Boolean.hashCode(available);
        result = 31 * result + smallRestoration;
        result = 31 * result + mediumRestoration;
        result = 31 * result + largeRestoration;
        // Folds the 64-bit revision into an int by XOR of its high and low halves, the same result
        // as Long.hashCode.
        result = 31 * result + (int) (revision ^ (revision >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // The sentinel revision is printed as "unknown" rather than -1.
        return "ConfiguredFlaskSnapshot{" + "available=" + available + ", smallRestoration="
                + smallRestoration + ", mediumRestoration=" + mediumRestoration
                + ", largeRestoration=" + largeRestoration + ", revision="
                + (hasKnownRevision() ? Long.toString(revision) : "unknown") + '}';
    }
}
