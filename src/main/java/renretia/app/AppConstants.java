/*
 * Shared string constants: a default proxy port, a path separator, and app type and version keys.
 * The private constructor blocks instances.
 */
package renretia.app;

public final class AppConstants {

    public static final String FUSION_PROXY_DEFAULT_PORT = "8764";

    // Useful for paths
    public static final String URL_SEPARATOR = "/";

    public static final String DEFAULT_APP_TYPE = "default-app";
    public static final String AS_APP_TYPE = "as_app_type";
    public static final String AS_VERSION = "as_version";

    private AppConstants() {
    }
}
