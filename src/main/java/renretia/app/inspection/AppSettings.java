package renretia.app.inspection;

import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.util.FigUtils;

public class AppSettings {

    public static final String FLAG_INITIALISED = "initialised";
    public static final String FLAG_MARKUP = "markup";

    private static boolean initialised = false;
    private static boolean markup = false;

    /**
     * Checks if the application has been initialised
     *
     * @return the flag indicating if the application has been initialised
     */
    public static boolean initialised() {

        if (initialised) {
            return true;
        }

        Fig fig = Fig.getInstance(FigUtils.getApplicationLoader());

        if (fig != null) {

            Config appConfig = fig.get("app");

            initialised = (appConfig != null && appConfig.has(FLAG_INITIALISED))
                    && appConfig.value(FLAG_INITIALISED).as_boolean();

            markup = (appConfig != null && appConfig.has(FLAG_MARKUP))
                    && appConfig.value(FLAG_MARKUP).as_boolean();

        }

        return initialised;

    }

    /**
     * Checks the markup flag from the application configuration; once it has been found set,
     * it is remembered and the configuration is not read again.
     *
     * @return the flag indicating the markup property from the application configuration
     */
    public static boolean markup() {

        if (markup) {
            return true;
        }

        Fig fig = Fig.getInstance(FigUtils.getApplicationLoader());

        if (fig != null) {

            Config appConfig = fig.get("app");
            markup = (appConfig != null && appConfig.has(FLAG_MARKUP))
                    && appConfig.value(FLAG_MARKUP).as_boolean();

        }

        return markup;

    }

}
