package com.veldemex.jawms.api;

/** Type of a mana provider source. */
public enum ManaProviderKind {
    ITEM,
    /**
     * Only ITEM descriptors may carry a target item ID.
     */
    CONTEXTUAL
}
