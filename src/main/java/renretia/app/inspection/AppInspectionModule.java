/*
 * Guice module for application setup and inspection. It registers a servlet filter, then binds the
 * setup, host and title web resources, the configuration resources, and the services and file
 * modifiers they use.
 */
package renretia.app.inspection;

import com.google.inject.servlet.ServletModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.AbstractRenreTiaModule;
import renretia.RenreTiaModule;
import renretia.app.inspection.filter.AppEntryFilter;
import renretia.app.inspection.service.AppConfigurationService;
import renretia.app.inspection.service.AppHostService;
import renretia.app.inspection.service.AppJsModifier;
import renretia.app.inspection.service.AppTitleService;
import renretia.app.inspection.service.MessageProducerConfigurationService;
import renretia.app.inspection.service.PlatformConfigurationService;
import renretia.app.inspection.service.SearchHTMLModifier;
import renretia.app.inspection.service.SecurityConfigurationService;
import renretia.app.inspection.service.ThemeModifier;
import renretia.app.inspection.ws.AppHostResource;
import renretia.app.inspection.ws.AppSetupResource;
import renretia.app.inspection.ws.AppTitleResource;
import renretia.fusion.FusionConfigurationResource;
import renretia.fusion.SecureFusionConfigurationResource;

public class AppInspectionModule extends AbstractRenreTiaModule {

    private static final Logger logger = LoggerFactory.getLogger(AppInspectionModule.class);

    public AppInspectionModule() {
        // LOWEST priority, the opposite end from AppModule's HIGHEST.
        super(RenreTiaModule.Priority.LOWEST);
    }

    @Override
    protected void configure() {

        // Filter mappings can only be declared inside a ServletModule, so one is installed inline
        // for AppEntryFilter.
        install(new ServletModule() {
            @Override
            protected void configureServlets() {
                filter("*/").through(AppEntryFilter.class);
            }
        });

        // resources
        bind(FusionConfigurationResource.class);
        bind(SecureFusionConfigurationResource.class);
        bind(AppSetupResource.class);
        bind(AppHostResource.class);
        bind(AppTitleResource.class);

        // services
        bind(PlatformConfigurationService.class);
        bind(SecurityConfigurationService.class);
        bind(AppConfigurationService.class);
        bind(AppHostService.class);
        bind(AppTitleService.class);
        bind(MessageProducerConfigurationService.class);
        // Each of the three FileModifier subclasses rewrites one file under the root given to
        // FileService: the theme, the search view and the app script.
        bind(ThemeModifier.class);
        bind(SearchHTMLModifier.class);
        bind(AppJsModifier.class);

        logger.info("Application inspection module loaded");

    }

}
