/*
 * Shows one gallery picture full size. onCreate first lets the base class build the screen, which
 * calls setContentView() to create the ImageView. It then reads the index_position extra, looks
 * that position up in the photo file array and decodes the matching asset into the view. The up
 * arrow appears only when NavModeChecker finds a parent screen among the activity_000_classes
 * names.
 */
package com.calvibex.frasesdemujerfuerte;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/** The photo screen: the picture of the grid position that the extra index_position names. */
public class Gallery202123_Content extends AndromoActivity {
  /**
   * Static, so every photo screen shares one checker; canReachParent ignores the navigation mode
   * it is passed.
   */
  private static NavModeChecker navModeChecker = new NavModeChecker();

  /**
   * Created in setContentView(), which the base onCreate calls, so it is null until super.onCreate
   * has run.
   */
  private ImageView photoView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Must come before photoView is used, because this call is what creates the view.
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Gallery202123_activity_title);

    // A missing extra gives position 0; a position past the end of the file array throws.
    int position = getIntent().getIntExtra("index_position", 0);
    String[] photos = getResources().getStringArray(R.array.Gallery202123_photo_files);
    try (InputStream is =
        getAssets().open("Gallery202123/gallery_971949_604137_202123/" + photos[position])) {
      // decodeStream returns null for data it cannot decode, which leaves the view empty.
      photoView.setImageBitmap(BitmapFactory.decodeStream(is));
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void setContentView() {
    photoView = new ImageView(this);
    setContentView(photoView);
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Gallery202123_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Photo";
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    return navModeChecker.canReachParent(this, "material");
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
}
