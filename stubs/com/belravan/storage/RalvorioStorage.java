/* Stand-in for the pen runtime's storage API (no registry serves it). */
package com.belravan.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.media.protocol.DataSource;

/** The application storage: a folder on this machine, with paths relative to it. */
public class RalvorioStorage {
    private final File root;

    public RalvorioStorage(File root) {
        this.root = root;
        root.mkdirs();
    }

    private File file(String path) {
        return new File(root, path);
    }

    /** The sorted names in dir that match a pattern with "*" wildcards; none for a missing dir. */
    public Enumeration list(String dir, String pattern, boolean includeHidden) throws IOException {
        Vector names = new Vector();
        String[] all = file(dir).list();
        if (all != null) {
            Arrays.sort(all);
            String regex = "\\Q" + pattern.replace("*", "\\E.*\\Q") + "\\E";
            for (int i = 0; i < all.length; i++) {
                if (all[i].matches(regex) && (includeHidden || !all[i].startsWith("."))) {
                    names.addElement(all[i]);
                }
            }
        }
        return names.elements();
    }

    public boolean exists(String path) throws IOException {
        return file(path).exists();
    }

    public void createDir(String path) throws IOException {
        File f = file(path);
        if (!f.isDirectory() && !f.mkdirs()) {
            throw new IOException("Cannot create " + path);
        }
    }

    /** Removes a file or a whole folder; a missing path is left alone. */
    public void delete(String path) throws IOException {
        delete(file(path));
    }

    private static void delete(File f) throws IOException {
        File[] children = f.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                delete(children[i]);
            }
        }
        if (f.exists() && !f.delete()) {
            throw new IOException("Cannot delete " + f);
        }
    }

    public InputStream openInputStream(String path) throws IOException {
        return new FileInputStream(file(path));
    }

    public OutputStream openOutputStream(String path) throws IOException {
        return openOutputStream(path, false);
    }

    /** Makes the missing parent folders first. */
    public OutputStream openOutputStream(String path, boolean append) throws IOException {
        File f = file(path);
        f.getParentFile().mkdirs();
        return new FileOutputStream(f, append);
    }

    public long getModifiedTime(String path) throws IOException {
        File f = file(path);
        if (!f.exists()) {
            throw new IOException("No such file: " + path);
        }
        return f.lastModified();
    }

    public DataSource getDataSource(String path) throws IOException {
        if (!file(path).isFile()) {
            throw new IOException("No such file: " + path);
        }
        return new DataSource(file(path).getPath());
    }
}
