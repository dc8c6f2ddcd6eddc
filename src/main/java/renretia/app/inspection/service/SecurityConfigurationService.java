/*
 * Writes the realm and session timeout into the security.fusion configuration section, optionally
 * after setting the ConfigService root.
 */
package renretia.app.inspection.service;

import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.editor.service.io.config.ConfigService;
import renretia.model.Parameters;

public class SecurityConfigurationService extends ConfigurationService {

    private static final Logger logger = LoggerFactory.getLogger(SecurityConfigurationService.class);

    private static final String DEFAULT_SESSION_TIMEOUT = "10";

    @Inject
    private ConfigService configService;

    public void write(Map<String, Object> data) {

        Map<String, Object> parameters = new HashMap<>();

        // An absent realm becomes native and an absent session-timeout becomes "10". A key present
        // with a null value would make toString throw.
        String realm = data.containsKey("realm") ? data.get("realm").toString() : "native";
        String sessionTimeout = data.containsKey("session-timeout") ? data.get("session-timeout").toString() : DEFAULT_SESSION_TIMEOUT;

        parameters.put("realm", realm);
        parameters.put("session-timeout", sessionTimeout);

        Parameters params = new Parameters();
        data.forEach((k, v) -> params.setParameterValue(k, v));

        // Only realm and session-timeout reach the configuration; other keys in data are not
        // written.
        configService.write(parameters, true, new String[]{"security", "fusion"});

        logger.debug("Updated security configuration for security.fusion");

    }

    public void write(Map<String, Object> data, String root) {
        // The root is changed on the shared ConfigService before delegating.
        configService.setRoot(root);
        write(data);
    }

}
