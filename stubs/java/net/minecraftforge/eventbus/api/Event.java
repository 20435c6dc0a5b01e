package net.minecraftforge.eventbus.api;

/**
 * Stand-in for Forge's Event: any event may be cancelled here.
 */
public class Event {
    private boolean canceled;

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }
}
