/*
 * Loads images by name relative to a shared base path and caches each successful result in a
 * static table keyed by that name, so setBasePath should run before the first loadImage. Blank
 * images are created directly and bypass the cache.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageLoader {
    private static Hashtable cache = new Hashtable();
    private static String basePath = "";

    /**
     * Appends a trailing slash so names join cleanly, e.g. "res" becomes "res/"; an empty path
     * stays empty, so names are used as given.
     */
    public static void setBasePath(String path) {
        basePath = path;

        if (path.length() > 0 && basePath.charAt(basePath.length() - 1) != '/') {
            basePath = basePath + "/";
        }
    }

    /**
     * The cache is keyed by the bare name, not the full path, so an image cached before a later
     * setBasePath keeps being returned. A failed load returns null and is not cached, so the next
     * call tries again.
     */
    public static Image loadImage(String name) {
        Image image = (Image) cache.get(name);

        if (image != null) {
            return image;
        }

        try {
            image = loadImageRetry(basePath + name);
        } catch (Exception exception) {
            image = null;
        }

        if (image != null) {
            cache.put(name, image);
        }

        return image;
    }

    // Exceptions and errors (e.g. out of memory) abort the load.
    private static Image loadImageRetry(String path) throws Exception {
        Image image = null;
        boolean retry;

        do {
            retry = false;

            try {
                while (image == null) {
                    image = Image.createImage(path);
                }
            } catch (Exception exception) {
                // Any failure is rethrown as a plain Exception, which loadImage turns into null.
                throw new Exception();
            } catch (Throwable throwable) {
                throw new Exception();
            }
        } while (retry);

        return image;
    }

    /**
     * Returns null if creation throws an exception or an error, as loadImageRetry fails on both.
     */
    public static Image createBlankImage(int width, int height) {
        Image image = null;
        boolean retry;

        do {
            retry = false;

            try {
                while (image == null) {
                    image = Image.createImage(width, height);
                }
            } catch (Exception exception) {
                image = null;
            } catch (Throwable throwable) {
                image = null;
            }
        } while (retry);

        return image;
    }
}
