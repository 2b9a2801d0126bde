/*
 * Adds mana lines to an item tooltip: first the configured or generated contribution for the
 * stack, if there is one, then each provider preview's contribution in list order, each formatted
 * by ManaTooltips. append is the lenient entry point for live tooltips, and appendContributions is
 * the strict core that rejects null lists and null entries.
 */
package com.veldemex.jawms.client;

import com.veldemex.jawms.api.ManaContribution;
import com.veldemex.jawms.api.ManaTooltips;
import com.veldemex.jawms.internal.rules.ProviderPreviewEntry;

import java.util.List;

import net.minecraft.item.ItemStack;

/** Assembles the configured or generated contribution with every provider preview. */
public final class FinalManaTooltipAssembler {
    private FinalManaTooltipAssembler() {}

    /** Adds the mana lines for a non-empty stack to the tooltip. */
    public static void append(ItemStack stack, List<String> tooltip) {
        // Unlike appendContributions, this returns quietly for a null stack or tooltip, and for a
        // stack the emptiness check rejects, so no lines are added.
        if (stack == null || stack.func_190926_b() || tooltip == null) {
            return;
        }
        appendContributions(tooltip, ManaItemTooltipHandler.contributionFor(stack),
                ClientGameplayRules.getProviderPreviews(stack));
    }

    static void appendContributions(List<String> tooltip,
            ManaContribution configuredOrGenerated,
            List<ProviderPreviewEntry> providerPreviews) {
        if (tooltip == null || providerPreviews == null) {
            throw new NullPointerException("tooltip and providerPreviews must not be null");
        }
        // A null contribution just means none applies to the item; provider previews are still
        // appended.
        if (configuredOrGenerated != null) {
            tooltip.addAll(ManaTooltips.format(configuredOrGenerated));
        }
        for (ProviderPreviewEntry preview : providerPreviews) {
            // Lines added for earlier entries stay in the tooltip when a later null entry throws.
            if (preview == null) {
                throw new IllegalArgumentException(
                        "providerPreviews must not contain null");
            }
            tooltip.addAll(ManaTooltips.format(preview.getContribution()));
        }
    }
}
