/*
 * Holds the ".zip" extension shared by the project download code.
 */
package renretia.app.project;

public final class ProjectConstants {

    private ProjectConstants() {
    }

    public static final String ZIP_EXTENSION = ".zip";

}
