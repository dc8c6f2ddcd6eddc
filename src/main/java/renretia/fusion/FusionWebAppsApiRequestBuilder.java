/*
 * Gives the parent request builder the path pieces for an app's web-apps endpoint: the API segment
 * "apps/" and the fusion-app parameter plus "/webapps", e.g. "shop" gives "shop/webapps".
 */
package renretia.fusion;

import renretia.fig.Fig;
import renretia.fusion.api.FusionWebserviceRequestBuilder;
import renretia.model.Parameters;

public class FusionWebAppsApiRequestBuilder extends FusionWebserviceRequestBuilder {

    public static final String FUSION_APP = "fusion-app";

    public FusionWebAppsApiRequestBuilder(Fig fig) {
        super(fig);
    }

    @Override
    protected String getApi() {
        return "apps/";
    }

    @Override
    protected String getExtension(Parameters params) {
        return params.getParameterStringValue(FUSION_APP) + "/webapps";
    }

}
