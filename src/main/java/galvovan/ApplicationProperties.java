/*
 * Reads key-value settings from a properties file in the working directory (user.dir) the first
 * time any key is requested. The settings then stay in a static field for the rest of the run, so
 * later edits to the file go unseen.
 */
package galvovan;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The settings in 2conciliate.properties in the install directory. "${name}" in a value is
 * replaced by that system property.
 */
public class ApplicationProperties {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

    private static Properties properties;

    public static String getProperty(String key) {
        return getProperty(key, null);
    }

    /**
     * Synchronized so that concurrent first calls load the file only once. A missing or unreadable
     * file leaves the properties empty.
     */
    public static synchronized String getProperty(String key, String defaultValue) {
        if (properties == null) {
            properties = new Properties();
            File file = new File(System.getProperty("user.dir"), "2conciliate.properties");
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    properties.load(in);
                } catch (IOException ex) {
                    Logger.getLogger(ApplicationProperties.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        String value = properties.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        // Substitution runs on every lookup and only on stored values, never on the default.
        // Example: "${user.home}/repos" with user.home=/home/a gives "/home/a/repos". An unset
        // property becomes "", and quoteReplacement keeps $ or \ in the substituted value literal.
        return VARIABLE.matcher(value).replaceAll(m -> Matcher.quoteReplacement(System.getProperty(m.group(1), "")));
    }
}
