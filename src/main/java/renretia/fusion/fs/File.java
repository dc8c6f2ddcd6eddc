package renretia.fusion.fs;

/**
 * A file held in Fusion's blob store.
 */
public class File {

    private final byte[] content;

    public File(byte[] content) {
        this.content = content;
    }

    public byte[] getContent() {
        return content;
    }

}
