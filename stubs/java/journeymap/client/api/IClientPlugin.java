package journeymap.client.api;

import journeymap.client.api.event.ClientEvent;

/**
 * Stand-in for JourneyMap's client plugin interface.
 */
public interface IClientPlugin {
    void initialize(IClientAPI api);

    String getModId();

    void onEvent(ClientEvent event);
}
