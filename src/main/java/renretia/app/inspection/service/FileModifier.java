/*
 * Base for services that regenerate one project file. write copies request data into parameters,
 * asks the subclass for new contents, and saves them as UTF-8 at the subclass's path via
 * FileService. replaceAndFormat swaps matched markup while keeping its indentation.
 */
package renretia.app.inspection.service;

import com.google.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import renretia.editor.service.io.file.FileService;
import renretia.model.Parameters;

public abstract class FileModifier {

    @Inject
    protected FileService fileService;

    /**
     * Never cleared in this class, so values persist across writes.
     */
    protected Parameters parameters = new Parameters();

    FileModifier() {}

    public void setRootAndWrite(Map<String, Object> data, String root) {
        this.fileService.setRoot(root);
        write(data);
    }

    public void write(Map<String, Object> data) {
        data.forEach((key, value) -> parameters.addParameterValue(key, value));
        // Parameters are filled first because subclasses read their inputs from them.
        String contents = getChangeContents();
        InputStream content = new ByteArrayInputStream(contents.getBytes(StandardCharsets.UTF_8));
        fileService.write(content, getFilePath());
    }

    public abstract String[] getFilePath();

    public abstract String getChangeContents();

    protected String replaceAndFormat(String pattern, String content, String replacement) {
        // (?s) lets . span newlines, and group 1 captures leading blanks. With an indent of two
        // spaces, Jsoup output "<a>\n<b>" becomes "  <a>\n  <b>".
        pattern = "(?s)([ \\t]*)" + pattern;
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(content);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Document snippet = Jsoup.parse(replacement);
            snippet.outputSettings().indentAmount(4);
            String indent = "";
            if (m.groupCount() > 0) {
                indent = m.group(1);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(
                    snippet.body().html().replaceAll("^", indent)
                            .replaceAll("\n", "\n" + indent)));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
