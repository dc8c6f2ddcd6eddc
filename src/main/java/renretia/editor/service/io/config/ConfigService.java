package renretia.editor.service.io.config;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import renretia.util.FigUtils;

/**
 * Writes settings files (<code>&lt;root&gt;/&lt;path&gt;.conf</code>, a <code>name: value</code> a
 * line). The root defaults to the <code>conf</code> folder that {@link renretia.fig.Fig} reads.
 */
public class ConfigService {

    private File root;

    public void setRoot(String root) {
        this.root = new File(root);
    }

    /**
     * @param values the settings to write; <code>null</code> values are left out
     * @param merge  whether the names already in the file that values does not set are kept
     * @param path   the path of the settings, e.g. "services", "api", "fusion"
     */
    public void write(Map<String, Object> values, boolean merge, String[] path) {
        try {
            Path file = getRoot().toPath().resolve(String.join("/", path) + ".conf");
            Properties settings = new Properties();
            if (merge && Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    settings.load(reader);
                }
            }
            values.forEach((name, value) -> {
                if (value != null) {
                    settings.setProperty(name, value.toString());
                }
            });
            List<String> lines = new ArrayList<>();
            settings.stringPropertyNames().stream().sorted()
                    .forEach(name -> lines.add(name + ": " + settings.getProperty(name)));
            Files.createDirectories(file.getParent());
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private File getRoot() {
        if (root == null) {
            root = FigUtils.getApplicationFolder("conf");
        }
        return root;
    }

}
