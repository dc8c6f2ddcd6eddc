/*
 * Reads the application title from the platforms.fusion.data section, which
 * PlatformConfigurationService fills from application_name.
 */
package renretia.app.inspection.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.util.FigUtils;

public class AppTitleService {

    private static final Logger logger = LoggerFactory.getLogger(AppTitleService.class);

    /**
     * The configuration is looked up once, when the class initialises, and is shared by every
     * instance.
     */
    private static final Fig fig = Fig.getInstance(FigUtils.getApplicationLoader());
    private static final Config config = fig.get("platforms", "fusion", "data");

    public final String TITLE = "application-title";

    public String getTitle() {
        return config.value(TITLE).as_string();
    }

}
