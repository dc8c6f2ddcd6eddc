/*
 * Holds an edit that changes a file's lines in place; LaunchService's updateFile then writes the
 * changed list back to the file.
 */
package renretia.app.launch;

import java.util.List;

@FunctionalInterface
interface FileUpdater {
  void update(List<String> content);
}
