/*
 * Sends authorised HTTP requests to Fusion and wraps each reply in a FusionResponse. The get,
 * post, download and delete helpers all go through sendRequest. sendRequest builds a new HTTP
 * client for each call, lets the injected router authorise the request and its context, and reads
 * the whole body into memory before the client closes. The constructor derives the webapps base
 * URL once, and subclasses append paths to it. Error status codes come back as ordinary responses;
 * only transport or processing failures are thrown.
 */
package renretia.app.project;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Fig;
import renretia.fusion.FusionResponse;
import renretia.fusion.api.auth.AuthorisationRouter;
import renretia.model.DataObject;
import renretia.model.Parameters;

public abstract class FusionService {

    private static final Logger logger = LoggerFactory.getLogger(FusionService.class);

    /**
     * Field-injected, so it is only set once the injector has populated the instance; every
     * sendRequest call dereferences it.
     */
    @Inject
    private AuthorisationRouter authorisationRouter;

    /**
     * Static, so one instance is shared by every subclass; here it only serialises POST bodies to
     * JSON.
     */
    protected static ObjectMapper mapper = new ObjectMapper();
    protected String webappsApiUrl;

    public FusionService(final Fig fig) {
        // Built once with an empty Parameters object; callers later append "/" plus ids and
        // further segments to it.
        this.webappsApiUrl = new FusionWebappsApiUrlBuilder(fig).build(new Parameters());
    }

    public FusionResponse get(final String url) throws Exception {
        return sendRequest(new HttpGet(url));
    }

    public FusionResponse post(final String url, final DataObject entity) throws Exception {
        final HttpPost request = new HttpPost(url);
        setEntity(request, entity);
        return sendRequest(request);
    }

    public FusionResponse download(final String url, final File target) throws Exception {
        final FusionResponse response = sendRequest(new HttpGet(url));
        // sendRequest does not throw on an error status, so the status is checked here. The target
        // file is written only when isOk is true; otherwise the response body becomes the
        // IOException message and nothing is written.
        if (response.isOk()) {
            try (final FileOutputStream handle = new FileOutputStream(target)) {
                IOUtils.write(response.getContent(), handle);
            }
        } else {
            throw new IOException(response.getContentAsString());
        }
        return response;
    }

    public FusionResponse delete(final String url) throws Exception {
        return sendRequest(new HttpDelete(url));
    }

    private void setEntity(final HttpPost request, final DataObject entity) throws JsonProcessingException {
        try {
            request.setEntity(new StringEntity(mapper.writeValueAsString(entity), ContentType.APPLICATION_JSON));
        } catch (JsonProcessingException ex) {
            logger.error("Error processing JSON request body", ex);
            throw ex;
        }
    }

    protected FusionResponse sendRequest(final HttpUriRequest request) throws Exception {

        final long startTime = System.currentTimeMillis();

        // A new client per request, closed when this block exits, so the entity has to be fully
        // read inside the block.
        try (final CloseableHttpClient client = HttpClientBuilder.create().build()) {

            final HttpClientContext httpContext = new HttpClientContext();
            // Must run before execute so the request and the per-call context carry the
            // authorisation when it is sent.
            this.authorisationRouter.authoriseRequest(request, httpContext);

            HttpResponse httpResponse = client.execute(request, httpContext);

            int statusCode = httpResponse.getStatusLine().getStatusCode();
            HttpEntity entity = httpResponse.getEntity();

            // The body is copied into a byte array while the client is still open; a reply without
            // an entity yields a response with no content.
            return (entity != null)
                ? new FusionResponse(statusCode, httpResponse.getAllHeaders(), IOUtils.toByteArray(entity.getContent()))
                : new FusionResponse(statusCode, httpResponse.getAllHeaders());

        } catch (Exception ex) {
            logger.error("Request {} {} failed", request.getMethod(), request.getURI(), ex);
            // Any failure in the block, including authorisation or reading the body, is wrapped in
            // one generic Exception whose cause holds the original.
            throw new Exception("Fusion request failed", ex);
        } finally {
            final long timeTaken = System.currentTimeMillis() - startTime;
            logger.trace("Requesting {} {} took {} ms", request.getMethod(), request.getURI(), timeTaken);
        }
    }

}
