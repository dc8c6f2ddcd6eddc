/*
 * Holds the status code, headers and raw body bytes of a Fusion HTTP reply and offers typed views
 * of them. The body readers decode the bytes as UTF-8, and the JSON readers parse that text with
 * the mapper from ObjectMapperFactory into a DataObject or an array of them. The status checks
 * compare the code to JAX-RS Response.Status values.
 */
package renretia.fusion;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.core.Response;

import org.apache.http.Header;

import renretia.model.DataObject;
import renretia.util.ObjectMapperFactory;

public class FusionResponse {

    private int statusCode;
    private Header[] headers;
    private byte[] content;
    private ObjectMapper mapper = ObjectMapperFactory.get();

    /**
     * Uses empty headers and, through the next constructor, an empty body, so this path never
     * leaves headers or content null.
     */
    public FusionResponse(int statusCode) {
        this(statusCode, new Header[]{});
    }

    public FusionResponse(int statusCode, Header[] headers) {
        this(statusCode, headers, new byte[]{});
    }

    public FusionResponse(int statusCode, Header[] headers, byte[] content) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.content = content;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Header[] getHeaders() {
        return headers;
    }

    public byte[] getContent() {
        return content;
    }

    public String getContentAsString() {
        return new String(content, StandardCharsets.UTF_8);
    }

    public DataObject getContentAsMap() throws IOException {
        return getContentAs(DataObject.class);
    }

    /**
     * Expects the body to be a top-level JSON array; an object body makes the conversion throw,
     * which Jackson reports as an IOException subtype.
     */
    public DataObject[] getContentAsArray() throws IOException {
        return getContentAs(DataObject[].class);
    }

    private <T> T getContentAs(Class<T> contentClass) throws IOException {
        // Decodes as UTF-8, builds a JSON tree, then converts that tree to the requested type.
        return mapper.treeToValue(mapper.readTree(new String(getContent(), StandardCharsets.UTF_8)), contentClass);
    }

    /**
     * Needs an exact match, so 200 returns true while 201 or any other 2xx code returns false.
     */
    public boolean isOk() {
        return getStatusCode() == Response.Status.OK.getStatusCode();
    }

    public boolean hasConflict() {
        return getStatusCode() == Response.Status.CONFLICT.getStatusCode();
    }

    public boolean hasNoContent() {
        return getStatusCode() == Response.Status.NO_CONTENT.getStatusCode();
    }

    public boolean isNotFound() {
        return getStatusCode() == Response.Status.NOT_FOUND.getStatusCode();
    }

    public boolean threwServerError() {
        return getStatusCode() == Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
    }

}
