/*
 * Checks the program's /app endpoints against the shared servers. host echoes the replacement's
 * address, and title reads the application title setting. The entry page redirects to setup until
 * a PUT to /app/setup writes the colour, markup and name into the copied app folder.
 */
package renretia.app.inspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import renretia.app.AppTestSupport;

public class AppInspectionTest extends AppTestSupport {

    @Test
    public void hostIsTheFusionHostAndPort() throws Exception {
        // The port matches only because AppTestSupport.start wrote the replacement's free port
        // into the Fusion API settings.
        assertEquals("{\"host\":\"localhost\",\"port\":" + fusionPort() + "}", app("GET", "/app/host", null).text());
    }

    @Test
    public void titleIsTheApplicationTitleSetting() throws Exception {
        assertEquals("{\"title\":\"Search\"}", app("GET", "/app/title", null).text());
    }

    @Test
    public void entryRedirectsToSetupUntilTheAppIsSetUp() throws Exception {
        Reply before = app("GET", "/", null);
        assertEquals(302, before.status);
        assertTrue(before.location.endsWith("/app/setup"));
        assertEquals("{\"initialised\":false,\"markup\":false}", app("GET", "/app/setup", null).text());

        // The escaped quotes in the Java literal become plain quotes in the JSON markup. The name
        // My "Docs" must reach app.js as a JavaScript string with its quotes escaped again.
        assertEquals(200, app("PUT", "/app/setup", "{\"color\":\"#336699\",\"facet_list\":\"<div class=\\\"facets\\\"></div>\","
                + "\"result_list\":\"<ol class=\\\"results\\\"></ol>\",\"application_name\":\"My \\\"Docs\\\"\"}").status);
        assertTrue(served("styles/includes/theme.less").contains("@color-primary: #336699;"));
        String search = served("views/search.html");
        assertTrue(search, search.contains("<div class=\"facets\"></div>") && search.contains("<ol class=\"results\"></ol>"));
        assertTrue(served("scripts/app.js").contains("\"My \\\"Docs\\\"\";"));

        // Once setup has run, the entry page is served directly instead of redirecting.
        Reply after = app("GET", "/", null);
        assertEquals(200, after.status);
        assertTrue(after.text().contains("<html>"));
        assertEquals("{\"initialised\":true,\"markup\":false}", app("GET", "/app/setup", null).text());
    }

    private static String served(String path) throws Exception {
        return FileUtils.readFileToString(new File("target/test-classes/app", path), StandardCharsets.UTF_8);
    }
}
