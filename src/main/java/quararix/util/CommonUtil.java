package quararix.util;

import javax.servlet.ServletContext;

public class CommonUtil {
    private static CommonUtil instance = new CommonUtil();

    public static CommonUtil getInstance() {
        return instance;
    }

    /**
     * The settings key of name for this web app, so that several web apps can share one settings
     * file: the context path without its leading slash ("ROOT" for the root context or none), a
     * dot, then name. With a null name, the web app's part alone.
     */
    public String getConfigKeyName(ServletContext context, String name) {
        String path = context == null ? "" : context.getContextPath();
        // "/shop/admin" gives "shop_admin", so name "x" gives "shop_admin.x"; "" and "/" give
        // "ROOT".
        String app = StringUtil.isNullOrEmpty(path) || "/".equals(path) ? "ROOT" : path.substring(1).replace('/', '_');
        return name == null ? app : app + "." + name;
    }
}
