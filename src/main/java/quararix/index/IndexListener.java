/*
 * Servlet lifecycle hook that stores the ServletContext, passes it to ConfigHelper and activates
 * the IndexService singleton at startup, then calls closeAll(true) on shutdown.
 */
package quararix.index;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import quararix.util.ConfigHelper;

public class IndexListener implements ServletContextListener {
	private static IndexListener _instance = new IndexListener();
	private static ServletContext context;
	
	public static IndexListener getInstance() {
		return _instance;
	}

	public void contextDestroyed(ServletContextEvent event) {
		IndexService.getInstance().closeAll(true);
	}

	public void contextInitialized(ServletContextEvent event) {
		// Stored statically, so getContext returns it from any instance after startup and returns
		// null before.
		context = event.getServletContext();
        ConfigHelper.setContext(context);
        IndexService.getInstance().activate();
	}

	public ServletContext getContext() {
		return context;
	}
}
