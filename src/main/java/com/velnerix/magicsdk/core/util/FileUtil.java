/*
 * Copies a raw resource to a temporary file, then renames it into place, so a partial copy never
 * sits under the final name. An existing file is returned as is, with no check of its contents.
 */
package com.velnerix.magicsdk.core.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
    private static final Log log = Log.getLog("FileUtil");

    /**
     * Copies the raw resource sourceId to targetName in the app's files dir, once, and returns the
     * copy's path; null when the copy fails.
     */
    public static String restoreResource(Context context, int sourceId, String targetName) {
        File target = new File(context.getFilesDir(), targetName);
        if (target.exists()) {
            return target.getAbsolutePath();
        }
        // The temporary file sits next to the target, so the rename stays within one directory.
        File tmp = new File(target.getPath() + ".tmp");
        try (InputStream in = context.getResources().openRawResource(sourceId);
             OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            log.e("failed to restore resource %d: %s", sourceId, e);
            // Removes the partial copy so a later call starts over.
            tmp.delete();
            return null;
        }
        // A failed rename returns null and leaves the temporary file behind.
        return tmp.renameTo(target) ? target.getAbsolutePath() : null;
    }
}
