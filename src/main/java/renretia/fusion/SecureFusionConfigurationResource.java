/*
 * REST resource at /fusion/configuration/secure whose PUT hands the same JSON body first to the
 * Fusion API settings service and then to the security settings service.
 */
package renretia.fusion;

import com.google.inject.Inject;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.app.inspection.service.FusionApiConfigurationService;
import renretia.app.inspection.service.SecurityConfigurationService;
import renretia.service.rest.WebServiceMessage;

/**
 * Writes the program's Fusion connection, credentials (the password encrypted) and security
 * settings.
 */
@Path(SecureFusionConfigurationResource.SERVICE_URL)
public class SecureFusionConfigurationResource {

    private static final Logger logger = LoggerFactory.getLogger(SecureFusionConfigurationResource.class);
    public static final String SERVICE_URL = "/fusion/configuration/secure";

    @Inject
    private FusionApiConfigurationService fusionApiService;

    @Inject
    private SecurityConfigurationService securityService;

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response configure(Map<String, Object> data) {
        // The writes run in order and stop at the first failure, so earlier writes stay. Any
        // exception is logged and becomes a 500 carrying its message in a WebServiceMessage.
        try {
            fusionApiService.write(data);
            securityService.write(data);
            return Response.ok().build();
        } catch (Exception ex) {
            logger.error("Error writing the secure Fusion configuration", ex);
            return Response.serverError().entity(new WebServiceMessage(ex.getMessage())).build();
        }
    }
}
