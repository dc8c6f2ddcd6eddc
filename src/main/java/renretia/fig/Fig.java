package renretia.fig;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The settings of a class loader: each is a file <code>conf/&lt;path&gt;.conf</code> on it.
 */
public class Fig {

    private static final Map<ClassLoader, Fig> INSTANCES = new ConcurrentHashMap<>();

    private final ClassLoader loader;

    private Fig(ClassLoader loader) {
        this.loader = loader;
    }

    public static Fig getInstance(ClassLoader loader) {
        return INSTANCES.computeIfAbsent(loader, Fig::new);
    }

    /**
     * @param path the path of the settings, e.g. "services", "api", "fusion"
     * @return the settings, or <code>null</code> where there are none
     */
    public Config get(String... path) {
        URL url = loader.getResource("conf/" + String.join("/", path) + ".conf");
        return url == null ? null : new Config(url);
    }

}
