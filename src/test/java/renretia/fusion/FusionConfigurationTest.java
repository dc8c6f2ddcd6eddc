/*
 * Checks the program's Fusion settings endpoints. The plain one writes the platform data, title
 * and query profile into their conf files and answers a body without a name with a JSON message.
 * The secure one stores the user and an encrypted password next to the existing port, writes the
 * realm, and makes later Fusion calls carry that user.
 */
package renretia.fusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import renretia.app.AppTestSupport;

public class FusionConfigurationTest extends AppTestSupport {

    @Test
    public void configurationWritesThePlatformAndMessageSettings() throws Exception {
        // The finally block puts back fusion-app search and title Search, because the settings
        // copies are shared by every test class in the JVM and AppInspectionTest expects the title
        // Search.
        try {
            assertEquals(200, app("PUT", "/fusion/configuration",
                    "{\"platform\":\"fusion\",\"fusion-app\":\"other\",\"application_name\":\"Other\",\"query-profile\":\"qp\"}").status);
            assertEquals("{\"title\":\"Other\"}", app("GET", "/app/title", null).text());
            assertTrue(settings("platforms/fusion/data.conf").contains("fusion-app: other"));
            assertTrue(settings("message/service/fusion.conf").contains("query-profile: qp"));

            // This body has only the platform, and the error must still come back as a
            // WebServiceMessage shaped {"message": ...}.
            Reply noName = app("PUT", "/fusion/configuration", "{\"platform\":\"fusion\"}");
            assertEquals(500, noName.status);
            assertTrue(noName.text().startsWith("{\"message\""));
        } finally {
            app("PUT", "/fusion/configuration", "{\"platform\":\"fusion\",\"fusion-app\":\"search\",\"application_name\":\"Search\"}");
        }
    }

    @Test
    public void secureConfigurationEncryptsThePasswordAndKeepsTheConnection() throws Exception {
        assertEquals(200, app("PUT", "/fusion/configuration/secure", "{\"user\":\"admin\",\"password\":\"s3cret\",\"realm\":\"ldap\"}").status);

        String api = settings("services/api/fusion.conf");
        assertTrue(api.contains("userName: admin"));
        assertTrue(api.contains("password: "));
        assertFalse(api.contains("s3cret"));
        // The port written by AppTestSupport.start must survive the secure write, or later Fusion
        // calls would lose their target.
        assertTrue(api.contains("port: " + fusionPort()));
        assertTrue(settings("security/fusion.conf").contains("realm: ldap"));
        // later Fusion calls go out with these credentials, the password decrypted (the Fusion
        // replacement prints each call with its user)
        standalone();
        PrintStream out = System.out;
        ByteArrayOutputStream calls = new ByteArrayOutputStream();
        // The replacement runs in this JVM and prints each call to System.out when it handles it,
        // so swapping the stream captures its log lines.
        System.setOut(new PrintStream(calls, true));
        try {
            assertEquals(200, app("PUT", "/publish", "{\"app_id\":\"with-credentials\"}").status);
        } finally {
            System.setOut(out);
        }
        // The line comes from FusionServer.handle: method and path, an arrow, the status, then the
        // user decoded from Basic authorization.
        assertTrue(calls.toString(), calls.toString().contains("/war -> 200 (user admin)"));
    }
}
