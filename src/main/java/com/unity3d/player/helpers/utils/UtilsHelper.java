/*
 * Static Android helpers: one tells whether a package is installed by asking the package manager
 * for its info, the other empties the app's cache directory.
 */
package com.unity3d.player.helpers.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UtilsHelper {

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            // An unknown name throws NameNotFoundException, so reaching the return means the
            // package exists.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Deletes everything under the app's cache directory, deepest entries first so that folders
     * are empty when their turn comes; the directory itself stays.
     */
    public static void ClearCache(Activity activity) {
        List<File> found = new ArrayList<>(Arrays.asList(activity.getCacheDir().listFiles()));
        // found grows while it is walked, so size() is reread on each pass and every folder's
        // children land after the folder itself; plain files give null.
        for (int i = 0; i < found.size(); i++) {
            File[] children = found.get(i).listFiles();
            if (children != null) {
                found.addAll(Arrays.asList(children));
            }
        }
        for (int i = found.size() - 1; i >= 0; i--) {
            found.get(i).delete();
        }
    }
}
