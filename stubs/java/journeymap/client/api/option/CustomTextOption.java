package journeymap.client.api.option;

/**
 * Stand-in for JourneyMap's CustomTextOption: free text.
 */
public class CustomTextOption extends Option<String> {
    public CustomTextOption(OptionCategory category, String key, String label, String defaultValue) {
        super(category, key, label, defaultValue);
    }

    @Override
    protected String parse(String text) {
        return text;
    }
}
