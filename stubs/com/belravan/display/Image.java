/* Stand-in for the pen runtime's display API (no registry serves it). */
package com.belravan.display;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** A one-bit image: true pixels are ink. */
public class Image {
    final int width;
    final int height;
    final boolean[] ink;

    private Image(int width, int height) {
        this.width = width;
        this.height = height;
        ink = new boolean[width * height];
    }

    public static Image createImage(int width, int height) {
        return new Image(width, height);
    }

    /** Reads a PNG; dark pixels become ink. */
    public static Image createImage(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("No image data");
        }
        try {
            BufferedImage b = ImageIO.read(in);
            if (b == null) {
                throw new IOException("Unreadable image");
            }
            Image img = new Image(b.getWidth(), b.getHeight());
            for (int y = 0; y < img.height; y++) {
                for (int x = 0; x < img.width; x++) {
                    int rgb = b.getRGB(x, y);
                    int grey = ((rgb >> 16 & 0xff) + (rgb >> 8 & 0xff) + (rgb & 0xff)) / 3;
                    img.ink[y * img.width + x] = (rgb >>> 24) > 127 && grey < 128;
                }
            }
            return img;
        } finally {
            in.close();
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
