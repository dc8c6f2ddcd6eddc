/*
 * Records whether the app is initialised by writing the flag into the app settings file through
 * ConfigService, optionally pointing that service at another settings root first.
 */
package renretia.app.inspection.service;

import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.app.inspection.AppSettings;
import renretia.editor.service.io.config.ConfigService;

public class AppConfigurationService {

    private static final Logger logger = LoggerFactory.getLogger(AppConfigurationService.class);

    @Inject
    private ConfigService configService;

    /**
     * Marks the program itself as initialised, or not.
     */
    public void updateStatus(boolean initialised) {
        Map<String, Object> app = new HashMap<>();
        app.put(AppSettings.FLAG_INITIALISED, initialised);
        // merge true keeps the file's other settings; the path gives app.conf under the root.
        configService.write(app, true, new String[]{"app"});
        logger.debug("Updated app configuration: {} = {}", AppSettings.FLAG_INITIALISED, initialised);
    }

    /**
     * Marks the app whose settings lie under root as initialised, or not.
     */
    public void updateStatus(boolean initialised, String root) {
        // setRoot changes the root of the injected ConfigService, and that root stays in place for
        // every later write through the same instance.
        configService.setRoot(root);
        updateStatus(initialised);
    }

}
