/*
 * Tests the /jwbwp create_pos, create_entity and delete_pos commands through Game.play, and the
 * client handler's delete matching by calling it directly. Assertions read the printed lines: one
 * "[net]" line per recipient, "[journeymap]" lines with id, name, position, dimension, origin and
 * persistence, and "[chat]" replies. payload pulls out the JSON the server logged, and twin builds
 * client JSON for two waypoints with the same name.
 */
package com.weldalin.jmvworldborder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldalin.jmvworldborder.client.JmvWaypointClientHandler;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import journeymap.client.waypoint.WaypointStore;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WaypointCommandsTest {
    /**
     * Ids end with this hex hash of the default icon path, so changing the icon changes the id.
     */
    private static final String ICON_HASH = Integer.toHexString("journeymap:ui/img/waypoint-icon.png".hashCode());

    @BeforeEach
    void inTheOverworld() {
        Game.play("tp 0 64 0 0 0 minecraft:overworld");
    }

    /** The JSON payload the server logged for the last create_pos. */
    private static String payload(String out) {
        // Without DOTALL the match stays on the first line that holds "payload=", and the greedy
        // .* runs to the last } on that line. If nothing matches, the test fails with the whole
        // output as its message.
        Matcher m = Pattern.compile("payload=(\\{.*})").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    @Test
    void createPosWithNameReachesEveryTargetAndDevsMap() {
        // In the id, the coordinates are joined by '-', so z = -4 becomes "--4". @a reaches all
        // four players.
        String out = Game.play("/jwbwp create_pos Home 10 64 -4 @a");
        for (String name : List.of("Dev", "Alex", "Steve", "Nora")) {
            assertTrue(out.contains("[net] JmvWaypointActionS2CPacket -> " + name));
        }
        assertTrue(out.contains("[journeymap] waypoint saved Home_10-64--4_" + ICON_HASH
                + " 'Home' 10 64 -4 minecraft:overworld origin=external persistent=true"));
        assertTrue(out.contains("[chat] Created waypoint 'Home' for 4 player(s)."));
    }

    @Test
    void createPosWithoutNameIsNamedByItsPosition() {
        // With no name given, the name is "[1,2,3]". In the id, each run of symbols collapses to
        // one '-', giving "-1-2-3-".
        String out = Game.play("/jwbwp create_pos 1 2 3 Dev");
        assertTrue(out.contains("waypoint saved -1-2-3-_1-2-3_" + ICON_HASH + " '[1,2,3]' 1 2 3 "));
    }

    @Test
    void createPosKeywordFormTakesRelativeCoordinates() {
        // After the teleport to 7 64 -2, "~ ~1 ~" resolves to 7 65 -2.
        String out = Game.play("tp 7 64 -2", "/jwbwp create_pos name Base pos ~ ~1 ~ players @s");
        assertTrue(out.contains("'Base' 7 65 -2 minecraft:overworld"));
    }

    @Test
    void createPosOptionalChainSetsIconColourOriginPersistenceAndAnnounce() {
        // After the players come the icon (dot), the colour, the origin (temp), the persistence
        // (false) and the announce flag (true), which prints the chat line.
        String out = Game.play("/jwbwp create_pos Tower 5 70 5 @a dot \"#FF0000\" temp false true");
        String json = payload(out);
        assertTrue(json.contains("\"icon\":\"journeymap:ui/img/marker-dot-32.png\""));
        assertTrue(json.contains("\"r\":255,\"g\":0,\"b\":0"));
        assertTrue(out.contains("'Tower' 5 70 5 minecraft:overworld origin=temp persistent=false"));
        assertTrue(out.contains("[chat] jm.common.waypoint.create_packet Tower 5 70 5 [minecraft:overworld]"));
    }

    @Test
    void createEntityNamesEachWaypointFromItsEntity() {
        String out = Game.play("/jwbwp create_entity @e Dev");
        assertTrue(out.contains("'[Pig]' 5 64 5 minecraft:overworld"));
        assertTrue(out.contains("'[Nora]' 80 70 -160 minecraft:the_nether"));
        assertTrue(out.contains("[chat] Created 5 waypoint(s) for 1 player(s)."));
        assertFalse(out.contains("-> Alex"));
    }

    @Test
    void createEntityWithNameNamesThemAll() {
        String out = Game.play("/jwbwp create_entity Flock @e @a");
        assertEquals(5, Game.count(out, "waypoint saved Flock_"));
        assertTrue(out.contains("[chat] Created 5 waypoint(s) for 4 player(s)."));
    }

    @Test
    void deletePosRemovesByNameInBothForms() {
        // The first delete runs without announce, so no chat appears. The keyword form then
        // matches "gone" against "Gone" regardless of case and still removes the waypoint,
        // although its pos 0 0 0 differs from 1 64 1.
        String out = Game.play("/jwbwp create_pos Gone 1 64 1 Dev", "/jwbwp delete_pos Gone Dev");
        assertTrue(out.contains("[journeymap] waypoint removed Gone_1-64-1_"));
        assertFalse(out.contains("[chat] Deleted 1"));
        out = Game.play("/jwbwp create_pos Gone 1 64 1 Dev", "/jwbwp delete_pos name gone pos 0 0 0 players Dev announce true");
        assertTrue(out.contains("[journeymap] waypoint removed Gone_1-64-1_"));
        assertTrue(out.contains("[chat] Deleted 1 waypoints."));
    }

    @Test
    void selectorMatchingNobodySendsNothing() {
        String out = Game.play("/jwbwp create_pos Home 1 2 3 Nobody");
        assertTrue(out.contains("[chat] No target players found (your <players> selector matched nobody)."));
        assertFalse(out.contains("[net]"));
    }

    @Test
    void netherPositionsAreSentTimesEight() {
        // From the nether, 1 2 -3 is sent as 8 2 -24: x and z are multiplied by eight.
        String out = Game.play("tp 10 70 -20 0 0 minecraft:the_nether", "/jwbwp create_pos N 1 2 -3 @s");
        assertTrue(out.contains("waypoint saved N_8-2--24_" + ICON_HASH + " 'N' 8 2 -24 minecraft:the_nether"));
    }

    @Test
    void colourArgumentAcceptsHexAndDecimalAndFallsBackToGreen() {
        // "#FF8800" must be quoted because '#' ends an unquoted string. Traces: 0xFF8800 =
        // 16746496; bare "123456" is read as hex 0x123456 = 1193046; "65280" stays decimal; -1
        // becomes 0xFFFFFF = 16777215; "nonsense" falls back to green, 65280. "waypoint" fills the
        // icon slot before the colour.
        String[][] cases = {{"\"#FF8800\"", "16746496"}, {"0x0000FF", "255"}, {"123456", "1193046"},
                {"65280", "65280"}, {"-1", "16777215"}, {"nonsense", "65280"}};
        for (String[] c : cases) {
            String json = payload(Game.play("/jwbwp create_pos C 1 2 3 Dev waypoint " + c[0]));
            assertTrue(json.contains("\"color\":" + c[1] + ","), c[0] + " -> " + json);
        }
    }

    @Test
    void iconArgumentMapsAliasesAndResourceLocationsAndFallsBack() {
        // Aliases match regardless of case, resource locations are lower-cased, and an unknown
        // alias or an invalid location such as "bad:icon!" falls back to the default icon.
        String[][] cases = {{"chevron", "journeymap:ui/img/marker-chevron-32.png"},
                {"DeathPoint", "journeymap:ui/img/waypoint-death-icon.png"},
                {"\"MyMod:Icons/Star.png\"", "mymod:icons/star.png"},
                {"unknown", "journeymap:ui/img/waypoint-icon.png"},
                {"\"bad:icon!\"", "journeymap:ui/img/waypoint-icon.png"}};
        for (String[] c : cases) {
            String json = payload(Game.play("/jwbwp create_pos I 1 2 3 Dev " + c[0]));
            assertTrue(json.contains("\"icon\":\"" + c[1] + "\""), c[0] + " -> " + json);
        }
    }

    @Test
    void unknownOriginFallsBackToExternal() {
        // A known origin is lower-cased. The trailing space in "origin=external " keeps
        // "external-force" from matching.
        assertTrue(Game.play("/jwbwp create_pos O 1 2 3 Dev dot red SERVER").contains("origin=server"));
        assertTrue(Game.play("/jwbwp create_pos O 1 2 3 Dev dot red weird").contains("origin=external "));
    }

    @Test
    void idCollapsesSymbolsAndChangesWithTheIcon() {
        // "My Base #2" collapses to "My-Base-2". Comparing only the JSON before "name" shows that
        // the icon alone changes the id.
        String plain = payload(Game.play("/jwbwp create_pos \"My Base #2\" 1 2 3 Dev"));
        assertTrue(plain.contains("\"id\":\"My-Base-2_1-2-3_" + ICON_HASH + "\""), plain);
        String dotted = payload(Game.play("/jwbwp create_pos \"My Base #2\" 1 2 3 Dev dot"));
        assertNotEquals(plain.substring(0, plain.indexOf("\"name\"")), dotted.substring(0, dotted.indexOf("\"name\"")));
    }

    private static String twin(String id, int x) {
        return "{\"id\":\"" + id + "\",\"name\":\"Twin\",\"origin\":\"external\",\"x\":" + x
                + ",\"y\":64,\"z\":0,\"dimensions\":[\"minecraft:overworld\"]}";
    }

    @Test
    void clientDeleteByNamePicksTheWaypointNearestTheHint() {
        String out = Game.capture(() -> {
            // Both Twins sit at y 64, z 0. The hint x 90 is 10 from twin-b and 90 from twin-a, so
            // twin-b is removed, and true adds the chat reply.
            JmvWaypointClientHandler.handleWaypointAction(List.of(twin("twin-a", 0), twin("twin-b", 100)), "create", false);
            JmvWaypointClientHandler.handleWaypointAction(List.of(
                    "{\"name\":\"twin\",\"origin\":\"external\",\"x\":90,\"y\":64,\"z\":0}"), "delete", true);
        });
        assertTrue(out.contains("waypoint removed twin-b"));
        assertFalse(out.contains("waypoint removed twin-a"));
        assertTrue(out.contains("[chat] Deleted 1 waypoints."));
    }

    @Test
    void clientDeleteMatchesIdFirstAndNeedsAKnownOriginOtherwise() {
        String out = Game.capture(() -> {
            // Origin "nowhere" removes nothing. An id matches before the name, so "Other" with id
            // twin-c removes twin-c. Then name and origin alone remove twin-d, the Twin left.
            JmvWaypointClientHandler.handleWaypointAction(List.of(twin("twin-c", 0), twin("twin-d", 9)), "create", false);
            JmvWaypointClientHandler.handleWaypointAction(List.of("{\"name\":\"Twin\",\"origin\":\"nowhere\"}"), "delete", false);
            JmvWaypointClientHandler.handleWaypointAction(List.of("{\"id\":\"twin-c\",\"name\":\"Other\"}"), "delete", false);
        });
        assertEquals(1, Game.count(out, "waypoint removed"));
        assertTrue(out.contains("waypoint removed twin-c"));
        assertTrue(WaypointStore.INSTANCE.get("twin-d") != null);
        out = Game.capture(() -> JmvWaypointClientHandler.handleWaypointAction(
                List.of("{\"name\":\"twin\",\"origin\":\"external\"}"), "delete", false));
        assertTrue(out.contains("waypoint removed twin-d"));
    }
}
