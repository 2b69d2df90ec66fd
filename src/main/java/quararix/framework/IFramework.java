/*
 * Contract for a framework object exposing its configuration, modules keyed by ID, the servlet
 * context, reactivation and startup status.
 */
package quararix.framework;

import java.util.Map;

public interface IFramework {
    public IFrameworkConfiguration getFrameworkConfiguraion();

    public Map<String, IModule> getModules();
    
    public Object getServletContext();
    
    public IModule getModule(String moduleID);
    
    public void reactivate();
    
    public boolean isServerStartupSucceed();
}
