package journeymap.client.api;

import java.util.EnumSet;

import journeymap.client.api.display.Context;
import journeymap.client.api.display.PolygonOverlay;
import journeymap.client.api.event.ClientEvent;
import journeymap.client.api.util.UIState;

/**
 * Stand-in for JourneyMap's client API, as JourneyMap hands it to plugins.
 */
public interface IClientAPI {
    void subscribe(String modId, EnumSet<ClientEvent.Type> types);

    void show(PolygonOverlay overlay) throws Exception;

    void remove(PolygonOverlay overlay);

    UIState getUIState(Context.UI ui);
}
