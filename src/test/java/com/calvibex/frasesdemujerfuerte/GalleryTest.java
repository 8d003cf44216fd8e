/*
 * Robolectric tests of the gallery grid and its photo screen. launch() builds Gallery202123
 * through setup(), so the grid is already laid out when a test reads it. The helpers find a tile's
 * ImageView by child position, long-press the tile's parent to open the context menu dialog, and
 * build a tile's asset path from the photo file array. The tests cover grid sizing, background
 * thumbnail loading with the cache, opening Gallery202123_Content, up navigation, the context menu
 * entries and sharing through FileAssetProvider.
 */
package com.calvibex.frasesdemujerfuerte;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
  static final String DIR = "Gallery202123/gallery_971949_604137_202123/";
  /**
   * Authority of FileAssetProvider as shared URIs carry it; an asset path follows the slash.
   */
  static final String PROVIDER = "content://com.calvibex.frasesdemujerfuerte.provider.FileAssetProvider/";

  static Gallery202123 launch() {
    return Robolectric.buildActivity(Gallery202123.class).setup().get();
  }

  static ImageView tile(Gallery202123 gallery, int position) {
    RecyclerView grid = gallery.findViewById(R.id.recycler);
    // Child index equals adapter position here because the grid has not scrolled since launch.
    return grid.getChildAt(position).findViewById(R.id.thumbnail);
  }

  /** The context menu that a long press on the tile opens, as its list of items. */
  static ListView longPress(Gallery202123 gallery, int position) {
    ((ViewGroup) tile(gallery, position).getParent()).performLongClick();
    // The long press shows the menu as an AlertDialog, so its items are read from the dialog's
    // list view.
    return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
  }

  static String asset(Gallery202123 gallery, int position) {
    // The path a tile is tagged with while its load is pending, and the path the photo screen
    // opens.
    return DIR + gallery.getResources().getStringArray(R.array.Gallery202123_photo_files)[position];
  }

  static byte[] bytes(InputStream in) throws IOException {
    // Closes the stream even when readAllBytes throws.
    try (InputStream is = in) {
      return is.readAllBytes();
    }
  }

  static boolean shows(ImageView view, Gallery202123 gallery, int position) throws IOException {
    Bitmap picture = BitmapFactory.decodeStream(gallery.getAssets().open(asset(gallery, position)));
    // sameAs compares pixels, so the view passes only when it shows exactly the decoded asset, not
    // just any bitmap.
    return view.getDrawable() != null
        && ((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(picture);
  }

  /** Default display 320x470: tiles of min(106, 156), 320 / 106 = 3 columns rounded up to 4 of 80. */
  @Test
  public void gridShowsOneSquareTilePerIndexEntry() {
    Gallery202123 gallery = launch();
    assertEquals(gallery.getString(R.string.Gallery202123_activity_title),
        gallery.getActionBar().getTitle());
    RecyclerView grid = gallery.findViewById(R.id.recycler);
    assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    assertEquals(gallery.getResources().getStringArray(R.array.Gallery202123_photo_index_files).length,
        grid.getChildCount());
    for (int i = 0; i < grid.getChildCount(); i++) {
      assertEquals(80, tile(gallery, i).getLayoutParams().width);
      assertEquals(80, tile(gallery, i).getLayoutParams().height);
    }
    // Half the spacing sits on each side of every tile, so neighbours end up 2 + 2 = 4 px apart at
    // the default density.
    assertEquals(4, grid.getChildAt(1).getLeft() - grid.getChildAt(0).getRight());
  }

  @Test
  @Config(qualifiers = "w1080dp-h1920dp")
  public void columnsThatFillTheWidthExactlyStay() {
    Gallery202123 gallery = launch();
    RecyclerView grid = gallery.findViewById(R.id.recycler);
    // 1080 / 360 = 3 exactly, so the column count is not rounded up and the tiles keep the full
    // 360.
    assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    assertEquals(360, tile(gallery, 0).getLayoutParams().width);
  }

  @Test
  public void thumbnailsLoadInTheBackgroundThenComeFromTheCache() throws Exception {
    // Clears the process-wide cache so that thumbnails cached by earlier tests cannot hide the
    // loads counted below.
    ReflectionHelpers.setStaticField(ImageCache.class, "instance", null);
    List<Runnable> loads = new ArrayList<>();
    // AsyncTasks are queued in loads instead of running, so the test decides when each background
    // load happens.
    ShadowPausedAsyncTask.overrideExecutor(loads::add);
    Gallery202123 gallery = launch();
    for (int i = 0; i < 3; i++) {
      assertNull(tile(gallery, i).getDrawable());
      // While its load is pending, each tile is empty and tagged with its asset path, which
      // onPostExecute checks later.
      assertEquals(asset(gallery, i), tile(gallery, i).getTag());
    }
    // One queued load per visible tile.
    assertEquals(3, loads.size());

    // Tile 0 is bound to the second picture before its first load ends: that load must not show.
    RecyclerView grid = gallery.findViewById(R.id.recycler);
    // Binding picture 1 to tile 0 changes its tag and queues a further load, so the pending load
    // of picture 0 must be dropped by the tag check.
    grid.getAdapter().onBindViewHolder(grid.getChildViewHolder(grid.getChildAt(0)), 1);
    // doInBackground runs on a real worker thread; the idle that follows then delivers
    // onPostExecute.
    runOffTheUiThread(loads.remove(0));
    assertNull(tile(gallery, 0).getDrawable());
    // The remaining loads, including the one from the rebind, fill all three tiles.
    runOffTheUiThread(() -> loads.forEach(Runnable::run));
    assertTrue(shows(tile(gallery, 0), gallery, 1));
    for (int i = 1; i < 3; i++)
      assertTrue(shows(tile(gallery, i), gallery, i));

    loads.clear();
    // Every picture is cached by now, picture 0 too because the dropped load still stored it. A
    // new grid therefore shows all three at once, with no tag and no queued load.
    Gallery202123 again = launch();
    for (int i = 0; i < 3; i++) {
      assertTrue(shows(tile(again, i), again, i));
      assertNull(tile(again, i).getTag());
    }
    assertTrue(loads.isEmpty());
  }

  private static void runOffTheUiThread(Runnable work) throws InterruptedException {
    Thread worker = new Thread(work);
    worker.start();
    worker.join();
    // join waits for the background half; only after that does idle run the result posted to the
    // main looper.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void tapOpensThePhotoScreenOnThatPicture() throws Exception {
    Gallery202123 gallery = launch();
    ((ViewGroup) tile(gallery, 1).getParent()).performClick();
    Intent intent = shadowOf(gallery).getNextStartedActivity();
    assertEquals(Gallery202123_Content.class.getName(), intent.getComponent().getClassName());
    assertEquals(1, intent.getIntExtra("index_position", -1));
    assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

    Gallery202123_Content photo =
        Robolectric.buildActivity(Gallery202123_Content.class, intent).setup().get();
    ViewGroup content = photo.findViewById(android.R.id.content);
    assertTrue(shows((ImageView) content.getChildAt(0), gallery, 1));
  }

  @Test
  public void upLeadsFromThePhotoScreenToTheGridAndBackLeaves() {
    Gallery202123 gallery = launch();
    // No parent screen is reachable from the grid, so it has no up arrow.
    assertEquals(0, gallery.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    Intent open = new Intent(gallery, Gallery202123_Content.class).putExtra("index_position", 0);
    Gallery202123_Content photo =
        Robolectric.buildActivity(Gallery202123_Content.class, open).setup().get();
    assertTrue((photo.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

    // Up starts the grid and finishes the photo screen, through
    // AndromoActivity.onOptionsItemSelected.
    shadowOf(photo).clickMenuItem(android.R.id.home);
    Intent up = shadowOf(photo).getNextStartedActivity();
    assertEquals(Gallery202123.class.getName(), up.getComponent().getClassName());
    assertTrue(photo.isFinishing());

    gallery.onBackPressed();
    assertTrue(gallery.isFinishing());
  }

  @Test
  public void longPressOffersWallpaperAndShareForThatTile() {
    Gallery202123 gallery = launch();
    ListView items = longPress(gallery, 2);
    assertEquals(gallery.getString(R.string.photo_context_menu_title),
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
    MenuItem wallpaper = (MenuItem) items.getItemAtPosition(0);
    MenuItem share = (MenuItem) items.getItemAtPosition(1);
    assertEquals(gallery.getString(R.string.photo_context_menu_wallpaper), wallpaper.getTitle());
    assertEquals(1, wallpaper.getGroupId());
    // The two entries differ by group id, 1 for wallpaper and 3 for share, while both have item id
    // 2.
    assertEquals(2, wallpaper.getItemId());
    assertEquals(gallery.getString(R.string.photo_context_menu_share), share.getTitle());
    assertEquals(3, share.getGroupId());
    assertEquals(2, share.getItemId());
  }

  @Test
  public void shareHandsOnTheTilesOwnAssetThroughTheProvider() throws Exception {
    Gallery202123 gallery = launch();
    ContentResolver resolver = gallery.getContentResolver();
    // Positions 0 and 2 show that each tile shares its own file, not a fixed one.
    for (int position : new int[] {0, 2}) {
      // Menu item 1 is share.
      shadowOf(longPress(gallery, position)).performItemClick(1);
      Intent chooser = shadowOf(gallery).getNextStartedActivity();
      assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
      assertEquals(gallery.getString(R.string.share_using),
          chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
      Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
      assertEquals(Intent.ACTION_SEND, send.getAction());
      assertEquals("image/jpeg", send.getType());
      Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
      assertEquals(Uri.parse(PROVIDER + asset(gallery, position)), stream);
      // The provider's getType guesses the type from the file name's extension.
      assertEquals("image/jpeg", resolver.getType(stream));
      // Bytes read through the provider must equal the asset's own bytes.
      assertArrayEquals(bytes(gallery.getAssets().open(asset(gallery, position))),
          bytes(resolver.openInputStream(stream)));
    }
    // A path with no asset behind it reaches the caller as FileNotFoundException.
    assertThrows(FileNotFoundException.class,
        () -> resolver.openInputStream(Uri.parse(PROVIDER + DIR + "missing.jpg")));
  }
}
