package renretia.app.launch;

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

import renretia.app.AppConstants;
import renretia.app.AppRequest;
import renretia.app.inspection.service.AppConfigurationService;
import renretia.app.inspection.service.FusionApiConfigurationService;
import renretia.app.inspection.service.MessageProducerConfigurationService;
import renretia.app.inspection.service.PlatformConfigurationService;
import renretia.app.inspection.service.SearchHTMLModifier;
import renretia.app.inspection.service.SecurityConfigurationService;
import renretia.app.inspection.service.ThemeModifier;
import renretia.app.project.FusionService;
import renretia.app.publish.PublishService;
import renretia.fig.Fig;
import renretia.fusion.FusionResponse;

/**
 * Carries out the launch steps: checks for an existing webapp, unpacks and configures the bundled
 * template, packs it as a war and publishes it through the Fusion API.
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
    private TemplateVersioningService versioningService;

    @Inject
    public LaunchService(Fig fig) {
        super(fig);
    }

    /**
     * Checks whether the webapp the user is trying to create already exists
     * @param launchRequest The request with the details specified by the user
     * @return  whether the webapp already exists
     * @throws Exception    thrown if an error occurs while checking whether the webapp exists (other than not finding it!)
     */
    public boolean webappAlreadyExists(LaunchRequest launchRequest) throws Exception {
        FusionResponse response = get(webappsApiUrl + "/" + launchRequest.getAppId());

        if (response.isOk()) {
            return true;
        }
        else if (response.isNotFound()) {
            return false;
        }

        // Any status other than OK or not found is an error. The response body becomes the
        // exception message.
        logger.info("An error occurred: {}", response.getContentAsString());
        throw new IOException(response.getContentAsString());
    }

    /**
     * Unpacks the search-app-template into a temporary directory
     * @return  the directory to which the template was unpacked
     * @throws Exception if an error occurs while unpacking the file
     */
    public File unpackTemplate() throws Exception {
        // The template war must be on the classpath, or unpacking stops before any directory is
        // created.
        URL templateResource = getClass().getClassLoader().getResource(SEARCH_APP_TEMPLATE_WAR);
        File tempTemplateDir;

        if (templateResource == null) {
            throw new FileNotFoundException("Error unpacking template: unable to locate " + SEARCH_APP_TEMPLATE_WAR);
        }

        // work out a (random) temporary location to which the template content  is unpacked
        tempTemplateDir = Paths.get(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString()).toFile();

        try {
            // An existing directory is reused. mkdir creates only the last level, so
            // java.io.tmpdir itself must exist.
            if (!tempTemplateDir.exists() && !tempTemplateDir.mkdir())
                throw new FileNotFoundException("Error unpacking template: unable to create temporary directory");

            Path templateTempLocation = tempTemplateDir.toPath();
            // Layout: <tmpdir>/<uuid>/search-app-template.war, unpacked beside it into
            // <tmpdir>/<uuid>/search-app-template/.
            Path templateWar = templateTempLocation.resolve(SEARCH_APP_TEMPLATE_WAR);
            Path unpackedWar = templateTempLocation.resolve(SEARCH_APP_TEMPLATE);

            logger.debug("Copying search app template from {} into {}", templateResource, templateTempLocation);
            // Requires the resource to be a file on the default file system; a URI pointing inside
            // a jar cannot be turned into a Path this way.
            Files.copy(Paths.get(templateResource.toURI()).toAbsolutePath(), templateWar, StandardCopyOption.REPLACE_EXISTING);

            logger.debug("Unpacking search app template into {}", unpackedWar);
            ZipUtil.unpack(templateWar.toFile(), unpackedWar.toFile());
        } catch (DirectoryNotEmptyException ex) {
            FileUtils.deleteDirectory(tempTemplateDir);

            return unpackTemplate();
        } catch (Exception ex) {
            // the caller never gets the directory, so it is deleted here
            FileUtils.deleteDirectory(tempTemplateDir);
            throw ex;
        }

        return tempTemplateDir;
    }

    /**
     * Updates the template with the config specified in the supplied request
     *
     * @param templateDir   the directory where the app template is extracted
     * @param request       the request specifying the new template config
     * @throws IOException  thrown if an error occurs when updating the template
     */
    public void updateTemplate(String templateDir, LaunchRequest request) throws IOException {
        // Example: templateDir "/tmp/abc" gives
        // "/tmp/abc/search-app-template/WEB-INF/classes/conf".
        String configRoot = Paths.get(templateDir, SEARCH_APP_TEMPLATE, "/WEB-INF/classes/conf").toString();

        // update the template config
        appService.updateStatus(true, configRoot);
        fusionApiService.write(request, configRoot);
        platformService.write(request, configRoot);
        messageService.write(request, configRoot);
        securityService.write(request, configRoot);
        // The HTML and theme modifiers take the app root, not the conf directory.
        searchHTMLModifier.setRootAndWrite(request, Paths.get(templateDir, SEARCH_APP_TEMPLATE).toString());
        themeModifier.setRootAndWrite(request, Paths.get(templateDir, SEARCH_APP_TEMPLATE).toString());

        // add in meta info
        File appProperties = Paths.get(templateDir, SEARCH_APP_TEMPLATE, APP_PROPERTIES).toFile();

        // Creates an empty file when none is shipped, so updateFile below never fails for a
        // missing file.
        if (!appProperties.exists() && !appProperties.createNewFile()) {
            throw new IOException("Error updating template: unable to create " + APP_PROPERTIES);
        }

        // Appends one line and keeps any existing content. For example, app name "Docs" adds
        // "app-name: Docs".
        updateFile(appProperties, r -> r.add("app-name: " + request.getAppName()));
    }

    /**
     * Reads the whole file as UTF-8, lets the updater edit the lines, then overwrites the file
     * with the result. A missing file throws.
     */
    private void updateFile(File file, FileUpdater fileUpdater) throws IOException {
        if (!file.exists()) {
            throw new FileNotFoundException("Error updating file [" + file + "] as it does not exist");
        }

        if (file.exists()) {
            Path pathToFile = file.toPath();
            // Copied into an ArrayList so the updater can always add or remove lines.
            final List<String> content = new ArrayList<>(Files.readAllLines(pathToFile));
            fileUpdater.update(content);

            Files.write(pathToFile, content);
        }
    }

    /**
     * Packages the updated app directory into a war
     * @param appDir        the directory that contains the app
     * @param request   the request object specifying the new template config
     * @throws IOException
     */
    public void packApplication(File appDir, LaunchRequest request) throws IOException {
        if (!appDir.exists()) {
            throw new FileNotFoundException("Error packing app: " + appDir + " does not exist");
        }

        String appLocation = appDir.toString();

        // The app ID becomes a path segment. Both sides are normalised so that ".." segments are
        // resolved before comparing.
        Path baseDir = Paths.get(appLocation).toAbsolutePath().normalize();
        Path targetDir = Paths.get(appLocation, request.getAppId()).toAbsolutePath().normalize();
        // Example with base /tmp/u: "../x" resolves to /tmp/x and "." to /tmp/u, and both are
        // rejected. "docs" resolves to /tmp/u/docs and passes.
        if (!targetDir.startsWith(baseDir) || targetDir.equals(baseDir)) {
            throw new IOException("Error packing app: invalid app ID [" + request.getAppId() + "]");
        }

        // rename it to the specified name
        Files.move(Paths.get(appLocation, SEARCH_APP_TEMPLATE), Paths.get(appLocation, request.getAppId()), StandardCopyOption.REPLACE_EXISTING);

        // pack the template
        Path app = Paths.get(appLocation, request.getAppId());
        // The war is written next to the renamed folder as <appDir>/<appId>.war. That is the
        // directory publish is given.
        ZipUtil.pack(app.toFile(), new File(app.toString() + ".war"));
    }

    /**
     * Composite service method for publishing the selected webapp.
     * This method:
     * <ol>
     *     <li>creates a new webapp</li>
     *     <li>uploads the updated webapp war file</li>
     * </ol>
     * @param warDir                the source war directory
     * @param request           the LaunchRequest object that contains the configuration specified by the user
     * @param httpServletRequest    the HTTP servlet request
     * @throws Exception if an error occurs while publishing
     */
    public void publish(String warDir, LaunchRequest request, HttpServletRequest httpServletRequest) throws Exception {
        // create the web app
        publishService.createWebapp(request, request.getFusionApp(), httpServletRequest);

        // deploy the webapp
        publishService.uploadWarFile(request.getAppId(), warDir, request.getFusionApp());
    }

    /**
     * Saves the project template if it's not already uploaded.
     *
     * @param appRequest            The request to launch the application
     * @param httpServletRequest    The HTTP servlet request
     */
    public void saveProjectTemplate(AppRequest appRequest, HttpServletRequest httpServletRequest) {
        try {
            String version = versioningService.getAppStudioVersionNumber(httpServletRequest);
            // A null app type falls back to "default-app". Example ID:
            // "app-studio/templates/default-app/4.1.0/project.zip".
            String id = versioningService.getProjectTemplateBlobStoreId(appRequest.getAppType() != null ? appRequest.getAppType() : AppConstants.DEFAULT_APP_TYPE, version);

            if (id == null) {
                throw new NullPointerException("Unable to save project template as the id is undefined");
            }

            // if the template has already been uploaded for a static release, we don't need to do it again
            if (versioningService.hasTemplate(id) && TemplateVersioningService.isStaticRelease(version)) {
                // Snapshot versions are uploaded on every launch, since their content can change
                // under the same ID.
                logger.trace("{} already uploaded", id);
                return;
            }

            logger.debug("Uploading {} to Fusion", id);
            versioningService.uploadTemplate(id);
        } catch (Exception ex) {
            // Errors are only logged and never propagate to the caller.
            logger.error("Unable to upload project template to Fusion", ex);
        }
    }
}
