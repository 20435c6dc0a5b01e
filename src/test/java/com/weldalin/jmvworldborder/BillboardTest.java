/*
 * Tests billboards end to end: each test plays /jwbwp billboard commands as Dev, then a render
 * line, and checks the printed render output and the billboard packets queued for other players.
 * Setup puts Dev at the origin facing yaw 0 and clears every billboard. Draining Alex's queue lets
 * sentTo see only the current test's packets. The last test feeds packets to BillboardManager
 * directly to push its store past the cap.
 */
package com.weldalin.jmvworldborder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldalin.jmvworldborder.client.billboard.BillboardManager;
import com.weldalin.jmvworldborder.network.packet.JmvBillboardActionS2CPacket;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BillboardTest {
    @BeforeEach
    void noBillboardsAndLookingNorth() {
        // Seven words, so yaw 0, pitch 0 and the overworld are all set; the positive-z billboards
        // below are then in view.
        Game.play("tp 0 64 0 0 0 minecraft:overworld", "/jwbwp billboard clear @a");
        Game.received("Alex");
    }

    private static List<JmvBillboardActionS2CPacket> sentTo(String name) {
        return Game.received(name).stream().filter(JmvBillboardActionS2CPacket.class::isInstance)
                .map(JmvBillboardActionS2CPacket.class::cast).toList();
    }

    @Test
    void textFormsRenderNearestFirstOnceAFrame() {
        // "~ ~1 ~5" from Dev at 0 64 0 gives 0 65 5, and the 2 after "big" is the scale Alex's
        // packet carries.
        String out = Game.play("/jwbwp billboard text 0 64 20 @s Far", "/jwbwp billboard text sign 0 66 10 @s Line one",
                "/jwbwp billboard text big 2 ~ ~1 ~5 @a Big", "render");
        // An unnamed text billboard's id is its position plus the hex of the text's hashCode; a
        // named one is the name, "_" and the position.
        assertTrue(out.contains("[chat] Sent billboard text '[0,64,20]_" + Integer.toHexString("Far".hashCode()) + "'"));
        assertTrue(out.contains("'sign_[0,66,10]'") && out.contains("'big_[0,65,5]' to 4 player(s)"));
        int big = out.indexOf("[render] text 'Big' x=-9.0 y=-4.0 color=#FFFFFFFF");
        int sign = out.indexOf("[render] text 'Line one'");
        // Drawn nearest first: Big at about 5 blocks, Line one at about 10, Far at 20.
        assertTrue(big >= 0 && big < sign && sign < out.indexOf("[render] text 'Far'"), out);
        // The render line posts every stage, yet each billboard is drawn once.
        assertEquals(1, Game.count(out, "'Line one'"));
        assertEquals(2.0f, sentTo("Alex").get(0).getScale());
    }

    @Test
    void onlyBillboardsInViewAndWithinRangeAreDrawn() {
        Game.play("/jwbwp billboard text 0 64 10 @s Near", "/jwbwp billboard text 0 64 300 @s Distant");
        String ahead = Game.play("render");
        assertTrue(ahead.contains("'Near'"));
        // At 300 blocks Distant is out of range though straight ahead.
        assertFalse(ahead.contains("'Distant'"));
        // Yaw 180 faces away from both, so nothing is drawn.
        assertFalse(Game.play("tp 0 64 0 180 0", "render").contains("[render]"));
    }

    @Test
    void ttlComesFromKeywordOrSuffixAndIsClamped() {
        Game.play("/jwbwp billboard text a 0 64 10 @a ttl 5 Timed ttl 3", "/jwbwp billboard text b 0 64 11 @a Paren (ttl 7)",
                "/jwbwp billboard text c 0 64 12 @a Tail ttl 9", "/jwbwp billboard text d 0 64 13 @a Long ttl 99999");
        List<JmvBillboardActionS2CPacket> sent = sentTo("Alex");
        // A ttl keyword right after the selector wins and later words stay text; "(ttl 7)" or a
        // trailing "ttl 9" is parsed and stripped; 99999 is clamped to 86400, one day in seconds.
        assertEquals(List.of(5, 7, 9, 86400), sent.stream().map(JmvBillboardActionS2CPacket::getTtlSeconds).toList());
        assertEquals(List.of("Timed ttl 3", "Paren", "Tail", "Long"), sent.stream().map(JmvBillboardActionS2CPacket::getText).toList());
    }

    @Test
    void placeholdersAreExpandedForEachViewer() {
        // Drains Steve so his first received packet is this one.
        Game.received("Steve");
        String out = Game.play("/jwbwp billboard text ph 1 64 20 @a ${name} ${score:kills} ${score:kills of Alex} "
                + "${score:nope} [${score:kills of @x}] ${nbt:entity @s Pos} ${nbt:block 1 64 1 CustomName} "
                + "${nbt:storage jmv:test greeting} ${e:@a} &6gold", "render");
        // Dev's render uses his own values: his name, kills 3, Alex's 5, "-" for an unknown
        // objective, empty brackets for a selector matching nobody, his position, the stored
        // values, all four names, and &6 turned into §6.
        assertTrue(out.contains("[render] text 'Dev 3 5 - [] [0.0d,64.0d,0.0d] \"Loot\" \"hello\" Dev, Alex, Steve, Nora \u00a76gold'"), out);
        // Selectors resolve for a viewer without operator rights, and a missing score reads "-".
        assertEquals("Alex 5 5 - [] [40.0d,64.0d,40.0d] \"Loot\" \"hello\" Dev, Alex, Steve, Nora \u00a76gold", sentTo("Alex").get(0).getText());
        // Each packet's text is already expanded for its receiver; Steve has no kills score, so
        // his own reads "-" while Alex's 5 still resolves.
        String steve = sentTo("Steve").get(0).getText();
        assertTrue(steve.startsWith("Steve - 5 - [] [-30.0d,64.0d,10.0d] "), steve);
        out = Game.play("/jwbwp billboard text id 1 64 20 @s ${uuid}", "render");
        // ${uuid} expands to Dev's m_20148_ value.
        assertTrue(out.contains("[render] text '" + Game.player("Dev").m_20148_() + "'"));
    }

    @Test
    void textureBillboardsFallBackToTheFirstFrameAndKeepTheirAspect() {
        String out = Game.play("/jwbwp billboard texture 0 65 10 @s \"minecraft:textures/item/compass.png\"",
                "/jwbwp billboard texture 0 65 11 @s \"minecraft:textures/item/missing.png\"",
                "/jwbwp billboard texture 0 65 12 @s \"jmvtest:textures/wide.png\"", "render");
        // compass.png is drawn from its compass_00 frame.
        assertTrue(out.contains("[render] quad minecraft:textures/item/compass_00.png color=#FFFFFFFF corners=-8.0,-8.0 -8.0,8.0 8.0,8.0 8.0,-8.0"));
        // wide.png is drawn 16 wide and 8 tall, where the compass is 16 by 16.
        assertTrue(out.contains("[render] quad jmvtest:textures/wide.png color=#FFFFFFFF corners=-8.0,-4.0 -8.0,4.0 8.0,4.0 8.0,-4.0"));
        // Only two quads: the missing texture draws nothing.
        assertEquals(2, Game.count(out, "[render] quad"));
    }

    @Test
    void waypointBillboardsSitAtTheWaypointInItsColour() {
        String out = Game.play("/jwbwp create_pos Home 0 64 10 @a", "/jwbwp billboard waypoint Home text @a Welcome", "render");
        assertTrue(out.contains("[render] text 'Welcome' x=-21.0 y=-4.0 color=#FF00FF00"));
        JmvBillboardActionS2CPacket toAlex = sentTo("Alex").get(0);
        // The billboard sits at the waypoint block's centre: block 0 64 10 gives 0.5, 64.0, 10.5.
        assertEquals(List.of(0.5, 64.0, 10.5), List.of(toAlex.getX(), toAlex.getY(), toAlex.getZ()));
        // "wait 0.1" clears the 50 ms throttle for the same id, and "home" still finds "Home".
        out = Game.play("wait 0.1", "/jwbwp billboard waypoint home texture @s \"minecraft:textures/item/clock.png\"", "render");
        assertTrue(out.contains("[render] quad minecraft:textures/item/clock_00.png color=#FF00FF00"));
        // The texture replaced the text under the same id.
        assertFalse(out.contains("'Welcome'"));
    }

    @Test
    void anUpdateWithinFiftyMillisecondsOfTheLastIsDropped() {
        String out = Game.play("/jwbwp billboard text same 0 64 10 @s First", "/jwbwp billboard text same 0 64 10 @s Second", "render");
        assertTrue(out.contains("'First'"));
        // Second arrives within 50 ms for the same id, so it is dropped.
        assertFalse(out.contains("'Second'"));
    }

    @Test
    void removeTakesTheIdWithItsSuffixAndRemoveAllAnyIdContainingTheName() {
        Game.play("/jwbwp billboard text sign 0 66 10 @s A", "/jwbwp billboard text sign2 0 67 10 @s B",
                "/jwbwp billboard text Dustbowl 0 68 10 @s C", "/jwbwp billboard text 0 69 10 @s D");
        // "sign" removes only the id sign_[0,66,10]; sign2's id differs, so B stays.
        String out = Game.play("/jwbwp billboard remove sign @s", "render");
        assertFalse(out.contains("'A'"));
        assertTrue(out.contains("'B'") && out.contains("'C'"));
        // "dust" matches Dustbowl regardless of case.
        out = Game.play("/jwbwp billboard remove_all dust @s", "render");
        assertFalse(out.contains("'C'"));
        assertTrue(out.contains("'B'"));
        // clear also removes the unnamed D.
        assertFalse(Game.play("/jwbwp billboard clear @s", "render").contains("[render]"));
    }

    @Test
    void billboardsWithTtlExpireOnTheClientTick() {
        Game.play("/jwbwp billboard text 0 64 10 @s ttl 1 Gone", "/jwbwp billboard text 0 65 10 @s Stays");
        // Expiry is checked when the client ticks, after the 1 s ttl has passed during the wait.
        String out = Game.play("wait 1.1", "tick", "render");
        assertFalse(out.contains("'Gone'"));
        assertTrue(out.contains("'Stays'"));
    }

    @Test
    void waypointBillboardForAnUnknownWaypointSaysSo() {
        String out = Game.play("/jwbwp billboard waypoint Nowhere text @s Hi");
        assertTrue(out.contains("[chat] No stored waypoint found for 'Nowhere'. Create the waypoint first."));
        // No packet is sent for an unknown waypoint.
        assertFalse(out.contains("[net]"));
    }

    @Test
    void theOldestBillboardIsEvictedPastTwoThousand() {
        ResourceLocation overworld = ResourceLocation.withDefaultNamespace("overworld");
        Game.capture(() -> {
            // 2001 distinct ids, so the per-id throttle never applies.
            for (int i = 0; i <= 2000; i++) {
                BillboardManager.handlePacket(JmvBillboardActionS2CPacket.upsertText("bb" + i, overworld, 0, 64, 10, "x", -1, 1f, 0f, 0));
                if (i == 0) {
                    // The pause gives bb0 an earlier timestamp than every later billboard, making
                    // it the only oldest one.
                    Thread.sleep(2);
                }
            }
        });
        assertEquals(2000, BillboardManager.snapshot().size());
        assertFalse(BillboardManager.snapshot().stream().anyMatch(b -> b.id.equals("bb0")));
    }
}
