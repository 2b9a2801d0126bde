/*
 * Builds a preview list from provider declarations checked against the gameplay rules, without
 * calling any provider. Configured item rules are scanned first. A wildcard rule marks an item as
 * fully overridden, and other rules add metadata exclusions. Generated armor ids are then added to
 * the fully overridden set. The declarations are copied, sorted and filtered, and each one that
 * survives becomes an entry carrying its item's excluded metadata.
 */
package com.veldemex.jawms.internal.rules;

import com.veldemex.jawms.internal.modifier.ProviderPreviewDeclaration;
import com.veldemex.jawms.internal.modifier.ProviderPreviewRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import net.minecraft.util.ResourceLocation;

/**
 * Produces read-only provider previews without executing runtime providers.
 * Declarations are ordered by provider id; items fully overridden by configured
 * or generated rules are skipped, and per-metadata overrides are reported as
 * excluded metadata.
 */
public final class ProviderPreviewIndex {
    private ProviderPreviewIndex() {
    }

    public static List<ProviderPreviewEntry> build(GameplayRules rules, List<ProviderPreviewDeclaration> declarations) {
        return build(rules, declarations, generatedOverrideItems(rules));
    }

    /** Variant taking an explicit set of generated override items. */
    static List<ProviderPreviewEntry> build(GameplayRules rules, List<ProviderPreviewDeclaration> declarations,
                                            Set<ResourceLocation> generatedOverrideItems) {
        if (rules == null || declarations == null) {
            throw new NullPointerException("rules and declarations must not be null");
        }
        if (generatedOverrideItems == null) {
            throw new NullPointerException("generatedOverrideItems");
        }

        // A wildcard rule clears the metadata already collected for its item and stops later rules
        // from adding more, so rule order does not change the result. For example, rules (A meta
        // 3, then A wildcard) leave A fully overridden with no exclusions.
        Set<ResourceLocation> fullyOverriddenItems = new HashSet<ResourceLocation>();
        Map<ResourceLocation, SortedSet<Integer>> excludedMetadata =
                new HashMap<ResourceLocation, SortedSet<Integer>>();
        for (ConfiguredItemRule rule : rules.getConfiguredItemRules()) {
            if (rule.getMetadata() == ConfiguredItemRule.WILDCARD_METADATA) {
                fullyOverriddenItems.add(rule.getItemId());
                excludedMetadata.remove(rule.getItemId());
            } else if (!fullyOverriddenItems.contains(rule.getItemId())) {
                SortedSet<Integer> metadata = excludedMetadata.get(rule.getItemId());
                if (metadata == null) {
                    metadata = new TreeSet<Integer>();
                    excludedMetadata.put(rule.getItemId(), metadata);
                }
                metadata.add(rule.getMetadata());
            }
        }
        // Generated ids are merged after the loop, so they never clear excludedMetadata. Any such
        // leftover entries go unused, because those items are skipped below.
        fullyOverriddenItems.addAll(generatedOverrideItems);

        // Sorting a copy leaves the caller's list untouched. Collections.sort is stable, so
        // declarations with equal provider ids keep their input order.
        List<ProviderPreviewDeclaration> ordered =
                new ArrayList<ProviderPreviewDeclaration>(declarations);
        Collections.sort(ordered, Comparator.comparing(ProviderPreviewDeclaration::getProviderId));

        List<ProviderPreviewEntry> accepted = new ArrayList<ProviderPreviewEntry>();
        for (ProviderPreviewDeclaration declaration : ordered) {
            ResourceLocation itemId = declaration.getTargetItemId();
            // A declaration is dropped if it has no target item, its provider is disabled, its
            // item is fully overridden, or its contribution is empty.
            if (itemId == null
                    || rules.isProviderDisabled(declaration.getProviderId())
                    || fullyOverriddenItems.contains(itemId)
                    || declaration.getContribution().isEmpty()) {
                continue;
            }
            // A contribution whose validation throws any RuntimeException is skipped silently
            // instead of failing the whole preview.
            try {
                ProviderPreviewRegistry.validateContribution(declaration.getContribution());
            } catch (RuntimeException ignored) {
                continue;
            }
            accepted.add(new ProviderPreviewEntry(
                    declaration.getProviderId(), itemId, declaration.getContribution(),
                    excludedMetadata.getOrDefault(itemId, Collections.emptySortedSet())));
        }
        return accepted;
    }

    /**
     * Returns the generated armor ids when either profile is enabled, and an empty set only when
     * both are disabled.
     */
    static Set<ResourceLocation> generatedOverrideItems(GameplayRules rules) {
        if (!rules.getArmorProfile().isEnabled()
                && !rules.getArmorEfficiencyProfile().isEnabled()) {
            return Collections.emptySet();
        }
        return rules.getGeneratedWizardryArmorIds();
    }
}
