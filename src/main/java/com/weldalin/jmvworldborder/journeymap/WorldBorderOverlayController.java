/*
 * Draws a world border on the JourneyMap minimap and fullscreen map as polygon overlays: a red
 * fill and outline for the current border, a grey fill and outline for the target border, and a
 * line from the player to the target border with moving dashes. onDisplayUpdate rebuilds the
 * border overlays only when a key string built from border geometry, view bounds and options
 * changes. onAnimationTick calls onDisplayUpdate at most every 750 ms, shows every held overlay
 * again each second, and animates the dashes. Each overlay is kept in a field so it can be removed
 * through the api before it is replaced, and the Rect record does the integer rectangle math.
 */
package com.weldalin.jmvworldborder.journeymap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import journeymap.client.api.IClientAPI;
import journeymap.client.api.display.Context;
import journeymap.client.api.display.PolygonOverlay;
import journeymap.client.api.model.MapPolygon;
import journeymap.client.api.model.ShapeProperties;
import journeymap.client.api.util.UIState;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;

public final class WorldBorderOverlayController {
    private final IClientAPI api;

    /**
     * Each of these fields is null while nothing of its kind is shown; clearBorder or
     * clearDirectionLine removes the overlay through the api and sets the field back to null.
     */
    private PolygonOverlay outsideCurrent;
    private PolygonOverlay outsideFinal;
    private PolygonOverlay currentBorderLine;
    private PolygonOverlay finalBorderLine;
    private PolygonOverlay directionLine;
    /**
     * Pool of dash overlays that are created once by ensurePulsePool and then reshaped in place on
     * each pulse update, not removed and re-added.
     */
    private final List<PolygonOverlay> directionPulses = new ArrayList<>();

    /**
     * Concatenation of every input that shapes the four border overlays; a different string is the
     * only trigger for removing and rebuilding them.
     */
    private String lastBorderKey;
    private String lastDirectionKey;
    /**
     * Time of the last dash update, used to run the dashes at most every 50 ms; 0 means the next
     * call passes that check.
     */
    private long lastPulseUpdateMs;
    private long lastBorderRefreshMs;
    private long lastOverlayReshowMs;
    /**
     * Appended to each overlay id and incremented on each use, so overlays made by one controller
     * never reuse an id.
     */
    private int overlaySerial;

    public WorldBorderOverlayController(IClientAPI api) {
        this.api = api;
    }

    /**
     * Setting lastBorderKey to null makes the next onDisplayUpdate treat the border as changed and
     * build it again.
     */
    public void clear() {
        clearBorder();
        clearDirectionLine();
        lastBorderKey = null;
    }

    private void clearBorder() {
        if (this.outsideCurrent != null) {
            this.api.remove(this.outsideCurrent);
            this.outsideCurrent = null;
        }

        if (this.outsideFinal != null) {
            this.api.remove(this.outsideFinal);
            this.outsideFinal = null;
        }

        if (this.currentBorderLine != null) {
            this.api.remove(this.currentBorderLine);
            this.currentBorderLine = null;
        }

        if (this.finalBorderLine != null) {
            this.api.remove(this.finalBorderLine);
            this.finalBorderLine = null;
        }
    }

    private void clearDirectionLine() {
        if (this.directionLine != null) {
            this.api.remove(this.directionLine);
            this.directionLine = null;
        }
        if (!this.directionPulses.isEmpty()) {
            for (PolygonOverlay overlay : this.directionPulses) {
                this.api.remove(overlay);
            }
            this.directionPulses.clear();
        }
        // Resetting both values makes the next updateDirectionLine rebuild the base line and move
        // the dashes without waiting.
        this.lastDirectionKey = null;
        this.lastPulseUpdateMs = 0L;
    }

    /**
     * Works only for an active UI state whose dimension equals mc.f_91073_.m_46472_(); on a
     * mismatch it returns without clearing, so existing overlays stay. The final step always runs
     * updateDirectionLine, even when the border is unchanged.
     */
    public void onDisplayUpdate(UIState uiState) {
        if (uiState == null || !uiState.active) {
            return;
        }

        JmvWbOptions.initOnce();

        if (!JmvWbOptions.enabled.get()) {
            // Turning the feature off removes every overlay and the stored key, so turning it on
            // again rebuilds everything.
            clear();
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }

        if (!mc.f_91073_.m_46472_().equals(uiState.dimension)) {
            return;
        }

        WorldBorder border = mc.f_91073_.m_6857_();
        double centerX = border.m_6347_();
        double centerZ = border.m_6345_();

        double currentSize = border.m_61959_();
        double targetSize = border.m_61961_();

        Rect currentRect = Rect.fromBorder(centerX, centerZ, currentSize);
        Rect targetRect = Rect.fromBorder(centerX, centerZ, targetSize);

        // The visible block bounds set the shaded area; without them the union of both border
        // rects is used. Expanding by 64 blocks on each side keeps the fill past the view edges.
        Rect viewRect = Rect.fromAabbOrFallback(uiState.blockBounds, Rect.union(currentRect, targetRect));
        viewRect = viewRect.expand(64);

        // Because the view bounds are part of the key, panning or zooming the map also rebuilds
        // the border overlays.
        String borderKey = uiState.dimension.m_135782_() + ";"
                + centerX + ";"
                + centerZ + ";"
                + currentSize + ";"
                + targetSize + ";"
                + boundsKey(uiState.blockBounds) + ";"
                + JmvWbOptions.shadeOutsideCurrent.get() + ";"
                + JmvWbOptions.outsideOpacity.get() + ";"
                + JmvWbOptions.shadeOutsideFinal.get() + ";"
                + JmvWbOptions.finalOpacity.get() + ";"
                + JmvWbOptions.currentBorderLineEnabled.get() + ";"
                + JmvWbOptions.currentBorderLineOpacity.get() + ";"
                + JmvWbOptions.currentBorderLineWidth.get() + ";"
                + JmvWbOptions.finalBorderLineEnabled.get() + ";"
                + JmvWbOptions.finalBorderLineOpacity.get() + ";"
                + JmvWbOptions.finalBorderLineWidth.get();

        // When the key is unchanged none of the blocks below run, and the overlays already shown
        // are kept as they are.
        boolean borderChanged = !borderKey.equals(this.lastBorderKey);
        if (borderChanged) {
            this.lastBorderKey = borderKey;
            clearBorder();
        }

        int y = 0;
        // Without a player the border center is used as the point the perimeter polygons start
        // from.
        double px = (mc.f_91074_ != null) ? mc.f_91074_.m_20185_() : centerX;
        double pz = (mc.f_91074_ != null) ? mc.f_91074_.m_20189_() : centerZ;

        // With a view from -100 to 100 and a current border from -50 to 50, the intersection is
        // -50..50, which differs from the view, so the view is filled red with that square cut
        // out. If the border instead spans -200..200, the intersection equals the view and no
        // overlay is built, leaving outsideCurrent null.
        if (borderChanged && JmvWbOptions.shadeOutsideCurrent.get()) {
            Rect insideView = Rect.intersection(viewRect, currentRect);
            if (insideView == null || !insideView.equals(viewRect)) {
                ShapeProperties props = new ShapeProperties()
                        .setFillColor(0xFF0000)
                        .setFillOpacity(JmvWbOptions.outsideOpacity.get())
                        .setStrokeOpacity(0.0f)
                        .setStrokeWidth(0.0f);

                if (insideView == null) {
                    // A null intersection means the view lies fully outside the border, so the
                    // whole view is filled with no hole.
                    this.outsideCurrent = new PolygonOverlay("jmvworldborder", "outside-current-" + this.overlaySerial++, uiState.dimension, props, viewRect.toPerimeterPolygon(y, px, pz));
                } else {
                    this.outsideCurrent = new PolygonOverlay("jmvworldborder", "outside-current-" + this.overlaySerial++, uiState.dimension, props, viewRect.toPerimeterPolygon(y, px, pz), List.of(insideView.toCounterClockwisePolygon(y)));
                }

                this.outsideCurrent.setActiveUIs(EnumSet.of(Context.UI.Minimap, Context.UI.Fullscreen));
                // The shading layers use -100 and -99, the lowest display orders given to any
                // overlay here; the direction line, dashes and border outlines use -98, -97, -95
                // and -94.
                this.outsideCurrent.setDisplayOrder(-100);
                try {
                    this.api.show(this.outsideCurrent);
                } catch (Exception ignored) {
                }
            }
        }

        // The grey fill covers the part of the view outside the target border, cut out like the
        // current shading. It is built only while the target is smaller than the current size.
        if (borderChanged && JmvWbOptions.shadeOutsideFinal.get() && targetSize < currentSize) {
            Rect inTarget = Rect.intersection(viewRect, targetRect);
            if (inTarget == null || !inTarget.equals(viewRect)) {
                ShapeProperties props = new ShapeProperties()
                        .setFillColor(0xA0A0A0)
                        .setFillOpacity(JmvWbOptions.finalOpacity.get())
                        .setStrokeOpacity(0.0f)
                        .setStrokeWidth(0.0f);

                MapPolygon polygon = viewRect.toPerimeterPolygon(y, px, pz);
                List<MapPolygon> holes = (inTarget == null) ? List.of() : List.of(inTarget.toCounterClockwisePolygon(y));

                this.outsideFinal = new PolygonOverlay(
                        "jmvworldborder",
                        "outside-final-" + this.overlaySerial++,
                        uiState.dimension,
                        props,
                        polygon,
                        holes
                );

                this.outsideFinal.setActiveUIs(EnumSet.of(Context.UI.Minimap, Context.UI.Fullscreen));
                this.outsideFinal.setDisplayOrder(-99);
                try {
                    this.api.show(this.outsideFinal);
                } catch (Exception ignored) {
                }
            }
        }

        // The outline has no fill, and Math.max keeps its stroke at least 1 wide even when the
        // option is 0 or negative.
        if (borderChanged && JmvWbOptions.currentBorderLineEnabled.get()) {
            ShapeProperties props = new ShapeProperties()
                    .setStrokeColor(0xFF0000)
                    .setStrokeOpacity(JmvWbOptions.currentBorderLineOpacity.get())
                    .setStrokeWidth(Math.max(1, JmvWbOptions.currentBorderLineWidth.get()))
                    .setFillOpacity(0.0f);

            this.currentBorderLine = new PolygonOverlay("jmvworldborder", "current-border-line-" + this.overlaySerial++, uiState.dimension, props, currentRect.toPerimeterPolygon(y, px, pz));
            this.currentBorderLine.setActiveUIs(EnumSet.of(Context.UI.Minimap, Context.UI.Fullscreen));
            this.currentBorderLine.setDisplayOrder(-95);
            try {
                this.api.show(this.currentBorderLine);
            } catch (Exception ignored) {
            }
        }

        if (borderChanged && JmvWbOptions.finalBorderLineEnabled.get()) {
            ShapeProperties props = new ShapeProperties()
                    .setStrokeColor(0xA0A0A0)
                    .setStrokeOpacity(JmvWbOptions.finalBorderLineOpacity.get())
                    .setStrokeWidth(Math.max(1, JmvWbOptions.finalBorderLineWidth.get()))
                    .setFillOpacity(0.0f);

            this.finalBorderLine = new PolygonOverlay("jmvworldborder", "final-border-line-" + this.overlaySerial++, uiState.dimension, props, targetRect.toPerimeterPolygon(y, px, pz));
            this.finalBorderLine.setActiveUIs(EnumSet.of(Context.UI.Minimap, Context.UI.Fullscreen));
            this.finalBorderLine.setDisplayOrder(-94);
            try {
                this.api.show(this.finalBorderLine);
            } catch (Exception ignored) {
            }
        }

        // Runs on every display update so the direction line follows the player even while the
        // border overlays are left as they are.
        updateDirectionLine(mc, uiState, targetRect, centerX, centerZ);
    }

    /**
     * Calls show again on each overlay still held, skipping null fields and ignoring exceptions,
     * so one failure does not stop the rest.
     */
    private void reshowOverlays() {
        tryShow(this.outsideCurrent);
        tryShow(this.outsideFinal);
        tryShow(this.currentBorderLine);
        tryShow(this.finalBorderLine);
        tryShow(this.directionLine);
        if (!this.directionPulses.isEmpty()) {
            for (PolygonOverlay overlay : this.directionPulses) {
                tryShow(overlay);
            }
        }
    }

    private void tryShow(PolygonOverlay overlay) {
        if (overlay == null) {
            return;
        }
        try {
            this.api.show(overlay);
        } catch (Exception ignored) {
        }
    }

    /**
     * Meant to run often. It returns early when the UI is inactive, the feature is off,
     * mc.f_91073_ or mc.f_91074_ is null, or the dimension differs. It also returns without
     * clearing when disabled, because onDisplayUpdate handles that.
     */
    public void onAnimationTick(UIState uiState) {
        if (uiState == null || !uiState.active) {
            return;
        }

        JmvWbOptions.initOnce();

        if (!JmvWbOptions.enabled.get()) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }

        if (!mc.f_91073_.m_46472_().equals(uiState.dimension)) {
            return;
        }

        WorldBorder border = mc.f_91073_.m_6857_();
        double centerX = border.m_6347_();
        double centerZ = border.m_6345_();
        double targetSize = border.m_61961_();
        Rect targetRect = Rect.fromBorder(centerX, centerZ, targetSize);

        long now = System.currentTimeMillis();

        // Keep border overlays responsive without rebuilding them every tick.
        if (now - this.lastBorderRefreshMs > 750L) {
            this.lastBorderRefreshMs = now;
            onDisplayUpdate(uiState);
        }

        // Periodically re-show overlays in case they were dropped between display updates.
        if (now - this.lastOverlayReshowMs > 1000L) {
            this.lastOverlayReshowMs = now;
            reshowOverlays();
        }

        updateDirectionLine(mc, uiState, targetRect, centerX, centerZ);
    }

    /**
     * Returns the text "null" when there are no bounds, so a missing-bounds state still yields a
     * stable key.
     */
    private static String boundsKey(AABB aabb) {
        if (aabb == null) {
            return "null";
        }
        return Mth.m_14107_(aabb.f_82288_) + "," + Mth.m_14107_(aabb.f_82290_) + "," + Mth.m_14107_(aabb.f_82291_) + "," + Mth.m_14107_(aabb.f_82293_);
    }

    /**
     * Follows the ray from (ax, az) toward (tx, tz) as a + t·d and keeps the smallest t > 0 at
     * which it meets an edge within that edge's span. Example: rect -50..50, start (100, 0),
     * target (0, 0) gives dx = -100; the minX edge gives t = 1.5 and the maxX edge t = 0.5, so the
     * result is (50, 0).
     */
    private static BlockPos intersectRectEdgeAlongRay(Rect rect, double ax, double az, double tx, double tz, int y) {
        double dx = tx - ax;
        double dz = tz - az;

        // A start equal to the target gives no direction, so the nearest edge point is used
        // instead.
        if (Math.abs(dx) < 1.0e-9 && Math.abs(dz) < 1.0e-9) {
            return rect.closestPointOnEdge(ax, az, y);
        }

        double bestT = Double.POSITIVE_INFINITY;

        if (Math.abs(dx) >= 1.0e-9) {
            double t1 = (rect.minX - ax) / dx;
            double z1 = az + (t1 * dz);
            // Requiring t > 0 ignores hits behind the start point and a hit at the start point
            // itself.
            if (t1 > 0.0 && z1 >= rect.minZ && z1 <= rect.maxZ) {
                bestT = t1;
            }

            double t2 = (rect.maxX - ax) / dx;
            double z2 = az + (t2 * dz);
            if (t2 > 0.0 && z2 >= rect.minZ && z2 <= rect.maxZ) {
                bestT = Math.min(bestT, t2);
            }
        }

        if (Math.abs(dz) >= 1.0e-9) {
            double t3 = (rect.minZ - az) / dz;
            double x3 = ax + (t3 * dx);
            if (t3 > 0.0 && x3 >= rect.minX && x3 <= rect.maxX) {
                bestT = Math.min(bestT, t3);
            }

            double t4 = (rect.maxZ - az) / dz;
            double x4 = ax + (t4 * dx);
            if (t4 > 0.0 && x4 >= rect.minX && x4 <= rect.maxX) {
                bestT = Math.min(bestT, t4);
            }
        }

        // If no edge was hit ahead of the start, it falls back to the nearest edge point, so a
        // BlockPos is always returned.
        if (!Double.isFinite(bestT)) {
            return rect.closestPointOnEdge(ax, az, y);
        }

        double ix = ax + (bestT * dx);
        double iz = az + (bestT * dz);
        return new BlockPos(Mth.m_14107_(ix), y, Mth.m_14107_(iz));
    }

    /**
     * Keeps the line from the player to the target border. The base quad is rebuilt only when the
     * rounded endpoints or style change, while the dashes are reshaped at most every 50 ms. The
     * line is removed when the option is off, there is no player, or the player is inside the
     * target rect.
     */
    private void updateDirectionLine(Minecraft mc, UIState uiState, Rect targetRect, double centerX, double centerZ) {
        if (!JmvWbOptions.directionLineEnabled.get() || mc.f_91074_ == null) {
            clearDirectionLine();
            return;
        }

        double px = mc.f_91074_.m_20185_();
        double pz = mc.f_91074_.m_20189_();
        // Rect.contains includes the edges, so a player standing on the border line also gets no
        // direction line.
        if (targetRect.contains(px, pz)) {
            clearDirectionLine();
            return;
        }

        int widthBlocks = Math.max(1, JmvWbOptions.directionLineWidthBlocks.get());
        int color = JmvWbOptions.getDirectionLineColor();
        float opacity = JmvWbOptions.directionLineOpacity.get();

        double ax = px;
        double az = pz;
        double bx;
        double bz;

        // CENTER mode aims at the border center and ends where that ray enters the target rect;
        // the other mode takes the nearest perimeter point.
        if (JmvWbOptions.directionLineMode.get() == DirectionLineMode.CENTER) {
            BlockPos b = intersectRectEdgeAlongRay(targetRect, px, pz, centerX, centerZ, 0);
            bx = b.m_123341_();
            bz = b.m_123343_();
        } else {
            // Shortest distance mode: line ends on the nearest point along the border perimeter.
            BlockPos b = targetRect.closestPointOnEdge(px, pz, 0);
            bx = b.m_123341_();
            bz = b.m_123343_();
        }

        // The player position enters the key through Mth.m_14107_, so movement that leaves those
        // values unchanged does not rebuild the base line.
        String staticKey = uiState.dimension.m_135782_() + ";"
            + Mth.m_14107_(ax) + ";"
            + Mth.m_14107_(az) + ";"
            + Mth.m_14107_(bx) + ";"
            + Mth.m_14107_(bz) + ";"
            + widthBlocks + ";"
            + color + ";"
            + opacity + ";"
            + JmvWbOptions.directionLineMode.get();

        // A new key removes the old base line and every dash; ensurePulsePool then finds an empty
        // pool and creates a fresh set.
        if (!staticKey.equals(this.lastDirectionKey)) {
            this.lastDirectionKey = staticKey;

            if (this.directionLine != null) {
                this.api.remove(this.directionLine);
                this.directionLine = null;
            }

            if (!this.directionPulses.isEmpty()) {
                for (PolygonOverlay overlay : this.directionPulses) {
                    this.api.remove(overlay);
                }
                this.directionPulses.clear();
            }
            this.lastPulseUpdateMs = 0L;

            // Solid base line.
            ShapeProperties props = new ShapeProperties()
                .setFillColor(color)
                .setFillOpacity(opacity * 0.25f)
                .setStrokeOpacity(0.0f)
                .setStrokeWidth(0.0f);

            MapPolygon polygon = thinQuad(ax, az, bx, bz, widthBlocks);
            this.directionLine = new PolygonOverlay("jmvworldborder", "direction-line-" + this.overlaySerial++, uiState.dimension, props, polygon);
            this.directionLine.setActiveUIs(EnumSet.of(Context.UI.Minimap, Context.UI.Fullscreen));
            this.directionLine.setDisplayOrder(-98);
            try {
                this.api.show(this.directionLine);
            } catch (Exception ignored) {
            }
        }

        // Moving pulse dashes.
        long now = System.currentTimeMillis();
        // Limits dash updates to at most one per 50 ms, whatever the tick rate.
        if (now - this.lastPulseUpdateMs < 50L) {
            return;
        }
        this.lastPulseUpdateMs = now;

        double dx = bx - ax;
        double dz = bz - az;
        double len = Math.sqrt(dx * dx + dz * dz);
        // Below one block there is too little length to place dashes, and the division for the
        // unit vector is skipped.
        if (len < 1.0) {
            return;
        }

        double ux = dx / len;
        double uz = dz / len;

        double minCycle = 56.0;
        // Dashes repeat every cycle blocks, never less than 56. For a line longer than 1344 blocks
        // the cycle becomes len / 24, so the pool of 24 dashes is spread along the line rather
        // than packed at its start. Example: len 300 gives cycle 56 and dashLen min(42, 36.4) =
        // 36.4.
        double cycle = Math.max(minCycle, len / 24.0);
        double dashLen = Math.min(42.0, cycle * 0.65);
        double speed = 90.0;
        // The phase moves 90 blocks per second and wraps at one cycle, so every dash slides toward
        // the border and the pattern repeats.
        double phaseDist = ((now / 1000.0) * speed) % cycle;

        int maxDashes = 24;

        ensurePulsePool(uiState, maxDashes, widthBlocks, color);

        for (int i = 0; i < maxDashes; i++) {
            PolygonOverlay dash = this.directionPulses.get(i);
            ShapeProperties props = dash.getShapeProperties();

            // Starting one cycle back lets a dash enter from before the line start. With cycle 56
            // and phase 10, dash 0 spans -46..-9.6 and is hidden, while dash 1 spans 10..46.4 and
            // is drawn.
            double start = (i * cycle) + phaseDist - cycle;
            double end = start + dashLen;

            if (end <= 0.0 || start >= len) {
                // Fully outside line range: hide dash quickly and don't re-upload geometry.
                props.setFillOpacity(0.0f);
                dash.flagForRerender();
                continue;
            }

            // Dashes that overlap an end of the line are trimmed to the 0..len range before their
            // corners are computed.
            double s = Math.max(0.0, start);
            double e = Math.min(len, end);
            if (e <= s) {
                props.setFillOpacity(0.0f);
                dash.flagForRerender();
                continue;
            }

            double sx = ax + (ux * s);
            double sz = az + (uz * s);
            double ex = ax + (ux * e);
            double ez = az + (uz * e);

            float t = (float) (s / len);
            // Opacity grows from 35% of the option value at the player end toward the full value
            // at the border end; a dash starting at s = 10 on a 300-block line gets about 0.37 ×
            // opacity.
            float localOpacity = opacity * (0.35f + (0.65f * t));

            props.setFillColor(color);
            props.setFillOpacity(localOpacity);

            dash.setOuterArea(thinQuad(sx, sz, ex, ez, widthBlocks));
            dash.flagForRerender();
        }
    }

    /**
     * Rebuilds the pool only when its size differs from count. A dash whose show throws is not
     * added, so a short pool is removed and created again on the next call.
     */
    private void ensurePulsePool(UIState uiState, int count, int widthBlocks, int color) {
        if (this.directionPulses.size() == count) {
            return;
        }

        if (!this.directionPulses.isEmpty()) {
            for (PolygonOverlay overlay : this.directionPulses) {
                this.api.remove(overlay);
            }
            this.directionPulses.clear();
        }

        for (int i = 0; i < count; i++) {
            ShapeProperties props = new ShapeProperties()
                    .setFillColor(color)
                    .setFillOpacity(0.0f)
                    .setStrokeOpacity(0.0f)
                    .setStrokeWidth(0.0f);

            // Each new dash starts as a zero-length quad with fill opacity 0 until the first pulse
            // update gives it a shape.
            PolygonOverlay dash = new PolygonOverlay("jmvworldborder", "direction-pulse-" + this.overlaySerial++, uiState.dimension, props, thinQuad(0.0, 0.0, 0.0, 0.0, widthBlocks));
            dash.setActiveUIs(EnumSet.of(Context.UI.Minimap, Context.UI.Fullscreen));
            dash.setDisplayOrder(-97);
            try {
                this.api.show(dash);
                this.directionPulses.add(dash);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Builds a quad of widthBlocks around the segment by offsetting both ends along the unit
     * normal (-dz, dx)/len by half the width. Example: (0,0) to (10,0) with width 4 gives corners
     * (0,2), (0,-2), (10,-2) and (10,2) before Mth.m_14107_.
     */
    private static MapPolygon thinQuad(double ax, double az, double bx, double bz, int widthBlocks) {
        double dx = bx - ax;
        double dz = bz - az;
        double len = Math.sqrt(dx * dx + dz * dz);
        // A near-zero length is replaced by 1 to avoid dividing by zero; with equal endpoints dx
        // and dz are 0, so all four corners fall on one point.
        if (len < 0.001) {
            len = 1.0;
        }

        double nx = -dz / len;
        double nz = dx / len;
        double half = widthBlocks / 2.0;

        BlockPos p1 = new BlockPos(Mth.m_14107_(ax + nx * half), 0, Mth.m_14107_(az + nz * half));
        BlockPos p2 = new BlockPos(Mth.m_14107_(ax - nx * half), 0, Mth.m_14107_(az - nz * half));
        BlockPos p3 = new BlockPos(Mth.m_14107_(bx - nx * half), 0, Mth.m_14107_(bz - nz * half));
        BlockPos p4 = new BlockPos(Mth.m_14107_(bx + nx * half), 0, Mth.m_14107_(bz + nz * half));

        return new MapPolygon(Arrays.asList(p1, p2, p3, p4));
    }

    /**
     * Same quad as the double overload, taking its endpoints from BlockPos coordinates.
     */
    private static MapPolygon thinQuad(BlockPos a, BlockPos b, int widthBlocks) {
        double ax = a.m_123341_();
        double az = a.m_123343_();
        double bx = b.m_123341_();
        double bz = b.m_123343_();

        double dx = bx - ax;
        double dz = bz - az;
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 0.001) {
            len = 1.0;
        }

        double nx = -dz / len;
        double nz = dx / len;
        double half = widthBlocks / 2.0;

        BlockPos p1 = new BlockPos(Mth.m_14107_(ax + nx * half), 0, Mth.m_14107_(az + nz * half));
        BlockPos p2 = new BlockPos(Mth.m_14107_(ax - nx * half), 0, Mth.m_14107_(az - nz * half));
        BlockPos p3 = new BlockPos(Mth.m_14107_(bx - nx * half), 0, Mth.m_14107_(bz - nz * half));
        BlockPos p4 = new BlockPos(Mth.m_14107_(bx + nx * half), 0, Mth.m_14107_(bz + nz * half));

        return new MapPolygon(Arrays.asList(p1, p2, p3, p4));
    }

    /**
     * Integer rectangle with inclusive bounds on the X and Z block axes, used for the borders, the
     * view and the holes cut from the fills.
     */
    private record Rect(int minX, int minZ, int maxX, int maxZ) {
        /**
         * The edges lie half the size from the center; center (0, 0) with size 100 passes -50.0
         * and 50.0 to Mth.m_14107_ on both axes.
         */
        static Rect fromBorder(double centerX, double centerZ, double size) {
            double half = size / 2.0;
            int minX = Mth.m_14107_(centerX - half);
            int maxX = Mth.m_14107_(centerX + half);
            int minZ = Mth.m_14107_(centerZ - half);
            int maxZ = Mth.m_14107_(centerZ + half);
            return new Rect(minX, minZ, maxX, maxZ);
        }

        /**
         * Returns the fallback rect itself when there are no bounds, otherwise the four AABB
         * values passed through Mth.m_14107_.
         */
        static Rect fromAabbOrFallback(AABB aabb, Rect fallback) {
            if (aabb == null) {
                return fallback;
            }
            int minX = Mth.m_14107_(aabb.f_82288_);
            int minZ = Mth.m_14107_(aabb.f_82290_);
            int maxX = Mth.m_14107_(aabb.f_82291_);
            int maxZ = Mth.m_14107_(aabb.f_82293_);
            return new Rect(minX, minZ, maxX, maxZ);
        }

        static Rect union(Rect a, Rect b) {
            return new Rect(
                    Math.min(a.minX, b.minX),
                    Math.min(a.minZ, b.minZ),
                    Math.max(a.maxX, b.maxX),
                    Math.max(a.maxZ, b.maxZ)
            );
        }

        /**
         * Returns null when the rects do not overlap; rects that only share an edge still give a
         * rect with zero width on that axis.
         */
        static Rect intersection(Rect a, Rect b) {
            int minX = Math.max(a.minX, b.minX);
            int minZ = Math.max(a.minZ, b.minZ);
            int maxX = Math.min(a.maxX, b.maxX);
            int maxZ = Math.min(a.maxZ, b.maxZ);

            if (minX > maxX || minZ > maxZ) {
                return null;
            }
            return new Rect(minX, minZ, maxX, maxZ);
        }

        Rect expand(int blocks) {
            return new Rect(this.minX - blocks, this.minZ - blocks, this.maxX + blocks, this.maxZ + blocks);
        }

        boolean contains(double x, double z) {
            return x >= this.minX && x <= this.maxX && z >= this.minZ && z <= this.maxZ;
        }

        /**
         * Takes the values of Mth.m_14008_ with the rect bounds, then moves the nearer coordinate
         * onto the closest edge. Example: values (40, -45) in a rect from -50 to 50 give distances
         * 90, 10, 5 and 95, so the minZ edge wins and the result is (40, -50).
         */
        BlockPos closestPointOnEdge(double x, double z, int y) {
            double clampedX = Mth.m_14008_(x, this.minX, this.maxX);
            double clampedZ = Mth.m_14008_(z, this.minZ, this.maxZ);

            double distMinX = Math.abs(clampedX - this.minX);
            double distMaxX = Math.abs(this.maxX - clampedX);
            double distMinZ = Math.abs(clampedZ - this.minZ);
            double distMaxZ = Math.abs(this.maxZ - clampedZ);

            // On ties the order of checks decides: minX, then maxX, then minZ, then maxZ.
            double d = Math.min(Math.min(distMinX, distMaxX), Math.min(distMinZ, distMaxZ));
            if (d == distMinX) {
                clampedX = this.minX;
            } else if (d == distMaxX) {
                clampedX = this.maxX;
            } else if (d == distMinZ) {
                clampedZ = this.minZ;
            } else {
                clampedZ = this.maxZ;
            }

            return new BlockPos(Mth.m_14107_(clampedX), y, Mth.m_14107_(clampedZ));
        }

        /**
         * Corner order is (minX,minZ), (minX,maxZ), (maxX,maxZ), (maxX,minZ), the reverse of
         * toCounterClockwisePolygon.
         */
        MapPolygon toClockwisePolygon(int y) {
            List<BlockPos> points = new ArrayList<>(4);
            points.add(new BlockPos(this.minX, y, this.minZ));
            points.add(new BlockPos(this.minX, y, this.maxZ));
            points.add(new BlockPos(this.maxX, y, this.maxZ));
            points.add(new BlockPos(this.maxX, y, this.minZ));
            return new MapPolygon(points);
        }

        /**
         * This order is used for the holes cut from the red and grey fills.
         */
        MapPolygon toCounterClockwisePolygon(int y) {
            List<BlockPos> points = new ArrayList<>(4);
            points.add(new BlockPos(this.minX, y, this.minZ));
            points.add(new BlockPos(this.maxX, y, this.minZ));
            points.add(new BlockPos(this.maxX, y, this.maxZ));
            points.add(new BlockPos(this.minX, y, this.maxZ));
            return new MapPolygon(points);
        }

        /**
         * Puts the edge point nearest (nearX, nearZ) first, then walks all four corners in the
         * order nw, ne, se, sw, starting from the corner that follows the start's edge. Example: a
         * start on the minZ edge is followed by ne, se, sw, nw.
         */
        MapPolygon toPerimeterPolygon(int y, double nearX, double nearZ) {
            BlockPos start = this.closestPointOnEdge(nearX, nearZ, y);

            BlockPos nw = new BlockPos(this.minX, y, this.minZ);
            BlockPos ne = new BlockPos(this.maxX, y, this.minZ);
            BlockPos se = new BlockPos(this.maxX, y, this.maxZ);
            BlockPos sw = new BlockPos(this.minX, y, this.maxZ);

            List<BlockPos> points = new ArrayList<>(6);
            points.add(start);

            if (start.m_123343_() == this.minZ) {
                points.add(ne);
                points.add(se);
                points.add(sw);
                points.add(nw);
            } else if (start.m_123341_() == this.maxX) {
                points.add(se);
                points.add(sw);
                points.add(nw);
                points.add(ne);
            } else if (start.m_123343_() == this.maxZ) {
                points.add(sw);
                points.add(nw);
                points.add(ne);
                points.add(se);
            } else {
                points.add(nw);
                points.add(ne);
                points.add(se);
                points.add(sw);
            }

            // When the start is a corner, the walk ends on that same corner; trailing copies of
            // the first point are dropped, so a start at nw leaves four points.
            while (points.size() > 1 && points.get(points.size() - 1).equals(points.get(0))) {
                points.remove(points.size() - 1);
            }

            return new MapPolygon(points);
        }

    }
}
