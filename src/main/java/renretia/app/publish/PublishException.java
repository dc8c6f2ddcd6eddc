/*
 * Checked exception for failed publish steps. The message-and-response constructor and the
 * message-and-cause constructor append the Fusion response body or the cause's message to the
 * message. Only the response constructor keeps the response for getResponse.
 */
package renretia.app.publish;

import renretia.fusion.FusionResponse;

public class PublishException extends Exception {

    private FusionResponse response;

    public PublishException() {
        super();
    }

    public PublishException(String message) {
        super(message);
    }

    /**
     * The response must be non-null, because its body is read while the message is built.
     */
    public PublishException(String message, FusionResponse response) {
        super(message + ". Fusion responded with: " + response.getContentAsString());
        this.response = response;
    }

    public PublishException(String message, Throwable cause) {
        super(message + ". Reason: " + cause.getMessage(), cause);
    }

    public FusionResponse getResponse() {
        return response;
    }
}
