package com.lge.config;

import java.util.Optional;

/**
 * Stand-in for the device maker's feature flags, so the app runs on a host; not the real one.
 * The host declares none of these features, so each value is absent.
 */
public final class Features2 {

    private Features2() {
    }

    /** Whether the device has a second display. */
    public static Optional<Boolean> multi_display() {
        return Optional.empty();
    }

    /** Whether the device has the maker's global sound effect. */
    public static Optional<Boolean> global_effect_ais() {
        return Optional.empty();
    }
}
