/*
 * Drives the long-press wallpaper entry of the gallery. With write permission, the picture is
 * copied to the public Pictures folder and a set-as chooser is offered. With no set-as handler,
 * the app sets the wallpaper itself and reports success or failure by toast. Without permission,
 * it asks with request code 2, either at once or after a rationale dialog. chooseWallpaper picks
 * the first menu entry, and wallpaperChanged sends the system's wallpaper-changed broadcast and
 * idles the main looper so receivers run.
 */
package com.calvibex.frasesdemujerfuerte;

import static com.calvibex.frasesdemujerfuerte.GalleryTest.asset;
import static com.calvibex.frasesdemujerfuerte.GalleryTest.bytes;
import static com.calvibex.frasesdemujerfuerte.GalleryTest.launch;
import static com.calvibex.frasesdemujerfuerte.GalleryTest.longPress;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
  private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

  private static void chooseWallpaper(Gallery202123 gallery, int position) {
    // Item 0 of the long-press menu is the wallpaper entry.
    shadowOf(longPress(gallery, position)).performItemClick(0);
  }

  private static void wallpaperChanged(Gallery202123 gallery) {
    gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The first copy is inserted into MediaStore; the second is found there already. */
  @Test
  public void grantedCopiesEachPictureUnderAFreeNameAndOffersSetAs() throws Exception {
    Gallery202123 gallery = launch();
    // Granted up front, so choosing goes straight to saving.
    shadowOf(gallery.getApplication()).grantPermissions(WRITE);
    ShadowContentResolver media = shadowOf(gallery.getContentResolver());
    File folder = new File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
        "Frases de Mujer Fuerte");
    // The second copy finds wallpaper.jpg taken and gets the numbered name.
    String[] names = {"wallpaper.jpg", "wallpaper1.jpg"};
    for (int i = 0; i < 2; i++) {
      chooseWallpaper(gallery, i + 1);
      File copy = new File(folder, names[i]);
      // Pictures 1 and 2 are chosen, so each copy is checked against its own asset.
      assertArrayEquals(bytes(gallery.getAssets().open(asset(gallery, i + 1))),
          bytes(new FileInputStream(copy)));
      // Each copy is followed by one media-scan broadcast for the new file, the i-th one recorded.
      Intent scan = shadowOf(gallery.getApplication()).getBroadcastIntents().get(i);
      assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE", scan.getAction());
      assertEquals(copy.getAbsolutePath(), scan.getData().getPath());

      Intent chooser = shadowOf(gallery).getNextStartedActivity();
      assertEquals(gallery.getString(R.string.set_as_chooser_title),
          chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
      Intent setAs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
      assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
      assertEquals("image/*", setAs.getType());
      // First pass: the insert yields id 1. Second pass: the cursor set below reports id 42. So 1
      // + 41 * i gives 1, then 42.
      assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1 + 41 * i),
          setAs.getData());

      // From the second pass on, the MediaStore query finds a row whose id reads 42, so the copy
      // is looked up instead of inserted.
      media.setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new BaseCursor() {
        @Override
        public boolean moveToFirst() {
          return true;
        }

        @Override
        public int getColumnIndex(String column) {
          // Every column maps to index 0, for which getInt answers 42.
          return 0;
        }

        @Override
        public int getInt(int column) {
          return 42;
        }

        @Override
        public void close() {
        }
      });
    }
    // Only the first pass inserted, yet both copies stay in the folder.
    assertEquals(1, media.getInsertStatements().size());
    assertEquals(new File(folder, names[0]).getAbsolutePath(),
        media.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.DATA));
    assertEquals(2, folder.list().length);
  }

  @Test
  public void withNoSetAsHandlerTheAssetBecomesTheWallpaperAndOnlyThatChangeIsReported()
      throws Exception {
    Gallery202123 gallery = launch();
    shadowOf(gallery.getApplication()).grantPermissions(WRITE);
    // A wallpaper change the app did not cause shows no toast.
    wallpaperChanged(gallery);
    assertEquals(0, ShadowToast.shownToastCount());

    // Starting an activity with no handler now fails, so the set-as route has none and the app
    // sets the wallpaper itself.
    shadowOf(gallery.getApplication()).checkActivities(true);
    chooseWallpaper(gallery, 2);
    assertTrue(BitmapFactory.decodeStream(gallery.getAssets().open(asset(gallery, 2)))
        .sameAs(shadowOf(WallpaperManager.getInstance(gallery)).getBitmap(WallpaperManager.FLAG_SYSTEM)));
    // The success toast waits for the change broadcast, not the set call.
    assertEquals(0, ShadowToast.shownToastCount());
    wallpaperChanged(gallery);
    wallpaperChanged(gallery);
    // Two broadcasts but one toast: only the change the app caused is reported.
    assertEquals(1, ShadowToast.shownToastCount());
    assertEquals(gallery.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
  }

  /**
   * Makes the four-argument setStream throw, so setting the wallpaper from a stream fails.
   */
  @Implements(WallpaperManager.class)
  public static class FailingWallpaperManager {
    @Implementation
    protected int setStream(InputStream stream, android.graphics.Rect crop, boolean backup, int which)
        throws IOException {
      throw new IOException("refused");
    }
  }

  @Test
  @Config(shadows = FailingWallpaperManager.class)
  public void aFailedSetIsReportedAndALaterChangeIsNot() {
    Gallery202123 gallery = launch();
    shadowOf(gallery.getApplication()).grantPermissions(WRITE);
    shadowOf(gallery.getApplication()).checkActivities(true);
    chooseWallpaper(gallery, 0);
    // The failure is reported at once by toast.
    assertEquals(gallery.getString(R.string.failed_to_set_wallpaper), ShadowToast.getTextOfLatestToast());
    wallpaperChanged(gallery);
    // The broadcast that follows adds no success toast, so the count stays at 1.
    assertEquals(1, ShadowToast.shownToastCount());
  }

  @Test
  public void withoutPermissionTheRationaleAsksOnlyThroughItsPositiveButton() {
    Gallery202123 gallery = launch();
    // A rationale is required, so choosing shows the explanation dialog before any permission
    // request.
    shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
    chooseWallpaper(gallery, 0);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(gallery.getString(R.string.file_save_permission_request), shadowOf(dialog).getMessage());
    assertEquals(gallery.getString(android.R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
    assertEquals(gallery.getString(android.R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Cancel closes the dialog without requesting the permission.
    assertNull(shadowOf(gallery).getLastRequestedPermission());

    chooseWallpaper(gallery, 0);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // OK goes on to request write access with request code 2.
    assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
    assertArrayEquals(new String[] {WRITE}, shadowOf(gallery).getLastRequestedPermission().requestedPermissions);
  }

  @Test
  public void withoutARationaleThePermissionIsAskedAtOnceAndOnlyAGrantGoesOn() {
    Gallery202123 gallery = launch();
    chooseWallpaper(gallery, 0);
    assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
    // Takes the next started activity off the queue, so the final check sees only what the grant
    // starts.
    shadowOf(gallery).getNextStartedActivity();
    String[] asked = {WRITE};
    // A denial and an empty result, the form a cancelled request arrives in, both start nothing.
    gallery.onRequestPermissionsResult(2, asked, new int[] {PackageManager.PERMISSION_DENIED});
    gallery.onRequestPermissionsResult(2, asked, new int[0]);
    assertNull(shadowOf(gallery).getNextStartedActivity());
    // Only a grant goes on to the set-as chooser.
    gallery.onRequestPermissionsResult(2, asked, new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals(Intent.ACTION_CHOOSER, shadowOf(gallery).getNextStartedActivity().getAction());
  }
}
