/*
 * Rewrites scripts/app.js so that the quoted "Application" title literal becomes the configured
 * application name, escaped for a JavaScript string.
 */
package renretia.app.inspection.service;

import java.util.regex.Matcher;

public class AppJsModifier extends FileModifier {

    public static final String[] FILE_PATH = new String[]{
            "scripts",
            "app.js"
    };

    @Override
    public String[] getFilePath() {
        return FILE_PATH;
    }

    @Override
    public String getChangeContents() {
        String appName = parameters.getParameterStringValue("application_name");
        String js = fileService.read(FILE_PATH).getContents();
        // quoteReplacement keeps $ and backslashes in the escaped name literal. The name Tom's
        // becomes "Tom\'s"; in place of every "Application";.
        return js.replaceAll("\"Application\";",
                Matcher.quoteReplacement(String.format("\"%s\";", escapeJsString(appName))));
    }

    private static String escapeJsString(String value) {
        // A null name is written as the four letters null rather than failing.
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '<' || c == '>' || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
