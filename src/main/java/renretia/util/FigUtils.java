package renretia.util;

import java.io.File;
import java.net.URISyntaxException;

public final class FigUtils {

    private FigUtils() {
    }

    /**
     * @return the class loader whose <code>conf/</code> folder holds the program's settings
     */
    public static ClassLoader getApplicationLoader() {
        return FigUtils.class.getClassLoader();
    }

    /**
     * @return the folder of that name on the application loader, e.g. <code>conf</code>
     */
    public static File getApplicationFolder(String name) {
        try {
            return new File(getApplicationLoader().getResource(name).toURI());
        } catch (URISyntaxException ex) {
            throw new IllegalStateException(ex);
        }
    }

}
