package renretia.app.inspection.service;

import java.util.Map;

/**
 * Base of the services that write the settings of an app.
 */
public abstract class ConfigurationService {

    /**
     * Copies the named value from source to target, when source holds it.
     */
    protected void addParameter(String name, Map<String, Object> source, Map<String, Object> target) {
        if (source.containsKey(name)) {
            target.put(name, source.get(name));
        }
    }

}
