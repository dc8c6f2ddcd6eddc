/*
 * Replaces the facet list and result list elements in views/search.html with markup supplied in
 * the facet_list and result_list parameters.
 */
package renretia.app.inspection.service;

public class SearchHTMLModifier extends FileModifier {

    public static final String[] FILE_PATH = new String[]{
            "views",
            "search.html"
    };

    @Override
    public String[] getFilePath() {
        return FILE_PATH;
    }

    @Override
    public String getChangeContents() {
        String facetListMarkup = parameters.getParameterStringValue("facet_list");
        String resultListMarkup = parameters.getParameterStringValue("result_list");
        String html = fileService.read(FILE_PATH).getContents();

        // With (?s), the greedy .* runs to the last closing facet-list tag, so several facet lists
        // in the file are replaced as one block.
        html = replaceAndFormat(
                "<search:facet-list .*?>.*</search:facet-list>",
                html,
                facetListMarkup);

        html = replaceAndFormat(
                "<search:result-list .*?></search:result-list>",
                html,
                resultListMarkup);

        return html;

    }
}
