package journeymap.client.model;

/**
 * Stand-in for JourneyMap's map view state: a refresh request, taken on the next frame.
 */
public class MapState {
    private boolean refreshRequired;

    public void requireRefresh() {
        refreshRequired = true;
    }
}
