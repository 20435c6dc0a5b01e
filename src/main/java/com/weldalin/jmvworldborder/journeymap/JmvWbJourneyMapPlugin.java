/*
 * JourneyMap passes its API to initialize, which builds the overlay controller, hands both to the
 * client tick handler and subscribes to registry, display-update and map-click events. onEvent
 * then routes these events. Option registration goes to JmvWbOptions, display updates go to the
 * overlay controller, and middle clicks on the fullscreen map become a
 * PlaceSharedWaypointC2SPacket sent to the server. The overlays field is assigned only in
 * initialize, so initialize must run before any display update reaches onEvent. A click reads the
 * static options, the held modifier keys and a timestamp to build the packet, and waits for no
 * reply.
 */
package com.weldalin.jmvworldborder.journeymap;

import com.weldalin.jmvworldborder.client.JmvWbClientTickHandler;
import com.weldalin.jmvworldborder.network.Audience;
import com.weldalin.jmvworldborder.network.JmvWbNetwork;
import com.weldalin.jmvworldborder.network.packet.PlaceSharedWaypointC2SPacket;

import java.util.EnumSet;

import journeymap.client.api.ClientPlugin;
import journeymap.client.api.IClientAPI;
import journeymap.client.api.IClientPlugin;
import journeymap.client.api.event.ClientEvent;
import journeymap.client.api.event.DisplayUpdateEvent;
import journeymap.client.api.event.FullscreenMapEvent;
import journeymap.client.api.event.RegistryEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

/**
 * JourneyMap plugin entry point.
 */
@ClientPlugin
public final class JmvWbJourneyMapPlugin implements IClientPlugin {

    private IClientAPI api;

    private WorldBorderOverlayController overlays;

    private static final String MARKER_GLYPH = "\u2691";

    @Override
    public void initialize(IClientAPI api) {
        this.api = api;
        this.overlays = new WorldBorderOverlayController(api);

        JmvWbClientTickHandler.install(api, overlays);

        // Only these three event types reach onEvent; the click branch depends on MAP_CLICKED
        // being in this set.
        api.subscribe(getModId(), EnumSet.of(
                ClientEvent.Type.REGISTRY,
                ClientEvent.Type.DISPLAY_UPDATE,
                ClientEvent.Type.MAP_CLICKED
        ));
    }

    @Override
    public String getModId() {
        return "jmvworldborder";
    }

    @Override
    public void onEvent(ClientEvent event) {
        if (event instanceof RegistryEvent registryEvent) {
            if (registryEvent.getRegistryType() == RegistryEvent.RegistryType.OPTIONS) {
                JmvWbOptions.initOnce();
            }
            return;
        }

        if (event instanceof DisplayUpdateEvent displayUpdateEvent) {
            overlays.onDisplayUpdate(displayUpdateEvent.uiState);
            return;
        }

        if (event instanceof FullscreenMapEvent.ClickEvent clickEvent) {
            // The same click can reach onEvent at more than one stage, and only PRE is handled, so
            // a later stage does not send a second packet.
            if (clickEvent.getStage() != FullscreenMapEvent.Stage.PRE) return;
            if (clickEvent.getButton() != 2) return; // middle click

            // A click can arrive before the options registry event. Without this call the static
            // option fields read below would still be null.
            JmvWbOptions.initOnce();
            if (!JmvWbOptions.clickToPlaceEnabled.get()) return;

            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null) return;

            // Glyph followed by an invisible, time-based unique suffix.
            String name = buildMarkerName();
            int rgb = JmvWbOptions.getClickToPlaceColor();
            int ttlSeconds = resolveTtlSeconds();

            ResourceLocation dim = clickEvent.getLevel().m_135782_();

            JmvWbNetwork.sendToServer(new PlaceSharedWaypointC2SPacket(
                    clickEvent.getLocation(),
                    dim,
                    name,
                    rgb,
                    JmvWbOptions.clickToPlaceAudience.get(),
                    ttlSeconds
            ));
        }
    }

    /**
     * Builds the visible glyph followed by the base-36 form of System.nanoTime(), hidden by
     * encodeInvisible. Markers placed at different nanosecond readings get different names while
     * showing the same visible text.
     */
    private static String buildMarkerName() {
        String unique = Long.toString(System.nanoTime(), 36);
        return MARKER_GLYPH + encodeInvisible(unique);
    }

    /**
     * Ctrl is checked first, so holding Ctrl and Shift together uses the Ctrl lifetime; with
     * neither key held the plain lifetime applies.
     */
    private static int resolveTtlSeconds() {
        boolean ctrl = Screen.m_96637_();
        boolean shift = Screen.m_96638_();
        if (ctrl) return JmvWbOptions.clickToPlaceCtrlTtlSeconds.get();
        if (shift) return JmvWbOptions.clickToPlaceShiftTtlSeconds.get();
        return JmvWbOptions.clickToPlaceTtlSeconds.get();
    }

    /**
     * Each char becomes four zero-width characters: its bits 4–7 and then bits 0–3 are each
     * written as two base-4 digits, matching the capacity of length times four. For '1' (0x31),
     * the nibbles 3 and 1 become the digit pairs 0,3 and 0,1.
     */
    private static String encodeInvisible(String value) {
        StringBuilder sb = new StringBuilder(value.length() * 4);
        for (char ch : value.toCharArray()) {
            appendNibble(sb, (ch >> 4) & 0x0F);
            appendNibble(sb, ch & 0x0F);
        }
        return sb.toString();
    }

    /**
     * Splits a nibble of 0–15 into a high and a low base-4 digit. For 13, 13 / 4 = 3 and 13 % 4 =
     * 1, which picks the last and the second entries of ZERO_WIDTH_DIGITS.
     */
    private static void appendNibble(StringBuilder sb, int nibble) {
        sb.append(ZERO_WIDTH_DIGITS[nibble / ZERO_WIDTH_DIGITS.length]);
        sb.append(ZERO_WIDTH_DIGITS[nibble % ZERO_WIDTH_DIGITS.length]);
    }

    /**
     * Array index is the base-4 digit value. appendNibble divides by this length, so it must stay
     * four for every nibble to fit in exactly two digits.
     */
    private static final char[] ZERO_WIDTH_DIGITS = new char[]{
            '\u200B', // zero width space
            '\u200C', // zero width non-joiner
            '\u200D', // zero width joiner
            '\uFEFF'  // zero width no-break space
    };

}
