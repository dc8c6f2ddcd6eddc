/*
 * Writes Fusion platform data (the query profile, Fusion app, default facets and application
 * title) into the platforms.fusion.data section that AppTitleService reads the title from.
 */
package renretia.app.inspection.service;

import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.editor.service.io.config.ConfigService;

public class PlatformConfigurationService extends ConfigurationService {

    private static final Logger logger = LoggerFactory.getLogger(PlatformConfigurationService.class);

    @Inject
    private ConfigService configService;

    public void write(Map<String, Object> data) {

        // Only the platform value fusion triggers a write. A missing key or any other value leaves
        // configuration untouched.
        if (data.containsKey("platform")) {
            String platform = data.get("platform").toString();
            if (platform.equals("fusion")) {
                writeFusion(data);
            }
        }

    }

    public void write(Map<String, Object> data, String root) {
        configService.setRoot(root);
        write(data);
    }

    private void writeFusion(Map<String, Object> data) {

        Map<String, Object> mainPlatform = new HashMap<>();

        addParameter("query-profile", data, mainPlatform);
        addParameter("fusion-app", data, mainPlatform);

        if (data.containsKey("default_facets")) {
            // The request key default_facets is stored under the name defaultFacets.
            mainPlatform.put("defaultFacets", data.get("default_facets").toString());
        }

        // application_name must be present, since a missing key makes toString throw
        // NullPointerException.
        mainPlatform.put("application-title", data.get("application_name").toString());

        configService.write(mainPlatform, true, new String[]{"platforms", "fusion", "data"});

        logger.debug("Updated platform configuration for platforms.fusion.data");

    }

}
