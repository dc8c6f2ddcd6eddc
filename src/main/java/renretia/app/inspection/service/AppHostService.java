/*
 * Reads the Fusion API host and port from the services.api.fusion configuration section, which
 * FusionApiConfigurationService writes.
 */
package renretia.app.inspection.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.util.FigUtils;

public class AppHostService {

    private static final Logger logger = LoggerFactory.getLogger(AppHostService.class);

    /**
     * Both lookups run once, at class initialisation, and the resulting Config is shared by every
     * instance.
     */
    private static final Fig fig = Fig.getInstance(FigUtils.getApplicationLoader());
    private static final Config config = fig.get("services", "api", "fusion");

    public final String HOST = "host";
    public final String PORT = "port";

    public String getHost() {
        return config.value(HOST).as_string();
    }

    public int getPort() {
        return config.value(PORT).as_int();
    }

}
