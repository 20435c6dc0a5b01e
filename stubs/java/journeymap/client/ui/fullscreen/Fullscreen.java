package journeymap.client.ui.fullscreen;

import journeymap.client.model.MapState;

/**
 * Stand-in for JourneyMap's fullscreen map: its state.
 */
public final class Fullscreen {
    private static final MapState STATE = new MapState();

    private Fullscreen() {
    }

    public static MapState state() {
        return STATE;
    }
}
