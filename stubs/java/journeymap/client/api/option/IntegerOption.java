package journeymap.client.api.option;

/**
 * Stand-in for JourneyMap's IntegerOption: a value within its range, as the screen's slider allows.
 */
public class IntegerOption extends Option<Integer> {
    private final int minValue;
    private final int maxValue;

    public IntegerOption(OptionCategory category, String key, String label, Integer defaultValue, int minValue, int maxValue) {
        super(category, key, label, defaultValue);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    protected Integer parse(String text) {
        return Math.max(minValue, Math.min(maxValue, Integer.parseInt(text)));
    }
}
