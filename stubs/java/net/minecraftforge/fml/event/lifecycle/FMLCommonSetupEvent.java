package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.eventbus.api.Event;

/**
 * Stand-in for Forge's common setup event: work queued here runs after the event, on the main
 * thread.
 */
public class FMLCommonSetupEvent extends Event {
    private final List<Runnable> queuedWork = new ArrayList<>();

    public void enqueueWork(Runnable work) {
        queuedWork.add(work);
    }

    public void runQueuedWork() {
        queuedWork.forEach(Runnable::run);
    }
}
