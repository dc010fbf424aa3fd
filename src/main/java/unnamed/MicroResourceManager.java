/*
 * Loads images by name under a base path and keeps them in a static cache keyed by the bare name.
 * getImage returns a cached image or loads one, caching only successful loads; evict and isCached
 * let screens drop and test entries, so a later getImage reloads from the resource.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class MicroResourceManager {
    private static Hashtable cache = new Hashtable();
    private static String basePath = "";

    /**
     * Adds a trailing slash when missing, so "img" and "img/" both give "img/"; an empty path
     * stays empty and names are used as given.
     */
    public static void setBasePath(String path) {
        MicroResourceManager.basePath = path;
        if (basePath.length() > 0 && basePath.charAt(basePath.length() - 1) != '/') {
            basePath = MicroResourceManager.basePath + "/";
        }
    }

    public static Image getImage(String name) {
        // Keys omit basePath, so entries loaded before a base path change are still returned after
        // it.
        Image image = (Image)cache.get(name);
        if (image != null) {
            return image;
        }
        try {
            image = MicroResourceManager.createImage(basePath + name);
        }
        catch (ExtendedFontException e) {
            image = null;
        }
        if (image != null) {
            cache.put(name, image);
        }
        return image;
    }

    public static void evict(String name) {
        cache.remove(name);
    }

    public static boolean isCached(String name) {
        return cache.get(name) != null;
    }

    /**
     * Any failure, errors included, becomes an ExtendedFontException whose message names the
     * resource and the cause.
     */
    private static Image createImage(String name) throws ExtendedFontException {
        Image image = null;
        boolean tryAgain = true;
        do {
            tryAgain = false;
            try {
                while (image == null) {
                    image = Image.createImage(name);
                }
            }
            catch (Exception e) {
                throw new ExtendedFontException(new StringBuffer().append("MicroResourceManager::createImage(...) - ").append(name).append(", ").append(e).toString());
            }
            catch (Throwable t) {
                // Errors such as running out of memory end the load as exceptions do.
                throw new ExtendedFontException(new StringBuffer().append("MicroResourceManager::createImage(...) - ").append(name).append(", ").append(t).toString());
            }
        } while (tryAgain);
        return image;
    }

    /**
     * Makes a mutable image of the given size, returning null instead of throwing when creation
     * fails.
     */
    public static Image createBlankImage(int width, int height) {
        Image image = null;
        boolean tryAgain = true;
        do {
            tryAgain = false;
            try {
                while (image == null) {
                    image = Image.createImage(width, height);
                }
            }
            catch (Exception e) {
                image = null;
            }
            catch (Throwable t) {
                // Errors such as running out of memory give null as exceptions do.
                image = null;
            }
        } while (tryAgain);
        return image;
    }
}
