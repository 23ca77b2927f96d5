/*
 * Reads the vt.cloud-mode property from the Spring environment on every call, as a Boolean that
 * defaults to false when unset.
 */
package com.calvitra.utils;

/** How this installation runs. */
public final class SystemUtils {

    private SystemUtils() {
    }

    /** Cloud mode (setting vt.cloud-mode): many customers' workspaces in one installation. */
    public static boolean isCloudMode() {
        return ApplicationContextUtils.getApplicationContext().getEnvironment()
                .getProperty("vt.cloud-mode", Boolean.class, false);
    }
}
