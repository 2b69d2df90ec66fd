package quararix.util;

import java.io.File;

public class ServerUtil {
    /** The system property that names the folder of the server's writable settings. */
    public static final String CONFIG_DIR_PROPERTY = "quararix.config.dir";

    /**
     * The folder of the server's writable settings, made when missing, ending in a separator; by
     * default .quararix in the user's home.
     */
    public static String getConfigFileDir() {
        String dir = System.getProperty(CONFIG_DIR_PROPERTY,
                System.getProperty("user.home") + File.separator + ".quararix");
        // An existing folder is left as it is.
        new File(dir).mkdirs();
        // The separator lets callers append a file name: "/srv/cfg" becomes "/srv/cfg/".
        return dir.endsWith(File.separator) ? dir : dir + File.separator;
    }

    /** The name of the settings file, in /WEB-INF/ and in the folder of the writable settings. */
    public static String getPropertiesFileName() {
        return "quararix.properties";
    }
}
