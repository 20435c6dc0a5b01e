package journeymap.client.api.event;

/**
 * Stand-in for JourneyMap's RegistryEvent: the time to register options.
 */
public class RegistryEvent extends ClientEvent {
    public enum RegistryType {
        OPTIONS
    }

    private final RegistryType registryType;

    public RegistryEvent(RegistryType registryType) {
        super(Type.REGISTRY);
        this.registryType = registryType;
    }

    public RegistryType getRegistryType() {
        return registryType;
    }
}
