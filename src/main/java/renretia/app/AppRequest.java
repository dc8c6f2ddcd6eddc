/*
 * Holds the app id, name and type of a request as keyed fields of a DataObject. Its equality and
 * hashing also take in the superclass state.
 */
package renretia.app;

import java.util.Objects;

import renretia.model.DataObject;
import renretia.model.Key;

/**
 * The app that a request is about.
 */
public class AppRequest extends DataObject {

    @Key("app_id")
    private String appId;
    @Key("application_name")
    private String appName;
    /**
     * The key name comes from AppConstants, so it matches wherever that constant is used.
     */
    @Key(AppConstants.AS_APP_TYPE)
    private String appType;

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

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass rather than instanceof, so a subclass such as LaunchRequest never equals a
        // plain AppRequest with the same fields, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        AppRequest that = (AppRequest) o;
        return Objects.equals(appId, that.appId) &&
                Objects.equals(appName, that.appName) &&
                Objects.equals(appType, that.appType);
    }

    @Override
    public int hashCode() {
        // super.hashCode is mixed in because equals also checks super.equals, so objects that are
        // equal hash alike.
        return Objects.hash(super.hashCode(), appId, appName, appType);
    }
}
