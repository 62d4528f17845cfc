/* Stand-in for the pen runtime's configuration API (no registry serves it). */
package com.belravan.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The application configuration, read from the resource /app.properties. */
public class Config {
    private final Properties values = new Properties();

    public Config(Class owner) {
        InputStream in = owner.getResourceAsStream("/app.properties");
        try {
            if (in != null) {
                values.load(in);
                in.close();
            }
        } catch (IOException ex) {
            values.clear();
        }
    }

    /** Gives null for a missing key. */
    public String getStringValue(String key) {
        return values.getProperty(key);
    }

    /** Throws for a missing or malformed value. */
    public long getLongValue(String key) {
        return Long.parseLong(values.getProperty(key).trim());
    }

    public double getDoubleValue(String key) {
        return Double.parseDouble(values.getProperty(key).trim());
    }
}
