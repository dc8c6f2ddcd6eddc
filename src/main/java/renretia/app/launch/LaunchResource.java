/*
 * Handles a PUT that launches an app. It checks the app and Fusion app IDs, rejects a webapp that
 * already exists, then unpacks the bundled template into a temporary directory. It then writes the
 * request's settings into that directory, packs it as a war, publishes it and saves the project
 * template. Each step works on the directory the previous one left, so the order is fixed. Errors
 * become server errors carrying the message, and once unpacking has returned a directory it is
 * deleted however the call ends.
 */
package renretia.app.launch;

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

import renretia.service.rest.WebServiceMessage;

/**
 * Exposes operations for launching new apps.
 * Does two things:
 * 1) updates the template with the configuration selections
 * 2) publishes on the instance that has been selected
 */
@Path(LaunchResource.SERVICE_URL)
public class LaunchResource {

    private static final Logger logger = LoggerFactory.getLogger(LaunchResource.class);
    public static final String SERVICE_URL = "/launch";

    @Inject
    private LaunchService launchService;

    /**
     * Updates the app template, publishing on the instance specified in <code>LaunchRequest</code>
     *
     * @param   launchRequest
     * @return  the response
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response launch(LaunchRequest launchRequest, @Context HttpServletRequest httpServletRequest) {
        String appId = launchRequest.getAppId();

        // Missing IDs get a server error (500), the same status as a failed launch.
        if (appId == null)
            return Response.serverError().entity(new WebServiceMessage("Unable to launch app as the app ID is not defined.")).build();

        if (launchRequest.getFusionApp() == null)
            return Response.serverError().entity(new WebServiceMessage("Unable to launch app as the Fusion app ID is not defined.")).build();

        File templateDir = null;

        try {
            // Checked before any files are made; a Fusion status other than found or not-found is
            // thrown and answered by the catch below.
            if (launchService.webappAlreadyExists(launchRequest)) {
                logger.debug("The webapp {} already exists", launchRequest.getAppId());
                return Response.serverError().entity(new WebServiceMessage("A UI with this title already exists. Please choose another or delete the existing UI.")).build();
            }

            logger.debug("Launching [{}]. This will be associated with the Fusion app [{}]", appId, launchRequest.getFusionApp());

            // packApplication renames the unpacked template folder to the app ID and writes a war
            // beside it in this same directory, which publish then uploads.
            templateDir = launchService.unpackTemplate();
            launchService.updateTemplate(templateDir.toString(), launchRequest);
            launchService.packApplication(templateDir, launchRequest);
            launchService.publish(templateDir.toString(), launchRequest, httpServletRequest);

            logger.debug("Saving project template");
            // saveProjectTemplate logs and swallows its own errors, so a failed template upload
            // still returns 200.
            launchService.saveProjectTemplate(launchRequest, httpServletRequest);

            return Response.ok().build();
        } catch (Exception ex) {
            logger.error("Error launching app [{}]", appId, ex);

            return Response.serverError().entity(new WebServiceMessage(ex.getMessage())).build();
        } finally {
            try {
                // make sure we clean up any temporary files that were used
                if (templateDir != null) {
                    // Removing the whole tree deletes both the unpacked folder and the packed war,
                    // which publish no longer needs.
                    FileUtils.deleteDirectory(templateDir);
                }
            } catch (IOException ex) {
                // A cleanup failure is only logged, so it never replaces the response already
                // returned by try or catch.
                logger.warn("Unable to delete temporary work directory {}", templateDir, ex);
            }
        }
    }

}
