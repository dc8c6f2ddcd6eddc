package renretia.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Named values; a name may hold several.
 */
public class Parameters {

    private final Map<String, List<Object>> values = new HashMap<>();

    public void addParameterValue(String name, Object value) {
        values.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    public void setParameterValue(String name, Object value) {
        values.remove(name);
        addParameterValue(name, value);
    }

    /**
     * @return the text of the first value of the name, or <code>null</code> when it has none
     */
    public String getParameterStringValue(String name) {
        List<Object> list = values.get(name);
        return (list == null || list.isEmpty() || list.get(0) == null) ? null : list.get(0).toString();
    }

}
