package renretia.service.rest;

/**
 * A message to the caller of a web service, written as <code>{"message": "..."}</code>.
 */
public class WebServiceMessage {

    private final String message;

    public WebServiceMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

}
