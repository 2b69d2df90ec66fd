package quararix.framework;

/**
 * A module of the framework, as IFramework lists them.
 */
public interface IModule {
}
