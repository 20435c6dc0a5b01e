package journeymap.client.api.option;

/**
 * Stand-in for JourneyMap's OptionCategory: a mod's group on the options screen.
 */
public class OptionCategory {
    private final String modId;
    private final String label;
    private final String tooltip;

    public OptionCategory(String modId, String label, String tooltip) {
        this.modId = modId;
        this.label = label;
        this.tooltip = tooltip;
    }
}
