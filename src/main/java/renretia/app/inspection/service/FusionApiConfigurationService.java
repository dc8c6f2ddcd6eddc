/*
 * Writes the Fusion API connection settings (protocol, host, port and optional impersonation
 * credentials) into the services.api.fusion configuration section, optionally after switching the
 * ConfigService root.
 */
package renretia.app.inspection.service;

import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.crypto.ConfigurationEncryptor;
import renretia.editor.service.io.config.ConfigService;

public class FusionApiConfigurationService extends ConfigurationService {

    private static final Logger logger = LoggerFactory.getLogger(FusionApiConfigurationService.class);

    private static final String USER = "user";

    @Inject private ConfigService configService;

    @Inject private ConfigurationEncryptor configurationEncryptor;

    public void write(Map<String, Object> data) {
        Map<String, Object> servicesApi = new HashMap<>();
        addParameter("protocol", data, servicesApi);
        addParameter("host", data, servicesApi);
        addParameter("port", data, servicesApi);

        // Impersonation is written only when both user and password are present with non-empty
        // text. Otherwise the section gets just the connection fields.
        if (data.containsKey(USER) &&
                !data.get(USER).toString().isEmpty() &&
                data.containsKey("password") &&
                !data.get("password").toString().isEmpty()) {
            servicesApi.put("impersonate", "true");
            servicesApi.put("userName", data.get(USER).toString());
            // The password goes through the encryptor before it is written.
            servicesApi.put("password", configurationEncryptor.encrypt(data.get("password").toString()));
        }

        configService.write(servicesApi, true, new String[]{"services", "api", "fusion"});
        logger.debug("Updated Services API configuration for services.api.fusion");
    }

    public void write(Map<String, Object> data, String root) {
        // The root set here stays on the injected ConfigService after the write returns.
        configService.setRoot(root);
        write(data);
    }
}
