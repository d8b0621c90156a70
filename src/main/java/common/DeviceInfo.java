/*
 * Gives callers the device's ABI list through one static method.
 */
package common;

import android.os.Build;

public final class DeviceInfo {
    private DeviceInfo() {
    }

    /** The ABIs the device runs, preferred first. */
    public static String[] getSupportedAbis() {
        return Build.SUPPORTED_ABIS;
    }
}
