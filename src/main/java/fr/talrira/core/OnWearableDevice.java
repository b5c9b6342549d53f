package fr.talrira.core;

/**
 * Marks an application that runs on a wearable device.
 */
public interface OnWearableDevice {
}
