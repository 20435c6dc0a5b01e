package journeymap.client.api.option;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for JourneyMap's option base: a keyed value with a default, set from text as the options
 * screen would. Each option prints itself when created.
 */
public abstract class Option<T> {
    private static final Map<String, Option<?>> OPTIONS = new LinkedHashMap<>();

    private final OptionCategory category;
    private final String key;
    private final String label;
    private final T defaultValue;
    private T value;

    protected Option(OptionCategory category, String key, String label, T defaultValue) {
        this.category = category;
        this.key = key;
        this.label = label;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
        OPTIONS.put(key, this);
        System.out.println("[journeymap] option " + key + " = " + defaultValue);
    }

    /** Sets the option with that key from text; false when no option has that key. */
    public static boolean set(String key, String text) {
        Option<?> option = OPTIONS.get(key);
        if (option == null) {
            return false;
        }
        option.setFromText(text);
        return true;
    }

    private void setFromText(String text) {
        value = parse(text);
    }

    protected abstract T parse(String text);

    public T get() {
        return value;
    }

    public T getDefaultValue() {
        return defaultValue;
    }
}
