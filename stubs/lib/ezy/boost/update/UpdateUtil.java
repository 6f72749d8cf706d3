/*
 * Stand-in for the ezy.boost.update library (not served): the folder downloaded updates are kept in.
 */
package ezy.boost.update;

import android.content.Context;

import java.io.File;

public class UpdateUtil {

    public static File getDownloadDir(Context context) {
        File dir = new File(context.getExternalCacheDir(), "update");
        dir.mkdirs();
        return dir;
    }

    public static void clean(Context context) {
        File[] files = getDownloadDir(context).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
