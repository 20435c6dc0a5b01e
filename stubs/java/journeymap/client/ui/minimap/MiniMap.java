package journeymap.client.ui.minimap;

import journeymap.client.model.MapState;

/**
 * Stand-in for JourneyMap's minimap: its state.
 */
public final class MiniMap {
    private static final MapState STATE = new MapState();

    private MiniMap() {
    }

    public static MapState state() {
        return STATE;
    }
}
