package journeymap.client.api.option;

/**
 * Stand-in for JourneyMap's KeyedEnum: an enum option value with a key.
 */
public interface KeyedEnum {
    String getKey();
}
