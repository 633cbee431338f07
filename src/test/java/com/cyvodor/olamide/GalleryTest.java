/*
 * Robolectric tests of the photo gallery screen that act as a user would: they launch it from its
 * launcher entry, wait for thumbnails, tap rows, pick context menu items and answer permission
 * requests. They then check the intents started, the files written under the public Pictures
 * directory, the toasts shown and what the content provider serves. The helpers share the photo
 * and thumbnail file lists read from resources in setUp. openGallery has to run before any helper
 * that looks up rows, because rows exist only once the activity is set up.
 */
package com.cyvodor.olamide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Asset folder prefix for the file names in the resource arrays; joined with a name it gives
     * the asset path the tests read, the tag a thumbnail view carries and the path part of a
     * provider URI.
     */
    private static final String FOLDER = "Gallery169985/gallery_843492_702461_169985/";
    /**
     * Base of the content URIs the share action is expected to produce; its authority is the one
     * the provider is registered under in the share test.
     */
    private static final String PROVIDER = "content://com.example.olamide.provider.FileAssetProvider/";

    private Application app;
    /**
     * Parallel arrays of photo files and thumbnail files, paired by index with the grid's rows.
     */
    private String[] photos;
    private String[] thumbnails;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        photos = app.getResources().getStringArray(R.array.Gallery169985_photo_files);
        thumbnails = app.getResources().getStringArray(R.array.Gallery169985_photo_index_files);
    }

    /** Opens the gallery from its launcher entry and waits until every thumbnail is bound. */
    private ActivityController<Gallery169985> openGallery() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Intent intent = null;
        // Resolves the launcher intent as the system would, so the test also checks that the
        // manifest lists the gallery as a launcher activity; the matching class name is then set
        // explicitly because an intent with only an action and category names no component.
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (entry.activityInfo.name.equals(Gallery169985.class.getName())) {
                intent = new Intent(launcher).setClassName(app, entry.activityInfo.name);
            }
        }
        assertNotNull("launcher entry", intent);
        ActivityController<Gallery169985> controller = Robolectric.buildActivity(Gallery169985.class, intent).setup();
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        // Thumbnails can arrive after setup, so this polls: each round sleeps 10 ms and then idles
        // the main looper to deliver pending work, stopping after 300 rounds (about 3 seconds) and
        // returning whatever state was reached, which callers assert on themselves.
        for (int i = 0; i < 300 && !allThumbnailsBound(recycler); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }

    private boolean allThumbnailsBound(RecyclerView recycler) {
        // Every photo needs an attached row before drawables are checked; fewer children means
        // some rows are not laid out yet.
        if (recycler.getChildCount() != thumbnails.length) {
            return false;
        }
        for (int i = 0; i < recycler.getChildCount(); i++) {
            if (thumbnail(recycler, i).getDrawable() == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Assumes the row for that position is attached, because findViewHolderForAdapterPosition
     * returns null for a position with no bound view.
     */
    private static ImageView thumbnail(RecyclerView recycler, int position) {
        return recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.thumbnail);
    }

    /** Long-presses the thumbnail at a position and picks the context menu item with that title. */
    private static void choose(Gallery169985 gallery, int position, int titleRes) {
        RecyclerView recycler = gallery.findViewById(R.id.recycler);
        // Builds the context menu off screen: createContextMenu fills the builder through the same
        // callbacks a long press uses, so the test sees the items a user would.
        ContextMenuBuilder menu = new ContextMenuBuilder(gallery);
        recycler.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Matches on the displayed title rather than an item id, and the true result asserts
            // that the activity handled the selection.
            if (item.getTitle().toString().equals(gallery.getString(titleRes))) {
                assertTrue(gallery.onContextItemSelected(item));
                return;
            }
        }
        fail("no menu item " + gallery.getString(titleRes));
    }

    private byte[] asset(String path) throws IOException {
        return readAll(app.getAssets().open(path));
    }

    /**
     * Reads in 4096-byte chunks until read returns -1, so a stream of any length, including an
     * empty one, comes back as a single array; the stream is closed afterwards.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static File savedPicture(String name) {
        // Where the set-as-wallpaper action is expected to save: a fixed subfolder of the public
        // Pictures directory.
        return new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "O L A M I D E"), name);
    }

    @Test
    public void opensWithOneDecodedThumbnailPerPhoto() throws Exception {
        Gallery169985 gallery = openGallery().get();
        // Each photo needs its own thumbnail file, because the position-based helpers pair them by
        // index.
        assertEquals(photos.length, thumbnails.length);
        assertEquals("Gallery", gallery.getSupportActionBar().getTitle().toString());
        RecyclerView recycler = gallery.findViewById(R.id.recycler);
        assertTrue(recycler instanceof DetachingRecyclerView);
        assertTrue(allThumbnailsBound(recycler));
        for (int i = 0; i < thumbnails.length; i++) {
            Bitmap bitmap = ((BitmapDrawable) thumbnail(recycler, i).getDrawable()).getBitmap();
            // 64 pixels is the width each thumbnail is expected to decode at; a null tag shows the
            // loader dropped the pending path once the image was set.
            assertEquals(64, bitmap.getWidth());
            assertNull("tag cleared once loaded", thumbnail(recycler, i).getTag());
        }
        // Distinct colours: thumbnails come from their own files, in array order.
        int first = ((BitmapDrawable) thumbnail(recycler, 0).getDrawable()).getBitmap().getPixel(10, 10);
        int second = ((BitmapDrawable) thumbnail(recycler, 1).getDrawable()).getBitmap().getPixel(10, 10);
        assertTrue(Integer.toHexString(first) + " " + Integer.toHexString(second), first != second);
        // The gallery is the top screen, so its action bar shows no Up arrow.
        assertEquals(0, gallery.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void thumbnailCallbackSkipsARecycledView() {
        ImageView view = new ImageView(app);
        // Simulates a recycled row: the view's tag now holds thumbnail 1's path when a late result
        // for thumbnail 0 arrives. The callback must compare the two paths and leave both the
        // drawable and the newer tag untouched.
        view.setTag(FOLDER + thumbnails[1]);
        new ThumbnailLoadCallback(view, FOLDER + thumbnails[0]).onThumbnailLoaded(
                new BitmapDrawable(app.getResources(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        assertNull(view.getDrawable());
        assertEquals(FOLDER + thumbnails[1], view.getTag());
    }

    @Test
    public void tappingAThumbnailShowsItsPhotoWithUpToTheGallery() throws Exception {
        Gallery169985 gallery = openGallery().get();
        RecyclerView recycler = gallery.findViewById(R.id.recycler);
        recycler.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent started = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery169985_Content.class.getName(), started.getComponent().getClassName());
        // -1 is only the lookup default, so a missing index_position extra fails this check.
        assertEquals(2, started.getIntExtra("index_position", -1));

        // Starts the content screen from the intent the gallery produced, so the index it reads is
        // the one just checked.
        Gallery169985_Content content = Robolectric.buildActivity(Gallery169985_Content.class, started).setup().get();
        Drawable shown = ((ImageView) content.findViewById(R.id.photo)).getDrawable();
        Bitmap photo = ((BitmapDrawable) shown).getBitmap();
        // The full photo is expected at 160x120 while the thumbnail is 64 wide; matching pixels at
        // (10, 10) show both come from the same picture.
        assertEquals(160, photo.getWidth());
        assertEquals(120, photo.getHeight());
        Bitmap thumb = ((BitmapDrawable) thumbnail(recycler, 2).getDrawable()).getBitmap();
        assertEquals(thumb.getPixel(10, 10), photo.getPixel(10, 10));

        // Up from the content screen is expected to start the gallery explicitly and also finish
        // itself.
        assertTrue((content.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shadowOf(content).clickMenuItem(android.R.id.home));
        assertEquals(Gallery169985.class.getName(), shadowOf(content).getNextStartedActivity().getComponent().getClassName());
        assertTrue(content.isFinishing());
    }

    @Test
    public void setAsWallpaperSavesTheAssetAndStartsTheSetAsChooser() throws Exception {
        // Granting the storage permission up front skips the request path, which the next test
        // covers.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Gallery169985 gallery = openGallery().get();

        choose(gallery, 1, R.string.photo_context_menu_wallpaper);
        // The saved file must be a byte-for-byte copy of the asset, not a re-encoded bitmap.
        assertArrayEquals(asset(FOLDER + photos[1]), readAll(new FileInputStream(savedPicture("wallpaper.jpg"))));
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/*", attach.getType());
        // The media store refuses a row for the saved path (API 29+): the set-as app reads the asset.
        assertArrayEquals(asset(FOLDER + photos[1]), readAll(app.getContentResolver().openInputStream(attach.getData())));

        // A second save goes to a new name with a numeric suffix: wallpaper.jpg first, then
        // wallpaper1.jpg.
        choose(gallery, 3, R.string.photo_context_menu_wallpaper);
        assertArrayEquals(asset(FOLDER + photos[3]), readAll(new FileInputStream(savedPicture("wallpaper1.jpg"))));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(gallery).getNextStartedActivity().getAction());

        // The wallpaper app reports the change: one toast, and none for later changes.
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        // Each broadcast is handled only when the main looper idles, so idling after each send
        // lets the first be handled before the second arrives.
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsWallpaperAsksForStoragePermissionFirst() throws Exception {
        // With the rationale flag set, choosing the action must first show an explanation dialog
        // and write nothing.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Gallery169985 gallery = openGallery().get();

        choose(gallery, 2, R.string.photo_context_menu_wallpaper);
        assertFalse(savedPicture("wallpaper.jpg").exists());
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The result callbacks below echo request code 2 so the pending save of photo 2 can
        // resume; a denial leaves no file and only the grant writes it.
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);

        gallery.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(savedPicture("wallpaper.jpg").exists());
        gallery.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(asset(FOLDER + photos[2]), readAll(new FileInputStream(savedPicture("wallpaper.jpg"))));
    }

    @Test
    public void shareSendsTheProviderUriWhichServesTheAsset() throws Exception {
        Gallery169985 gallery = openGallery().get();
        choose(gallery, 1, R.string.photo_context_menu_share);
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(PROVIDER + FOLDER + photos[1], uri.toString());

        // Registering the provider under the shared URI's authority lets the resolver calls below
        // reach it.
        Robolectric.setupContentProvider(FileAssetProvider.class, "com.example.olamide.provider.FileAssetProvider");
        byte[] bytes = asset(FOLDER + photos[1]);
        Cursor cursor = app.getContentResolver().query(uri, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        // The row reports the bare file name without the folder, and SIZE must equal the asset's
        // byte count.
        assertEquals(photos[1], cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
        assertEquals(bytes.length, cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)));
        cursor.close();
        assertEquals("image/jpeg", app.getContentResolver().getType(uri));
        AssetFileDescriptor fd = app.getContentResolver().openAssetFileDescriptor(uri, "r");
        assertArrayEquals(bytes, readAll(fd.createInputStream()));

        // A missing asset still yields a row, but one without a SIZE column, and opening it fails
        // with the app's formatted message naming the URI.
        Uri missing = Uri.parse(PROVIDER + FOLDER + "missing.jpg");
        Cursor missingRow = app.getContentResolver().query(missing, null, null, null, null);
        assertTrue(missingRow.moveToFirst());
        assertEquals(-1, missingRow.getColumnIndex(MediaStore.MediaColumns.SIZE));
        missingRow.close();
        try {
            app.getContentResolver().openAssetFileDescriptor(missing, "r");
            fail("missing asset opened");
        } catch (FileNotFoundException e) {
            assertEquals(app.getString(R.string.unable_to_open_file, missing), e.getMessage());
        }
    }

    @Test
    public void recyclerDropsItsAdapterWhenTheScreenCloses() throws Exception {
        ActivityController<Gallery169985> controller = openGallery();
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        assertNotNull(recycler.getAdapter());
        // Taking the lifecycle through destroy must clear the adapter, so the list no longer holds
        // it once the screen closes.
        controller.pause().stop().destroy();
        assertNull(recycler.getAdapter());
    }
}
