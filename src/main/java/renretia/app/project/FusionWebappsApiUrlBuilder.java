/*
 * Configures the inherited webservice request builder with the API name "webapps"; FusionService
 * uses it to derive its base URL.
 */
package renretia.app.project;

import renretia.fig.Fig;
import renretia.fusion.api.FusionWebserviceRequestBuilder;

public class FusionWebappsApiUrlBuilder extends FusionWebserviceRequestBuilder {

    public FusionWebappsApiUrlBuilder(final Fig fig) {
        super(fig);
    }

    @Override
    protected String getApi() {
        return "webapps";
    }

}
