/*
 * Reads and writes files under a root folder, resolving each path array by joining its parts with
 * slashes. The root comes from setRoot or, on first use, from the application folder named app,
 * and it is then kept for every later call.
 */
package renretia.editor.service.io.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import renretia.util.FigUtils;

/**
 * Reads and writes the files of an app. The root defaults to the <code>app</code> folder on the
 * class path, the app the program serves.
 */
public class FileService {

    private File root;

    public void setRoot(String root) {
        this.root = new File(root);
    }

    public FileContents read(String[] path) {
        try {
            // The whole file is read into memory and decoded as UTF-8; a missing file raises
            // NoSuchFileException, wrapped in UncheckedIOException.
            return new FileContents(new String(Files.readAllBytes(resolve(path)), StandardCharsets.UTF_8));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public void write(InputStream content, String[] path) {
        try {
            Path file = resolve(path);
            // Creates missing parent folders, so a nested path can be written into a new folder.
            Files.createDirectories(file.getParent());
            // REPLACE_EXISTING overwrites a file already there; the stream is read to its end but
            // is not closed here, so the caller keeps ownership of it.
            Files.copy(content, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private Path resolve(String[] path) {
        if (root == null) {
            root = FigUtils.getApplicationFolder("app");
        }
        // A root of app and the path js, app.js give app/js/app.js; an empty array joins to an
        // empty string and resolves to the root itself.
        return root.toPath().resolve(String.join("/", path));
    }

    /**
     * The text of a file.
     */
    public static class FileContents {

        private final String contents;

        FileContents(String contents) {
            this.contents = contents;
        }

        public String getContents() {
            return contents;
        }

    }

}
