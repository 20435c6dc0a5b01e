package journeymap.client.api.model;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;

/**
 * Stand-in for JourneyMap's MapPolygon: block points in order.
 */
public class MapPolygon {
    private final List<BlockPos> points;

    public MapPolygon(List<BlockPos> points) {
        this.points = points;
    }

    @Override
    public String toString() {
        return points.stream().map(p -> p.m_123341_() + "," + p.m_123343_()).collect(Collectors.joining(" "));
    }
}
