package renretia.app;

public final class AppUtils {

    private AppUtils() {
    }

    /**
     * @return whether the program was started on its own, as <code>renretia.app.embedded.App</code>
     */
    public static boolean isStandalone() {
        return System.getProperty("sun.java.command").equals("renretia.app.embedded.App");
    }

}
