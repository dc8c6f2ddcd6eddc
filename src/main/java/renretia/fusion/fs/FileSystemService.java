/*
 * Client for Fusion's blob store built on FusionService. The base URL is built once at
 * construction. load maps a 404 to null and any other non-OK answer to an IOException, exists is
 * built on load, and store sends the stream with a PUT and its media type.
 */
package renretia.fusion.fs;

import com.google.inject.Inject;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;

import renretia.app.project.FusionService;
import renretia.fig.Fig;
import renretia.fusion.FusionResponse;
import renretia.fusion.api.FusionWebserviceRequestBuilder;
import renretia.model.Parameters;

/**
 * Fusion's blob store, <code>.../api/blobs/&lt;id&gt;</code>; an id may hold slashes.
 */
public class FileSystemService extends FusionService {

    private final String blobsApiUrl;

    @Inject
    public FileSystemService(Fig fig) {
        super(fig);
        // The URL is built once here, so later changes to the Fusion settings do not reach this
        // instance.
        blobsApiUrl = new FusionWebserviceRequestBuilder(fig) {
            @Override
            protected String getApi() {
                return "blobs";
            }
        }.build(new Parameters());
    }

    /**
     * @return the blob, or <code>null</code> when there is none of that id
     */
    public File load(String id) throws Exception {
        // The id is appended without encoding, so its slashes become path segments.
        FusionResponse response = get(blobsApiUrl + "/" + id);
        if (response.isNotFound()) {
            return null;
        }
        if (!response.isOk()) {
            throw new IOException(response.getContentAsString());
        }
        return new File(response.getContent());
    }

    public boolean exists(String id) throws Exception {
        // Fetches the whole blob just to test whether it is there; errors other than 404 still
        // throw.
        return load(id) != null;
    }

    /**
     * @return whether the blob was stored
     */
    public boolean store(String id, InputStream content, String mediaType) throws Exception {
        HttpPut request = new HttpPut(blobsApiUrl + "/" + id);
        // The entity's length is unknown (-1), so the content is streamed as it is read.
        request.setEntity(new InputStreamEntity(content, ContentType.create(mediaType)));
        return sendRequest(request).isOk();
    }

}
