/*
 * Registers the publish resource and service bindings when the module is configured, then logs
 * that the module loaded.
 */
package renretia.app.publish;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.AbstractRenreTiaModule;

public class PublishModule extends AbstractRenreTiaModule {

    private static final Logger logger = LoggerFactory.getLogger(PublishModule.class);

    @Override
    protected void configure() {
        bind(PublishResource.class);
        bind(PublishService.class);
        logger.info("Fusion Publish Module loaded!");
    }
}
