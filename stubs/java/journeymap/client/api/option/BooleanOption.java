package journeymap.client.api.option;

/**
 * Stand-in for JourneyMap's BooleanOption.
 */
public class BooleanOption extends Option<Boolean> {
    public BooleanOption(OptionCategory category, String key, String label, Boolean defaultValue) {
        super(category, key, label, defaultValue);
    }

    /** sortFirst puts the option at the top of its category on the options screen. */
    public BooleanOption(OptionCategory category, String key, String label, Boolean defaultValue, boolean sortFirst) {
        super(category, key, label, defaultValue);
    }

    @Override
    protected Boolean parse(String text) {
        return Boolean.parseBoolean(text);
    }
}
