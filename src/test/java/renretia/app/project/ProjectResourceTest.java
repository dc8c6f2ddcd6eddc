/*
 * Checks the zip returned by GET /project/{id} in both modes. In standalone mode it is the served
 * app laid out as a Maven WAR project. In hosted mode the test launches a webapp first, and the
 * project is then built from that webapp in the Fusion replacement. The temporary webapp named
 * id-project-staging must be deleted afterwards.
 */
package renretia.app.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import renretia.app.AppTestSupport;

public class ProjectResourceTest extends AppTestSupport {

    @Test
    public void standaloneDownloadHoldsTheServedAppAndItsSettings() throws Exception {
        standalone();
        Reply reply = app("GET", "/project/standalone-docs", null);
        assertEquals(200, reply.status);

        Map<String, String> project = reply.files();
        assertTrue(project.get("pom.xml").contains("<packaging>war</packaging>"));
        assertTrue(project.containsKey("src/main/webapp/index.html"));
        assertTrue(project.containsKey("src/main/resources/conf/app.conf"));
    }

    @Test
    public void hostedDownloadBuildsTheProjectFromFusionAndDropsTheStagingWebapp() throws Exception {
        // Setting jetty.home puts this test in hosted mode; hosted clears it once the test ends.
        System.setProperty("jetty.home", "target");
        // an app type beyond ASCII: Fusion's JSON is UTF-8 whatever the default charset (see the pom)
        assertEquals(200, app("PUT", "/launch", "{\"app_id\":\"hosted-docs\",\"application_name\":\"Hosted\",\"fusion-app\":\"search\","
                + "\"as_app_type\":\"recherche-\u00e9\",\"platform\":\"fusion\",\"facet_list\":\"<p>facets</p>\",\"result_list\":\"<ol class=\\\"hits\\\"></ol>\"}").status);

        Reply reply = app("GET", "/project/hosted-docs", null);
        assertEquals(200, reply.status);

        Map<String, String> project = reply.files();
        assertTrue(project.containsKey("pom.xml"));
        assertTrue(project.get("src/main/webapp/views/search.html").contains("<ol class=\"hits\"></ol>"));
        assertTrue(project.get("src/main/resources/conf/platforms/fusion/data.conf").contains("application-title: Hosted"));
        // the request left the colour out: the default of LaunchRequest is used
        assertTrue(project.get("src/main/webapp/styles/includes/theme.less").contains("@color-primary: black;"));
        // A 404 from the replacement shows the staging webapp was deleted, not just left unused.
        assertEquals(404, fusion("GET", "webapps/hosted-docs-project-staging").status);
    }
}
