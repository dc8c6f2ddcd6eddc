/*
 * Exposes GET /project/{id}, which returns an app as a downloadable project ZIP. It calls
 * ProjectService in a fixed order: unpack a template into a work directory, update it with the
 * app's files, pack it into <workDir>/<id>.zip, then return that file. Failures become a 500
 * response with a JSON message. Cleanup runs whether or not the download succeeds.
 */
package renretia.app.project;

import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import javax.activation.MimetypesFileTypeMap;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.app.AppUtils;
import renretia.service.rest.WebServiceMessage;

@Path("/project")
public class ProjectResource {

    private static final Logger logger = LoggerFactory.getLogger(ProjectResource.class);

    public static final String SERVICE_URL = "/project";

    /**
     * Shared across requests; chooses the response content type from the ZIP file's name.
     */
    private static MimetypesFileTypeMap mimeTypesMap = new MimetypesFileTypeMap();

    @Inject
    private ProjectService projectService;

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @SuppressWarnings("PMD.CloseResource")
    public Response download(@PathParam("id") final String appId) {
        if (appId != null && !appId.isEmpty()) {
            File projectDir = null;
            try {
                logger.debug("Unpacking project zip");
                // Every later step needs this directory; if unpack throws, projectDir stays null
                // and nothing is deleted in the catch.
                projectDir = projectService.unpack(appId);

                logger.debug("Updating project zip");
                projectService.update(projectDir.toString(), appId);

                logger.debug("Packing project zip");
                projectService.pack(projectDir, appId);

                // pack writes <projectDir>/<appId>.zip, e.g. shop.zip for "shop". cleanUpWorkDir
                // in the finally block does not delete this file, so it still exists when the
                // response body is written.
                File projectZip = Paths.get(projectDir.toString(), appId + ProjectConstants.ZIP_EXTENSION).toFile();
                if (projectZip != null && projectZip.exists()) {
                    final Response.ResponseBuilder rb = Response.ok(projectZip);
                    rb.type(mimeTypesMap.getContentType(projectZip));
                    rb.header("Content-Disposition", "attachment; filename=\"" + projectZip.getName() + "\"");
                    return rb.build();
                } else {
                    return errorMessage("Error downloading project: unable to find project ZIP-file at " + projectZip);
                }
            } catch (Exception ex) {
                logger.error("Error downloading project for [{}]", appId, ex);
                // On failure the whole work directory is removed, since nothing from it will be
                // returned.
                try {
                    if (projectDir != null) {
                        FileUtils.deleteDirectory(projectDir);
                    }
                } catch (IOException ioex) {
                    logger.warn("Unable to delete temporary work directory {}", projectDir);
                }
                return errorMessage(ex.getMessage());
            } finally {
                // Runs after both success and failure; errors here are only logged, so they never
                // replace the response already chosen.
                try {
                    if (projectDir != null) {
                        projectService.cleanUpWorkDir(projectDir.toString(), appId);
                    }
                    // Only non-standalone updates create a staging web app in Fusion, so only then
                    // is a delete attempted.
                    if (!AppUtils.isStandalone()) {
                        projectService.deleteStagingWebApp(appId);
                    }
                } catch (Exception ex) {
                    logger.warn(ex.getMessage(), ex);
                }
            }
        } else {
            return errorMessage("Unable to download app as a project as the app ID is not defined.");
        }
    }

    private Response errorMessage(final String message) {
        return Response.serverError().type(MediaType.APPLICATION_JSON).entity(new WebServiceMessage(message)).build();
    }

}
