/*
 * Launches the manifest's launcher activity under Robolectric and waits up to about five seconds
 * for every laid-out tile to get its thumbnail. It then prints the screen's class, title and tile
 * count. For each shown tile it also prints the file name, bitmap size, view size and centre
 * colour.
 */
package com.calvibex.frasesdemujerfuerte;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test (the test run leaves it out): launches the app's launcher activity as
 * Android's launcher does and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // The same intent a home-screen launcher sends, so the activity class comes from the
    // manifest's launcher entry.
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Activity screen = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
        .setup().get();
    RecyclerView grid = screen.findViewById(R.id.recycler);
    // At most 250 passes of 20 ms, about 5 s; each pass idles the main looper so that results
    // posted by finished loads reach the tiles.
    for (int wait = 0; wait < 250 && !loaded(grid); wait++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    System.out.println("Screen: " + screen.getLocalClassName());
    System.out.println("Title: " + screen.getActionBar().getTitle());
    System.out.println("Tiles: " + grid.getAdapter().getItemCount());
    // File names come from the adapter itself, so files[i] matches the tile at child i of an
    // unscrolled grid.
    String[] files = ((Gallery202123.PhotoAdapter) grid.getAdapter()).photoFiles;
    for (int i = 0; i < grid.getChildCount(); i++) {
      ImageView tile = grid.getChildAt(i).findViewById(R.id.thumbnail);
      // A tile still empty after the wait has no drawable, and this line then throws.
      Bitmap picture = ((BitmapDrawable) tile.getDrawable()).getBitmap();
      System.out.printf("Tile %d: %s, %dx%d px shown in %dx%d, centre colour #%06X%n", i + 1,
          files[i], picture.getWidth(), picture.getHeight(), tile.getWidth(), tile.getHeight(),
          picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2) & 0xFFFFFF);
    }
  }

  /**
   * True only when every laid-out tile has a drawable, and so true at once for an empty grid.
   */
  private static boolean loaded(RecyclerView grid) {
    for (int i = 0; i < grid.getChildCount(); i++)
      if (((ImageView) grid.getChildAt(i).findViewById(R.id.thumbnail)).getDrawable() == null)
        return false;
    return true;
  }
}
