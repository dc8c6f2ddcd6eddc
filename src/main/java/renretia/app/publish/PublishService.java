/*
 * Carries out the publish steps for an app: packaging a WAR, registering a webapp in a Fusion app,
 * and uploading the WAR to it. Packaging has two paths. Outside standalone mode with a
 * services.publish.fusion config, it runs the Maven wrapper in the classpath root and copies the
 * built WAR into a publish directory. Otherwise it zips the pack directory into a sibling
 * <appId>.war. Upload chooses its file by its own mode check and PUTs the bytes to the Fusion
 * webapps URL built from the Fusion app ID. Every WAR file name is checked to resolve inside its
 * directory.
 */
package renretia.app.publish;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ZipUtil;

import renretia.app.AppConstants;
import renretia.app.AppRequest;
import renretia.app.AppUtils;
import renretia.app.launch.TemplateVersioningService;
import renretia.app.project.FusionService;
import renretia.app.publish.mvn.MavenCommandBuilder;
import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.fusion.FusionResponse;
import renretia.fusion.FusionWebAppsApiRequestBuilder;
import renretia.model.DataObject;
import renretia.model.Parameters;
import renretia.util.ObjectMapperFactory;

@Singleton
public class PublishService extends FusionService {

    private static final Logger logger = LoggerFactory.getLogger(PublishService.class);
    private static final String WAR_EXTENSION = ".war";
    private static final String PUBLISH_DIR = "publish";
    private static final String MAVEN_WAR_FILE = "maven-war-file";
    private static final String MAVEN_WRAPPER = "mvnw";
    private static final String MAVEN_WRAPPER_LOCATION = "./bin/";
    private static final String MAVEN_SETTINGS_FILE = "settings.xml";
    private static final ObjectMapper mapper = ObjectMapperFactory.get();

    @Inject
    private TemplateVersioningService versioningService;

    /**
     * Null when the services.publish.fusion section is absent, which sends createWarFile down the
     * zip path.
     */
    private Config publishConfig;
    /**
     * Turns a Fusion app ID into the webapps API URL used by both createWebapp and uploadWarFile.
     */
    private FusionWebAppsApiRequestBuilder requestBuilder;

    @Inject
    public PublishService(Fig fig) {
        super(fig);
        requestBuilder = new FusionWebAppsApiRequestBuilder(fig);
        publishConfig = fig.get("services", "publish", "fusion");
    }

    /**
     * Both names are resolved as classpath resources and must be directories on the file system,
     * because converting a non-file URI to a File throws. FileUtils merges the source into the
     * target: matching files are overwritten and other target files are kept.
     */
    void copyDirectory(String source, String target) throws Exception {
        if (source == null || target == null) {
            throw new NullPointerException("Unable to publish app as the required directories are not defined");
        }
        URL app = getClass().getClassLoader().getResource(source);
        URL war = getClass().getClassLoader().getResource(target);
        if (app == null || war == null) {
            throw new NullPointerException("Unable to publish app as the required directories (" +
                    source + " and " + target + ") could not be found");
        }
        File srcDir = new File(app.toURI());
        File targetDir = new File(war.toURI());
        logger.trace("Copying files from {} to {}", srcDir.getAbsolutePath(), targetDir.getAbsolutePath());
        FileUtils.copyDirectory(srcDir, targetDir);
    }

    /**
     * Creates a war-file based on the settings in the publish config
     * @param appId the id of the app
     * @param packDirPath the path to the directory containing the app that should be packaged
     * @throws Exception when something goes wrong
     */
    void createWarFile(String appId, String packDirPath) throws Exception {
        if (appId == null || packDirPath == null) {
            throw new NullPointerException("Unable to publish app as the app ID and WAR-file location have " +
                    "not been correctly defined");
        }
        // For app ID myapp this is myapp.war on both packaging paths.
        String warFileName = appId + WAR_EXTENSION;
        try {
            // Packaging based on Maven
            if (!isStandalone() && publishConfig != null) {
                // Base name of the WAR that Maven writes under dist, without the .war extension.
                String mavenWarFileName = publishConfig.value(MAVEN_WAR_FILE).as_string();
                if (mavenWarFileName.isEmpty()) {
                    throw new PublishException("Unable to create WAR-file for " +
                            appId + " as the publishing" +
                            "configuration (services.publish.fusion) is missing an entry for " + MAVEN_WAR_FILE);
                }
                // The classpath root serves as the project directory and as the working directory
                // for the wrapper, so the relative wrapper and settings paths resolve against it.
                File appRoot = getAppRoot();
                if (!appRoot.exists()) {
                    throw new FileNotFoundException("Unable to access app root");
                }
                MavenCommandBuilder commandBuilder = new MavenCommandBuilder(MAVEN_WRAPPER_LOCATION + MAVEN_WRAPPER);
                String[] command = commandBuilder.clean().packageApp().settings(MAVEN_WRAPPER_LOCATION + MAVEN_SETTINGS_FILE).build();
                logger.debug("Packaging app as [{}] into [{}] using: {}", warFileName, PUBLISH_DIR, commandBuilder.toString());
                // A non-zero exit code means packaging failed. If the process is still running
                // after the wait, exitValue throws and the catch below wraps that exception.
                if (process(appRoot, command).exitValue() != 0) {
                    throw new PublishException("Error packaging app: " + appId);
                } else {
                    logger.debug("{} successfully packaged", appId);
                    // Create the publish dir if it doesn't exist yet
                    File warFiles = new File(appRoot, PUBLISH_DIR);
                    if (!warFiles.exists()) {
                        warFiles.mkdir();
                    }
                    // Copy the newly created war to the publish dir
                    checkFileInDirectory(warFiles, warFileName);
                    // Copies dist/<maven-war-file>.war to publish/<appId>.war and replaces any
                    // earlier publish of the same app.
                    Files.copy(
                            Paths.get(appRoot.toString(), "dist", mavenWarFileName + WAR_EXTENSION).toAbsolutePath(),
                            Paths.get(appRoot.toString(), PUBLISH_DIR, appId + WAR_EXTENSION).toAbsolutePath(),
                            StandardCopyOption.REPLACE_EXISTING
                    );
                }
            } else {
                // Packaging by zipping the pack directory
                URL packDirUrl = getClass().getClassLoader().getResource(packDirPath);
                if (packDirUrl == null) {
                    throw new NullPointerException("Unable to publish app as the WAR-file location " + packDirPath + "could not be found");
                }
                File packDir = new File(packDirUrl.toURI());
                checkFileInDirectory(packDir.getParentFile(), warFileName);
                File outputWar = new File(packDir.getParentFile(), warFileName);
                // Any earlier WAR is removed first, so the zip is always written to a fresh file.
                Files.deleteIfExists(outputWar.toPath());
                ZipUtil.pack(packDir, outputWar);
            }
        } catch (Exception ex) {
            // Every failure is wrapped again, including the PublishExceptions thrown above, so the
            // message always starts with Unable to create <appId>.war.
            logger.error(ex.getMessage());
            throw new PublishException("Unable to create " + warFileName, ex);
        }
    }

    /**
     * Starts the command in the given directory and logs its merged output line by line until the
     * stream closes. It then waits for exit, which keeps the child from stalling on a full output
     * pipe.
     */
    private Process process(File workingDirectory, String... command) throws Exception {
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        logger.trace("Working directory: {}", workingDirectory);
        processBuilder.directory(workingDirectory);
        // the error output is read, and logged, with the standard output
        processBuilder.redirectErrorStream(true);
        Process process = processBuilder.start();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = br.readLine()) != null) {
                logger.trace(line);
            }
        }
        // The boolean result of the timed wait is ignored; the caller's exitValue call reveals
        // whether the process actually finished.
        process.waitFor(5, TimeUnit.MINUTES);
        return process;
    }

    /**
     * POSTs a disabled webapp entity to the Fusion app's webapps URL, with context path /<appId>.
     * Name and app type fall back to the app ID and the default type. A conflict counts as
     * success, so republishing an existing app continues to the upload.
     */
    public void createWebapp(AppRequest appRequest, String fusionAppId, HttpServletRequest httpServletRequest) throws Exception {
        if (appRequest.getAppId() == null) {
            throw new NullPointerException("Unable to publish app as the app ID is not defined");
        }
        String appId = appRequest.getAppId();
        try {
            DataObject entity = new DataObject();
            entity.set("id", appId);
            entity.set("name", (appRequest.getAppName() != null) ? appRequest.getAppName() : appId);
            entity.set("contextPath", "/" + appId);
            entity.set("enabled", false);
            entity.set(AppConstants.AS_APP_TYPE, (appRequest.getAppType() != null) ? appRequest.getAppType() : AppConstants.DEFAULT_APP_TYPE);
            // Add Studio's version number as a field
            String version = versioningService.getAppStudioVersionNumber(httpServletRequest);
            if (version == null) {
                throw new NullPointerException("Unable to retrieve version number from webapp " + appId);
            }
            entity.set(AppConstants.AS_VERSION, version);
            String url = getWebappsUrl(fusionAppId);
            logger.debug("Calling {} to create webapp", url);
            HttpPost request = new HttpPost(url);
            request.setEntity(new StringEntity(mapper.writeValueAsString(entity), ContentType.APPLICATION_JSON));
            FusionResponse response = sendRequest(request);
            // Conflict is checked before isOk, so an existing webapp is logged and accepted rather
            // than treated as an error.
            if (response.hasConflict()) {
                logger.debug("A webapp with id {} already exists", appId);
            } else if (!response.isOk()) {
                logger.error("Error creating webapp {}. Fusion responded with: {}", appId, response.getContentAsString());
                throw new PublishException("Error creating webapp " + appId, response);
            } else {
                logger.debug("Webapp successfully created for {}", appId);
            }
        } catch (Exception ex) {
            // The PublishException thrown above is wrapped as well, so its message gains the Error
            // publishing app prefix.
            throw new PublishException("Error publishing app " + appId, ex);
        }
    }

    private String getWebappsUrl(String fusionAppId) {
        Parameters parameters = new Parameters();
        parameters.addParameterValue(FusionWebAppsApiRequestBuilder.FUSION_APP, fusionAppId);
        return requestBuilder.build(parameters);
    }

    /**
     * Finds <warId>.war and PUTs its bytes to <webapps URL>/<warId>/war. Failures while locating
     * the file become PublishExceptions before any request is sent.
     */
    public void uploadWarFile(String warId, String warPath, String fusionAppId) throws Exception {
        if (warId == null || warPath == null) {
            throw new NullPointerException("Unable to publish app as the WAR-file ID and WAR-file location have " +
                    "not been correctly defined");
        }
        String warFile = warId + WAR_EXTENSION;
        File uploadWar;
        try {
            // When neither standalone nor integrated, the WAR is taken from the publish directory
            // that Maven packaging fills. Otherwise it is looked up under warPath.
            if (!isStandalone() && !isIntegrated()) {
                File appRoot = getAppRoot();
                if (!appRoot.exists()) {
                    throw new FileNotFoundException("Unable to access app root");
                }
                checkFileInDirectory(new File(appRoot, PUBLISH_DIR), warFile);
                uploadWar = Paths.get(appRoot.toString(), PUBLISH_DIR, warFile).toFile();
            } else {
                checkFileInDirectory(new File(warPath), warFile);
                String warFileLocation = warPath + "/" + warFile;
                try {
                    // warPath/warFile is tried as a classpath resource first. A missing resource
                    // makes toURI throw NullPointerException, so the file-system path relative to
                    // the working directory is used instead; for the default ./ this is
                    // ./myapp.war.
                    uploadWar = new File(getClass().getClassLoader().getResource(warFileLocation).toURI());
                } catch (NullPointerException ex) {
                    uploadWar = new File(warFileLocation);
                }
            }
        } catch (Exception ex) {
            throw new PublishException("Error uploading " + warFile + " to Fusion", ex);
        }
        try (FileInputStream stream = new FileInputStream(uploadWar)) {
            String warUrl = getWebappsUrl(fusionAppId);
            HttpPut request = new HttpPut(warUrl + "/" + warId + "/" + "war");
            // The whole WAR is read into memory before it is sent.
            request.setEntity(new ByteArrayEntity(IOUtils.toByteArray(stream), ContentType.APPLICATION_OCTET_STREAM));
            FusionResponse response = sendRequest(request);
            if (!response.isOk()) {
                logger.error("Error uploading {}. Fusion responded with: {}", warFile, response.getContentAsString());
                throw new PublishException("Error uploading " + warFile + " to Fusion", response);
            } else {
                logger.debug("{} successfully uploaded to Fusion", warFile);
            }
        } catch (IOException ex) {
            throw new PublishException("Error reading " + warFile, ex);
        }
    }

    /**
     * Both paths are canonicalised, which resolves .. and symbolic links, and the file must lie
     * strictly inside the directory. For example, /r/publish with ../x.war gives /r/x.war and is
     * rejected, as is a name that resolves to the directory itself.
     */
    private static void checkFileInDirectory(File directory, String fileName) throws IOException {
        Path dirPath = directory.getCanonicalFile().toPath();
        Path filePath = new File(directory, fileName).getCanonicalFile().toPath();
        if (!filePath.startsWith(dirPath) || filePath.equals(dirPath)) {
            throw new IOException("Invalid file name " + fileName);
        }
    }

    boolean isStandalone() {
        return AppUtils.isStandalone();
    }

    boolean isIntegrated() {
        // Integrated mode means running inside a Jetty installation, detected by the jetty.home
        // system property.
        return System.getProperty("jetty.home") != null;
    }

    /**
     * Returns the root folder of the app on the class path.
     */
    private File getAppRoot() throws Exception {
        URL resource = this.getClass().getClassLoader().getResource(".");
        if (resource == null) {
            throw new NullPointerException("Unable to publish app as the required resources could not be found");
        }
        return new File(resource.toURI());
    }
}
