/*
 * REST resource at /app/title whose GET wraps the title from AppTitleService in a JSON object
 * under the name title.
 */
package renretia.app.inspection.ws;

import com.google.inject.Inject;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONObject;

import renretia.app.inspection.service.AppTitleService;

/**
 * Exposes the title of the application.
 */
@Path(AppTitleResource.SERVICE_URL)
public class AppTitleResource {

    public static final String SERVICE_URL = "/app/title";

    @Inject
    private AppTitleService appTitleService;

    /**
     * Returns the title.
     *
     * @return  the title as a JSON object
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response title() throws Exception {
        JSONObject response = new JSONObject();
        response.put("title", appTitleService.getTitle());
        // The JSON is passed as a string, so the response body is exactly this object's text.
        return Response.ok(response.toString()).build();
    }
}
