package renretia.fig;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * One settings file: a <code>name: value</code> a line, <code>#</code> starting a comment. The file
 * is read each time it is asked, so later changes to it are seen.
 */
public class Config {

    private final URL url;

    Config(URL url) {
        this.url = url;
    }

    public boolean has(String name) {
        return read().containsKey(name);
    }

    public Value value(String name) {
        return new Value(read().getProperty(name));
    }

    private Properties read() {
        try (InputStream in = url.openStream()) {
            Properties settings = new Properties();
            settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            return settings;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * A setting's value; <code>null</code> where the setting is absent.
     */
    public static class Value {

        private final String value;

        Value(String value) {
            this.value = value;
        }

        public String as_string() {
            return value;
        }

        public int as_int() {
            return Integer.parseInt(value.trim());
        }

        public boolean as_boolean() {
            return value != null && Boolean.parseBoolean(value.trim());
        }

    }

}
