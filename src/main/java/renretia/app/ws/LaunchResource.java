/*
 * Handles a JSON PUT that builds and publishes a search web app. It rejects requests missing
 * either ID, or whose webapp already exists, and then drives LaunchService through unpack,
 * configure, pack and publish in that fixed order. Each rejection or exception becomes a
 * server-error response with a message, and the temporary work directory is deleted whatever the
 * outcome.
 */
package renretia.app.ws;

import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.app.launch.LaunchRequest;
import renretia.service.rest.WebServiceMessage;

@Path(LaunchResource.SERVICE_URL)
public class LaunchResource {

    private final static Logger logger = LoggerFactory.getLogger(LaunchResource.class);
    public static final String SERVICE_URL = "/launch";

    @Inject
    private LaunchService launchService;

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response launch(LaunchRequest request, @Context HttpServletRequest httpServletRequest) {
        String appId = request.getAppId();

        // Both IDs are checked before any remote call or temporary directory is made.
        if (appId == null) {
            return Response.serverError().entity(new WebServiceMessage("Unable to launch app as the app ID is not defined.")).build();
        }

        if(request.getFusionApp() == null) {
            return Response.serverError().entity(new WebServiceMessage("Unable to launch app as the Fusion app ID is not defined.")).build();
        }

        // This is declared outside the try so the finally block can see it. It stays null if
        // unpacking throws, and unpackTemplate then deletes its own directory.
        File templateDir = null;

        try {
            // Fusion is queried by app ID: 200 means the ID is taken, 404 means it is free, and
            // any other status throws into the catch.
            if (launchService.webappAlreadyExists(request)) {
                logger.debug("The webapp {} already exists", request.getAppId());
                return Response.serverError().entity(new WebServiceMessage("A UI with this title already exists. Please choose another or delete the existing UI.")).build();
            }
            
            logger.debug("Launching [{}]. This will be associated with the Fusion app [{}]", appId, request.getFusionApp());

            templateDir = launchService.unpackTemplate();
            launchService.updateTemplate(templateDir.toString(), request);
            // Packing renames the unpacked template folder to the app ID and writes a WAR beside
            // it inside templateDir, which publish then uploads from.
            launchService.packApplication(templateDir, request);
            launchService.publish(templateDir.toString(), request, httpServletRequest);

            return Response.ok().build();

        } catch (Exception ex) {
            logger.error("Error launching app [{}]", appId, ex);
            return Response.serverError().entity(new WebServiceMessage(ex.getMessage())).build();
        } finally {
            try {
                if (templateDir != null) {
                    // A failed delete is only logged, so it never changes the response already
                    // chosen.
                    FileUtils.deleteDirectory(templateDir);
                }
            } catch (IOException ex) {
                logger.warn("Unable to delete temporary work directory {}", templateDir, ex);
            }
        }
    }
}
