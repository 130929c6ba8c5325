package com.renranor.datalock_resources.utils;

/**
 * Kinds of drive the app handles. DeviceData stores the type as toString(), which is the constant
 * name (e.g. "CONSUMER_KEYPAD"), and callers compare against those names.
 */
public enum DriveType {
    NORMAL,
    SED,
    CONSUMER_KEYPAD
}
