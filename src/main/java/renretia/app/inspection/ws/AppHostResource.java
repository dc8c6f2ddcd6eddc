package renretia.app.inspection.ws;

import com.google.inject.Inject;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.app.inspection.service.AppHostService;

/**
 * Exposes methods for obtaining the host and port.
 */
@Path("/app/host")
public class AppHostResource {

    private static final Logger logger = LoggerFactory.getLogger(AppHostResource.class);
    public static final String SERVICE_URL = "/app/host";

    @Inject
    private AppHostService appHostService;

    /**
     * Returns the host and port.
     *
     * @return  the host and port as a JSON object
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response host() throws Exception {
        JSONObject response = new JSONObject();

        response.put("host", appHostService.getHost());
        response.put("port", appHostService.getPort());

        // The object is serialised to text here, so the body is a JSON string with exactly the
        // keys host and port.
        return Response.ok(response.toString()).build();
    }
}
