/*
 * Orders one connection's numbered use intents and releases and holds its current Use. An intent
 * is accepted only for this epoch, with a positive sequence that is not below the newest intent
 * and is above releasedThrough; release moves releasedThrough forward up to the newest intent.
 * bind creates the Use for the newest unreleased intent, and close ends it once.
 */
package com.veldemex.jawms.internal.casting;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;

/** Server-side tracking of use intents, releases and the exclusive current use. */
final class ParticipantUseState {
    /**
     * Messages carrying any other epoch are rejected by intent and release.
     */
    private final UUID epoch;
    private long newestIntent;
    private long releasedThrough;
    private EnumHand intentHand;
    private ResourceLocation intentSpell;
    private Use current;

    ParticipantUseState(UUID epoch) {
        this.epoch = Objects.requireNonNull(epoch, "epoch");
    }

    boolean intent(UUID suppliedEpoch, long sequence, EnumHand hand,
            ResourceLocation spell) {
        if (!epoch.equals(suppliedEpoch) || sequence <= 0L || hand == null
                || spell == null || sequence < newestIntent
                || sequence <= releasedThrough) {
            return false;
        }
        // A repeated sequence must agree with the bound use's hand and spell; with no use bound it
        // may change them.
        if (sequence == newestIntent) {
            if (current != null) {
                return hand == current.hand && spell.equals(current.spell);
            }
            intentHand = hand;
            intentSpell = spell;
            return true;
        }
        // A newer intent is refused while the current use's intent is unreleased, e.g.
        // current.intent 4 and releasedThrough 3 refuse sequence 5; after release(4) it is
        // accepted and the current use is cleared.
        if (current != null && releasedThrough < current.intent) return false;
        newestIntent = sequence;
        intentHand = hand;
        intentSpell = spell;
        current = null;
        return true;
    }

    Use bind(EnumHand hand, ResourceLocation spell, Object owningStack,
            long newUseId) {
        if (newestIntent <= releasedThrough || hand != intentHand
                || !Objects.equals(spell, intentSpell)
                || owningStack == null || newUseId <= 0L) return null;
        // An existing use is returned for the same stack object and newUseId is discarded.
        if (current == null) {
            current = new Use(newestIntent, newUseId, hand, spell, owningStack);
        }
        return current.ended || current.stack != owningStack ? null : current;
    }

    boolean release(UUID suppliedEpoch, long sequence) {
        if (!epoch.equals(suppliedEpoch) || sequence <= 0L
                || sequence > newestIntent || sequence <= releasedThrough) return false;
        releasedThrough = sequence;
        if (current != null && current.intent <= releasedThrough) current.blocked = false;
        return true;
    }

    boolean owns(Use use) {
        // A use is owned only while it is current and belongs to the newest intent.
        return use != null && current == use && use.intent == newestIntent;
    }

    boolean stop(Use use) {
        return close(use, ParticipantUseMessages.CloseCause.TERMINAL);
    }

    boolean close(Use use, ParticipantUseMessages.CloseCause cause) {
        if (!owns(use) || use.ended) return false;
        use.suppressFinish = true;
        use.ended = true;
        // Clearing the stack makes matchesOpen fail for every later stack.
        use.stack = null;
        use.cause = Objects.requireNonNull(cause, "cause");
        // A use closed before its intent is released blocks retries until release reaches that
        // intent.
        use.blocked = releasedThrough < use.intent;
        return true;
    }

    Use current() { return current; }

    long newestIntent() { return newestIntent; }

    boolean isOpen(Use use) { return owns(use) && !use.ended; }

    boolean matchesOpen(Use use, EnumHand hand, ResourceLocation spell, Object stack) {
        return isOpen(use) && use.hand == hand && use.spell.equals(spell)
                && use.stack == stack;
    }

    boolean retryBlocked() { return current != null && current.blocked; }

    boolean suppressesFinish(EnumHand hand, ResourceLocation spell) {
        return current != null && current.suppressFinish
                && current.hand == hand && current.spell.equals(spell);
    }

    UUID epoch() { return epoch; }

    static final class Use {
        final long intent;
        final long id;
        final EnumHand hand;
        final ResourceLocation spell;
        /**
         * Identity of the item that started the use, set to null on close.
         */
        Object stack;
        /**
         * Wand binding generation; 0 until bindWand stores one.
         */
        long generation;
        private boolean ended;
        private boolean blocked;
        private boolean suppressFinish;
        ParticipantUseMessages.CloseCause cause;
        CastingDiagnostics.UseSummary diagnostics;

        private Use(long intent, long id, EnumHand hand, ResourceLocation spell, Object stack) {
            this.intent = intent;
            this.id = id;
            this.hand = hand;
            this.spell = spell;
            this.stack = stack;
        }
    }
}
