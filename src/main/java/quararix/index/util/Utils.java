/*
 * Whether a path names an existing directory; regular files answer false.
 */
package quararix.index.util;

import java.io.File;

public class Utils {
    public static boolean isDirExists(String dir) {
        return new File(dir).isDirectory();
    }
}
