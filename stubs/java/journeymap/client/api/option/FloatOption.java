package journeymap.client.api.option;

/**
 * Stand-in for JourneyMap's FloatOption: a value within its range, as the screen's slider allows.
 */
public class FloatOption extends Option<Float> {
    private final float minValue;
    private final float maxValue;

    public FloatOption(OptionCategory category, String key, String label, Float defaultValue, float minValue,
                       float maxValue, float incrementValue, int precision) {
        super(category, key, label, defaultValue);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    protected Float parse(String text) {
        return Math.max(minValue, Math.min(maxValue, Float.parseFloat(text)));
    }
}
