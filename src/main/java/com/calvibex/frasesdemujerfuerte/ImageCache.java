package com.calvibex.frasesdemujerfuerte;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/** The app's thumbnails in memory, by asset path. */
public class ImageCache {
  private static ImageCache instance;

  private final LruCache<String, BitmapDrawable> thumbnails =
      new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String path, BitmapDrawable thumbnail) {
          return thumbnail.getBitmap().getByteCount();
        }
      };

  public static synchronized ImageCache getInstance(Context context) {
    if (instance == null)
      instance = new ImageCache();
    return instance;
  }

  /** The cached thumbnail of path; else null, and task loads it in the background. */
  public BitmapDrawable getThumbnail(String path, ThumbnailTask task) {
    BitmapDrawable thumbnail = thumbnails.get(path);
    if (thumbnail == null)
      task.execute();
    return thumbnail;
  }

  void putThumbnail(String path, BitmapDrawable thumbnail) {
    thumbnails.put(path, thumbnail);
  }
}
