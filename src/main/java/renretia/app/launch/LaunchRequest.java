/*
 * Request to launch an app. On top of the AppRequest fields it keys a Fusion app, a host, a realm
 * and a colour, which default to localhost, native and black. Its equality and hashing cover all
 * six of its own fields plus the superclass state.
 */
package renretia.app.launch;

import java.util.Objects;

import renretia.app.AppRequest;
import renretia.model.Key;

public class LaunchRequest extends AppRequest {

    @Key("app_id")
    private String appId;

    @Key("application_name")
    private String appName;

    /**
     * The key holds a hyphen, so it differs from the field name.
     */
    @Key("fusion-app")
    private String fusionApp;

    /**
     * These initialisers give the defaults that hold until a setter or the key mapping replaces
     * them.
     */
    @Key
    private String host = "localhost";

    @Key
    private String realm = "native";

    @Key
    private String color = "black";

    public LaunchRequest() {
        // Intentionally empty
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getFusionApp() {
        return fusionApp;
    }

    public void setFusionApp(String fusionApp) {
        this.fusionApp = fusionApp;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * Requires the exact same class and equal superclass state. Keep the field list in step
     * with hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Checks AppRequest's fields and the DataObject state before the fields of this class.
        if (!super.equals(o)) return false;
        LaunchRequest request = (LaunchRequest) o;
        return Objects.equals(appId, request.appId) &&
            Objects.equals(appName, request.appName) &&
            Objects.equals(fusionApp, request.fusionApp) &&
            Objects.equals(host, request.host) &&
            Objects.equals(realm, request.realm) &&
            Objects.equals(color, request.color);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, together with super.hashCode, so
        // requests that are equal hash alike.
        return Objects.hash(super.hashCode(), appId, appName, fusionApp, host, realm, color);
    }
}
