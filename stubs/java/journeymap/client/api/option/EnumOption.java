package journeymap.client.api.option;

/**
 * Stand-in for JourneyMap's EnumOption: one of an enum's values, chosen by name or key.
 */
public class EnumOption<E extends Enum<E> & KeyedEnum> extends Option<E> {
    public EnumOption(OptionCategory category, String key, String label, E defaultValue) {
        super(category, key, label, defaultValue);
    }

    @Override
    protected E parse(String text) {
        for (E value : getDefaultValue().getDeclaringClass().getEnumConstants()) {
            if (value.name().equalsIgnoreCase(text) || value.getKey().equalsIgnoreCase(text)) {
                return value;
            }
        }
        throw new IllegalArgumentException("No value '" + text + "' for this option");
    }
}
