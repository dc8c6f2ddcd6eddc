/*
 * Replaces styles/includes/theme.less entirely with one line, dropping any other content: color
 * #336699 gives "@color-primary: #336699;".
 */
package renretia.app.inspection.service;

public class ThemeModifier extends FileModifier {

    public static final String[] FILE_PATH = new String[]{
            "styles",
            "includes",
            "theme.less"
    };

    @Override
    public String[] getFilePath() {
        return FILE_PATH;
    }

    @Override
    public String getChangeContents() {
        String color = parameters.getParameterStringValue("color");
        return String.format("@color-primary: %s;", color);
    }
}
