/*
 * Loads images as resources through Image.createImage and keeps them in a static Hashtable keyed
 * by the filename as given, so later calls return the same Image. Failed loads return null and are
 * not cached, so the next call tries again.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache {
  private static Hashtable cache = new Hashtable();
  private static String basePath = "";
  
  public static void setBasePath(String path) {
    basePath = path;
    // Appends a slash so "img" and "img/" give the same prefix; an empty path stays empty.
    if (basePath.length() > 0 && basePath.charAt(basePath.length() - 1) != '/') {
      basePath = basePath + "/";
    }
    
  }
  
  public static Image getImage(String filename) {
    Image img;
    // The key leaves out basePath, so changing the base path does not affect images that are
    // already cached.
    if ((img = (Image)cache.get(filename)) != null) {
      return img;
    }
    
    try {
      img = loadImage(basePath + filename);
    } catch (ExtendedFontException e) {
      img = null;
    }
    
    if (img != null) {
      cache.put(filename, img);
    }
    
    return img;
  }
  
  public static void evict(String filename) {
    cache.remove(filename);
  }
  
  public static boolean isCached(String filename) {
    if (cache.get(filename) != null) {
      return true;
    }
    
    return false;
  }
  
  // an error (e.g. out of memory) ends the load as an exception does
  private static Image loadImage(String filename) throws ExtendedFontException {
    Image newimage = null;
    boolean repeat = false;
    
    do {
      repeat = false;
      
      try {
        while (newimage == null) {
          newimage = Image.createImage(filename);
        }
      } catch (Exception e) {
        throw new ExtendedFontException(new StringBuffer().append("MicroResourceManager::createImage(...) - ").append(filename).append(", ").append(e).toString());
      } catch (Throwable e) {
        throw new ExtendedFontException(new StringBuffer().append("MicroResourceManager::createImage(...) - ").append(filename).append(", ").append(e).toString());
      }
    } while (repeat);

    return newimage;
  }
  
  public static Image createBlankImage(int width, int height) {
    Image newimage = null;
    boolean repeat = false;
    
    do {
      repeat = false;
      
      try {
        while (newimage == null) {
          // Image.createImage rejects a width or height of zero or less; that case, like running
          // out of memory, returns null here.
          newimage = Image.createImage(width, height);
        }
      } catch (Exception e) {
        newimage = null;
      } catch (Throwable e) {
        newimage = null;
      }
    } while (repeat);
    
    return newimage;
  }
}
