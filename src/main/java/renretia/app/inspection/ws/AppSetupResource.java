/*
 * REST resource at the setup path. A PUT passes the JSON body to the theme, search page and app
 * script modifiers in turn, then marks the app as initialised; a GET reports the initialised and
 * markup flags. AppEntryFilter redirects here until the app is initialised.
 */
package renretia.app.inspection.ws;

import com.google.inject.Inject;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.app.inspection.AppSettings;
import renretia.app.inspection.service.AppConfigurationService;
import renretia.app.inspection.service.AppJsModifier;
import renretia.app.inspection.service.SearchHTMLModifier;
import renretia.app.inspection.service.ThemeModifier;
import renretia.service.rest.WebServiceMessage;

/**
 * Sets up the app the program serves: its theme, search view and name.
 */
@Path(AppSetupResource.SERVICE_URL)
public class AppSetupResource {

    private static final Logger logger = LoggerFactory.getLogger(AppSetupResource.class);
    /**
     * Also used by AppEntryFilter as its redirect target, so changing it moves both the service
     * and the redirect.
     */
    public static final String SERVICE_URL = "/app/setup";

    @Inject
    private ThemeModifier themeModifier;

    @Inject
    private SearchHTMLModifier searchHTMLModifier;

    @Inject
    private AppJsModifier appJsModifier;

    @Inject
    private AppConfigurationService appConfigurationService;

    /**
     * Writes the selections (<code>color</code>, <code>facet_list</code>, <code>result_list</code>,
     * <code>application_name</code>) into the app, then marks it initialised.
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response setup(Map<String, Object> data) {
        // The steps run in order and stop at the first failure: writes already made stay, and the
        // initialised flag is set only after all three modifiers succeed.
        try {
            themeModifier.write(data);
            searchHTMLModifier.write(data);
            appJsModifier.write(data);
            appConfigurationService.updateStatus(true);
            return Response.ok().build();
        } catch (Exception ex) {
            logger.error("Error setting up the app", ex);
            return Response.serverError().entity(new WebServiceMessage(ex.getMessage())).build();
        }
    }

    /**
     * @return  the initialised and markup flags as a JSON object
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response status() throws Exception {
        // The object is turned into a string here, so the body is this exact JSON text rather than
        // something the JSON provider serialises.
        JSONObject response = new JSONObject();
        response.put(AppSettings.FLAG_INITIALISED, AppSettings.initialised());
        response.put(AppSettings.FLAG_MARKUP, AppSettings.markup());
        return Response.ok(response.toString()).build();
    }
}
