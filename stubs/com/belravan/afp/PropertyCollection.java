/* Stand-in for the pen runtime's paper API (no registry serves it). */
package com.belravan.afp;

import com.belravan.ralvorio.RalvorioContext;
import com.belravan.storage.RalvorioStorage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/** Numbered properties kept in a file of the given name in the application storage. */
public class PropertyCollection {
    private final RalvorioStorage storage;
    private final String name;
    private final Properties values = new Properties();

    private PropertyCollection(RalvorioStorage storage, String name) {
        this.storage = storage;
        this.name = name;
    }

    /** Gives null when the file exists but cannot be read. */
    public static PropertyCollection getInstance(RalvorioContext context, String name) {
        PropertyCollection pc = new PropertyCollection(context.getInternalRalvorioStorage(), name);
        try {
            if (pc.storage.exists(name)) {
                InputStream in = pc.storage.openInputStream(name);
                try {
                    pc.values.load(in);
                } finally {
                    in.close();
                }
            }
        } catch (IOException | IllegalArgumentException ex) {
            return null;
        }
        return pc;
    }

    public String getProperty(long key) {
        return values.getProperty(String.valueOf(key));
    }

    public boolean setProperty(long key, String value) {
        return setProperty(key, value, true);
    }

    /** Stores the value, and writes the file when save is true. */
    public boolean setProperty(long key, String value, boolean save) {
        values.setProperty(String.valueOf(key), value);
        if (!save) {
            return true;
        }
        try {
            OutputStream out = storage.openOutputStream(name);
            try {
                values.store(out, null);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }
}
