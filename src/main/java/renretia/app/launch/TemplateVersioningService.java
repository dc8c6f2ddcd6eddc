package renretia.app.launch;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Manifest;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.app.project.ProjectService;
import renretia.fusion.fs.FileSystemService;

/**
 * Provides services for storing and retrieving versioned templates.
 *
 * <p/>
 * The App Studio version is obtained from the web app's <code>MANIFEST.MF</code>.
 *
 * <p/>
 * This is used when transferring the search app project sources to the Fusion Blob Store, using the specified version.
 *
 */
@Singleton
public class TemplateVersioningService {

    private static final Logger logger = LoggerFactory.getLogger(TemplateVersioningService.class);
    public static final String MANIFEST_PATH = "/META-INF/MANIFEST.MF";
    public static final String PROJECT_TEMPLATE_BASE_ID = "app-studio/templates/";
    public static final String PROJECT_ZIP = "project.zip";

    private static final String SNAPSHOT_VERSION_POSTFIX = "-SNAPSHOT";
    private static final String URL_SEPARATOR = "/";

    /**
     * Set only in the constructor.
     */
    private FileSystemService fileSystemService;

    /**
     * Provides methods for operating on project templates.
     *
     * @param fileSystemService     The file system service, for storing template content
     */
    @Inject
    public TemplateVersioningService(FileSystemService fileSystemService) {
        this.fileSystemService = fileSystemService;
    }

    /**
     * Retrieves the App Studio version number from <code>MANIFEST.MF</code>.
     *
     * @param httpServletRequest    the HTTP servlet request used for getting the manifest
     * @return  the App Studio version number, or <code>null</code> if the version could not be obtained
     */
    public String getAppStudioVersionNumber(HttpServletRequest httpServletRequest) {
        if (httpServletRequest == null) {
            // A null request throws rather than returning null like the other failure cases.
            throw new NullPointerException("Unable to get App Studio version number - the HTTP servlet request is undefined");
        }

        // getSession() creates a session when the request has none yet.
        try (InputStream inputStream = httpServletRequest.getSession().getServletContext().getResourceAsStream(MANIFEST_PATH)) {
            if (inputStream != null) {
                // Yields null when the manifest has no Version attribute. A missing manifest or an
                // IO error also ends in null.
                return new Manifest(inputStream).getMainAttributes().getValue("Version");
            }
        } catch (IOException ex) {
            logger.error("Unable to read App Studio version number from {}", MANIFEST_PATH, ex);
        }

        return null;
    }

    /**
     * Constructs the blob store ID for a project template of the specified type and version.
     *
     * @param type      The template type
     * @param version   The App Studio version
     * @return the blob store ID
     */
    String getProjectTemplateBlobStoreId(String type, String version) {
        // Example: type "default-app", version "4.1.0" gives
        // "app-studio/templates/default-app/4.1.0/project.zip". A null argument appears as the
        // text "null".
        return PROJECT_TEMPLATE_BASE_ID + type + URL_SEPARATOR + version + URL_SEPARATOR + PROJECT_ZIP;
    }

    /**
     * Checks, via the file system service, whether the specified project template is already in Fusion.
     *
     * @param id    the blob store ID of the project template
     * @return  <code>true</code> if the project template has already been uploaded, otherwise <code>false</code>
     */
    boolean hasTemplate(String id) throws Exception {
        return fileSystemService.exists(id);
    }

    /**
     * Uploads the specified template to the Fusion Blob Store.
     *
     * @param id    the blob store ID of the project template
     * @throws Exception    if an error occurs when uploading the template
     */
    void uploadTemplate(String id) throws Exception {
        // The same bundled zip is uploaded for every ID. The ID only chooses the storage key.
        InputStream stream = this.getClass().getClassLoader().getResourceAsStream(ProjectService.SEARCH_APP_PROJECT_ZIP);

        if (stream == null) {
            throw new FileNotFoundException("Error uploading project template: unable to locate " + ProjectService.SEARCH_APP_PROJECT_ZIP);
        }

        // A false result is not an error: nothing is thrown and only the success log is skipped.
        boolean success = fileSystemService.store(id, stream, MediaType.APPLICATION_OCTET_STREAM);
        if (success) {
            logger.info("{} successfully uploaded to Fusion", id);
        }
    }

    /**
     * Checks whether the specified version number relates to a static release.
     * <p/>
     * A static release does not end with a <code>-SNAPSHOT</code> suffix.
     *
     * @param version   the version to check
     * @return  <code>true</code> if the version is for a static release, otherwise <code>false</code>
     */
    protected static boolean isStaticRelease(String version) {
        // The version must not be null. The suffix check is case-sensitive: "4.1.0" is static,
        // "4.1.0-SNAPSHOT" is not.
        return !version.endsWith(SNAPSHOT_VERSION_POSTFIX);
    }
}
