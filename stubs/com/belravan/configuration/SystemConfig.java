/* Stand-in for the pen runtime's configuration API (no registry serves it). */
package com.belravan.configuration;

import java.io.File;

/** The pen's system settings, answered from this machine and from -D switches. */
public class SystemConfig {
    private static SystemConfig instance = new SystemConfig(new File("."));
    private final File storageRoot;

    public SystemConfig(File storageRoot) {
        this.storageRoot = storageRoot;
    }

    public static synchronized SystemConfig getInstance() {
        return instance;
    }

    public static synchronized void setInstance(SystemConfig config) {
        instance = config;
    }

    /** The internal clock: the wall clock in milliseconds. */
    public static long getInternalTime() {
        return System.currentTimeMillis();
    }

    /** 0 to 255; this machine runs on mains power. */
    public int getBatteryLevel() {
        return 255;
    }

    /** Free bytes where recordings are stored. */
    public int getRecordingAvailableSize() {
        return (int) Math.min(storageRoot.getUsableSpace(), Integer.MAX_VALUE);
    }

    public int getDateFormat() {
        return 0;
    }

    public int getTimeFormat() {
        return 0;
    }

    /** A switch set with -Dname=true. */
    public boolean getBooleanValue(String name) {
        return Boolean.getBoolean(name);
    }

    public int getAudioBitrate() {
        return 64000;
    }

    /** 2 is automatic sensitivity. */
    public int getMicSensitivity() {
        return 2;
    }
}
