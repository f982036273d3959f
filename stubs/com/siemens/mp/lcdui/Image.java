// Stand-in for the Siemens phone API com.siemens.mp.lcdui.Image: pixel access through the host's image buffer,
// pictures read from the memory card folder of com.siemens.mp.io.File.
package com.siemens.mp.lcdui;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

public class Image {
    // Reads a picture from the card and scales it to width x height into a mutable image
    public static javax.microedition.lcdui.Image createImageFromFile(String path, int width, int height) throws IOException {
        InputStream in = new java.io.FileInputStream(com.siemens.mp.io.File.toLocal(path));
        javax.microedition.lcdui.Image source = javax.microedition.lcdui.Image.createImage(in);
        in.close();
        javax.microedition.lcdui.Image scaled = javax.microedition.lcdui.Image.createImage(width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                setPixelColor(scaled, x, y, getPixelColor(source, x * source.getWidth() / width, y * source.getHeight() / height));
            }
        }
        return scaled;
    }

    public static int getPixelColor(javax.microedition.lcdui.Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0];
    }

    public static void setPixelColor(javax.microedition.lcdui.Image image, int x, int y, int argb) {
        // a transparent pixel reads back as 0, as on the phone
        buffer(image).setRGB(x, y, argb >>> 24 == 0 ? 0 : argb);
    }

    // The host keeps a mutable image opaque; the phone's has an alpha channel, so its buffer gets one.
    // The field is looked up on the image's own class: the window loads the host's image class a second time.
    private static Field bufferField;

    private static BufferedImage buffer(javax.microedition.lcdui.Image image) {
        try {
            if (bufferField == null || bufferField.getDeclaringClass() != image.getClass()) {
                bufferField = image.getClass().getDeclaredField("img");
                bufferField.setAccessible(true);
            }
            BufferedImage buffer = (BufferedImage) bufferField.get(image);
            if (buffer.getType() != BufferedImage.TYPE_INT_ARGB) {
                BufferedImage withAlpha = new BufferedImage(buffer.getWidth(), buffer.getHeight(), BufferedImage.TYPE_INT_ARGB);
                withAlpha.getGraphics().drawImage(buffer, 0, 0, null);
                bufferField.set(image, withAlpha);
                buffer = withAlpha;
            }
            return buffer;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
