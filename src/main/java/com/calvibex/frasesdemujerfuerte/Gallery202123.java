/*
 * Shows the photos bundled in the app's assets as a grid of square thumbnails. Tapping a cell
 * opens the detail screen at that position, and long-pressing opens a context menu with wallpaper
 * and share entries. The wallpaper path asks for storage write permission, copies the asset into
 * the public Pictures folder, then offers it through a "set as" chooser or writes it straight to
 * WallpaperManager. The wallpaperPending flag is shared with a broadcast receiver that shows a
 * toast when the wallpaper changes. That receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.calvibex.frasesdemujerfuerte;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Gallery202123 extends AndromoActivity implements ItemClickListener {
  /**
   * These flags are static so the static nested view holder can read them when deciding whether to
   * attach a context menu and which entries to add.
   */
  private static boolean showWallpaperOption = !FeatureFlags.isWallpaperDisabled(), showShareOption = true;

  /**
   * -1 marks the mode as not yet loaded, so onCreate reads the stored value only in that case.
   */
  int layoutMode = -1;
  PhotoAdapter adapter;
  /**
   * The wallpaper branch sets this to 2 before asking for permission, and case 2 in
   * onRequestPermissionsResult matches that value.
   */
  int permissionRequestCode;

  protected RecyclerView recyclerView;
  protected RecyclerView.LayoutManager layoutManager;

  private int lastIndex = -1;
  /**
   * Keeps the chosen photo across the asynchronous permission request, so the result callback can
   * apply the wallpaper to the same photo.
   */
  private int selectedPosition;
  /**
   * Set just before a direct WallpaperManager.setStream and cleared on failure or after the toast,
   * so the receiver reacts only to changes started by those direct paths.
   */
  private boolean wallpaperPending = false;
  private static NavModeChecker navModeChecker = new NavModeChecker();
  private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

  private final class WallpaperChangeReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      // Wallpaper-change broadcasts from other sources are ignored while no direct set is pending.
      if (wallpaperPending) {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        wallpaperPending = false;
      }
    }
  }

  /**
   * itemSize and spanCount are computed in onCreate from the display size, and layoutType 1
   * selects the grid layout with spacing.
   */
  private int itemSize = 0, spanCount = 0, layoutType = 1;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must stay paired with the unregisterReceiver call in onDestroy.
    registerReceiver(wallpaperReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));

    if (layoutMode == -1)
      layoutMode = LayoutModeStore.getLayoutMode(this);

    setToolbarTitle(R.string.Gallery202123_activity_title);

    recyclerView = findViewById(R.id.recycler);

    if (recyclerView != null) {
      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      // Takes a third of the shorter side, then rounds the column count up and shrinks cells to
      // fill the width. For a 1000x1600 display, itemSize starts at min(333, 533) = 333, 1000/333
      // gives 3, 1000/333.0 = 3.003 > 3 makes 4 columns, and itemSize becomes 250. For a 1080x1920
      // display, the result is 3 columns of 360.
      itemSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
      spanCount = display.getWidth() / itemSize;
      if (spanCount < (double) display.getWidth() / itemSize)
        spanCount++;
      itemSize = display.getWidth() / spanCount;

      recyclerView.setHasFixedSize(true);

      switch (layoutType) {
        case 0:
          layoutManager = new LinearLayoutManager(this);
          break;
        case 1:
          layoutManager = new GridLayoutManager(this, spanCount);
          break;
        default:
          layoutManager = new LinearLayoutManager(this);
          break;
      }
      recyclerView.setLayoutManager(layoutManager);

      // The adapter passes itemSize to each holder, which sizes its thumbnail as a square.
      adapter = new PhotoAdapter(this, itemSize, this);

      // Spacing is added only in grid mode.
      if (layoutType == 1) {
        float spacing = 4.0F;
        recyclerView.addItemDecoration(new SpacingItemDecoration(this, spacing));
      }

      recyclerView.setAdapter(adapter);
    }
    // Called whether or not the recycler was found, and called again from onDelayedAdLoad.
    AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
  }

  private Uri prepareImageUri(int index, boolean asWallpaper) {
    String path = getPhotoPath(index);
    // getPhotoPath returns the literal "" for an empty entry, and this identity check is aimed at
    // that return.
    if (path != "") {
      Uri assetUri = Uri.parse(path);
      if (assetUri != null) {
        String fileName = assetUri.getLastPathSegment();
        String extension = fileName.substring(fileName.lastIndexOf("."));

        // For a wallpaper, the base name becomes "wallpaper" and the asset's extension is kept.
        // For example, "rose.png" becomes "wallpaper.png", and buildUniqueFileUrl then picks
        // "wallpaper1.png" if that name is taken.
        if (asWallpaper) {
          if (fileName == null || "".equals(fileName)) {
            fileName = "wallpaper";
            extension = ".jpg";
          } else {
            extension = fileName.substring(fileName.lastIndexOf("."));
            fileName = "wallpaper";
          }
        } else {
          if (fileName == null || "".equals(fileName)) {
            fileName = "image";
            extension = ".jpg";
          }
        }

        File containerFile;

        // FROYO and newer use the platform's public Pictures directory, while older builds
        // assemble the same path by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
          containerFile =
              new File(
                  Environment
                      .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                  File.separator + "Frases de Mujer Fuerte");
        else
          containerFile =
              new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"
                  + File.separator + "Frases de Mujer Fuerte");

        // Creates the folder on first use so the name probe and the copy have a parent directory.
        if (!containerFile.exists())
          containerFile.mkdirs();

        String containingDirPath = containerFile.getAbsolutePath();
        String fileUrl = null;
        Uri fileUri = null;
        File file = null;

        if (containingDirPath != null)
          fileUrl = buildUniqueFileUrl(containingDirPath, fileName, extension);

        if (fileUrl != null) {
          fileUri = Uri.parse(fileUrl);
          if (fileUri != null)
            file = new File(fileUri.getPath());
        }

        if (file != null) {
          try {
            copyAssetToFile(getResources().getAssets().openFd(path), file);

            // The scan request lets MediaStore index the new file, which applyWallpaper then looks
            // up by path.
            sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", fileUri));
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        return fileUri;
      }
    }
    return null;
  }

  private static String buildUniqueFileUrl(String containingDirPath, String fileName,
      String extension) {
    int i = 0;
    String fullFileName = fileName + extension;
    File f = new File(containingDirPath, fullFileName);
    while (f.exists()) {
      i++;
      fullFileName = fileName + i + extension;
      f = new File(containingDirPath, fullFileName);
    }
    return "file://" + containingDirPath + File.separator + fullFileName;
  }

  /**
   * Streams the asset to the file through an 8 KB buffer and closes both streams in finally.
   * IOExceptions are printed and rethrown so prepareImageUri's catch sees them.
   */
  private static void copyAssetToFile(AssetFileDescriptor assetDesc, File file) throws IOException {
    BufferedInputStream source = null;
    BufferedOutputStream target = null;

    try {
      byte[] buf = new byte[8192];
      source = new BufferedInputStream(assetDesc.createInputStream());
      target = new BufferedOutputStream(new FileOutputStream(file));

      int count;
      while ((count = source.read(buf)) != -1)
        target.write(buf, 0, count);
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    } finally {
      try {
        if (source != null)
          source.close();
        if (target != null)
          target.close();
      } catch (IOException e) {
        e.printStackTrace();
        throw e;
      }
    }
  }

  /**
   * Rereads the photo_files array on each call, and photoNo must be a valid index. The adapter
   * draws thumbnails from the photo_index_files array, so positions in the two arrays must match.
   */
  private String getPhotoPath(int photoNo) {
    String[] photos =
        getResources().getStringArray(R.array.Gallery202123_photo_files);
    if (photos[photoNo] != "")
      return "Gallery202123/gallery_971949_604137_202123/" + photos[photoNo];
    else
      return "";
  }

  private void applyWallpaper(int photoNo) {
    if (!showWallpaperOption)
      return;

    // GINGERBREAD and newer, or a forced chooser, go through a copied file and the "set as"
    // chooser; older builds stream the asset straight into WallpaperManager.
    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || WallpaperHelper.forceChooser()) {
      if (showWallpaperOption) {
        String path = getPhotoPath(photoNo);
        if (path != "") {
          // showWallpaperOption is true here, so the copy is named "wallpaper".
          Uri imageUri = prepareImageUri(photoNo, showWallpaperOption);
          File file = new File(imageUri.getPath());
          String absPath = file.getAbsolutePath();

          Uri contentUri = null;
          String[] projection = new String[] {MediaStore.Images.ImageColumns._ID};
          String selection = MediaStore.Images.ImageColumns.DATA + "=? ";

          // The scan broadcast is asynchronous, so the copied file may not be indexed yet. When no
          // row matches the path, a row is inserted for the existing file to obtain a content Uri.
          Cursor cursor =
              getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                  selection, new String[] {absPath}, null);
          if (cursor != null && cursor.moveToFirst()) {
            int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            contentUri =
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    String.valueOf(imageId));
          } else if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, absPath);
            contentUri =
                getContentResolver()
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
          }
          if (cursor != null)
            cursor.close();

          if (contentUri != null) {
            // ATTACH_DATA with a content Uri lets the user pick an app that uses the image. The
            // flags grant that app read and write access, and NEW_TASK is added to the chooser.
            Intent setAs = new Intent(Intent.ACTION_ATTACH_DATA);
            setAs.setDataAndType(contentUri, "image/*");
            setAs.putExtra("mimeType", "image/*");
            setAs.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Intent chooserIntent =
                Intent.createChooser(setAs, getString(R.string.set_as_chooser_title));
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The returned title is discarded.
            getActivityTitleForAnalytics();
            try {
              startActivity(chooserIntent);
            } catch (ActivityNotFoundException e) {
              // When no app handles the chooser, a fallback handler is used if one exists;
              // otherwise the asset is applied directly.
              if (WallpaperHelper.hasFallbackHandler())
                WallpaperHelper.openFallbackHandler(this);
              else {
                try {
                  // No "set as" handler: apply the asset directly
                  if (path != "") {
                    try {
                      // Set before setStream so the flag is already true when the change broadcast
                      // reaches the receiver.
                      wallpaperPending = true;
                      try (InputStream is = getResources().getAssets().open(path)) {
                        WallpaperManager.getInstance(this).setStream(is);
                      }
                      getActivityTitleForAnalytics();
                    } catch (IOException e1) {
                      wallpaperPending = false;
                      Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                          .show();
                    }
                  }
                } catch (NullPointerException e2) {
                }
              }
            }
          }
        }
      }
    } else {
      // The older-build path needs no file copy or MediaStore entry.
      String path = getPhotoPath(photoNo);
      if (path != "") {
        try {
          wallpaperPending = true;
          try (InputStream is = getResources().getAssets().open(path)) {
            WallpaperManager.getInstance(this).setStream(is);
          }
          getActivityTitleForAnalytics();
        } catch (IOException e) {
          wallpaperPending = false;
          Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * The item count comes from the photo_index_files array, and each cell shows a thumbnail from
   * the shared ImageCache.
   */
  public static final class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {
    private final LayoutInflater inflater;
    private ItemClickListener clickListener;
    String[] photoFiles;
    Resources resources;
    int photoIndexArrayId = R.array.Gallery202123_photo_index_files;
    private int thumbnailSize;
    private ImageCache imageCache = null;

    public PhotoAdapter(Context context, int thumbnailSize, ItemClickListener clickListener) {
      inflater = LayoutInflater.from(context);
      imageCache = ImageCache.getInstance(context);
      resources = context.getResources();
      photoFiles = resources.getStringArray(photoIndexArrayId);
      this.thumbnailSize = thumbnailSize;
      this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
      return photoFiles.length;
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
      if (holder != null) {
        if (holder.thumbnail != null) {
          // The tag is set to the path before the lookup. On a cache hit, the drawable is shown at
          // once and the tag cleared; otherwise the view keeps the path tag and the task built
          // above is handed to the cache.
          String imgPath =  "Gallery202123/gallery_971949_604137_202123/" + photoFiles[position];
          ThumbnailTask task = new ThumbnailTask(holder.thumbnail, imgPath);
          holder.thumbnail.setTag(imgPath);
          BitmapDrawable thumbnail = imageCache.getThumbnail(imgPath, task);
          if (thumbnail != null) {
            holder.thumbnail.setImageDrawable(thumbnail);
            holder.thumbnail.setTag(null);
          }
        }
      }
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
      return new PhotoViewHolder(itemView, thumbnailSize, clickListener);
    }

    public static final class PhotoViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener {

      private ItemClickListener clickListener;
      ImageView thumbnail = null;

      /**
       * The holder forces the thumbnail to a square of itemSize and attaches a context menu only
       * when at least one menu option is enabled.
       */
      public PhotoViewHolder(View itemView, int itemSize, ItemClickListener clickListener) {
        super(itemView);
        this.clickListener = clickListener;
        itemView.setOnClickListener(this);
        if (showWallpaperOption || showShareOption)
          itemView.setOnCreateContextMenuListener(this);
        thumbnail = itemView.findViewById(R.id.thumbnail);
        if (thumbnail != null)
          thumbnail.setLayoutParams(new LinearLayout.LayoutParams(itemSize, itemSize));
      }

      @Override
      public void onClick(View v) {
        if (clickListener != null) {
          // getAdapterPosition can be NO_POSITION for a detached item, and that value is passed to
          // openDetail unchanged.
          clickListener.openDetail(getAdapterPosition());
        }
      }

      @Override
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The adapter position is stored as the menu item id, and the group id picks the action: 1
        // for wallpaper and 3 for share. onContextItemSelected decodes both.
        final int position = getAdapterPosition();
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (showWallpaperOption)
          menu.add(1, position, Menu.NONE, R.string.photo_context_menu_wallpaper);

        if (showShareOption)
          menu.add(3, position, Menu.NONE, R.string.photo_context_menu_share);
      }

    }
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    return super.onCreateOptionsMenu(menu);
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // getAdapterPosition returns NO_POSITION while the item is detached.
    if (itemId != RecyclerView.NO_POSITION) {
      Intent i = null;
      switch (item.getGroupId()) {
        // Case 3 falls through to the break in case 2, so the share chooser built here reaches
        // startActivity below.
        case 3:
          if (showShareOption)
            i = shareImage(itemId);
        case 2:
          break;
        case 1:
          if (showWallpaperOption) {
            // This code must match case 2 in onRequestPermissionsResult.
            permissionRequestCode = 2;
            selectedPosition = itemId;

            // Without write permission, the method shows a rationale dialog or requests permission
            // directly, then returns. The wallpaper is applied later only if the request is
            // granted.
            if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
              if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button requests permission; cancel just dismisses the
                    // dialog.
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Gallery202123.this,
                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            permissionRequestCode);
                        break;
                    }
                  }
                };
                new AlertDialog.Builder(this)
                  .setMessage(msg)
                  .setPositiveButton(android.R.string.ok, callback)
                  .setNegativeButton(android.R.string.cancel, callback)
                  .create().show();
              } else {
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
              }
              return true;
            } else
              applyWallpaper(selectedPosition);
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      // Only the share branch sets i.
      if (i != null) {
        startActivity(i);
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    unregisterReceiver(wallpaperReceiver);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
  }

  /**
   * Builds a chooser for an image/jpeg send whose stream is the asset path under the app's
   * file-asset provider authority. It returns null when sharing is off or the path is empty.
   */
  private Intent shareImage(int photoNo) {
    if (!showShareOption)
      return null;
    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    sendIntent.setType("image/jpeg");

    String path = getPhotoPath(photoNo);

    if (path != "") {
      Uri assetUri = Uri.parse("content://com.calvibex.frasesdemujerfuerte.provider.FileAssetProvider/" + path);
      sendIntent.putExtra(Intent.EXTRA_STREAM, assetUri);
      return Intent.createChooser(sendIntent, getString(R.string.share_using));
    } else
      return null;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 2:
        // A denied or empty result does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          applyWallpaper(selectedPosition);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Gallery202123_activity_title);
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

  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.photo_index_main);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Photo Index";
  }

  @Override
  public final void openDetail(final int position) {
    Class<?> destination;
    try {
      // The detail activity is loaded by name. If the class is missing, the exception is swallowed
      // and the tap does nothing.
      destination = Class.forName("com.calvibex.frasesdemujerfuerte.Gallery202123_Content");

      final Intent intent = new Intent(this, destination);
      // CLEAR_TOP reuses an existing detail activity in the task, and the position travels in the
      // "index_position" extra.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("index_position", position);
      ActivityLauncher.start(this, intent);
    } catch (final ClassNotFoundException e) {
    }
  }
}
