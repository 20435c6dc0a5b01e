package journeymap.client.api.event;

/**
 * Stand-in for JourneyMap's ClientEvent: an event of one type, delivered to the plugins that
 * subscribed to that type.
 */
public class ClientEvent {
    public enum Type {
        DISPLAY_UPDATE,
        MAP_CLICKED,
        REGISTRY
    }

    public final Type type;

    public ClientEvent(Type type) {
        this.type = type;
    }
}
