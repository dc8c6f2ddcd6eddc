package renretia.app.ws;

import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.DataObject;
import renretia.model.Key;
import renretia.service.rest.WebServiceMessage;

@Path(LaunchResource.SERVICE_URL)
public class LaunchResource {

    private final static Logger logger = LoggerFactory.getLogger(LaunchResource.class);
    public static final String SERVICE_URL = "/launch";

    @Inject
    private LaunchService launchService;

    /**
     * Validates the request, then unpacks, configures, packs and publishes in that order; any
     * exception becomes a 500 carrying its message.
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response launch(LaunchRequest request) {
        String appId = request.getAppId();

        if (appId == null) {
            return Response.serverError().entity(new WebServiceMessage("Unable to launch app as the app ID is not defined.")).build();
        }

        if(request.getFusionApp() == null) {
            return Response.serverError().entity(new WebServiceMessage("Unable to launch app as the Fusion app ID is not defined.")).build();
        }

        // Declared outside the try so the finally block can remove it; it stays null if the
        // failure happens before unpacking, and then nothing is deleted.
        File templateDir = null;

        try {
            // Checked before any file work, so a taken app ID costs only one remote call.
            if (launchService.webappAlreadyExists(request)) {
                logger.debug("The webapp {} already exists", request.getAppId());
                return Response.serverError().entity(new WebServiceMessage("A UI with this title already exists. Please choose another or delete the existing UI.")).build();
            }
            
            logger.debug("Launching [{}]. This will be associated with the Fusion app [{}]", appId, request.getFusionApp());

            // The order matters: packApplication renames the unpacked template folder to the app
            // ID, so updateTemplate must run first. Publish reads the WAR that packing leaves
            // inside templateDir.
            templateDir = launchService.unpackTemplate();
            launchService.updateTemplate(templateDir.toString(), request);
            launchService.packApplication(templateDir, request);
            launchService.publish(templateDir.toString(), request);

            return Response.ok().build();

        } catch (Exception ex) {
            logger.error("Error launching app [{}]", appId, ex);
            return Response.serverError().entity(new WebServiceMessage(ex.getMessage())).build();
        } finally {
            // A failed cleanup is only logged and never replaces the response already chosen.
            try {
                if (templateDir != null) {
                    FileUtils.deleteDirectory(templateDir);
                }
            } catch (IOException ex) {
                logger.warn("Unable to delete temporary work directory {}", templateDir, ex);
            }
        }
    }

    static class LaunchRequest extends DataObject {

        @Key("app_id")
        private String appId;

        @Key("application_name")
        private String appName;

        @Key("fusion-app")
        private String fusionApp;

        @Key
        private String host = "localhost";

        @Key
        private String realm = "native";

        @Key
        private String color = "black";

        public LaunchRequest() {
            // Intentionally empty
        }

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public String getFusionApp() {
            return fusionApp;
        }

        public void setFusionApp(String fusionApp) {
            this.fusionApp = fusionApp;
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public String getRealm() {
            return realm;
        }

        public void setRealm(String realm) {
            this.realm = realm;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }

        /**
         * Requires the exact same class and equal superclass state. Keep the field list in step
         * with hashCode.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            LaunchRequest request = (LaunchRequest) o;
            return Objects.equals(appId, request.appId) &&
                Objects.equals(appName, request.appName) &&
                Objects.equals(fusionApp, request.fusionApp) &&
                Objects.equals(host, request.host) &&
                Objects.equals(realm, request.realm) &&
                Objects.equals(color, request.color);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), appId, appName, fusionApp, host, realm, color);
        }
    }
}
