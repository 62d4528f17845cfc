/* Stand-in for the pen runtime's text and resource API (no registry serves it). */
package com.belravan.i18n;

import com.belravan.display.Image;

import java.io.IOException;

public class ImageResource {
    private final String path;

    ImageResource(String path) {
        this.path = path;
    }

    /** Gives null when the image cannot be read. */
    public Image getImage() {
        try {
            return Image.createImage(ImageResource.class.getResourceAsStream(path));
        } catch (IOException ex) {
            return null;
        }
    }
}
