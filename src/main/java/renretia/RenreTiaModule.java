package renretia;

import com.google.inject.Module;

/**
 * A Guice module of the program. The start installs the modules highest priority first.
 */
public interface RenreTiaModule extends Module {

    enum Priority {
        HIGHEST,
        NORMAL,
        LOWEST
    }

    Priority getPriority();

}
