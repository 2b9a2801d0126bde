/*
 * Tests the client mana HUD. start boots the mod once with a base maximum of 100 and no
 * regeneration, then logs in one local player whom every test reuses. drawWithMana sets that
 * player's mana on the server and ticks once so the client has the new state. It then posts a chat
 * overlay event and turns each recorded draw call into a "text left top right bottom" string. The
 * layout test calls HudLayout and HudTextLayout directly on a 427x240 GUI, so anchoring, clamping,
 * fill direction and text scaling are checked without drawing.
 */
package com.veldemex.jawms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldemex.jawms.api.ManaApi;
import com.veldemex.jawms.api.ManaCauses;
import com.veldemex.jawms.api.client.ManaHudRenderEvent;
import com.veldemex.jawms.client.ClientHudSettings;
import com.veldemex.jawms.client.ClientHudSettings.Anchor;
import com.veldemex.jawms.client.ClientHudSettings.FillDirection;
import com.veldemex.jawms.client.HudLayout;
import com.veldemex.jawms.client.HudTextLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ManaHudTest {
    /**
     * Shared by every test in the class, so each drawWithMana call overwrites whatever mana an
     * earlier test left.
     */
    private static EntityPlayerMP player;

    @BeforeAll
    static void start() {
        // Written before initialize so preInit reads it; zero regeneration keeps mana from
        // changing between the set and the draw, so the drawn numbers stay exact.
        ModHost.writeConfig("jawms.cfg", "mana {", "    S:baseMaximum=100", "    S:baseRegeneration=0", "}");
        ModHost.initialize();
        player = ModHost.login("Alex");
    }

    /** Sets the player's mana, lets it reach the client, and draws one chat overlay frame. */
    private static List<String> drawWithMana(int mana) {
        ManaApi.getManaService().setCurrentMana(player, mana, ManaCauses.COMMAND);
        // One tick runs both the server and the client, which lets the state reach the client
        // before the overlay is posted.
        ModHost.tick(1);
        // Clearing first means the result holds only the calls made by this frame.
        GlStateManager.DRAWN.clear();
        MinecraftForge.EVENT_BUS.post(new RenderGameOverlayEvent.Chat(0.0F,
                new ScaledResolution(Minecraft.func_71410_x()), 0, 0));
        List<String> drawn = new ArrayList<String>();
        for (GlStateManager.Drawn call : GlStateManager.DRAWN) {
            // Locale.ROOT keeps the decimal point fixed whatever the default locale is, so the
            // strings compare reliably; rectangles carry a null text.
            drawn.add(String.format(Locale.ROOT, "%s %.2f %.2f %.2f %.2f", call.text, call.left, call.top,
                    call.right, call.bottom));
        }
        return drawn;
    }

    /**
     * Outer frame 7x81 ending at 190 (240 - 50), inner area 1 pixel in (79 tall), fill 189 - 166 =
     * 23 rows for 30 of 100 growing up from the bottom, then "30" drawn 7.80x5.85 above the bar's
     * top at 109.
     */
    @Test
    void drawsTheBarAndCurrentManaAboveTheBottomLeftCorner() {
        // The 854x480 window is a 427x240 GUI; the default bar is 7x81, 50 above the bottom left.
        assertEquals(Arrays.asList(
                "null 0.00 109.00 7.00 190.00",
                "null 1.00 110.00 6.00 189.00",
                "null 1.00 166.00 6.00 189.00",
                "30 0.00 102.00 7.80 107.85"), drawWithMana(30));
    }

    @Test
    void drawsNothingWhenFullHiddenSpectatingOrCancelled() {
        Minecraft client = Minecraft.func_71410_x();
        // 100 of 100 is a full pool, and a full pool draws nothing at all.
        assertEquals(Collections.emptyList(), drawWithMana(100));
        // With field_74319_N set nothing is drawn; it is reset straight away so the later checks
        // see a normal client.
        client.field_71474_y.field_74319_N = true;
        assertEquals(Collections.emptyList(), drawWithMana(30));
        client.field_71474_y.field_74319_N = false;
        // Spectating also suppresses the HUD; the flag is cleared again before the cancel check.
        client.field_71439_g.setSpectator(true);
        assertEquals(Collections.emptyList(), drawWithMana(30));
        client.field_71439_g.setSpectator(false);

        // A listener that cancels ManaHudRenderEvent, as a replacing HUD would; cancelling
        // suppresses all four draw calls.
        Object otherHud = new Object() {
            @SubscribeEvent
            public void replace(ManaHudRenderEvent event) {
                event.setCanceled(true);
            }
        };
        MinecraftForge.EVENT_BUS.register(otherHud);
        assertEquals(Collections.emptyList(), drawWithMana(30));
        // Unregistered because the bus is shared, and the next line confirms the same four calls
        // come back.
        MinecraftForge.EVENT_BUS.unregister(otherHud);
        assertEquals(4, drawWithMana(30).size());
    }

    /**
     * Only anchor, offsets, fill and length vary; the final 7 matches the short side of every
     * resolved rectangle below.
     */
    private static ClientHudSettings settings(Anchor anchor, int offsetX, int offsetY, FillDirection fill, int length) {
        return new ClientHudSettings(true, true, ClientHudSettings.TextDisplay.CURRENT, 3.0F, anchor, offsetX,
                offsetY, fill, length, 7);
    }

    /**
     * Formats as "x y width height" for compact comparisons.
     */
    private static String box(HudLayout.Rectangle rectangle) {
        return rectangle.getX() + " " + rectangle.getY() + " " + rectangle.getWidth() + " " + rectangle.getHeight();
    }

    @Test
    void layoutAnchorsClampsFillsAndScales() {
        // Top right with no offset: 427 - 81 = 346, y 0, and a horizontal fill gives an 81x7 bar.
        HudLayout.Rectangle topRight = HudLayout.resolve(settings(Anchor.TOP_RIGHT, 0, 0,
                FillDirection.RIGHT_TO_LEFT, 81), 427, 240);
        assertEquals("346 0 81 7", box(topRight));
        // Centre x is (427 - 81) / 2 = 173, minus 57 gives 116; centre y is (240 - 7) / 2 = 116,
        // plus 50 gives 166.
        HudLayout.Rectangle middle = HudLayout.resolve(settings(Anchor.MIDDLE_CENTER, -57, 50,
                FillDirection.LEFT_TO_RIGHT, 81), 427, 240);
        assertEquals("116 166 81 7", box(middle));
        // Offsets and lengths past the screen keep the whole bar on it.
        assertEquals("0 233 427 7", box(HudLayout.resolve(settings(Anchor.TOP_LEFT, -1000, Integer.MAX_VALUE,
                FillDirection.LEFT_TO_RIGHT, 4096), 427, 240)));

        // 30 of 100 fills 23 of the 79 inner pixels from the direction's starting edge.
        assertEquals("403 1 23 5", box(HudLayout.fill(topRight, FillDirection.RIGHT_TO_LEFT, 30, 100)));
        // Left-to-right starts at the inner left edge 347, whereas right-to-left ends at 346 + 81
        // - 1 = 426, so it starts at 403; 23 is 79 * 30 / 100 = 23.7 truncated.
        assertEquals("347 1 23 5", box(HudLayout.fill(topRight, FillDirection.LEFT_TO_RIGHT, 30, 100)));
        // A top-to-bottom fill turns the bar upright, 7 wide and 81 tall, so the fill is 5 wide
        // inside it.
        HudLayout.Rectangle column = HudLayout.resolve(settings(Anchor.TOP_LEFT, 0, 0,
                FillDirection.TOP_TO_BOTTOM, 81), 427, 240);
        assertEquals("1 1 5 23", box(HudLayout.fill(column, FillDirection.TOP_TO_BOTTOM, 30, 100)));
        // 150 of 100 is clamped to the full 79 inner pixels.
        assertEquals("1 1 5 79", box(HudLayout.fill(column, FillDirection.TOP_TO_BOTTOM, 150, 100)));
        // A maximum of 0 gives an empty fill rather than an error.
        assertEquals(0, HudLayout.fill(column, FillDirection.TOP_TO_BOTTOM, 30, 0).getHeight());

        // Text too wide for the screen shrinks to fit; with no room above the bar it goes below.
        HudTextLayout.Result text = HudTextLayout.resolve(1000, 9, 3.0F, topRight, 427, 240);
        // 1000 pixels at scale 3 cannot fit on 427, so the scale drops to at most 427 / 1000.
        assertTrue(text.getScale() <= 0.427F && text.getWidth() <= 427);
        assertEquals(0, text.getX());
        // The bar occupies rows 0 to 6, so the text is placed below it at 9.
        assertEquals(9, text.getY());
        // At scale 2 the 12x9 text is 24x18; x 144 centres it over the bar's 116..197, and y 147
        // puts its bottom at 165, just above the bar's top at 166.
        HudTextLayout.Result above = HudTextLayout.resolve(12, 9, 2.0F, middle, 427, 240);
        assertEquals(2.0F, above.getScale());
        assertEquals("144 147", above.getX() + " " + above.getY());
    }
}
