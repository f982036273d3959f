// Stand-in for the Siemens phone API com.siemens.mp.io.File: the phone's memory card "a:/" is the folder
// named by the system property "siemens.card".
package com.siemens.mp.io;

import java.io.IOException;

public class File {
    public static java.io.File toLocal(String path) throws IOException {
        String card = System.getProperty("siemens.card");
        if (card == null || !path.startsWith("a:/")) {
            throw new IOException("no card: " + path);
        }
        return new java.io.File(card, path.substring(3));
    }

    public static String[] list(String dir) throws IOException {
        String[] names = toLocal(dir).list();
        if (names == null) {
            throw new IOException("no folder: " + dir);
        }
        return names;
    }

    public static int exists(String path) throws IOException {
        return toLocal(path).isFile() ? 1 : -1;
    }
}
