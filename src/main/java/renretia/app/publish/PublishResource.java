/*
 * JAX-RS endpoint for PUT /publish. It checks for an app ID and a non-empty fusion-app value under
 * platforms.fusion.data, then drives PublishService in a fixed order. In standalone mode it first
 * copies sources, then it packages the WAR, registers the webapp in Fusion and uploads the WAR.
 * Each failure is returned as a server error whose body is a WebServiceMessage.
 */
package renretia.app.publish;

import com.google.inject.Inject;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.service.rest.WebServiceMessage;

@Path("/publish")
public class PublishResource {

    private static final Logger logger = LoggerFactory.getLogger(PublishResource.class);

    public static final String SERVICE_URL = "/publish";

    @Inject
    private PublishService service;
    @Inject
    private Fig fig;

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response publish(PublishRequest request,
            @Context HttpServletRequest httpServletRequest) {
        String appId = request.getAppId();
        if (appId == null) {
            return Response.serverError()
                    .entity(new WebServiceMessage("Unable to publish app as the app ID is not defined."))
                    .build();
        }
        Config config = fig.get("platforms", "fusion", "data");
        // An empty fusion-app value is rejected just like a missing one, so the service never gets
        // a blank Fusion app ID.
        if (config == null || !config.has("fusion-app") || config.value("fusion-app").as_string().isEmpty()) {
            return Response.serverError()
                    .entity(new WebServiceMessage("Unable to publish app as the Fusion app ID could not be found. Please check your configuration."))
                    .build();
        }
        String fusionAppId = config.value("fusion-app").as_string();
        logger.debug("Publishing app {}. This app will be associated with the Fusion app {}", appId, fusionAppId);
        try {
            String warDir = request.getWarDir();
            // Standalone mode builds the WAR directory from the classpath app and config
            // directories, with config placed under WEB-INF/classes/conf where packaging picks it
            // up.
            if (service.isStandalone()) {
                service.copyDirectory(request.getAppDir(), warDir);
                service.copyDirectory(request.getConfigDir(), warDir + "/WEB-INF/classes/conf");
            }
            // Order matters: the WAR must exist before upload, and the webapp entry must be
            // created, or already exist, before its WAR is PUT to it.
            service.createWarFile(appId, warDir);
            service.createWebapp(request, fusionAppId, httpServletRequest);
            service.uploadWarFile(appId, request.getWarFileDir(), fusionAppId);
            return Response.ok().build();
        } catch (Exception ex) {
            // The exception's message becomes the response text. For PublishException this already
            // includes the Fusion response or the cause.
            return Response.serverError().entity(new WebServiceMessage(ex.getMessage())).build();
        }
    }
}
