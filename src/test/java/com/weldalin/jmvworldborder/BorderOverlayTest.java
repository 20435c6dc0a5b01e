/*
 * Tests the JourneyMap border overlays by teleporting Dev, changing the border and options, then
 * showing a map and matching printed shape lines by draw order, fill, stroke and points. Each test
 * starts from default options and an empty overlay set.
 */
package com.weldalin.jmvworldborder;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BorderOverlayTest {
    /** Default options and border, Dev at the centre, and no overlays, so the next map builds anew. */
    @BeforeEach
    void freshOverlays() {
        // Disabling, then showing a map, removes every overlay; re-enabling lets the next map
        // start from nothing.
        Game.play("tp 0 64 0 0 0 minecraft:overworld", "border 1000 500", "option finalOpacity 0.2",
                "option directionLineMode EDGE", "option directionLineColorHex #00FF00",
                "option enabled false", "map", "option enabled true");
    }

    @Test
    void optionsAppearWithTheirDefaultsAndAChangeRebuilds() {
        String log = Game.bootLog();
        assertTrue(log.contains("[journeymap] option enabled = true"));
        assertTrue(log.contains("[journeymap] option directionLineMode = EDGE"));
        assertTrue(log.contains("[journeymap] option clickToPlaceTtlSeconds = 120"));
        String out = Game.play("tp 300 64 40", "map", "option finalOpacity 0.5", "map");
        // A changed opacity removes the old outside-final shape and rebuilds it at 0.5.
        assertTrue(out.contains("remove outside-final-"));
        assertTrue(out.contains("fill=#A0A0A0/0.5 "));
    }

    @Test
    void minimapShowsBothOutlinesAndShadesOutsideTheFinalBorder() {
        String out = Game.play("map");
        // At the centre nothing lies outside the 250 half-width outline, so no shading is built.
        assertFalse(out.contains("outside-final"));
        assertTrue(out.contains(" order=-95 fill=#000000/0.0 stroke=#FF0000/0.45/2.0 points=-500,0 -500,-500 500,-500 500,500 -500,500 holes=0"));
        assertTrue(out.contains(" order=-94 fill=#000000/0.0 stroke=#A0A0A0/0.7/2.0 points=-250,0 -250,-250 250,-250 250,250 -250,250 holes=0"));
        assertFalse(out.contains("outside-current"));
        assertFalse(out.contains("direction-line"));
        out = Game.play("tp 300 64 40", "map");
        // At x 300 the shading spans 108 to 492, reaching inside the 250 edge, so it has one hole;
        // at x 1000 it starts at 808, wholly outside, and has none.
        assertTrue(out.contains(" order=-99 fill=#A0A0A0/0.2 stroke=#000000/0.0/0.0 points=108,40 108,-152 492,-152 492,232 108,232 holes=1"));
        out = Game.play("tp 1000 64 0", "map");
        assertTrue(out.contains(" order=-99 fill=#A0A0A0/0.2 stroke=#000000/0.0/0.0 points=808,0 808,-192 1192,-192 1192,192 808,192 holes=0"));
    }

    @Test
    void outsideTheCurrentBorderIsShadedRedWithTheInsideCutOut() {
        String out = Game.play("border 300 100", "tp 400 64 0", "map fullscreen");
        // Same rule for a current border of 300: the view around x 400 reaches inside it, the one
        // around x 2000 does not.
        assertTrue(out.contains(" order=-100 fill=#FF0000/0.3 stroke=#000000/0.0/0.0 points=-176,0 -176,-576 976,-576 976,576 -176,576 holes=1"));
        out = Game.play("tp 2000 64 0", "map fullscreen");
        assertTrue(out.contains(" order=-100 fill=#FF0000/0.3 stroke=#000000/0.0/0.0 points=1424,0 1424,-576 2576,-576 2576,576 1424,576 holes=0"));
    }

    @Test
    void aRepeatedMapRebuildsNothingButAMovedViewDoes() {
        Game.play("map");
        // An unchanged view prints no JourneyMap line at all.
        assertFalse(Game.play("map").contains("[journeymap]"));
        String moved = Game.play("tp 10 64 0", "map");
        assertTrue(moved.contains("remove current-border-line-") && moved.contains("show current-border-line-"));
    }

    @Test
    void disablingRemovesEveryOverlay() {
        Game.play("tp 300 64 40", "map");
        String out = Game.play("option enabled false", "map");
        for (String shape : new String[] {"outside-final-", "current-border-line-", "final-border-line-", "direction-line-", "direction-pulse-"}) {
            assertTrue(out.contains("[journeymap] remove " + shape), shape);
        }
        // Nothing is shown while disabled.
        assertFalse(out.contains("[journeymap] show"));
    }

    @Test
    void directionLinePointsToTheNearestEdgeOrTowardTheCentre() {
        String out = Game.play("tp 300 64 40", "map");
        // EDGE runs from Dev at x 300 to the nearest edge at x 250; CENTER then angles the line
        // toward the origin.
        assertTrue(out.contains(" order=-98 fill=#00FF00/0.2125 stroke=#000000/0.0/0.0 points=300,38 300,41 250,41 250,38 holes=0"));
        out = Game.play("option directionLineMode CENTER", "map");
        assertTrue(out.contains(" order=-98 fill=#00FF00/0.2125 stroke=#000000/0.0/0.0 points=300,38 299,41 249,34 250,31 holes=0"));
        out = Game.play("tp 0 64 0", "map");
        // At the centre the line is removed and not reshown.
        assertTrue(out.contains("[journeymap] remove direction-line-"));
        assertFalse(out.contains("show direction-line-"));
    }

    @Test
    void ticksMovePulsesAndReshowTheOverlays() {
        Game.play("tp 300 64 40", "map");
        String out = Game.play("tick 20");
        // Ticks change the pulse opacity and show the overlays again, without removing anything.
        assertTrue(out.matches("(?s).*redraw direction-pulse-\\d+ order=-97 fill=#00FF00/0\\.[1-9].*"));
        assertTrue(out.contains("[journeymap] show current-border-line-"));
        assertFalse(out.contains("[journeymap] remove"));
    }

    @Test
    void directionLineColourFallsBackToGreen() {
        // Invalid hex falls back to green; a missing or doubled # is accepted.
        String[][] cases = {{"zzz", "#00FF00"}, {"ff8000", "#FF8000"}, {"##123456", "#123456"}};
        for (String[] c : cases) {
            // The line exists only outside the border, so each case teleports out, maps, and
            // returns to the centre.
            String out = Game.play("tp 300 64 40", "option directionLineColorHex " + c[0], "map", "tp 0 64 0", "map");
            assertTrue(out.contains("direction-line-") && out.contains(" order=-98 fill=" + c[1] + "/"), c[0]);
        }
    }

    @Test
    void aPerimeterStartingOnACornerDropsTheRepeatedCorner() {
        String out = Game.play("tp -600 64 -600", "map");
        // Four corner points here, against five when the perimeter starts mid-edge at -250,0.
        assertTrue(out.contains(" order=-94 fill=#000000/0.0 stroke=#A0A0A0/0.7/2.0 points=-250,-250 250,-250 250,250 -250,250 holes=0"));
    }
}
