package renretia.util;

import com.fasterxml.jackson.databind.ObjectMapper;

public final class ObjectMapperFactory {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ObjectMapperFactory() {
    }

    /**
     * @return the mapper used for every JSON read and write
     */
    public static ObjectMapper get() {
        return MAPPER;
    }

}
