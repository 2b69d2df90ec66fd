package quararix.util;

import javax.servlet.ServletContext;

public class ConfigHelper {
    private static ConfigHelper instance = new ConfigHelper();
    /**
     * Static, so one context serves every caller; setContext replaces it for all.
     */
    private static ServletContext context;

    public static void setContext(ServletContext context) {
        ConfigHelper.context = context;
    }

    public static ConfigHelper getInstance() {
        return instance;
    }

    /** The writable settings file, shared by the web apps of this server. */
    public String getConfigPropFileName() {
        // Getting the name also creates the folder when it is missing.
        return ServerUtil.getConfigFileDir() + ServerUtil.getPropertiesFileName();
    }
}
