/*
 * Tests click-to-place shared waypoints by driving Game.play with script lines (options,
 * teleports, clicks, waits, ticks) and reading what they print: one "[net]" line per packet
 * recipient and "[journeymap]" lines for saved or removed waypoints. Setup fixes the click
 * options, and lastPayload decodes the newest packet a player kept. Two tests call the packet
 * handler and the expiry manager directly inside Game.capture.
 */
package com.weldalin.jmvworldborder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldalin.jmvworldborder.network.Audience;
import com.weldalin.jmvworldborder.network.packet.PlaceSharedWaypointC2SPacket;
import com.weldalin.jmvworldborder.server.SharedWaypointExpiryManager;

import host.StandInHost;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SharedWaypointTest {
    @BeforeEach
    void defaultClickOptionsInTheOverworld() {
        // Every test starts from audience ALL, green, and lifetimes of 120 s for a plain click, 30
        // s with shift and 300 s with ctrl; tests override these afterwards.
        Game.play("tp 0 64 0 0 0 minecraft:overworld", "option clickToPlaceEnabled true", "option clickToPlaceAudience ALL",
                "option clickToPlaceColorHex #00FF00", "option clickToPlaceTtlSeconds 120",
                "option clickToPlaceShiftTtlSeconds 30", "option clickToPlaceCtrlTtlSeconds 300");
        // Dev is not in this loop, and the returned lists are discarded; only the call's effect on
        // Game's record of each player's packets matters.
        for (String name : List.of("Alex", "Steve", "Nora")) {
            Game.received(name);
        }
    }

    /** The action and the first JSON payload of the last waypoint packet kept for that player. */
    private static String lastPayload(String name) throws Exception {
        // The buffer is read in write order: an int count from m_130242_, then count JSON strings,
        // then the action. For count 2 the first string is kept, the loop skips the second, and
        // the third read gives the action, as in "create {...}". A player with no packets makes
        // get throw.
        List<Object> packets = Game.received(name);
        FriendlyByteBuf buf = Game.encoded(packets.get(packets.size() - 1));
        int count = buf.m_130242_();
        String json = buf.m_130277_();
        for (int i = 1; i < count; i++) {
            buf.m_130277_();
        }
        return buf.m_130277_() + " " + json;
    }

    /**
     * The result keeps print order and takes the text after the last space, so "[net]
     * JmvWaypointActionS2CPacket -> Alex" yields "Alex".
     */
    private static String recipients(String out) {
        return String.join(",", out.lines().filter(l -> l.startsWith("[net] JmvWaypointActionS2CPacket -> "))
                .map(l -> l.substring(l.lastIndexOf(' ') + 1)).toList());
    }

    @Test
    void middleClickSharesOneWaypointWithEveryoneInTheDimension() throws Exception {
        String out = Game.play("click 100 64 200");
        // Nora is left out even with audience ALL, because the nether test shows Nora is in the
        // nether and delivery stays in the clicker's dimension.
        assertEquals("Dev,Alex,Steve", recipients(out));
        assertEquals(1, Game.count(out, "waypoint saved"));
        // (?s) lets . cross line breaks. The id and the name both start with the flag sign and a
        // run of the listed zero-width characters, and the id ends with the clicked position.
        assertTrue(out.matches("(?s).*waypoint saved \u2691[\u200b\u200c\u200d\ufeff]+_100,64,200 '\u2691[\u200b\u200c\u200d\ufeff]+' "
                + "100 64 200 minecraft:overworld origin=external-force persistent=false.*"), out);
        String payload = lastPayload("Alex");
        assertTrue(payload.startsWith("create {") && payload.contains("\"r\":0,\"g\":255,\"b\":0"), payload);
    }

    @Test
    void teamAudienceReachesOnlyDevsTeamInTheDimension() {
        assertEquals("Dev,Alex", recipients(Game.play("option clickToPlaceAudience TEAM", "click 7 64 7")));
    }

    @Test
    void eachClickKindExpiresAfterItsOwnTtl() {
        // Each lifetime is fixed at click time: 11 gets 1 s, 12 gets 60 s, 13 gets 0 s, 14 gets 60
        // s, and 15 and 16 get 1 s. After 1.1 s only 11, 15 and 16 are gone, so a lifetime of 0
        // never expires.
        Game.play("option clickToPlaceTtlSeconds 1", "option clickToPlaceShiftTtlSeconds 60", "option clickToPlaceCtrlTtlSeconds 0",
                "click 11 64 0", "click 12 64 0 shift", "click 13 64 0 ctrl",
                "option clickToPlaceTtlSeconds 60", "option clickToPlaceShiftTtlSeconds 1", "option clickToPlaceCtrlTtlSeconds 1",
                "click 14 64 0", "click 15 64 0 shift", "click 16 64 0 ctrl");
        String out = Game.play("wait 1.1", "tick");
        assertTrue(out.contains("_11,64,0\n") && out.contains("_15,64,0\n") && out.contains("_16,64,0\n"), out);
        assertFalse(out.contains("_12,64,0") || out.contains("_13,64,0") || out.contains("_14,64,0"));
        assertEquals(3, Game.count(out, "[net] JmvWaypointActionS2CPacket -> Alex"));
        assertEquals(3, Game.count(out, "[journeymap] waypoint removed"));
    }

    @Test
    void inTheNetherPositionsAreTimesEightAndOnlyPlayersThereGetIt() {
        // A click at 10 70 10 in the nether is saved at 80 70 80: x and z are multiplied by eight
        // and y is kept.
        String out = Game.play("tp 10 70 -20 0 0 minecraft:the_nether", "click 10 70 10");
        assertEquals("Dev,Nora", recipients(out));
        assertTrue(out.contains("_80,70,80 ") && out.contains("' 80 70 80 minecraft:the_nether origin=external-force"));
    }

    @Test
    void clickColourFallsBackToGreen() throws Exception {
        // A colour that is not hex falls back to green; #ff8000 gives r 255, g 128 (0x80) and b 0.
        Game.play("option clickToPlaceColorHex nothex", "click 20 64 0");
        assertTrue(lastPayload("Alex").contains("\"r\":0,\"g\":255,\"b\":0"));
        Game.play("option clickToPlaceColorHex #ff8000", "click 21 64 0");
        assertTrue(lastPayload("Alex").contains("\"r\":255,\"g\":128,\"b\":0"));
    }

    @Test
    void disabledClickToPlaceSendsNothing() {
        assertFalse(Game.play("option clickToPlaceEnabled false", "click 1 2 3").contains("[net]"));
    }

    @Test
    void teamAudienceOfASenderWithoutTeamIsTheSenderAlone() {
        ServerPlayer steve = Game.player("Steve");
        // Steve is the sender with audience TEAM, and only Steve receives the packet, not Dev, who
        // is in the same dimension.
        String out = Game.capture(() -> PlaceSharedWaypointC2SPacket.handle(new PlaceSharedWaypointC2SPacket(new BlockPos(1, 64, 1),
                ResourceLocation.withDefaultNamespace("overworld"), "S", 0xFF0000, Audience.TEAM, 0),
                () -> new NetworkEvent.Context(steve)));
        assertEquals("Steve", recipients(out));
    }

    @Test
    void aLaterScheduleReplacesTheEarlierAndOfflineRecipientsAreSkipped() throws Exception {
        ServerPlayer ghost = new ServerPlayer("Ghost", null, StandInHost.server.getLevel(StandInHost.OVERWORLD), 0, 64, 0, 0);
        String out = Game.capture(() -> {
            // The 60 s schedule for "replaced" overrides the 1 s one. After 1.1 s only "offline"
            // expires, and Steve alone gets its delete: Ghost never joined through Game, and
            // Alex's expiry was pushed back.
            SharedWaypointExpiryManager.scheduleExpire(1, "replaced", List.of(Game.player("Alex")));
            SharedWaypointExpiryManager.scheduleExpire(60, "replaced", List.of(Game.player("Alex")));
            SharedWaypointExpiryManager.scheduleExpire(1, "offline", List.of(ghost, Game.player("Steve")));
            StandInHost.run("wait 1.1");
            StandInHost.run("tick");
        });
        assertEquals("Steve", recipients(out));
        assertTrue(lastPayload("Steve").contains("delete {\"id\":\"offline\"}"));
    }
}
