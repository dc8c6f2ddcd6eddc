/*
 * Guice module that binds the launch and project resources and services, then logs once its
 * bindings are configured.
 */
package renretia.app;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.AbstractRenreTiaModule;
import renretia.RenreTiaModule;
import renretia.app.launch.LaunchResource;
import renretia.app.launch.LaunchService;
import renretia.app.project.ProjectResource;
import renretia.app.project.ProjectService;

public class AppModule extends AbstractRenreTiaModule {

    private static final Logger logger = LoggerFactory.getLogger(AppModule.class);

    public AppModule() {
        // Passes HIGHEST to the base module, the opposite priority to AppInspectionModule, which
        // passes LOWEST.
        super(RenreTiaModule.Priority.HIGHEST);
    }

    @Override
    protected void configure() {

        bind(LaunchResource.class);
        bind(LaunchService.class);
        bind(ProjectResource.class);
        bind(ProjectService.class);

        logger.info("Application Module loaded!");

    }

}
