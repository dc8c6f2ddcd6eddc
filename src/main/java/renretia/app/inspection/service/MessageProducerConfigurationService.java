/*
 * Writes the query profile from request data into the message.service.fusion configuration
 * section, optionally after setting the ConfigService root.
 */
package renretia.app.inspection.service;

import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.editor.service.io.config.ConfigService;

public class MessageProducerConfigurationService {

    private static final Logger logger = LoggerFactory.getLogger(MessageProducerConfigurationService.class);

    @Inject
    private ConfigService configService;

    public void write(Map<String, Object> data) {

        Map<String, Object> messageService = new HashMap<>();
        // The key is copied even when absent, in which case the section receives a null
        // query-profile value.
        messageService.put("query-profile", data.get("query-profile"));

        configService.write(messageService, true, new String[]{
                "message", "service", "fusion"
        });

        logger.debug("Updated Message Producer configuration for message.service.fusion");

    }

    public void write(Map<String, Object> data, String root) {
        // The root is set before writing so the section lands under that root.
        configService.setRoot(root);
        write(data);
    }

}
