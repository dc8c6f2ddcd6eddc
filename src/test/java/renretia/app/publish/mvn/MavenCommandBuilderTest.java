/*
 * Checks that MavenCommandBuilder lists the executable, then each argument in call order, and
 * joins them with spaces in toString. An empty executable becomes mvn, and an empty or null
 * settings path adds no arguments.
 */
package renretia.app.publish.mvn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MavenCommandBuilderTest {

    @Test
    public void argumentsFollowTheCallsAndEmptyValuesAddNothing() {
        MavenCommandBuilder builder = new MavenCommandBuilder("./bin/mvnw").clean().packageApp().settings("./bin/settings.xml");
        assertArrayEquals(new String[]{"./bin/mvnw", "clean", "package", "--settings", "./bin/settings.xml"}, builder.build());
        assertEquals("./bin/mvnw clean package --settings ./bin/settings.xml", builder.toString());

        assertArrayEquals(new String[]{"mvn", "package"}, new MavenCommandBuilder("").packageApp().settings("").settings(null).build());
    }
}
