package journeymap.client.api.util;

import journeymap.client.api.display.Context;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Stand-in for JourneyMap's UIState: one map view, whether it is shown, its dimension and the
 * block bounds it covers.
 */
public class UIState {
    public final Context.UI ui;
    public final boolean active;
    public final ResourceKey<Level> dimension;
    public final AABB blockBounds;

    public UIState(Context.UI ui, boolean active, ResourceKey<Level> dimension, AABB blockBounds) {
        this.ui = ui;
        this.active = active;
        this.dimension = dimension;
        this.blockBounds = blockBounds;
    }
}
