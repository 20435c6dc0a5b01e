package journeymap.client.api.event;

import journeymap.client.api.util.UIState;

/**
 * Stand-in for JourneyMap's DisplayUpdateEvent: a map view changed.
 */
public class DisplayUpdateEvent extends ClientEvent {
    public final UIState uiState;

    public DisplayUpdateEvent(UIState uiState) {
        super(Type.DISPLAY_UPDATE);
        this.uiState = uiState;
    }
}
