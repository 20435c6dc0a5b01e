package journeymap.client.waypoint;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for JourneyMap's WaypointStore: the client's waypoints by id.
 */
public class WaypointStore {
    public static final WaypointStore INSTANCE = new WaypointStore();

    private final Map<String, Waypoint> waypoints = new LinkedHashMap<>();

    public void save(Waypoint waypoint, boolean announce) {
        waypoints.put(waypoint.getId(), waypoint);
        // This stub prints each saved waypoint to standard output, which JourneyMap's own store
        // does not do.
        System.out.println("[journeymap] waypoint saved " + waypoint.getId() + " '" + waypoint.getName() + "' "
                + waypoint.getX() + " " + waypoint.getY() + " " + waypoint.getZ() + " "
                + String.join(",", waypoint.getDimensions()) + " origin=" + waypoint.getOrigin()
                + " persistent=" + waypoint.isPersistent());
    }

    public Waypoint get(String id) {
        return waypoints.get(id);
    }

    public void remove(Waypoint waypoint, boolean announce) {
        waypoints.remove(waypoint.getId());
        System.out.println("[journeymap] waypoint removed " + waypoint.getId());
    }

    public Collection<Waypoint> getAll() {
        return waypoints.values();
    }
}
