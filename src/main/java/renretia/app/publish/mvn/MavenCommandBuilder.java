package renretia.app.publish.mvn;

import java.util.ArrayList;
import java.util.List;

/**
 * This proxy builds the Maven commands.
 */
public class MavenCommandBuilder {

    private static final String DEFAULT_MAVEN_BASE_COMMAND = "mvn";

    private List<String> command = new ArrayList<String>();

    /**
     * @param rootCommand This is the command to launch maven.
     *                    It can be a path; defaults to mvn
     *                    when null or empty
     */
    public MavenCommandBuilder(String rootCommand) {
        if (rootCommand == null || rootCommand.isEmpty()) {
            rootCommand = DEFAULT_MAVEN_BASE_COMMAND;
        }
        command.add(rootCommand);
    }

    /**
     * This add the clean instruction to Maven
     *
     * @return A MavenCommandBuilder for chaining
     */
    public MavenCommandBuilder clean() {
        command.add("clean");
        return this;
    }

    /**
     * This add the package option to Maven.
     *
     * @return A MavenCommandBuilder for chaining
     */
    public MavenCommandBuilder packageApp() {
        command.add("package");
        return this;
    }

    /**
     * This add a settings option to Maven to override
     * the default.
     *
     * @param settings This locate the maven settings to use
     * @return A MavenCommandBuilder for chaining
     */
    public MavenCommandBuilder settings(String settings) {
        // A null or empty value adds nothing, so "--settings" is never added without its path.
        if (settings != null && !settings.isEmpty()) {
            command.add("--settings");
            command.add(settings);
        }
        return this;
    }


    /**
     * Retrieve the command to execute as an Array
     *
     * @return An Array with the Maven command
     */
    public String[] build() {
        // Returns a new array on each call, in call order after the root command, e.g. new
        // MavenCommandBuilder(null).clean().packageApp() gives ["mvn", "clean", "package"].
        return command.toArray(new String[command.size()]);
    }

    /**
     * Retrieve the command to execute as a String.
     *
     * @return A String representing the Maven Command to execute
     */
    @Override
    public String toString() {
        // Arguments are joined with single spaces and not quoted, so a path containing spaces
        // can't be split back; use build() for execution.
        return String.join(" ", command);
    }
}
