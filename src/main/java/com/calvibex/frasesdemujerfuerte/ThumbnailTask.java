package com.calvibex.frasesdemujerfuerte;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads an asset picture off the UI thread and caches it. The view gets it only while its tag
 * still names that path, since a recycled view may have been bound to another picture meanwhile.
 */
public class ThumbnailTask extends AsyncTask<Void, Void, BitmapDrawable> {
  private final ImageView imageView;
  private final String path;

  public ThumbnailTask(ImageView imageView, String path) {
    this.imageView = imageView;
    this.path = path;
  }

  @Override
  protected BitmapDrawable doInBackground(Void... params) {
    Context context = imageView.getContext();
    try (InputStream is = context.getAssets().open(path)) {
      BitmapDrawable thumbnail =
          new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(is));
      ImageCache.getInstance(context).putThumbnail(path, thumbnail);
      return thumbnail;
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  @Override
  protected void onPostExecute(BitmapDrawable thumbnail) {
    if (thumbnail != null && path.equals(imageView.getTag()))
      imageView.setImageDrawable(thumbnail);
  }
}
