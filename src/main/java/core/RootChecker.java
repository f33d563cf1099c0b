package core;

import android.os.Build;

import java.io.File;

/**
 * Looks for the usual signs of a rooted device: a build signed with test keys, a su binary or a
 * superuser app in the places root tools install them.
 */
public class RootChecker {

    private static final String[] ROOT_PATHS = {
            "/system/app/Superuser.apk",
            "/system/app/SuperSU.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/su/bin/su"
    };

    public static boolean isDeviceRooted() {
        // Short-circuits: once test keys are found, the file system is not probed.
        return hasTestKeys() || hasRootFiles();
    }

    private static boolean hasTestKeys() {
        String tags = Build.TAGS;
        // Build.TAGS can be null.
        return tags != null && tags.contains("test-keys");
    }

    private static boolean hasRootFiles() {
        for (String path : ROOT_PATHS) {
            // Only existence counts, and the first path found returns true.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
