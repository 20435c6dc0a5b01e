package journeymap.client.api.display;

/**
 * Stand-in for JourneyMap's display Context.
 */
public interface Context {
    enum UI {
        Minimap,
        Fullscreen
    }
}
