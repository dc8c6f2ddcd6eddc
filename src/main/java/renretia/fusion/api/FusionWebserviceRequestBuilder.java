/*
 * Base for building Fusion REST API URLs. A subclass names the API and may add an extension from
 * the parameters, while build fills in the protocol, host and port from the settings each time it
 * is called.
 */
package renretia.fusion.api;

import renretia.app.AppConstants;
import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.model.Parameters;

/**
 * Builds the URL of a Fusion REST API, <code>&lt;protocol&gt;://&lt;host&gt;:&lt;port&gt;/api/&lt;api&gt;&lt;extension&gt;</code>,
 * from the <code>services.api.fusion</code> settings.
 */
public abstract class FusionWebserviceRequestBuilder {

    private final Fig fig;

    public FusionWebserviceRequestBuilder(Fig fig) {
        this.fig = fig;
    }

    protected abstract String getApi();

    protected String getExtension(Parameters params) {
        return "";
    }

    public String build(Parameters params) {
        Config config = fig.get("services", "api", "fusion");
        return setting(config, "protocol", "http") + "://" + setting(config, "host", "localhost") + ":"
                + setting(config, "port", AppConstants.FUSION_PROXY_DEFAULT_PORT) + "/api/" + getApi() + getExtension(params);
    }

    private static String setting(Config config, String name, String defaultValue) {
        // A settings file that exists but lacks the name also falls back to the default.
        return (config != null && config.has(name)) ? config.value(name).as_string() : defaultValue;
    }

}
