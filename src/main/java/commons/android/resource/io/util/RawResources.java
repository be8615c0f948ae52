/*
 * Reads a raw resource through a 4 KB buffer into memory and decodes all of it as UTF-8 text;
 * try-with-resources closes the stream even when a read throws.
 */
package commons.android.resource.io.util;

import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads raw resources.
 */
public class RawResources {
    /**
     * @return the whole raw resource as UTF-8 text
     */
    public static String readString(Resources resources, int resId) throws IOException {
        try (InputStream in = resources.openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
