// Stand-in for the host platform (see README.md, "The stand-in host").
package weaver.general;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in for the host platform's base bean: getPropValue reads &lt;name&gt;.properties from the class path.
 */
public class BaseBean {

    /** The value of key in &lt;propFileName&gt;.properties (UTF-8), or null when the file or key is missing. */
    public String getPropValue(String propFileName, String key) {
        InputStream in = BaseBean.class.getResourceAsStream("/" + propFileName + ".properties");
        if (in == null) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + propFileName + ".properties", e);
        }
        return properties.getProperty(key);
    }
}
