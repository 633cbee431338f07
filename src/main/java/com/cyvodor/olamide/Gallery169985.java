package com.cyvodor.olamide;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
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
import java.io.OutputStream;

public class Gallery169985 extends AndromoActivity implements ItemClickListener {
    PhotoAdapter adapter;

    int pendingPermissionCode;
    private int pendingPosition;

    /** RecyclerView instance */
    protected RecyclerView recyclerView = null;

    /**
     * Current theme color.
     */
    int themeColor = -1;

    /** LayoutManager instance */
    protected RecyclerView.LayoutManager layoutManager = null;

    private int selectedIndex = -1;

    /**
     * Whether setting wallpaper for an image is supported.
     */
    private static boolean wallpaperEnabled = !WallpaperSupport.isDisabled();

    /**
     * Whether setting wallpaper for an image is pending and waiting for {@link WallpaperReceiver} to receive an event.
     */
    private boolean wallpaperPending = false;

    /**
     * Whether sharing image files is supported.
     */
    private static boolean shareEnabled = true;

    /**
     * {@link AndromoActivity.ParentNavigator} instance used to check whether the parent activity is reachable.
     */
    private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();

    /**
     * {@link WallpaperReceiver} instance used to receive feedback from the framework when the wallpaper is set.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    /**
     * Thumbnail width in pixels. Depends on the display size.
     */
    private int thumbnailSize = 0;

    /**
     * Column count. Depends on the display size.
     */
    private int columnCount = 0;

    /**
     * Selected layout mode (0 - list, 1 - grid).
     */
    private int layoutMode = 1;

    /**
     * Unregister {@link WallpaperReceiver} with the {@link Context} when the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters the receiver registered in onCreate; it would leak if this were left out.
        unregisterReceiver(wallpaperReceiver);
    }

    /**
     * Receives the wallpaper changed broadcast from the framework to indicate that wallpaper
     * has been changed.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        /**
         * Display toast that confirms that the wallpaper has been set.
         *
         * @param context Calling {@link Context}.
         * @param intent  {@link Intent} describing the event.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only changes requested from this screen produce a toast. Clearing the flag limits it
            // to one toast per request.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int menuItemId = menuItem.getItemId();
        // An id of -1 matches RecyclerView.NO_POSITION, which a holder reports when it is no
        // longer bound. Such items are left to the superclass.
        if (menuItemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        final int menuItemGroupId = menuItem.getGroupId();
        // Group ids come from ThumbnailHolder.onCreateContextMenu: 1 is wallpaper and 3 is share.
        switch (menuItemGroupId) {
            case 1: {
                if (wallpaperEnabled) {
                    /**
                     * Set wallpaper.
                     */

                    pendingPermissionCode = 2;
                    // Kept in a field because the permission flow is asynchronous:
                    // onRequestPermissionsResult reads it back once the user answers. The item id
                    // carries the adapter position (see onCreateContextMenu).
                    pendingPosition = menuItemId;

                    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                            final String messages = getString(R.string.file_save_permission_request);
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(Gallery169985.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                                              pendingPermissionCode);
                                            break;
                                    }
                                }
                            };
                            final android.support.v7.app.AlertDialog dialog;
                            dialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(messages).setPositiveButton(android.R.string.ok, listener).setNegativeButton(
                                android.R.string.cancel, listener).create();
                            dialog.show();
                            // The event is consumed now. The wallpaper is set later from
                            // onRequestPermissionsResult if the user grants the permission.
                            return true;
                        }
                        else {
                            // Request code 2 must match the case handled in
                            // onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
                            return true;
                        }
                    }
                    else {
                        setWallpaperAt(pendingPosition);
                        break;
                    }
                }
                break;
            }
            case 3: {
                if (shareEnabled) {
                    /**
                     * Share image file.
                     */
                    Intent shareIntent = null;
                    if (shareEnabled) {
                        Intent chooserIntent = null;

                        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("image/jpeg");
                        // Sharing goes ahead only when the position has an asset path. Otherwise
                        // shareIntent stays null and the event is still consumed.
                        final String fileUri = getAssetPath(menuItemId);
                        if (fileUri != "") {
                            // Assets are not files other apps can open, so the image is shared
                            // through a content URI built from the asset path.
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.example.olamide.provider.FileAssetProvider/" + fileUri));
                            chooserIntent = Intent.createChooser(intent,
                                                                 getString(R.string.share_using));
                        }
                        shareIntent = chooserIntent;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            case 2: {
                // Group 2 is consumed without any action.
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        /**
         * Report activity type for analytics.
         */
        return "Photo Index";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        /**
         * Report activity title for analytics.
         */
        return getString(R.string.Gallery169985_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Adapter used to populate the grid.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {
        /**
         * Interface to handle click events on thumbnail elements.
         */
        private ItemClickListener listener;

        /**
         * Inflater used by {@link PhotoAdapter} instance.
         */
        private final LayoutInflater inflater;

        /**
         * Resources object to be used by to populate the grid.
         */
        Resources resources;

        /**
         * Bitmap cache for thumbnail images.
         */
        private BitmapCache thumbnailCache = null;

        /**
         * Resource identifier of the string array storing thumbnail file names.
         */
        int photoIndexFilesRes = R.array.Gallery169985_photo_index_files;

        /**
         * String array storing thumbnail file names.
         */
        String[] photoFiles;

        /**
         * Thumbnail size stored as an integer number of pixels in the raw pixel dimension.
         */
        private int thumbnailSize;

        /**
         * Subclass of {@link RecyclerView.ViewHolder} that stores efficient references to item views and their fields.
         */
        public static final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
                                                                                                    View
                                                                                                        .OnCreateContextMenuListener {
            /**
             * Interface to handle click events on thumbnail elements.
             */
            private ItemClickListener clickListener;

            /**
             * Image view used as thumbnail.
             */
            ImageView thumbnail = null;

            /**
             * Create new instance of ThumbnailHolder class, invoked from {@code onCreateViewHolder()} method
             * of {@link PhotoAdapter} class.
             *
             * @param view           Inflated view.
             * @param width          Thumbnail width.
             * @param clickListener  {@link ItemClickListener} interface instance to process click events.
             */
            public ThumbnailHolder(View view, int width, ItemClickListener clickListener) {
                super(view);

                this.clickListener = clickListener;
                view.setOnClickListener(this);
                // The long-press menu is attached only if at least one option will be added, so no
                // empty menu appears.
                if (wallpaperEnabled || shareEnabled) {
                    view.setOnCreateContextMenuListener(this);
                }
                if ((thumbnail = ((ImageView) view.findViewById(R.id.thumbnail))) != null) {
                    // Thumbnails are square, width by width pixels, as computed in onCreate.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(width, width));
                }
            }

            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    // The position may be -1 (NO_POSITION) while the holder is being removed; it
                    // is passed on unchanged.
                    final int position = getAdapterPosition();
                    clickListener.onItemSelected(position);
                }
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                final int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    final int wallpaperOption = R.string.photo_context_menu_wallpaper;
                    // The group id selects the action and the item id carries the adapter
                    // position, both read back in onContextItemSelected.
                    menu.add(1, position, 0, wallpaperOption);
                }
                if (shareEnabled) {
                    final int shareOption = R.string.photo_context_menu_share;
                    menu.add(3, position, 0, shareOption);
                }
            }
        }

        /**
         * Public constructor that creates a new {@link PhotoAdapter} instance.
         *
         * @param context                Calling {@link Context}.
         * @param thumbnailWidth         Thumbnail width stored as an integer number of pixels in the raw pixel dimension.
         * @param clickListener          {@link ItemClickListener} interface instance to process click events.
         */
        public PhotoAdapter(final Context context, final int thumbnailWidth,
                            final ItemClickListener clickListener) {
            inflater = LayoutInflater.from(context);
            thumbnailCache = BitmapCache.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(photoIndexFilesRes);
            thumbnailSize = thumbnailWidth;
            listener = clickListener;
        }

        /**
         * Return the size of the {@link PhotoAdapter} (the length of the photo array).
         */
        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        /**
         * Method called to bind item at a specified position to the {@link ThumbnailHolder} instance.
         *
         * @param holder            Instance of {@link ThumbnailHolder} retrieved from the ViewHolder pool.
         * @param position       Item position.
         */
        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            String photoPath;
            ThumbnailLoadCallback callback;
            BitmapDrawable drawable;

            final ThumbnailHolder thumbnailHolder = (ThumbnailHolder) holder;
            if ((thumbnailHolder == null) || (thumbnailHolder.thumbnail == null)) {
                return;
            }

            // Thumbnail names from the index array are resolved in the same asset folder that
            // getAssetPath uses.
            photoPath = "Gallery169985/gallery_843492_702461_169985/" + photoFiles[position];
            callback = new ThumbnailLoadCallback(thumbnailHolder.thumbnail, photoPath);
            // The path tag is set before the cache lookup so it is already in place if the cache
            // answers through the callback. On a direct hit nothing is pending, so the tag is
            // cleared.
            thumbnailHolder.thumbnail.setTag(photoPath);
            if ((drawable = thumbnailCache.getBitmap(photoPath, callback)) != null) {
                thumbnailHolder.thumbnail.setImageDrawable(drawable);
                thumbnailHolder.thumbnail.setTag(null);
            }
        }

        /**
         * Method called to create a {@link ThumbnailHolder} instance.
         *
         * @param parent   {@link View} group.
         * @param position View type identifier.
         * @return         {@link ThumbnailHolder} instance.
         */
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int position) {
            // Inflated against the parent for correct layout params, but not attached;
            // RecyclerView attaches it.
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new ThumbnailHolder(view, thumbnailSize, listener);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Set the photo at a specified position as the device wallpaper.
     *
     * @param position  Index position of the photo to be set as wallpaper.
     */
    private void setWallpaperAt(final int position) {
        if (!wallpaperEnabled) {
            return;
        }

        // Below API 9, unless the chooser is forced, the asset stream goes straight to
        // WallpaperManager without copying to storage.
        if ((Build.VERSION.SDK_INT < 9) && !WallpaperHelper.isSetAsChooserForced()) {
            // Set the wallpaper directly from the asset stream.
            final String assetPath = getAssetPath(position);
            if (assetPath != "") {
                try {
                    // Set before setStream so the WALLPAPER_CHANGED broadcast caused by this call
                    // finds the flag raised and shows the success toast.
                    wallpaperPending = true;
                    try (InputStream imageStream = getResources().getAssets().open(assetPath)) {
                        (WallpaperManager.getInstance(this)).setStream(imageStream);
                    }
                } catch (IOException e) {
                    // Cleared on failure so a later wallpaper change made elsewhere does not show
                    // the success toast.
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        if (wallpaperEnabled) {
            Uri savedFileUri = null;
            File savedFile = null;
            String savedFilePath = null;
            Uri setAsUri = null;
            ContentResolver contentResolver = getContentResolver();

            final String assetPath = getAssetPath(position);
            if (assetPath != "") {
                // The "set as" chooser needs a MediaStore content URI for a real file, so the
                // asset is first copied to external storage.
                if ((savedFileUri = saveImageToPictures(position, wallpaperEnabled)) != null && ((savedFile = new File(savedFileUri.getPath())) != null)) {
                    savedFilePath = savedFile.getAbsolutePath();
                    // The media scan requested after the copy runs asynchronously, so the row may
                    // not exist yet. The file is looked up by path first, and if there is no row,
                    // one is inserted by hand.
                    Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{BaseColumns._ID},
                                                          MediaStore.Images.Media.DATA + "=? ",
                                                          new String[]{savedFilePath}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        setAsUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    }
                    else if (savedFile.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, savedFilePath);
                        try {
                            setAsUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        } catch (IllegalArgumentException e) {
                            // From API 29 the media store refuses a row for a path the app names.
                            // The chosen app then reads the photo through FileAssetProvider, as
                            // when sharing.
                            setAsUri = Uri.parse("content://com.example.olamide.provider.FileAssetProvider/" + assetPath);
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (setAsUri != null) {
                        final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(setAsUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        // Lets the chosen app open the MediaStore URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        final Intent chooserIntent = Intent.createChooser(intent,
                                                                          getString(R.string.set_as_chooser_title));
                        // Starts the chooser in a new task.
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            // The app picked in the chooser sets the wallpaper while this screen
                            // waits in the background for WALLPAPER_CHANGED.
                            wallpaperPending = true;
                            startActivity(chooserIntent);
                            return;
                        } catch (ActivityNotFoundException e) {
                            // Reached when no app handles ACTION_ATTACH_DATA. The helper's
                            // fallback is used if it has one; otherwise the wallpaper is set
                            // directly from the asset.
                            if (WallpaperHelper.hasFallback()) {
                                WallpaperHelper.showFallback(this);
                            } else {
                                try {
                                    if (assetPath != "") {
                                        try {
                                            wallpaperPending = true;
                                            try (InputStream imageStream = getResources().getAssets().open(assetPath)) {
                                                (WallpaperManager.getInstance(this)).setStream(imageStream);
                                            }
                                        } catch (IOException e1) {
                                            wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException e1) {
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handle the result of the file write permission request.
     *
     * @param requestCode  Request code passed to {@code requestPermissions} method.
     * @param permissions  Permissions array passed to {@code requestPermissions} method.
     * @param grantResults    Permission grant results.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 2:
                // The result arrays are empty when the request is cancelled, so the length is
                // checked before reading the first entry.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaperAt(pendingPosition);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Return asset path of the image file at a specified position.
     *
     * @param position  Index position of an image file.
     *
     * @return  String with an asset path. Set to an empty string if file cannot be found at a specified position.
     */
    private String getAssetPath(final int position) {
        // Positions index this array (full images) and Gallery169985_photo_index_files (thumbnails
        // in the adapter) alike, so both arrays must keep the same order and length. A position
        // past the end throws instead of returning the empty string.
        String assetPath = "";

        String[] files = getResources().getStringArray(R.array.Gallery169985_photo_files);
        if (files[position] != "") {
            assetPath = "Gallery169985/gallery_843492_702461_169985/" + files[position];
        }
        return assetPath;
    }

    /**
     * Copy specified asset to the given file.
     *
     * @param fd  {@link AssetFileDescriptor} of an asset file to be saved.
     * @param saveFile  {@link File} pointing to an unique file name to be used.
     * @throws IOException  If reading the asset or writing the file fails.
     */
    private static void copyAssetToFile(final AssetFileDescriptor fd, final File saveFile) throws  IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        // Copies in 8 KB chunks. Only the number of bytes actually read is written, so the last
        // chunk may be partial.
        byte[] buffer = new byte[8 * 1024];
        int bytesRead;

        try {
            inputStream = new BufferedInputStream(fd.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(saveFile));
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        }
        catch (IOException e) {
            // Failures are logged and rethrown so saveImageToPictures can skip the media scan.
            e.printStackTrace();
            throw e;
        }
        finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Return an unique string by appending an incrementing counter to the initially supplied filename.
     *
     * @param filePathPrefix  Absolute path to the file, excluding its final segment.
     * @param fileName      Initially supplied filename.
     * @param fileExtension       File extension.
     */
    private static String buildUniqueFileUri(final String filePathPrefix, final String fileName, final String fileExtension) {
        // Tries the plain name first, then appends 1, 2, … until an unused name is found. For
        // example, with wallpaper.jpg taken, the result is wallpaper1.jpg.
        String actualFileName = fileName + fileExtension;
        int counter = 0;
        File uniqueFile = new File(filePathPrefix, actualFileName);
        while (uniqueFile.exists()) {
            counter++;
            actualFileName = fileName + counter + fileExtension;
            uniqueFile = new File(filePathPrefix, actualFileName);
        }

        return "file://" + filePathPrefix + File.separator + actualFileName;
    }

    /**
     * Save image asset to the \"Pictures\" directory in the external storage.
     *
     * @param  position  Index position of an image to be saved.
     * @param  setAsWallpaper  Set to {@code true} if wallpaper should be saved, {@code false} otherwise.
     *
     * @return  URI pointing to a saved file.
     */
    private Uri saveImageToPictures(final int position, final boolean setAsWallpaper) {
        Uri sourceFileUri = null;
        Uri savedFileUri = null;
        String uniqueFileUri = null;
        File photoFile = null;

        String sourcePath = getAssetPath(position);
        if (sourcePath != "" && ((sourceFileUri = Uri.parse(sourcePath)) != null)) {
            String fileName = sourceFileUri.getLastPathSegment();
            // The extension keeps its leading dot, for example ".png". A file name without any dot
            // makes lastIndexOf return -1 and substring throw, so every asset name must contain a
            // dot.
            String fileExtension = fileName.substring(fileName.lastIndexOf("."));
            // Wallpaper copies are named "wallpaper" plus the original extension, so "sunset.png"
            // is saved as "wallpaper.png" and then numbered by buildUniqueFileUri.
            if (setAsWallpaper) {
                if (fileName != null && !"".equals(fileName)) {
                    fileExtension = fileName.substring(fileName.lastIndexOf("."));
                    fileName = "wallpaper";
                }
                else {
                    fileName = "wallpaper";
                    fileExtension = ".jpg";
                }
            }
            else {
                if (fileName == null || "".equals(fileName)) {
                    fileName = "image";
                    fileExtension = ".jpg";
                }
            }

            File saveDir = null;
            // getExternalStoragePublicDirectory exists from API 8. Older releases build the same
            // Pictures path by hand.
            if (Build.VERSION.SDK_INT >= 8) {
                saveDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                                   File.separator + "O L A M I D E");
            }
            else {
                saveDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"
                                           + File.separator + "O L A M I D E");
            }
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }

            String savePath = null;
            if ((savePath = saveDir.getAbsolutePath()) != null) {
                uniqueFileUri = buildUniqueFileUri(savePath, fileName, fileExtension);
            }

            if (uniqueFileUri != null && ((savedFileUri = Uri.parse(uniqueFileUri)) != null)
                    && (photoFile = new File(savedFileUri.getPath())) != null) {
                try {
                    copyAssetToFile(getResources().getAssets().openFd(sourcePath), photoFile);
                    // Asks the media scanner to index the new file. The scan is not awaited (see
                    // setWallpaperAt).
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, savedFileUri));
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed copy is removed and reported, so no partial file gets a MediaStore
                    // row or is offered as wallpaper.
                    photoFile.delete();
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    return null;
                }
            }
            return savedFileUri;
        }
        return null;
    }

    /**
     * Handle click events when items in this activity's content (index items) are selected.
     *
     * @param position Index position.
     */
    @Override
    public final void onItemSelected(final int position) {
        Intent intent = null;

        Class<?> targetClass;
        try {
            // The detail activity is resolved by name. If the class is missing, the click does
            // nothing.
            targetClass = Class.forName("com.cyvodor.olamide.Gallery169985_Content");
            intent = new Intent(this, targetClass);
            // If the detail activity is already in the task, the activities above it are cleared
            // instead of another copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The tapped position is passed under the "index_position" key.
            intent.putExtra("index_position", position);
            ActivityLauncher.start(this, intent);
        } catch (ClassNotFoundException e) {
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered for the whole activity lifetime and paired with unregisterReceiver in
        // onDestroy.
        IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        registerReceiver(wallpaperReceiver, filter);

        // -1 means the theme color has not been resolved yet.
        if (themeColor == -1) {
            themeColor = AudioUtils.getThemeColor(this);
        }

        setToolbarTitle(R.string.Gallery169985_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (recyclerView != null) {
            final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            // Thumbnails start at a third of the shorter screen side, the column count is rounded
            // up, and the size is then recomputed so the columns fill the width exactly. For
            // example, on a 1000x1000 display: min(333, 333) = 333, 1000 / 333 = 3, 3 < 3.003 so 4
            // columns, and the final size is 1000 / 4 = 250.
            thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            columnCount = display.getWidth() / thumbnailSize;
            // Rounding up means thumbnails never get larger than the first estimate. When the
            // width divides evenly, as with 1080 / 360 = 3, no column is added.
            if (columnCount < (double) display.getWidth() / thumbnailSize) {
                columnCount++;
            }
            // Integer division can leave a few pixels unused at the right edge. For example, 1079
            // / 4 = 269 gives 1076 px across.
            thumbnailSize = display.getWidth() / columnCount;

            // The item count comes from a fixed resource array, so adapter changes never resize
            // the list itself.
            recyclerView.setHasFixedSize(true);

            switch (layoutMode) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }
            recyclerView.setLayoutManager(layoutManager);

            adapter = new PhotoAdapter(this, thumbnailSize, this);
            // Spacing is added only in grid mode (layoutMode 1).
            if (layoutMode == 1) {
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }
            recyclerView.setAdapter(adapter);

        }

        /**
         * Load ad into the content ad layout.
         */
        LinearLayout adLayout = ((LinearLayout) findViewById(R.id.contentAdLayout));
        // Loads the banner into the content ad layout once the content view is set up.
        AdBannerLoader.load(this, adLayout);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        /**
         * Load ad into the content ad layout.
         */
        LinearLayout adLayout = ((LinearLayout) findViewById(R.id.contentAdLayout));
        AdBannerLoader.load(this, adLayout);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }
}
