/* Stand-in for the pen runtime's text and resource API (no registry serves it). */
package com.belravan.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The application's resource bundle, read from the resource /bundle.properties: "text.KEY" holds
 * a text, "sound.KEY" a sound's name and "image.KEY" an image's resource path.
 */
public class ResourceBundle {
    private final Properties entries = new Properties();

    public ResourceBundle(Class owner) {
        try {
            InputStream in = owner.getResourceAsStream("/bundle.properties");
            if (in != null) {
                entries.load(in);
                in.close();
            }
        } catch (IOException ex) {
            entries.clear();
        }
    }

    public TextResource getTextResource(String key) {
        String text = entries.getProperty("text." + key);
        return text == null ? null : new TextResource(text);
    }

    public AudibleResource getSoundResource(String key) {
        String name = entries.getProperty("sound." + key);
        return name == null ? null : new AudibleResource(name);
    }

    public ImageResource getImageResource(String key) {
        String path = entries.getProperty("image." + key);
        return path == null ? null : new ImageResource(path);
    }
}
