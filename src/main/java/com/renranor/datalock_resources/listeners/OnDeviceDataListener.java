package com.renranor.datalock_resources.listeners;

/**
 * Listener slot that WearableService holds for device data updates. It declares no callbacks.
 */
public interface OnDeviceDataListener {
}
