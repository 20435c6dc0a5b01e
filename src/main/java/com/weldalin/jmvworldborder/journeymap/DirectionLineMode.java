/*
 * Choices for where the direction line ends; each constant's key is its display text, so EDGE
 * returns "To border edge".
 */
package com.weldalin.jmvworldborder.journeymap;

import journeymap.client.api.option.KeyedEnum;

/**
 * How the player-to-border direction line is drawn.
 */
public enum DirectionLineMode implements KeyedEnum {
    EDGE("To border edge"),
    CENTER("To border center");

    private final String key;

    DirectionLineMode(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }
}
