/*
 * Draws a mana bar on every chat overlay render event from the current ClientManaSnapshot. It
 * first posts a ManaHudRenderEvent on the Forge bus so other listeners can cancel the built-in
 * drawing. It then checks ClientHudSettings and HudLayout for visibility, lays out and draws the
 * border, background and fill rectangles, and optionally overlays numbers positioned by
 * HudTextLayout.
 */
package com.veldemex.jawms.client;

import com.veldemex.jawms.api.client.ClientHudContext;
import com.veldemex.jawms.api.client.ClientManaApi;
import com.veldemex.jawms.api.client.ClientManaSnapshot;
import com.veldemex.jawms.api.client.ManaHudRenderEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Draws the mana HUD from client snapshots. */
public final class ManaHudRenderer {
    private static final int BORDER_COLOR = 0xFFC0C0C0;
    private static final int BACKGROUND_COLOR = 0xA0000000;
    private static final int MANA_COLOR = 0xFF2F7BFF;

    /**
     * receiveCanceled makes this handler run even when another handler has cancelled the chat
     * overlay event, so the bar does not depend on chat being drawn.
     */
    @SubscribeEvent(receiveCanceled = true)
    public void render(RenderGameOverlayEvent.Chat event) {
        Minecraft client = Minecraft.func_71410_x();
        ClientManaSnapshot snapshot = ClientManaApi.getSnapshot();
        // Nothing is drawn when the player field is null, when the snapshot is not available, or
        // when either of the two other client checks is true.
        if (client.field_71439_g == null || !snapshot.isAvailable() || client.field_71474_y.field_74319_N
                || client.field_71439_g.func_175149_v()) return;
        ScaledResolution resolution = new ScaledResolution(client);
        // The context carries a player flag, the partial tick and the same scaled width and height
        // used for layout below, so listeners see matching dimensions.
        ManaHudRenderEvent hudEvent = new ManaHudRenderEvent(snapshot,
                ClientHudContext.known(client.field_71439_g.field_71075_bZ.field_75098_d, event.getPartialTicks(),
                        resolution.func_78326_a(), resolution.func_78328_b()));
        // post returns true when a listener cancels the event, and that skips all built-in drawing
        // for this frame.
        if (MinecraftForge.EVENT_BUS.post(hudEvent)) return;
        ClientHudSettings settings = ClientHudConfigManager.current();
        // Drawing stops if the settings are disabled, or if HudLayout.shouldRender says no given
        // the hide-when-full option and the current and maximum mana.
        if (!settings.isEnabled() || !HudLayout.shouldRender(true, false, false, settings.isHideWhenFull(),
                snapshot.getCurrentMana(), snapshot.getMaximumMana())) return;
        HudLayout.Rectangle outer = HudLayout.resolve(settings, resolution.func_78326_a(), resolution.func_78328_b());
        Gui.func_73734_a(outer.getX(), outer.getY(), outer.getX() + outer.getWidth(), outer.getY() + outer.getHeight(), BORDER_COLOR);
        // This second rectangle is inset by one on every side, so only a one-unit ring of
        // BORDER_COLOR stays visible around the background.
        Gui.func_73734_a(outer.getX() + 1, outer.getY() + 1, outer.getX() + outer.getWidth() - 1,
                outer.getY() + outer.getHeight() - 1, BACKGROUND_COLOR);
        // The fill is derived from the outer rectangle, the fill direction and the mana values. A
        // fill with zero width or height is skipped.
        HudLayout.Rectangle fill = HudLayout.fill(outer, settings.getFillDirection(), snapshot.getCurrentMana(), snapshot.getMaximumMana());
        if (fill.getWidth() > 0 && fill.getHeight() > 0) {
            Gui.func_73734_a(fill.getX(), fill.getY(), fill.getX() + fill.getWidth(), fill.getY() + fill.getHeight(), MANA_COLOR);
        }
        if (settings.getTextDisplay() != ClientHudSettings.TextDisplay.NONE) {
            drawNumbers(client, resolution, outer, settings, snapshot);
        }
        GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private static void drawNumbers(Minecraft client, ScaledResolution resolution, HudLayout.Rectangle outer,
            ClientHudSettings settings, ClientManaSnapshot snapshot) {
        // The text width is measured with the client font, and HudTextLayout turns it into a
        // position in screen units plus a scale.
        String text = settings.getTextDisplay().format(snapshot.getCurrentMana(), snapshot.getMaximumMana());
        HudTextLayout.Result position = HudTextLayout.resolve(client.field_71466_p.func_78256_a(text), 9,
                settings.getTextScale(), outer, resolution.func_78326_a(), resolution.func_78328_b());
        float scale = position.getScale();
        // The coordinates are divided by scale because the next call scales drawing by it. For
        // example, at scale 0.5 an x of 100 is passed as 200 and lands back at 100. The
        // surrounding calls keep that scaling from reaching later drawing.
        GlStateManager.func_179094_E();
        GlStateManager.func_179152_a(scale, scale, 1.0F);
        client.field_71466_p.func_175063_a(text, position.getX() / scale, position.getY() / scale, 0xFFFFFFFF);
        GlStateManager.func_179121_F();
    }
}
