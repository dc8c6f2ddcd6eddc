/*
 * Checks PUT /publish in standalone mode, where the served app is uploaded as a WAR, and in hosted
 * mode, where a Maven wrapper in the app root packages the WAR. It also checks the errors for a
 * missing app ID and for an empty fusion-app setting.
 */
package renretia.app.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import renretia.app.AppTestSupport;
import renretia.editor.service.io.config.ConfigService;

public class PublishResourceTest extends AppTestSupport {

    @Test
    public void publishStandaloneUploadsTheServedAppAsAWar() throws Exception {
        standalone();
        assertEquals(200, app("PUT", "/publish", "{\"app_id\":\"published\"}").status);

        Map<String, String> war = fusion("GET", "webapps/published/war").files();
        assertTrue(war.containsKey("index.html"));
        assertTrue(war.containsKey("WEB-INF/classes/conf/app.conf"));
    }

    @Test
    public void hostedPublishUploadsTheWarThatMavenPackagesInTheAppRoot() throws Exception {
        // a Maven wrapper of the app root (target/test-classes) that packages dist/app.war there
        File wrapper = new File("target/test-classes/bin/mvnw");
        // The script writes the line packaged into dist/app.war. That is the path the
        // maven-war-file setting app, written in AppTestSupport.start, points to, so the uploaded
        // WAR is that single line.
        FileUtils.writeStringToFile(wrapper, "#!/bin/sh\nmkdir -p dist && echo packaged > dist/app.war\n", StandardCharsets.UTF_8);
        // Without the execute bit the program could not run the wrapper, so a false result stops
        // the test here.
        assertTrue(wrapper.setExecutable(true));

        assertEquals(200, app("PUT", "/publish", "{\"app_id\":\"packaged\"}").status);
        assertEquals("packaged\n", fusion("GET", "webapps/packaged/war").text());
    }

    @Test
    public void publishNeedsAnAppIdAndTheFusionAppSetting() throws Exception {
        standalone();
        assertTrue(app("PUT", "/publish", "{}").text().contains("app ID is not defined"));

        String[] data = {"platforms", "fusion", "data"};
        // The settings copies are shared by every test class in this JVM, so the finally block
        // puts back search, which later launches and publishes rely on.
        new ConfigService().write(Collections.<String, Object>singletonMap("fusion-app", ""), true, data);
        try {
            Reply reply = app("PUT", "/publish", "{\"app_id\":\"unpublished\"}");
            assertEquals(500, reply.status);
            assertTrue(reply.text().contains("Fusion app ID could not be found"));
            // A 404 shows the failure came before the webapp was created.
            assertEquals(404, fusion("GET", "webapps/unpublished").status);
        } finally {
            new ConfigService().write(Collections.<String, Object>singletonMap("fusion-app", "search"), true, data);
        }
    }
}
