/*
 * Request body for a publish call. It adds four directory settings to the inherited app request,
 * each bound to the key named in its @Key annotation and given a default by its field initializer.
 */
package renretia.app.publish;

import java.util.Objects;

import renretia.app.AppRequest;
import renretia.model.Key;

public class PublishRequest extends AppRequest {

    /**
     * In standalone mode this classpath directory is copied into warDir before packaging.
     */
    @Key("app_dir")
    private String appDir = "app";
    @Key("war_dir")
    private String warDir = "build";
    /**
     * In standalone mode this classpath directory is copied into warDir/WEB-INF/classes/conf.
     */
    @Key("config_dir")
    private String configDir = "config";
    /**
     * Upload looks here for <appId>.war when it is not reading from the Maven publish directory.
     */
    @Key("war_file_dir")
    private String warFileDir = "./";

    public String getAppDir() {
        return appDir;
    }

    public void setAppDir(String appDir) {
        this.appDir = appDir;
    }

    public String getWarDir() {
        return warDir;
    }

    public void setWarDir(String warDir) {
        this.warDir = warDir;
    }

    public String getConfigDir() {
        return configDir;
    }

    public void setConfigDir(String configDir) {
        this.configDir = configDir;
    }

    public String getWarFileDir() {
        return warFileDir;
    }

    public void setWarFileDir(String warFileDir) {
        this.warFileDir = warFileDir;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Inherited AppRequest fields must match first, and then the four directories are
        // compared.
        if (!super.equals(o)) {
            return false;
        }
        PublishRequest that = (PublishRequest) o;
        return Objects.equals(appDir, that.appDir) &&
                Objects.equals(warDir, that.warDir) &&
                Objects.equals(configDir, that.configDir) &&
                Objects.equals(warFileDir, that.warFileDir);
    }

    @Override
    public int hashCode() {
        // Combines the superclass hash with the same four fields that equals compares, so equal
        // requests hash alike.
        return Objects.hash(super.hashCode(), appDir, warDir, configDir, warFileDir);
    }
}
