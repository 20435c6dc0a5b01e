package net.minecraftforge.eventbus.api;

/**
 * Stand-in for Forge's EventPriority, highest first.
 */
public enum EventPriority {
    HIGHEST,
    HIGH,
    NORMAL,
    LOW,
    LOWEST
}
