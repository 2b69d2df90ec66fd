package quararix.framework;

/**
 * The framework's configuration, as IFramework hands it out.
 */
public interface IFrameworkConfiguration {
}
