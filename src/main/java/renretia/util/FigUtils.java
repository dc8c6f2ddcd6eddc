package renretia.util;

public final class FigUtils {

    private FigUtils() {
    }

    /**
     * @return the class loader whose <code>conf/</code> folder holds the program's settings
     */
    public static ClassLoader getApplicationLoader() {
        return FigUtils.class.getClassLoader();
    }

}
