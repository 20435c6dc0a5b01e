package journeymap.client.api.display;

import java.util.EnumSet;
import java.util.List;

import journeymap.client.api.model.MapPolygon;
import journeymap.client.api.model.ShapeProperties;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Stand-in for JourneyMap's PolygonOverlay: a shape with holes, drawn in a dimension's map views.
 */
public class PolygonOverlay {
    private final String modId;
    private final String id;
    private final ResourceKey<Level> dimension;
    private final ShapeProperties shapeProperties;
    private final List<MapPolygon> holes;
    private MapPolygon outerArea;
    private EnumSet<Context.UI> activeUIs = EnumSet.allOf(Context.UI.class);
    private int displayOrder;
    /** Set by the API while the shape is shown. */
    public boolean shown;

    public PolygonOverlay(String modId, String id, ResourceKey<Level> dimension, ShapeProperties shapeProperties,
                          MapPolygon outerArea) {
        this(modId, id, dimension, shapeProperties, outerArea, List.of());
    }

    public PolygonOverlay(String modId, String id, ResourceKey<Level> dimension, ShapeProperties shapeProperties,
                          MapPolygon outerArea, List<MapPolygon> holes) {
        this.modId = modId;
        this.id = id;
        this.dimension = dimension;
        this.shapeProperties = shapeProperties;
        this.outerArea = outerArea;
        this.holes = holes;
    }

    public String getId() {
        return id;
    }

    public void setActiveUIs(EnumSet<Context.UI> activeUIs) {
        // These are kept, but ClientAPI.show prints the shape whatever they hold, where JourneyMap
        // draws it only in these views.
        this.activeUIs = activeUIs;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public ShapeProperties getShapeProperties() {
        return shapeProperties;
    }

    public void setOuterArea(MapPolygon outerArea) {
        this.outerArea = outerArea;
    }

    /** A shown shape is drawn again with its current values. */
    public void flagForRerender() {
        if (shown) {
            // This prints the current values where JourneyMap would redraw the shape; a shape that
            // is not shown does nothing.
            System.out.println("[journeymap] redraw " + describe());
        }
    }

    public String describe() {
        return id + " order=" + displayOrder + " " + shapeProperties + " points=" + outerArea + " holes=" + holes.size();
    }
}
