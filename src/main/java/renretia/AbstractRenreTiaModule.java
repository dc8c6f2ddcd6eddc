/*
 * Base for the program's Guice modules that keeps the priority the start sorts them by, which is
 * NORMAL unless a subclass passes another.
 */
package renretia;

import com.google.inject.AbstractModule;

public abstract class AbstractRenreTiaModule extends AbstractModule implements RenreTiaModule {

    private final Priority priority;

    public AbstractRenreTiaModule() {
        this(Priority.NORMAL);
    }

    public AbstractRenreTiaModule(Priority priority) {
        this.priority = priority;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

}
