package com.velnerix.constant;

import com.velnerix.application.VelnerixApp;
import com.velnerix.pojo.SRVideoMatadataConfigs;

import java.io.File;

public class HFConstant {

    /**
     * Live quality used when no stored config matches: 15 fps, 800 kbps video, 64 kbps audio.
     */
    public static final SRVideoMatadataConfigs SettingDef_MatadataConfig = new SRVideoMatadataConfigs(
            1, "default", 15, "640x360", "1280x720", 800, 64, "hardware", "baseline");

    /**
     * A file in the app's external files dir; "" gives the dir itself, ending with "/".
     */
    public static String getAppDataPath(String name) {
        return path(VelnerixApp.getAppContext().getExternalFilesDir(null), name);
    }

    /**
     * A file in the app's external cache dir, for files handed to other code (recordings, pictures).
     */
    public static String getPublicDataPath(String name) {
        return path(VelnerixApp.getAppContext().getExternalCacheDir(), name);
    }

    // Without external storage, the internal files dir is used.
    private static String path(File dir, String name) {
        if (dir == null) {
            dir = VelnerixApp.getAppContext().getFilesDir();
        }
        return dir.getAbsolutePath() + File.separator + name;
    }
}
