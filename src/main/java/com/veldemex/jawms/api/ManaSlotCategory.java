package com.veldemex.jawms.api;

/** Categories of equipment containers. */
public enum ManaSlotCategory {
    ARMOR,
    MAIN_HAND,
    OFF_HAND,
    BAUBLES
}
