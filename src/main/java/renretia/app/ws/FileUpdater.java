/*
 * Edits a file's lines in place before the caller writes them back.
 */
package renretia.app.ws;

import java.util.List;

@FunctionalInterface
interface FileUpdater {

    void update(List<String> content);
}
