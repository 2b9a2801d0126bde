// Stand-in for Electroblob's Wizardry's GuiSpellInfo, written from this project's call sites; not the host's code.
package electroblob.wizardry.client.gui;

import electroblob.wizardry.spell.Spell;

/** The spell-book screen; only the spell it shows is modelled. */
public class GuiSpellInfo {
    private final Spell spell;

    public GuiSpellInfo(Spell spell) {
        this.spell = spell;
    }

    public Spell getSpell() {
        return spell;
    }
}
