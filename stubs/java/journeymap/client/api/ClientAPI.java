package journeymap.client.api;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import journeymap.client.api.display.Context;
import journeymap.client.api.display.PolygonOverlay;
import journeymap.client.api.event.ClientEvent;
import journeymap.client.api.util.UIState;

/**
 * Stand-in for JourneyMap's side of the client API: it keeps the plugins, delivers each only the
 * event types it subscribed to, keeps each view's latest state, and prints the shapes shown and
 * removed.
 */
public class ClientAPI implements IClientAPI {
    private final List<IClientPlugin> plugins = new ArrayList<>();
    private final Map<String, EnumSet<ClientEvent.Type>> subscriptions = new HashMap<>();
    private final Map<Context.UI, UIState> states = new EnumMap<>(Context.UI.class);

    public void register(IClientPlugin plugin) {
        plugins.add(plugin);
        plugin.initialize(this);
    }

    public void post(ClientEvent event) {
        for (IClientPlugin plugin : plugins) {
            EnumSet<ClientEvent.Type> types = subscriptions.get(plugin.getModId());
            if (types != null && types.contains(event.type)) {
                plugin.onEvent(event);
            }
        }
    }

    public void setUIState(UIState state) {
        states.put(state.ui, state);
    }

    @Override
    public void subscribe(String modId, EnumSet<ClientEvent.Type> types) {
        subscriptions.put(modId, EnumSet.copyOf(types));
    }

    @Override
    public void show(PolygonOverlay overlay) {
        overlay.shown = true;
        // This only prints the shape, where JourneyMap draws it on its map views.
        System.out.println("[journeymap] show " + overlay.describe());
    }

    @Override
    public void remove(PolygonOverlay overlay) {
        overlay.shown = false;
        // This only prints the id, where JourneyMap takes the shape off its map views.
        System.out.println("[journeymap] remove " + overlay.getId());
    }

    @Override
    public UIState getUIState(Context.UI ui) {
        return states.get(ui);
    }
}
