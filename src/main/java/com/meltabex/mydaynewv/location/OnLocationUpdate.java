/*
 * Declares a single no-argument callback, onUpdate, for location update listeners.
 */
package com.meltabex.mydaynewv.location;

public interface OnLocationUpdate {
    void onUpdate();
}
