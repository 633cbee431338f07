/*
 * Tests playlist persistence and the service that builds, saves, loads and expands playlists,
 * observing it through the local broadcasts it sends. setUp clears the static current playlist and
 * registers a receiver that records every matching broadcast in order. Each test triggers work
 * through the audio activity or the service directly, runs host.run() or idles the main looper,
 * and then inspects the newest broadcast of a kind with last. The activity tests also read the
 * playlist from the list adapter to check what is shown.
 */
package com.cyvodor.olamide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Broadcast actions are PREFIX + "broadcast." + name and requests are PREFIX + "action." +
     * name.
     */
    private static final String PREFIX = Audio375795_PlaylistManager.getActionPrefix();
    /**
     * FILENAME names the file a request acts on, and STATUS carries the outcome word on a
     * broadcast, such as NOT_FOUND or ERROR_SAVING.
     */
    private static final String FILENAME = "com.cyvodor.olamide.PlaylistManager.extra.FILENAME";
    private static final String STATUS = "com.cyvodor.olamide.PlaylistManager.extra.STATUS";
    private AppHost host;
    /**
     * Every recorded broadcast, oldest first; tests clear it so they see only what a later step
     * sends.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The current playlist is static, so it is reset first to keep one test's playlist from
        // reaching the next.
        Audio375795_PlaylistManager.setCurrentPlaylist(null);
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        // A filter matches an intent only if it lists every category the intent carries, so adding
        // DEFAULT also admits broadcasts sent with that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Searches from the newest entry, so a repeated action reports its latest extras; returns null
     * when no broadcast of that action was seen.
     */
    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(PREFIX + "broadcast." + action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private static Playlist shownPlaylist(Audio375795 audio) {
        // Reads the adapter's playlist field, which is what the list is actually showing.
        return ((PlaylistAdapter) ((RecyclerView) audio.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    @Test
    public void firstOpenBuildsAndSavesThePlaylistAndTheNextOpenLoadsItWithItsCurrentTrack() throws Exception {
        ActivityController<Audio375795> first = Robolectric.buildActivity(Audio375795.class).setup();
        host.run();
        // With no saved file, the load reports NOT_FOUND, and the playlist is then expanded from
        // resources and saved to the JSON file.
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(STATUS));
        assertNotNull(last("PLAYLIST_EXPANDED"));
        assertNotNull(last("PLAYLIST_SAVED"));
        assertTrue(new File(host.app.getFilesDir(), "Audio375795_playlist.json").exists());
        Playlist playlist = shownPlaylist(first.get());
        assertEquals(3, playlist.size());
        // Moving to track 2 before pause and stop lets the second launch show whether the current
        // index was kept.
        playlist.setCurrentIndex(2);
        first.pause().stop();
        host.run();

        // From here only the second launch's broadcasts count: it must load the file without
        // expanding, and the loaded copy must keep index 2 and match the first by isSameAs.
        broadcasts.clear();
        Audio375795 second = Robolectric.buildActivity(Audio375795.class).setup().get();
        host.run();
        assertNotNull(last("PLAYLIST_LOADED"));
        assertEquals(null, last("PLAYLIST_EXPANDED"));
        assertEquals(PlaylistState.SAVED, Audio375795_PlaylistManager.readStatus(second));
        Playlist loaded = shownPlaylist(second);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("Evening bells", loaded.getCurrentItem().title);
        assertTrue(loaded.isSameAs(playlist));
    }

    @Test
    public void aPlaylistOlderThanADayIsRebuiltFromTheResources() throws Exception {
        Playlist old = new Playlist.Builder("old", "Audio375795/playlist_843492_702461_375795")
                .addTracks(new String[]{"gone.mp3"}, new String[]{"Gone"}, new String[]{""}, new String[]{"FILE"}).build();
        // Backdating createdAt by two days (2 x 86400000 ms) makes the file older than a day, so
        // the load must report STALE and rebuild the three resource tracks in place of the single
        // gone.mp3.
        old.createdAt = System.currentTimeMillis() - 2 * 86400000L;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(host.app.getFilesDir(), "Audio375795_playlist.json")))) {
            new Playlist.Loader(old).write(out);
        }
        Audio375795 audio = Robolectric.buildActivity(Audio375795.class).setup().get();
        host.run();
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(STATUS));
        Playlist shown = shownPlaylist(audio);
        assertEquals(3, shown.size());
        assertEquals("Morning light", shown.getItem(0).title);
        Playlist.Loader saved = new Playlist.Loader();
        saved.load(host.app, "Audio375795_playlist.json");
        assertEquals(3, saved.playlist.size());
        // The rewritten file's timestamp must be fresh, within 60 seconds of now.
        assertTrue(System.currentTimeMillis() - saved.timestamp < 60000L);
    }

    @Test
    public void refreshRebuildsThePlaylistWithProgressInTheActionBar() throws Exception {
        Audio375795 audio = Robolectric.buildActivity(Audio375795.class).setup().get();
        host.run();
        // The refresh item's action view must be expanded while the rebuild runs and collapsed
        // again once the expanded playlist is saved.
        MenuItem refresh = ((Toolbar) audio.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertNotNull(refresh);
        broadcasts.clear();
        assertTrue(audio.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertNotNull(last("PLAYLIST_EXPANDED"));
        assertNotNull(last("PLAYLIST_SAVED"));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void errorsAndCancelAreBroadcastWithTheirStatus() throws Exception {
        Audio375795_PlaylistManager manager = Robolectric.buildService(Audio375795_PlaylistManager.class).create().get();
        // Calling onHandleIntent directly runs each request at once; the current playlist is still
        // null from setUp, and the expected order is ERROR_SAVING for the save, then ERROR_LOADING
        // for the load.
        manager.onHandleIntent(new Intent(PREFIX + "action.SAVE").putExtra(FILENAME, "Audio375795_playlist.json"));
        manager.onHandleIntent(new Intent(PREFIX + "action.LOAD").putExtra(FILENAME, ""));
        // LocalBroadcastManager.sendBroadcast delivers through the main looper, so the looper is
        // idled before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, broadcasts.size());
        assertEquals("ERROR_SAVING", broadcasts.get(0).getStringExtra(STATUS));
        assertEquals("ERROR_LOADING", broadcasts.get(1).getStringExtra(STATUS));

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.name = "Audio375795/playlist_843492_702461_375795";
        Audio375795_PlaylistManager.setCurrentPlaylist(builder.build());
        // CANCEL is delivered through onStartCommand before EXPAND is handled. The expand must
        // then broadcast CANCELLED_EXPANDING in place of PLAYLIST_EXPANDED and leave that state
        // readable through readStatus.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(new Intent(PREFIX + "action.EXPAND")
                .putExtra("com.cyvodor.olamide.PlaylistManager.extra.FILES_RES_ID", R.array.Audio375795_track_files));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(2).getStringExtra(STATUS));
        assertEquals(3, broadcasts.size());
        assertEquals(PlaylistState.CANCELLED_EXPANDING, Audio375795_PlaylistManager.readStatus(manager));
        assertEquals(null, last("PLAYLIST_EXPANDED"));
    }

    @Test
    public void trackInfoStateSurvivesRecreation() throws Exception {
        ActivityController<Audio375795> controller = Robolectric.buildActivity(Audio375795.class).setup();
        host.run();
        // Both fields are set by hand before recreate saves and restores the activity, and the
        // playlist must still arrive with its three tracks afterwards.
        controller.get().lastBadUrl = "http://127.0.0.1:1/stream";
        controller.get().trackInfoTitle = "Radio";
        controller.recreate();
        host.run();
        assertEquals("http://127.0.0.1:1/stream", controller.get().lastBadUrl);
        assertEquals("Radio", controller.get().trackInfoTitle);
        assertEquals(3, shownPlaylist(controller.get()).size());
    }

    /**
     * Rotation while an asset track's info is being fetched. Android restores the managed progress
     * dialog 3 right after onRestoreInstanceState, through onCreateDialog and onPrepareDialog,
     * before the playlist has arrived; Robolectric's ShadowActivity skips that, so it is done here.
     */
    @Test
    public void assetTrackInfoStillBeingFetchedOpensAfterRecreation() throws Exception {
        // Every file-descriptor data source maps to one key, so the artist registered for that key
        // is what the asset track reports.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset track");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset track"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ola Band");
        ActivityController<Audio375795> controller = Robolectric.buildActivity(Audio375795.class).setup();
        host.run();
        // A no-op executor keeps the info fetch from running, so the activity is saved and
        // destroyed while the fetch is still pending.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        // The item carries only group 6, which is all onContextItemSelected is given to dispatch
        // on.
        trackInfo.setGroupId(6);
        assertTrue(controller.get().onContextItemSelected(trackInfo));
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();

        // From here background tasks run inline, so any task the recreated activity starts
        // completes at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Audio375795 audio = Robolectric.buildActivity(Audio375795.class).create(state).start()
                .restoreInstanceState(state).get();
        audio.onPrepareDialog(3, audio.onCreateDialog(3));
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog must show the first track's title and description together with the artist
        // registered above.
        assertEquals("Morning light", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Ola Band", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("A bright start to the day", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }
}
