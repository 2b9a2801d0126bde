package com.veldemex.jawms.api;

/** Immutable generation token for readiness publication commands. */
public final class ManaProfileGeneration {
    /**
     * Package-private, so only code in this package can create generation tokens.
     */
    ManaProfileGeneration() {
    }
}
