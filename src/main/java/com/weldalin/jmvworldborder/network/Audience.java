/*
 * Who sees a shared waypoint. Each key is the lower-cased constant name, so ALL gives "all".
 */
package com.weldalin.jmvworldborder.network;

import journeymap.client.api.option.KeyedEnum;

/**
 * Audience for shared waypoints/billboards.
 */
public enum Audience implements KeyedEnum {
    ALL,
    TEAM;

    @Override
    public String getKey() {
        return name().toLowerCase();
    }
}
