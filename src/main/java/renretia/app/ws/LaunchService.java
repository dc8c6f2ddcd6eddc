package renretia.app.ws;

import com.google.inject.Inject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ZipUtil;

import renretia.app.inspection.service.AppConfigurationService;
import renretia.app.inspection.service.FusionApiConfigurationService;
import renretia.app.inspection.service.MessageProducerConfigurationService;
import renretia.app.inspection.service.PlatformConfigurationService;
import renretia.app.inspection.service.SearchHTMLModifier;
import renretia.app.inspection.service.SecurityConfigurationService;
import renretia.app.inspection.service.ThemeModifier;
import renretia.app.launch.LaunchRequest;
import renretia.app.project.FusionService;
import renretia.app.publish.PublishService;
import renretia.fig.Fig;
import renretia.fusion.FusionResponse;

/**
 * Builds a webapp from the WAR template bundled on the class path and publishes it to Fusion.
 */
public class LaunchService extends FusionService {

    private static final Logger logger = LoggerFactory.getLogger(LaunchService.class);
    public static final String SEARCH_APP_TEMPLATE = "search-app-template";
    public static final String SEARCH_APP_TEMPLATE_WAR = SEARCH_APP_TEMPLATE + ".war";
    private static final String APP_PROPERTIES = "app.properties";

    @Inject
    private AppConfigurationService appService;

    @Inject
    private FusionApiConfigurationService fusionApiService;

    @Inject
    private PlatformConfigurationService platformService;

    @Inject
    private MessageProducerConfigurationService messageService;

    @Inject
    private SecurityConfigurationService securityService;

    @Inject
    private SearchHTMLModifier searchHTMLModifier;

    @Inject
    private ThemeModifier themeModifier;

    @Inject
    private PublishService publishService;

    @Inject
    public LaunchService(Fig fig) {
        super(fig);
    }

    /**
     * 200 means taken, 404 means free, and any other status throws with the response body as the
     * message.
     */
    public boolean webappAlreadyExists(LaunchRequest request) throws Exception {
        FusionResponse response = get(webappsApiUrl + "/" + request.getAppId());

        if (response.isOk()) {
            return true;
        } else if (response.isNotFound()) {
            return false;
        } else {
            logger.info("An error occurred: {}", response.getContentAsString());
            throw new IOException(response.getContentAsString());
        }
    }

    /**
     * Unzip search-app-template.war from the class path into a temporary folder
     * within the system's temporary folder.
     *
     * All the App's working files will be located within this folder until the point when it is
     * packaged up and deployed within Fusion.
     *
     * @return the unique temporary folder containing the unpacked WAR file.
     */
    public File unpackTemplate() throws Exception {
        URL templateResource = getClass().getClassLoader().getResource(SEARCH_APP_TEMPLATE_WAR);

        // Null means the template WAR is not on the class path at all.
        if (templateResource == null) {
            throw new FileNotFoundException("Error unpacking template: unable to locate " + SEARCH_APP_TEMPLATE_WAR);
        }

        // Grab a temporary folder within the system's temp directory:
        File tempTemplateDir = Paths.get(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString()).toFile();

        try {

            // The random folder name keeps concurrent launches apart. mkdir creates only this last
            // level, so the system temp directory must already exist.
            if (!tempTemplateDir.exists() && !tempTemplateDir.mkdir()) {
                throw new FileNotFoundException("Error unpacking template: unable to create temporary directory");
            }

            Path templateTempLocation = tempTemplateDir.toPath();
            Path templateWar = templateTempLocation.resolve(SEARCH_APP_TEMPLATE_WAR);
            Path unpackedWar = templateTempLocation.resolve(SEARCH_APP_TEMPLATE);

            logger.debug("Copying search app template from {} into {}", templateResource, templateTempLocation);

            // Copy template into the new temporary directory
            Files.copy(Paths.get(templateResource.toURI()).toAbsolutePath(), templateWar, StandardCopyOption.REPLACE_EXISTING);

            logger.debug("Unpacking search app template into {}", unpackedWar);

            // Unpack the template War file into the temporary directory
            ZipUtil.unpack(templateWar.toFile(), unpackedWar.toFile());

        } catch (DirectoryNotEmptyException ex) {

            // The directory was not empty, so delete the existing temporary directory
            FileUtils.deleteDirectory(tempTemplateDir);

            // And try again
            return unpackTemplate();
        } catch (Exception ex) {
            // the caller never gets the directory, so it is deleted here
            FileUtils.deleteDirectory(tempTemplateDir);
            throw ex;
        }

        // Holds both the copied WAR and the unpacked folder; the caller owns it and must delete
        // it.
        return tempTemplateDir;
    }

    /**
     * Updates the unpacked template with the given App settings
     *
     * @param templateDir the temporary directory where the template auto-configuration takes place
     * @param request contains the settings to update the template with
     * @throws IOException
     */
    public void updateTemplate(String templateDir, final LaunchRequest request) throws IOException {

        // Update configuration files:
        String configRoot = Paths.get(templateDir, SEARCH_APP_TEMPLATE, "/WEB-INF/classes/conf").toString();

        appService.updateStatus(true, configRoot);
        fusionApiService.write(request, configRoot);
        platformService.write(request, configRoot);
        messageService.write(request, configRoot);
        securityService.write(request, configRoot);

        // Update application settings within the app folder:
        String fileRoot = Paths.get(templateDir, SEARCH_APP_TEMPLATE).toString();


        searchHTMLModifier.setRootAndWrite(request, fileRoot);
        themeModifier.setRootAndWrite(request, fileRoot);

        File appProperties = Paths.get(fileRoot, APP_PROPERTIES).toFile();

        // Created empty when absent so that updateFile's existence check passes.
        if (!appProperties.exists() && !appProperties.createNewFile()) {
            throw new IOException("Error updating template: unable to create " + APP_PROPERTIES);
        }

        // Appends one line and keeps any existing ones. A null app name is written as "app-name:
        // null".
        updateFile(appProperties, content -> {
            content.add("app-name: " + request.getAppName());
        });
    }

    /**
     * Reads every line into a mutable copy, lets the updater edit it, then overwrites the file
     * with the result. Throws if the file is missing.
     */
    private void updateFile(File file, FileUpdater fileUpdater) throws IOException {
        if (!file.exists()) {
            throw new FileNotFoundException("Error updating file [" + file + "] as it does not exist");
        }

        if (file.exists()) {
            Path pathToFile = file.toPath();
            List<String> content = new ArrayList<>(Files.readAllLines(pathToFile));

            // Update the content before writing it back:
            fileUpdater.update(content);

            Files.write(pathToFile, content);
        }
    }

    /**
     * Packages the template into a WAR file after renaming the temporary directory with the desired App ID
     *
     * @param appDir  the unpacked template directory containing the updated files and configuration
     * @param request the launch request
     * @throws IOException
     */
    public void packApplication(File appDir, LaunchRequest request) throws IOException {
        if (!appDir.exists()) {
            throw new FileNotFoundException("Error packing app: " + appDir + " does not exist");
        }

        String appLocation = appDir.toString();

        // Guards the rename target. With base /tmp/u, an app ID of "../x" normalizes to /tmp/x and
        // fails startsWith, and "." resolves to the base itself, so both are rejected.
        Path baseDir = Paths.get(appLocation).toAbsolutePath().normalize();
        Path app = baseDir.resolve(request.getAppId()).normalize();

        if (!app.startsWith(baseDir) || app.equals(baseDir)) {
            throw new IOException("Error packing app: invalid app ID [" + request.getAppId() + "]");
        }

        // Rename the packaged template directory with the App's unique ID
        Files.move(
            Paths.get(appLocation, SEARCH_APP_TEMPLATE),
            app,
            StandardCopyOption.REPLACE_EXISTING);

        // Package the App for deployment:
        ZipUtil.pack(app.toFile(), new File(app.toString() + ".war"));
    }

    /**
     * Publish the App to the Fusion server.
     *
     * @param warDir  the directory containing the WAR file containing the packaged App
     * @param request the web service request containing the parameters for the App
     * @param httpServletRequest the HTTP servlet request, for the version number written to the webapp
     * @throws Exception if an error occurs
     */
    public void publish(String warDir, LaunchRequest request, HttpServletRequest httpServletRequest) throws Exception {
        // The webapp is created before the WAR upload; if creation throws, nothing is uploaded.
        publishService.createWebapp(request, request.getFusionApp(), httpServletRequest);
        publishService.uploadWarFile(request.getAppId(), warDir, request.getFusionApp());
    }
}
