package com.veldemex.jawms.api;

/**
 * The kinds of contribution source. The explanation requires a kind but does not tie it to the
 * item or slot fields.
 */
public enum ManaContributionSourceKind {
    CONFIGURED_ITEM,
    GENERATED_WIZARDRY_ARMOR,
    ITEM_PROVIDER,
    CONTEXTUAL_PROVIDER,
    WIZARDRY_PASSIVE
}
