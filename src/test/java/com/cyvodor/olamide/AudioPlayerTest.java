/*
 * Each test builds the audio screen through Robolectric with an AppHost whose AudioService is
 * bound to it. The test then drives the screen or the service and calls host.run or idleFor, so
 * that started intents and posted messages are processed before anything is asserted. setUp
 * registers ShadowMediaPlayer media info for the three asset tracks, keyed by a DataSource made
 * from each asset's offset, so preparing a track gives it the duration listed in DURATIONS. State
 * carries between steps through the service, the activity and shared preferences. tearDown
 * destroys the service and resets the DataSource transform.
 */
package com.cyvodor.olamide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The audio screen driven as a user would, with the real AudioService bound to it and the intents
 * the screen starts delivered to the service and the playlist manager. ShadowMediaPlayer knows the
 * duration of each asset track by its offset in the APK.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    /**
     * The asset folder holding the track files named in R.array.Audio375795_track_files.
     */
    private static final String FOLDER = "Audio375795/playlist_843492_702461_375795";
    /**
     * Durations in milliseconds for tracks 0 to 2. For example, 4000 shows as "0:04", and 65000
     * lets a seek to 61500 stay inside track 2.
     */
    private static final int[] DURATIONS = {3000, 4000, 65000};
    /**
     * The titles expected for tracks 0 to 2, indexed like DURATIONS.
     */
    private static final String[] TITLES = {"Morning light", "River song", "Evening bells"};

    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private AudioService service;
    private ActivityController<Audio375795> controller;
    private Audio375795 activity;

    @Before
    public void setUp() throws Exception {
        // Turns an asset file descriptor into the key "asset@<offset>", so the DataSource the
        // player gets when it opens an asset equals the one built in assetSource. The key depends
        // only on the offset, so each track asset must start at a different offset in the APK.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int i = 0; i < DURATIONS.length; i++) {
            // MediaInfo takes a duration and a preparation delay of 100 ms, which is why tapTrack
            // idles for 100 ms after the play intent.
            ShadowMediaPlayer.addMediaInfo(assetSource(i), new ShadowMediaPlayer.MediaInfo(DURATIONS[i], 100));
        }
        // The host is built before the activity so that its bind call already finds the service
        // registered.
        host = new AppHost();
        service = host.audioService;
        // setup() takes the activity through creation to resumed, and host.run then delivers the
        // intents the screen started on the way.
        controller = Robolectric.buildActivity(Audio375795.class).setup();
        activity = controller.get();
        host.run();
    }

    @After
    public void tearDown() {
        // The service was created outside any activity lifecycle, so it is destroyed here
        // explicitly.
        service.onDestroy();
        // Removes the static transform so that later tests see real descriptors again.
        DataSource.reset();
    }

    private DataSource assetSource(int track) throws IOException {
        // The file name is looked up at the same index as DURATIONS and TITLES.
        String file = app.getResources().getStringArray(R.array.Audio375795_track_files)[track];
        try (AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + "/" + file)) {
            // Built from the descriptor, offset and length the player itself receives, so it maps
            // through the transform to the same key.
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    private void idleFor(long millis) throws Exception {
        // Advances the main looper's clock and runs whatever became due, then lets the host
        // deliver any intents started meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private View row(int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Rows exist only after a measure and layout pass, and 480x800 leaves room for all three;
        // findViewHolderForAdapterPosition returns null for a row that was not laid out.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void tapTrack(int position) throws Exception {
        // performClick reaches TrackViewHolder.onClick, which passes the row's adapter position on
        // to the screen.
        row(position).performClick();
        // host.run delivers the play intent, and the 100 ms idle covers the preparation delay set
        // in setUp, so the track is playing afterwards.
        host.run();
        idleFor(100);
    }

    private String share() {
        // Clicks the menu entry and takes the ACTION_SEND intent the screen started; its
        // EXTRA_TEXT is returned for the checks.
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappedTrackPlaysFromItsAssetAndTheScreenFollows() throws Exception {
        // Before any track is chosen, the title view reads "no track".
        assertEquals("no track", text(R.id.track_title));
        assertEquals(TITLES[1], ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());

        tapTrack(1);

        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals(TITLES[1], service.getCurrentItem().title);
        // The adapter holds the very same playlist object as the service.
        assertSame(service.getPlaylist(), ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler))
                .getAdapter()).playlist);
        assertEquals(TITLES[1], text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // The seek bar's maximum is the track's duration: track 1 lasts 4000 ms and shows a total
        // of "0:04".
        assertEquals(4000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:04", text(R.id.time_total));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_marker).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_marker).getVisibility());

        // 2000 ms of playback show as "0:02" elapsed.
        idleFor(2000);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("Listening to " + TITLES[1], share());
    }

    @Test
    public void controlsPauseResumeSeekSkipAndStop() throws Exception {
        tapTrack(2);
        // While playing, the service runs in the foreground with a notification; pausing leaves
        // the foreground.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Half a second into the pause, the elapsed-time view is invisible; resuming makes it
        // visible again.
        idleFor(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag (fromUser true) to 61500 ms, which formats as "1:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61500, true);
        host.run();
        assertEquals(61500, service.getCurrentPosition());
        assertEquals("1:01", text(R.id.time_current));

        // From track 2, prev selects track 1, and the 100 ms idle lets it prepare.
        click(R.id.prev);
        idleFor(100);
        assertEquals(TITLES[1], service.getCurrentItem().title);
        assertEquals(TITLES[1], text(R.id.track_title));
        click(R.id.next);
        idleFor(100);
        assertEquals(TITLES[2], service.getCurrentItem().title);
        // Repeat off: no track after the last, so the last goes on playing.
        click(R.id.next);
        assertEquals(TITLES[2], service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(service.isStopped());
        // After stop there is no duration (-1), and the title text is empty.
        assertEquals(-1, service.getDuration());
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void finishedTrackAdvancesByTheRepeatMode() throws Exception {
        tapTrack(0);
        // 3000 ms for track 0 plus 100 ms: its completion has already moved playback on to track
        // 1.
        idleFor(DURATIONS[0] + 100);
        assertEquals(TITLES[1], service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // Each tap steps the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, as
        // the three taps in this test show.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        idleFor(DURATIONS[1] + 100);
        assertEquals(TITLES[1], service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        tapTrack(2);
        // With ALL_TRACKS, the end of the last track wraps around to track 0.
        idleFor(DURATIONS[2] + 100);
        assertEquals(TITLES[0], service.getCurrentItem().title);

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        tapTrack(2);
        idleFor(DURATIONS[2] + 100);
        // With OFF, the end of the last track stops the service, and index 2 stays current.
        assertTrue(service.isStopped());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatCycleWithToastPreferenceAndMenuChecks() throws Exception {
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // The repeat mode is stored by its enum name in the activity's preferences.
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.cyvodor.olamide.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The shuffle order must be a permutation of the three indices; it is sorted so the check
        // does not depend on the random order.
        List<Integer> order = new ArrayList<>(service.getPlaylist().shuffleOrder);
        Collections.sort(order);
        assertEquals(Arrays.asList(0, 1, 2), order);

        // A fresh menu is created and prepared so that its check marks reflect the service's
        // current modes.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals("SEQUENTIAL", app.getSharedPreferences("com.cyvodor.olamide.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
    }

    @Test
    public void remoteTrackStreamsFromItsUrlWithItsUriAsText() throws Exception {
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = "http://127.0.0.1:8000/live";
        item.type = AudioItem.Type.LIVE_STREAM;
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "radio";
        builder.items = new ArrayList<>(Collections.singletonList(item.build()));
        // The stream URL is registered so the shadow player can prepare it, with a 60000 ms
        // duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.uri), new ShadowMediaPlayer.MediaInfo(60000, 100));
        service.setPlaylist(builder.build());
        // The play intent goes straight to the service, without the screen taking part.
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        service.onStartCommand(play, 0, 1);
        idleFor(100);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        // The item has no title, and the now-playing text is its URI.
        assertEquals(item.uri, service.getNowPlayingText());
    }

    @Test
    public void longPressedRowOpensTheTrackMenuWhoseShareSendsTheTrack() {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Builds the context menu as a long press would, through TrackViewHolder's listener, for
        // position 2.
        row(2).createContextMenu(menu);
        assertEquals(TITLES[2], menu.getHeaderTitle().toString());
        MenuItem share = null;
        for (int i = 0; i < menu.size(); i++) {
            // The share entry is picked out by group 4; if it were missing, share would stay null
            // and the following assertion would fail.
            if (menu.getItem(i).getGroupId() == 4) {
                share = menu.getItem(i);
            }
        }
        assertEquals(2, share.getItemId());
        assertTrue(activity.onContextItemSelected(share));
        assertEquals("Listening to " + TITLES[2],
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareWithNothingPlayingNamesTheApp() throws Exception {
        // With nothing playing, the share text names the app.
        assertEquals("Listening to O L A M I D E", share());
    }

    @Test
    public void trackThatCannotBeReadIsRetriedThenReported() throws Exception {
        // Every prepare of track 2 throws, so each retry fails in the same way.
        ShadowMediaPlayer.addException(assetSource(2), new IOException("unreadable"));
        tapTrack(2);
        assertEquals(AudioService.PlayerState.Preparing, service.getPlayerState());
        // After the first failure the retry count is 1 and the state stays Preparing. One
        // RETRY_DELAY_MS later it reaches MAX_RETRIES, and after a further delay the service stops
        // and the screen shows "Unable to play" with the title.
        assertEquals(1, service.retryCount);
        idleFor(AudioService.RETRY_DELAY_MS);
        assertEquals(AudioService.MAX_RETRIES, service.retryCount);
        assertEquals(AudioService.PlayerState.Preparing, service.getPlayerState());
        idleFor(AudioService.RETRY_DELAY_MS);
        assertTrue(service.isStopped());
        assertEquals("Unable to play " + TITLES[2], text(R.id.track_title));
    }

    @Test
    public void reloadedPlaylistIsHandedToTheServiceKeepingTheTrack() throws Exception {
        tapTrack(1);
        Playlist before = service.getPlaylist();
        // The screen saved the playlist after building it; loading it gives a new object.
        app.startService(Audio375795_PlaylistManager.buildLoadIntent(app, "Audio375795_playlist.json"));
        host.run();
        Playlist after = service.getPlaylist();
        assertFalse(before == after);
        // isSameAs matches the same playlist even though the objects differ; the current index 1
        // and playback both survive the reload.
        assertTrue(after.isSameAs(before));
        assertEquals(1, after.getCurrentIndex());
        assertTrue(service.isPlaying());

        // With the screen gone, the manager itself hands the expanded playlist to the service.
        controller.pause().stop().destroy();
        // An expand intent built by hand, carrying the four resource-array extras.
        app.startService(new Intent("com.cyvodor.olamide.Audio375795.PlaylistManager.action.EXPAND", null, app, Audio375795_PlaylistManager.class)
                .putExtra("com.cyvodor.olamide.PlaylistManager.extra.FILES_RES_ID", R.array.Audio375795_track_files)
                .putExtra("com.cyvodor.olamide.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio375795_track_titles)
                .putExtra("com.cyvodor.olamide.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio375795_track_descriptions)
                .putExtra("com.cyvodor.olamide.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio375795_track_types));
        host.run();
        // The service now holds the manager's current playlist, a new object that still keeps
        // index 1 current.
        assertSame(Audio375795_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertFalse(after == service.getPlaylist());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    private Intent playIn(String playlistId, String file) {
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        // Asks for track 2 of playlistId and carries a PendingIntent that loads the playlist from
        // the file when the service lacks it. The request code is the file name's length, so
        // "missing.json" (12) and "Audio375795_playlist.json" (25) get distinct PendingIntents.
        play.putExtra("com.cyvodor.olamide.extra.TRACK_INDEX", 2);
        play.putExtra("com.cyvodor.olamide.extra.PLAYLIST_ID", playlistId);
        play.putExtra("com.cyvodor.olamide.extra.PLAYLIST_MANAGER_PREFIX", Audio375795_PlaylistManager.getActionPrefix());
        play.putExtra("com.cyvodor.olamide.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, file.length(),
                Audio375795_PlaylistManager.buildLoadIntent(app, file), PendingIntent.FLAG_IMMUTABLE));
        return play;
    }

    @Test
    public void playForAPlaylistNotHeldLoadsItThenPlaysTheTrack() throws Exception {
        String playlistId = service.getPlaylist().id;
        // The screen goes away and the service holds no playlist, as after the app was closed.
        controller.pause().stop().destroy();
        // With no playlist held, the service has to use the load PendingIntent.
        service.setPlaylist(null);
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.cyvodor.olamide.broadcast.ERROR");
        // The error broadcast carries the default category, so the filter has to list it to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.cyvodor.olamide.extra.ERROR_MESSAGE"));
            }
        }, filter);
        // A file that is not there: the manager reports it not loaded and the wait ends.
        service.onStartCommand(playIn(playlistId, "missing.json"), 0, 1);
        host.run();
        // The failed load leaves no playlist and exactly one "No playlist" error.
        assertNull(service.getPlaylist());
        assertEquals(Collections.singletonList("No playlist"), errors);

        service.onStartCommand(playIn(playlistId, "Audio375795_playlist.json"), 0, 2);
        // The playlist arrives only when host.run delivers the load intent, not within
        // onStartCommand itself.
        assertNull(service.getPlaylist());
        host.run();
        idleFor(100);
        assertNotNull(service.getPlaylist());
        assertEquals(TITLES[2], service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }
}
