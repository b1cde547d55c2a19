package de.eq3.cbcs.util.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

/**
 * The service properties, read once from <code>service.properties</code> in the working directory.
 */
public class ServiceProperties {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(ServiceProperties.class);

    private static final Properties PROPERTIES = load();

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get("service.properties"))) {
            properties.load(in);
        } catch (final IOException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("No service.properties read, the defaults are used", e);
            }
        }
        return properties;
    }

    /**
     * Returns the value of the property, or the default when the file or the key is missing.
     */
    public static String get(final String key, final String defaultValue) {
        return PROPERTIES.getProperty(key, defaultValue);
    }
}
