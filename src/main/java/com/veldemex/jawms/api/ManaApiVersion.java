package com.veldemex.jawms.api;

/** Version of the API exposed by this build. */
public final class ManaApiVersion {
    public static final int MAJOR = 1;
    public static final int MINOR = 10;
    /**
     * A constant expression ("1.10"), so classes compiled against it embed the value itself.
     */
    public static final String CURRENT = MAJOR + "." + MINOR;

    private ManaApiVersion() {
    }
}
