/*
 * Tracks how deeply mana mutations are nested for each player on each thread and caps the depth at
 * MAX_DEPTH. enter checks and increments the count and returns a Scope, and closing that Scope
 * decrements it, so scopes suit try-with-resources. Depth counts are thread-local, while the
 * warned-player set is shared across threads.
 */
package com.veldemex.jawms.internal.mana;

import com.veldemex.jawms.JustAnotherWizardryManaSystemMod;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class ManaMutationCoordinator
{
    static final int MAX_DEPTH = 16;
    private static final ThreadLocal<Map<UUID, Integer>> DEPTHS = ThreadLocal.withInitial( HashMap::new );
    // Players already warned about exceeding the depth, so the warning is logged only once until cleared
    private static final Set<UUID> DEPTH_WARNED_PLAYERS = Collections.synchronizedSet( new HashSet<>() );

    private ManaMutationCoordinator()
    {
    }

    static Scope enter( UUID playerId )
    {
        if ( playerId == null )
            throw new NullPointerException( "playerId" );

        Map<UUID, Integer> depths = DEPTHS.get();
        int depth = depths.getOrDefault( playerId, 0 );
        // Example: with 16 unclosed scopes for a player, the 17th enter throws. No count is added
        // and no Scope is returned, so there is nothing to close.
        if ( depth >= MAX_DEPTH )
        {
            if ( DEPTH_WARNED_PLAYERS.add( playerId ) )
            {
                JustAnotherWizardryManaSystemMod.LOGGER.warn(
                        "Rejected a JAWMS mana mutation for player {} beyond nested depth {}.",
                        playerId, MAX_DEPTH );
            }
            // This throws on every rejected entry, even after the single warning has been logged.
            throw new IllegalStateException( "JAWMS mana mutation nesting exceeded depth " + MAX_DEPTH + "." );
        }
        depths.put( playerId, depth + 1 );
        return new Scope( playerId );
    }

    static int currentDepth( UUID playerId )
    {
        return DEPTHS.get().getOrDefault( playerId, 0 );
    }

    /**
     * Only the calling thread's depth entry is removed, while the warned flag is cleared for all
     * threads.
     */
    static void clear( UUID playerId )
    {
        DEPTHS.get().remove( playerId );
        DEPTH_WARNED_PLAYERS.remove( playerId );
    }

    static final class Scope implements AutoCloseable
    {
        private final UUID playerId;
        private boolean active = true;

        private Scope( UUID playerId )
        {
            this.playerId = playerId;
        }

        @Override
        public void close()
        {
            // A second close does nothing, so it cannot lower a count that belongs to another open
            // scope.
            if ( !active ) return;
            active = false;

            Map<UUID, Integer> depths = DEPTHS.get();
            int depth = depths.getOrDefault( playerId, 0 );
            // A depth of 0 or 1 removes the entry, which also covers a count already removed by
            // clear.
            if ( depth <= 1 )
                depths.remove( playerId );
            else
                depths.put( playerId, depth - 1 );
            // Dropping the empty map frees this thread's ThreadLocal slot, and the next get
            // creates a fresh map.
            if ( depths.isEmpty() )
                DEPTHS.remove();
        }
    }
}
