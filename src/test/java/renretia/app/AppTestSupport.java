/*
 * Starts the shared servers for every integration test in one JVM and gives the test classes ways
 * to reach them. start copies the settings and app folders, starts the in-memory Fusion
 * replacement, writes its port and the hosted publish setting into the copied settings, and only
 * then starts the program's Jetty server. app and fusion both send their requests through call,
 * which wraps status, body and Location in a Reply. standalone changes sun.java.command, and
 * hosted restores it and clears jetty.home after each test, so neither mode outlives the test that
 * chose it.
 */
package renretia.app;

import com.sun.net.httpserver.HttpServer;

import fusion.FusionServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.After;
import org.junit.BeforeClass;

import renretia.app.embedded.App;
import renretia.editor.service.io.config.ConfigService;

/**
 * Starts, once for all tests, the Fusion replacement and the program (through the start's own
 * server), each on a free port. The program's settings and app are fresh copies in
 * target/test-classes, which comes first on the class path, so target/classes stays as built.
 */
public abstract class AppTestSupport {

    /**
     * Read when the class loads, before any test can change it, so hosted can always restore the
     * launch command.
     */
    private static final String COMMAND = System.getProperty("sun.java.command");
    private static HttpServer fusion;
    private static Server server;

    @BeforeClass
    public static synchronized void start() throws Exception {
        // Each subclass runs this @BeforeClass; the null check lets later classes reuse the
        // running servers, and synchronized stops two callers from both starting them.
        if (server != null) {
            return;
        }
        // Deleting first means files written by an earlier run, such as a theme from setup, do not
        // survive into this one.
        for (String folder : new String[]{"conf", "app"}) {
            FileUtils.deleteDirectory(new File("target/test-classes", folder));
            FileUtils.copyDirectory(new File("target/classes", folder), new File("target/test-classes", folder));
        }
        // Port 0 lets the system pick a free port, so the real port must be read back through
        // fusionPort.
        fusion = FusionServer.start(0);
        Map<String, Object> port = new HashMap<>();
        port.put("port", fusionPort());
        // This needs the replacement's port, so it comes after FusionServer.start, and it is
        // written before App.createServer runs.
        new ConfigService().write(port, true, new String[]{"services", "api", "fusion"});
        // hosted publish packages with Maven: the WAR it builds is dist/app.war
        new ConfigService().write(Collections.<String, Object>singletonMap("maven-war-file", "app"), true, new String[]{"services", "publish", "fusion"});
        // Jetty also binds a free port here; app reads the bound port from the first connector.
        server = App.createServer(0);
        server.start();
    }

    @After
    public void hosted() {
        // Runs after every test, so a test that called standalone or set jetty.home leaves the
        // next test in hosted mode.
        System.setProperty("sun.java.command", COMMAND);
        System.clearProperty("jetty.home");
    }

    /**
     * Takes the program's standalone branches until the test ends.
     */
    protected static void standalone() {
        System.setProperty("sun.java.command", "renretia.app.embedded.App");
    }

    protected static int fusionPort() {
        return fusion.getAddress().getPort();
    }

    protected static Reply app(String method, String path, String json) throws IOException {
        return call(method, "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path, json);
    }

    /**
     * Every Fusion path gets the /api/ prefix, the only context the replacement serves.
     */
    protected static Reply fusion(String method, String path) throws IOException {
        return call(method, "http://localhost:" + fusionPort() + "/api/" + path, null);
    }

    protected static String settings(String path) throws IOException {
        return FileUtils.readFileToString(new File("target/test-classes/conf", path), StandardCharsets.UTF_8);
    }

    private static Reply call(String method, String url, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // Redirects are not followed, so tests can check a 302 and its Location themselves.
        connection.setInstanceFollowRedirects(false);
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream for error statuses, so bodies of 400 and
        // above come from getErrorStream. That stream can be null, and then the body is empty.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        byte[] body = in == null ? new byte[0] : IOUtils.toByteArray(in);
        return new Reply(status, body, connection.getHeaderField("Location"));
    }

    protected static final class Reply {

        public final int status;
        public final byte[] body;
        public final String location;

        Reply(int status, byte[] body, String location) {
            this.status = status;
            this.body = body;
            this.location = location;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /**
         * @return the text of each file of a zip body, by name
         */
        public Map<String, String> files() throws IOException {
            Map<String, String> files = new HashMap<>();
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body))) {
                // Each IOUtils.copy stops at the end of the current entry, and getNextEntry moves
                // on until it returns null. A directory entry ends up as an empty string.
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    IOUtils.copy(zip, content);
                    files.put(entry.getName(), content.toString("UTF-8"));
                }
            }
            return files;
        }
    }
}
