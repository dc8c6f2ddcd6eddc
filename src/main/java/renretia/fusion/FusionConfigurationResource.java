/*
 * REST resource at /fusion/configuration whose PUT hands the same JSON body first to the platform
 * settings service and then to the message producer settings service.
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

import renretia.app.inspection.service.MessageProducerConfigurationService;
import renretia.app.inspection.service.PlatformConfigurationService;
import renretia.service.rest.WebServiceMessage;

/**
 * Writes the program's Fusion platform and message producer settings.
 */
@Path(FusionConfigurationResource.SERVICE_URL)
public class FusionConfigurationResource {

    private static final Logger logger = LoggerFactory.getLogger(FusionConfigurationResource.class);
    public static final String SERVICE_URL = "/fusion/configuration";

    @Inject
    private PlatformConfigurationService platformService;

    @Inject
    private MessageProducerConfigurationService messageService;

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response configure(Map<String, Object> data) {
        // The writes run in order, so a failure in the second leaves the first's writes in place.
        // Any exception is logged and becomes a 500 carrying its message in a WebServiceMessage.
        try {
            platformService.write(data);
            messageService.write(data);
            return Response.ok().build();
        } catch (Exception ex) {
            logger.error("Error writing the Fusion configuration", ex);
            return Response.serverError().entity(new WebServiceMessage(ex.getMessage())).build();
        }
    }
}
