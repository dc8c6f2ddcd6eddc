/*
 * Drives PUT /launch in standalone mode and inspects what reaches the Fusion replacement. That
 * covers the WAR uploaded for the new webapp, with its markup, theme and settings, and the project
 * template stored as a blob under the webapp's version. It also checks the error text for missing,
 * taken and escaping app IDs.
 */
package renretia.app.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import renretia.app.AppTestSupport;
import renretia.util.ObjectMapperFactory;

public class LaunchResourceTest extends AppTestSupport {

    /**
     * The facet markup holds the marker F, so a test can swap in other text with a plain replace.
     */
    static String launchBody(String appId) {
        return "{\"app_id\":\"" + appId + "\",\"application_name\":\"Docs\",\"fusion-app\":\"search\",\"platform\":\"fusion\","
                + "\"color\":\"red\",\"facet_list\":\"<div class=\\\"facets\\\">F</div>\",\"result_list\":\"<ul class=\\\"results\\\"></ul>\"}";
    }

    @Test
    public void launchPublishesTheConfiguredTemplateAndStoresTheProjectTemplate() throws Exception {
        standalone();
        assertEquals(200, app("PUT", "/launch", launchBody("launched")).status);

        Map<String, String> war = fusion("GET", "webapps/launched/war").files();
        String search = war.get("views/search.html");
        assertTrue(search, search.contains("<div class=\"facets\">") && search.contains("<ul class=\"results\"></ul>"));
        assertTrue(war.get("styles/includes/theme.less").contains("@color-primary: red;"));
        assertTrue(war.get("WEB-INF/classes/conf/app.conf").contains("initialised: true"));
        assertTrue(war.get("WEB-INF/classes/conf/platforms/fusion/data.conf").contains("application-title: Docs"));
        assertTrue(war.get("app.properties").contains("app-name: Docs"));

        // The replacement returns the webapp JSON exactly as the program posted it, so as_version
        // is whatever version the program sent.
        Map<?, ?> webapp = ObjectMapperFactory.get().readValue(fusion("GET", "webapps/launched").body, Map.class);
        String version = (String) webapp.get("as_version");
        assertTrue(version, version.matches("\\d+\\.\\d+.*"));
        // The blob ID joins PROJECT_TEMPLATE_BASE_ID, default-app/, the version and /project.zip,
        // so a launch with version 1.2.0 stores its template under
        // .../default-app/1.2.0/project.zip.
        assertEquals(200, fusion("GET", "blobs/" + TemplateVersioningService.PROJECT_TEMPLATE_BASE_ID + "default-app/" + version + "/project.zip").status);
    }

    @Test
    public void launchWritesMarkupHoldingDollarSignsAndBackslashesAsGiven() throws Exception {
        standalone();
        // The Java literal becomes the JSON text ${price} \\ $1, which decodes to ${price} \ $1.
        // Dollar signs and backslashes mean something in regex replacement strings, and here they
        // must reach the page literally.
        assertEquals(200, app("PUT", "/launch", launchBody("priced").replace(">F<", ">${price} \\\\ $1<")).status);
        String search = fusion("GET", "webapps/priced/war").files().get("views/search.html");
        assertTrue(search, search.contains("${price} \\ $1"));
    }

    @Test
    public void launchRejectsMissingIdsTakenIdsAndIdsLeavingTheWorkFolder() throws Exception {
        standalone();
        // A body without app_id fails first, and a body with app_id but no fusion-app fails with
        // the Fusion message.
        Reply noAppId = app("PUT", "/launch", "{\"fusion-app\":\"search\"}");
        assertEquals(500, noAppId.status);
        assertTrue(noAppId.text().contains("app ID is not defined"));
        assertTrue(app("PUT", "/launch", "{\"app_id\":\"x\"}").text().contains("Fusion app ID is not defined"));

        assertEquals(200, app("PUT", "/launch", launchBody("taken")).status);
        // A second launch under the same ID must fail; the test checks only the status and the
        // text, not where the text comes from.
        Reply taken = app("PUT", "/launch", launchBody("taken"));
        assertEquals(500, taken.status);
        assertTrue(taken.text().contains("already exists"));

        // ../x would point outside the work folder, so it is refused before anything is written.
        Reply escaping = app("PUT", "/launch", launchBody("../x"));
        assertEquals(500, escaping.status);
        assertTrue(escaping.text().contains("invalid app ID"));
    }
}
