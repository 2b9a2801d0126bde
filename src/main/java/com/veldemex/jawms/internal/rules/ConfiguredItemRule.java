/*
 * Holds one configured rule that matches item stacks by registry name and by either an exact
 * metadata value or any metadata (-1), and carries a ManaContribution. The five-argument
 * constructor builds that contribution from a signed percentage, and getPercentageRegeneration
 * recombines it.
 */
package com.veldemex.jawms.internal.rules;

import com.veldemex.jawms.api.ManaContribution;

import java.util.Objects;

import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

/** Immutable configured item or wildcard rule. */
public final class ConfiguredItemRule {
    public static final int WILDCARD_METADATA = -1;

    private final ResourceLocation itemId;
    private final int metadata;
    private final ManaContribution contribution;

    public ConfiguredItemRule(ResourceLocation itemId, int metadata,
            int maximumMana, double flatRegeneration, double percentageRegeneration) {
        // A signed percentage is split into two non-negative parts; for example -0.25 gives
        // increase 0 and reduction 0.25, and getPercentageRegeneration later returns 0 - 0.25 =
        // -0.25.
        this(itemId, metadata, ManaContribution.builder()
                .flatMaximumMana(maximumMana)
                .flatRegeneration(flatRegeneration)
                .regenerationIncrease(Math.max(0.0D, percentageRegeneration))
                .regenerationReduction(Math.max(0.0D, -percentageRegeneration))
                .build());
    }

    public ConfiguredItemRule(ResourceLocation itemId, int metadata, ManaContribution contribution) {
        this.itemId = Objects.requireNonNull(itemId, "itemId");
        // Accepted range is -1 through 32767, so any value below -1 or above Short.MAX_VALUE is
        // rejected.
        if (metadata < WILDCARD_METADATA || metadata > Short.MAX_VALUE) {
            throw new IllegalArgumentException("Metadata must be wildcard (-1) or 0 through 32767.");
        }
        this.metadata = metadata;
        this.contribution = Objects.requireNonNull(contribution, "contribution");
    }

    public ResourceLocation getItemId() { return itemId; }
    public int getMetadata() { return metadata; }
    public int getMaximumMana() { return contribution.getFlatMaximumMana(); }
    public double getFlatRegeneration() { return contribution.getFlatRegeneration(); }
    public double getPercentageRegeneration() {
        return contribution.getRegenerationIncrease() - contribution.getRegenerationReduction();
    }
    public ManaContribution getContribution() { return contribution; }

    public boolean matches(ItemStack stack) {
        // A stack for which func_190926_b returns true, or whose item has no registry name, never
        // matches, even a wildcard rule.
        if (stack.func_190926_b() || stack.func_77973_b().getRegistryName() == null
                || !itemId.equals(stack.func_77973_b().getRegistryName())) {
            return false;
        }
        return metadata == WILDCARD_METADATA || metadata == stack.func_77960_j();
    }

    public String key() {
        // Example: id minecraft:stick with metadata 3 gives "minecraft:stick@3", and the wildcard
        // gives "minecraft:stick@*".
        return itemId + "@" + (metadata == WILDCARD_METADATA ? "*" : Integer.valueOf(metadata));
    }
}
