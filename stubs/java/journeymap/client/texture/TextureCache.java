package journeymap.client.texture;

import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for JourneyMap's TextureCache: the built-in waypoint icon.
 */
public final class TextureCache {
    public static final ResourceLocation Waypoint = ResourceLocation.fromNamespaceAndPath("journeymap", "ui/img/waypoint.png");

    private TextureCache() {
    }
}
