/*
 * Builds a downloadable project for a search app in steps the caller runs in order. unpack fills a
 * random temp directory with a template project, update overlays the app's current files, and pack
 * renames and zips it as <appId>.zip. Standalone mode takes the template from the classpath and
 * the overlay from local app and config directories. Otherwise the template comes from the blob
 * store by webapp type and version, and the overlay from a WAR saved from the current editing
 * session into a staging web app. cleanUpWorkDir and deleteStagingWebApp remove the leftovers
 * afterwards.
 */
package renretia.app.project;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ZipUtil;

import renretia.app.AppConstants;
import renretia.app.AppUtils;
import renretia.app.launch.TemplateVersioningService;
import renretia.fig.Fig;
import renretia.fusion.FusionResponse;
import renretia.fusion.fs.FileSystemService;
import renretia.model.DataObject;

@Singleton
@SuppressWarnings("PMD.TooManyMethods")
public class ProjectService extends FusionService {

    private static final Logger logger = LoggerFactory.getLogger(ProjectService.class);

    public static final String SEARCH_APP_PROJECT = "search-app-project";
    public static final String SEARCH_APP_PROJECT_ZIP = SEARCH_APP_PROJECT + ProjectConstants.ZIP_EXTENSION;

    /**
     * Appended to the app id to name the staging web app, its WAR and its unpack directory; "shop"
     * gives shop-project-staging and shop-project-staging.war.
     */
    private static final String STAGING_APP_SUFFIX = "-project-staging";
    private static final String WAR_EXTENSION = ".war";

    private static final String URL_SEPARATOR = "/";

    private static final String STANDALONE_APP_DIR = "app";
    private static final String STANDALONE_CONF_DIR = "config";

    private static final String PROJECT_APP_DIR = "src/main/webapp";
    private static final String PROJECT_CONF_DIR = "src/main/resources/conf";

    /**
     * The WAR keeps configuration under WEB-INF/classes/conf, which update copies into the
     * project's PROJECT_CONF_DIR.
     */
    private static final String WAR_CONF_DIR = "WEB-INF/classes/conf";

    private static final String PROJECT_VIEW_DIR = "views";
    private static final String PROJECT_ASSETS_DIR = "assets";
    private static final String PROJECT_THEME_FILE = "/styles/includes/theme.less";

    private FileSystemService fileSystemService;

    @Inject
    public ProjectService(final Fig fig, final FileSystemService fileSystemService) {
        super(fig);
        this.fileSystemService = fileSystemService;
    }

    @SuppressWarnings("PMD.AvoidFileStream")
    File unpack(final String id) throws Exception {

        // A random UUID name gives each call its own directory under the system temp directory.
        final File tempDir = Paths.get(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString()).toFile();
        // An existing directory is reused; if it neither exists nor can be created, the
        // FileNotFoundException below is thrown.
        if (tempDir.exists() || tempDir.mkdir()) {

            final Path projectTempLocation = tempDir.toPath();

            try {

                final Path projectZip;
                final Path project;

                if (AppUtils.isStandalone()) {

                    // Both branches leave the template ZIP at projectZip and unpack it into
                    // <tempDir>/search-app-project, the layout update and pack expect.
                    projectZip = projectTempLocation.resolve(SEARCH_APP_PROJECT_ZIP);
                    project = projectTempLocation.resolve(SEARCH_APP_PROJECT);

                    final String searchAppProjectZip = Paths.get("resources", SEARCH_APP_PROJECT_ZIP).toString();
                    final URL projectResource = getClass().getClassLoader().getResource(searchAppProjectZip);

                    if (projectResource == null) {
                        throw new FileNotFoundException("Error unpacking project: unable to locate " + SEARCH_APP_PROJECT_ZIP);
                    }

                    logger.debug("Copying search app project from {} into {}", projectResource, projectTempLocation);

                    Files.copy(Paths.get(projectResource.toURI()).toAbsolutePath(), projectZip, StandardCopyOption.REPLACE_EXISTING);

                } else {

                    // Here the ZIP keeps the template's own file name, which is why cleanUpWorkDir
                    // deletes both ZIP names.
                    projectZip = projectTempLocation.resolve(TemplateVersioningService.PROJECT_ZIP);
                    project = projectTempLocation.resolve(SEARCH_APP_PROJECT);

                    logger.debug("Retrieving webapp {}", id);

                    final FusionResponse response = get(webappsApiUrl + URL_SEPARATOR + id);

                    if (response.isOk()) {

                        final DataObject webApp = response.getContentAsMap();
                        final String type = webApp.getAsString(AppConstants.AS_APP_TYPE);
                        final String version = webApp.getAsString(AppConstants.AS_VERSION);

                        // Both values are needed to locate the template; if either is null or
                        // empty, the unpack is aborted.
                        if (Strings.isNullOrEmpty(type) || Strings.isNullOrEmpty(version)) {
                            throw new NullPointerException("Error reading type and version of webapp " + id);
                        }

                        // For type "t" and version "2", the id is PROJECT_TEMPLATE_BASE_ID
                        // followed by "t/2/" and PROJECT_ZIP.
                        final String templateId = new StringBuilder()
                                .append(TemplateVersioningService.PROJECT_TEMPLATE_BASE_ID)
                                .append(type)
                                .append(URL_SEPARATOR)
                                .append(version)
                                .append(URL_SEPARATOR)
                                .append(TemplateVersioningService.PROJECT_ZIP)
                                .toString();

                        logger.debug("Retrieving {} from blob store", templateId);

                        final renretia.fusion.fs.File file = fileSystemService.load(templateId);

                        // A null result means no such template is stored; it is reported as a
                        // NullPointerException naming the template id.
                        if (file != null) {

                            try (final FileOutputStream handle = new FileOutputStream(projectZip.toFile())) {
                                IOUtils.write(file.getContent(), handle);
                            }

                        } else {
                            throw new NullPointerException("Unable to retrieve " + templateId + " from the blob store");
                        }

                    } else {
                        logger.error("Fusion responded with {}", response.getContentAsString());
                        throw new FileNotFoundException("Error retrieving webapp " + id);
                    }

                }

                logger.debug("Unpacking project template into {}", project);
                ZipUtil.unpack(projectZip.toFile(), project.toFile());

            } catch (DirectoryNotEmptyException ex) {
                logger.debug("Unable to unpack project template as {} is not empty - deleting then retrying", tempDir);
                FileUtils.deleteDirectory(tempDir);
                return unpack(id);
            } catch (Exception ex) {
                // the caller never gets the directory, so it is deleted here
                FileUtils.deleteDirectory(tempDir);
                throw ex;
            }

            // Returns the work directory, not the project inside it; callers reach the project
            // through SEARCH_APP_PROJECT.
            return projectTempLocation.toFile();

        } else {
            throw new FileNotFoundException("Error unpacking project: unable to create temporary directory");
        }
    }

    public void update(final String dir, final String appId) throws Exception {

        if (dir != null && !dir.isEmpty()) {

            if (AppUtils.isStandalone()) {

                // FileUtils.copyDirectory merges into the template's directories, and source files
                // replace template files at the same relative path.
                copy(STANDALONE_APP_DIR, Paths.get(dir, SEARCH_APP_PROJECT, PROJECT_APP_DIR).toString());
                copy(STANDALONE_CONF_DIR, Paths.get(dir, SEARCH_APP_PROJECT, PROJECT_CONF_DIR).toString());

            } else {

                logger.debug("Creating a temporary staging web app for attaching WAR-file with current editing session");

                final String stagingApp = appId + STAGING_APP_SUFFIX;
                // Throws IOException if the staging name would resolve to the work directory
                // itself or outside it, e.g. an appId of "../x"; the returned path is not used.
                resolveInside(dir, stagingApp);
                DataObject requestBody = new DataObject();
                requestBody.set("id", stagingApp);
                requestBody.set("name", stagingApp);
                requestBody.set("contextPath", URL_SEPARATOR + stagingApp);

                FusionResponse response = this.post(webappsApiUrl, requestBody);

                // A conflict response is accepted as well, so a staging app that already exists
                // under this id does not stop the download.
                if (response.isOk() || response.hasConflict()) {

                    logger.debug("Requesting current editing session id");

                    // For base URL U and appId "shop", this yields U/shop/edits, whose response
                    // lists the editing sessions.
                    final String webappsApiUrlForWebapp = new WebappsEndpointExtender(webappsApiUrl)
                            .forApp(appId)
                            .edits()
                            .build();

                    response = this.get(webappsApiUrlForWebapp);

                    if (response.isOk()) {

                        final DataObject[] content = response.getContentAsArray();

                        // Only the first session is used; an empty list or an empty first id ends
                        // the update with an IOException.
                        if (content.length == 0 || content[0].getAsString("id").isEmpty()) {
                            throw new IOException("Error downloading app. No editing session could be found for [" + appId + "]");
                        }

                        logger.debug("Saving current editing session as WAR-file into staging web app");

                        requestBody = new DataObject();
                        requestBody.set("type", "save_as");
                        requestBody.set("appId", stagingApp);

                        // Posts to U/shop/edits/<sessionId>/action, asking Fusion to save that
                        // session as a WAR into the staging app.
                        response = this.post(new WebappsEndpointExtender(webappsApiUrlForWebapp)
                            .forSession(content[0].getAsString("id"))
                            .action()
                            .build(), requestBody);

                        if (response.isOk() || response.hasNoContent()) {

                            logger.debug("Downloading staged WAR-file");

                            // Writes U/shop-project-staging/war to <dir>/shop-project-staging.war;
                            // download itself throws an IOException when the status is not ok.
                            response = this.download(new WebappsEndpointExtender(webappsApiUrl)
                                .forApp(stagingApp)
                                .war()
                                .build(), Paths.get(dir, stagingApp + WAR_EXTENSION).toFile());

                            if (response.isOk()) {

                                final String stagingWar = stagingApp + WAR_EXTENSION;
                                logger.debug("Unpacking staged WAR-file: {}", stagingWar);

                                final Path stagingProjectWar = Paths.get(dir).resolve(stagingWar);
                                final Path unpackedStaging = Paths.get(dir).resolve(stagingApp);

                                ZipUtil.unpack(stagingProjectWar.toFile(), unpackedStaging.toFile());

                                logger.debug("Extracting user-editable files - copying into unpacked search app project");

                                // Only views, assets, configuration and the theme file are taken
                                // from the WAR; everything else keeps the template's content.
                                copy(Paths.get(dir, stagingApp, PROJECT_VIEW_DIR).toString(), Paths.get(dir, SEARCH_APP_PROJECT, PROJECT_APP_DIR, PROJECT_VIEW_DIR).toString());
                                copy(Paths.get(dir, stagingApp, PROJECT_ASSETS_DIR).toString(), Paths.get(dir, SEARCH_APP_PROJECT, PROJECT_APP_DIR, PROJECT_ASSETS_DIR).toString());
                                copy(Paths.get(dir, stagingApp, WAR_CONF_DIR).toString(), Paths.get(dir, SEARCH_APP_PROJECT, PROJECT_CONF_DIR).toString());
                                copy(Paths.get(dir, stagingApp, PROJECT_THEME_FILE).toString(), Paths.get(dir, SEARCH_APP_PROJECT, PROJECT_APP_DIR, PROJECT_THEME_FILE).toString());

                            } else {
                                throw new IOException(response.getContentAsString());
                            }

                        } else {
                            throw new IOException(response.getContentAsString());
                        }

                    } else {
                        throw new IOException(response.getContentAsString());
                    }

                } else {
                    // Each failing step's response body becomes the IOException message.
                    throw new IOException(response.getContentAsString());
                }
            }

        } else {
            throw new NullPointerException("Error updating project: the directory containing the unpacked project is undefined.");
        }
    }

    private void copy(final String src, final String tgt) throws Exception {
        if (src != null && tgt != null) {

            final File srcResource = toFile(src);
            final File targetResource = toFile(tgt);

            logger.debug("Copying {} from {} to {}", src, srcResource, targetResource);

            // Directories are merged into the target; anything else, including a missing source,
            // goes to copyFile, which fails if the source does not exist.
            if (srcResource.isDirectory()) {
                FileUtils.copyDirectory(srcResource, targetResource);
            } else {
                FileUtils.copyFile(srcResource, targetResource);
            }

        } else {
            throw new NullPointerException("Unable to copy project files as the required directories are not defined: source => " + src + ", target => " + tgt);
        }
    }

    /**
     * Normalises dir to an absolute path and resolves name against it, rejecting any result
     * outside dir or equal to it. With dir /tmp/w, "shop" gives /tmp/w/shop. "../x" normalises to
     * /tmp/x and "." to /tmp/w, and both throw IOException.
     */
    private static Path resolveInside(final String dir, final String name) throws IOException {
        final Path base = Paths.get(dir).toAbsolutePath().normalize();
        final Path resolved = base.resolve(name).normalize();
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            throw new IOException("Invalid project name: " + name);
        }
        return resolved;
    }

    /**
     * Tries the name as a classpath resource first. When getResource returns null, calling toURI
     * throws NullPointerException, and the name is then used as a plain filesystem path.
     */
    private File toFile(final String file) throws Exception {
        try {
            return new File(getClass().getClassLoader().getResource(file).toURI());
        } catch (NullPointerException ex) {
            return new File(file);
        }
    }

    public void pack(final File dir, final String appId) throws IOException {
        if (dir != null && dir.exists()) {
            if (appId != null && !appId.isEmpty()) {

                final String projectLocation = dir.toString();

                final Path app = resolveInside(projectLocation, appId);

                // Moves search-app-project to <dir>/<appId>, replacing an existing entry of that
                // name, then zips that directory into <dir>/<appId>.zip, the file ProjectResource
                // returns.
                Files.move(Paths.get(projectLocation, ProjectService.SEARCH_APP_PROJECT), app, StandardCopyOption.REPLACE_EXISTING);
                ZipUtil.pack(app.toFile(), new File(app.toString() + ProjectConstants.ZIP_EXTENSION));

            } else {
                throw new NullPointerException("Error packing project: the app id is not defined");
            }
        } else {
            throw new FileNotFoundException("Error packing project: the directory containing the unpacked project cannot be found");
        }
    }

    /**
     * Deletes <webappsApiUrl>/<appId>-project-staging; ok and no-content both count as success,
     * and any other reply becomes an IOException.
     */
    void deleteStagingWebApp(final String appId) throws Exception {
        final FusionResponse response = this.delete(new WebappsEndpointExtender(webappsApiUrl).forApp(appId + STAGING_APP_SUFFIX).build());
        if (!response.isOk() && !response.hasNoContent()) {
            throw new IOException(response.getContentAsString());
        }
    }

    /**
     * Removes the intermediate files of one download but leaves <appId>.zip and workDir itself.
     * deleteQuietly ignores missing or undeletable files, while deleteDirectory can throw
     * IOException; resolveInside throws for an appId that points at workDir or outside it.
     */
    void cleanUpWorkDir(final String workDir, final String appId) throws IOException {
        FileUtils.deleteQuietly(Paths.get(workDir, ProjectService.SEARCH_APP_PROJECT_ZIP).toFile());
        FileUtils.deleteQuietly(Paths.get(workDir, TemplateVersioningService.PROJECT_ZIP).toFile());
        FileUtils.deleteDirectory(resolveInside(workDir, appId).toFile());

        final String projectStagingDir = appId + STAGING_APP_SUFFIX;
        FileUtils.deleteDirectory(resolveInside(workDir, projectStagingDir).toFile());
        FileUtils.deleteQuietly(resolveInside(workDir, projectStagingDir + WAR_EXTENSION).toFile());
    }

    /**
     * Each call appends "/" and one segment, as given and unencoded, then returns the same
     * instance, so calls chain in URL order. build does not reset the builder, so each URL needs a
     * new instance.
     */
    private class WebappsEndpointExtender {

        private StringBuilder builder;

        public WebappsEndpointExtender(final String root) {
            this.builder = new StringBuilder(root);
        }

        public WebappsEndpointExtender forApp(final String id) {
            this.builder.append(URL_SEPARATOR);
            this.builder.append(id);
            return this;
        }

        public WebappsEndpointExtender edits() {
            this.builder.append(URL_SEPARATOR);
            this.builder.append("edits");
            return this;
        }

        public WebappsEndpointExtender forSession(final String id) {
            this.builder.append(URL_SEPARATOR);
            this.builder.append(id);
            return this;
        }

        public WebappsEndpointExtender action() {
            this.builder.append(URL_SEPARATOR);
            this.builder.append("action");
            return this;
        }

        public WebappsEndpointExtender war() {
            this.builder.append(URL_SEPARATOR);
            this.builder.append("war");
            return this;
        }

        public String build() {
            return this.builder.toString();
        }

    }

}
